package com.alviro.stub;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's browser engine under Robolectric, whose WebView loads nothing. Every
 * load reports onPageStarted and onPageFinished to the WebViewClient, as a browser does once a page
 * has loaded. No page or script is run: what a creative's script would do is done by calling the
 * object the SDK registers with addJavascriptInterface. Of the scripts the SDK evaluates, a plain
 * call on such an object, like "mraidBridge.close();", reaches that object as in a browser; every
 * script is kept, so that a run can read what the creative was told.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {

    private static final Pattern CALL = Pattern.compile("(?s)(\\w+)\\.(\\w+)\\((.*)\\);");

    private final List<String> evaluatedScripts = new ArrayList<String>();

    public List<String> getEvaluatedScripts() {
        return evaluatedScripts;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        evaluatedScripts.add(script);
        Matcher call = CALL.matcher(script);
        Object target = call.matches() ? getJavascriptInterface(call.group(1)) : null;
        if (target != null) {
            invoke(target, call.group(2), call.group(3));
        }
    }

    /**
     * The arguments are JavaScript literals, read as the elements of a JSON array.
     */
    private static void invoke(Object target, String name, String arguments) {
        try {
            JSONArray values = new JSONArray("[" + arguments + "]");
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == values.length()) {
                    Object[] args = new Object[values.length()];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        args[i] = values.isNull(i) ? null : type == int.class ? values.getInt(i) : type == boolean.class ? values.getBoolean(i) : values.get(i);
                    }
                    method.setAccessible(true);
                    method.invoke(target, args);
                    return;
                }
            }
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException("Script call failed: " + name + "(" + arguments + ")", e);
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
