package com.alviro.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * Custom WebViewClient for API 8 and higher.
 */
class AdCreativeViewWebClientAPI8 extends WebViewClient {
    
    // ///////////////////////////////////////////////////////////////////////
    // Constants
    // ///////////////////////////////////////////////////////////////////////

    private static final boolean DEBUG_ATTACH_WEB_INSPECTOR = true;
    private static final String WEB_INSPECTOR_SCRIPT_URL = "http://192.168.0.8:8080/target/target-script-min.js#anonymous";
    
    // ///////////////////////////////////////////////////////////////////////
    // Instance variables
    // ///////////////////////////////////////////////////////////////////////
    
    private AdCreativeView adCreativeView;
    
    /**
     * A flag that indicates if related AdCreativeView was loaded.
     */
    private volatile boolean loaded;
    
    /**
     * A flag that indicates if related AdCreativeView has been 'moved' to a different URL.
     */
    private volatile boolean redirect;
    
    /**
     * Handler that is used to route execution to UI thread.
     */
    private Handler handler;
    
    /**
     * Listener notified when the creative has loaded or failed to load.
     */
    private AdCreativeView.LoadListener loadListener;
    
    // ///////////////////////////////////////////////////////////////////////
    // Constructors
    // ///////////////////////////////////////////////////////////////////////

    public AdCreativeViewWebClientAPI8(AdCreativeView adCreativeView) {
        // Only the view is kept; load state starts with neither flag set.
        this.adCreativeView = adCreativeView;
        // A Handler built with no Looper binds to the thread running this constructor, so posted
        // actions reach the UI thread only if the client is created there.
        handler = new Handler();
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // Public methods
    // ///////////////////////////////////////////////////////////////////////
    
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Page finished: " + url);
        }
        // Only the first page finish after creation can report a load; once loaded is set, later
        // finishes are ignored.
        if (! loaded) {
            // A finish that arrives while a redirect from shouldOverrideUrlLoading is pending is
            // skipped once, so the listener waits for the page loaded at the redirect target.
            if (! redirect) {
                // The inspector script is attached only in debug mode, before the listener hears
                // of the load.
                if (DEBUG_ATTACH_WEB_INSPECTOR && adCreativeView.isDebug()) {
                    String attachJs =
                        "(function(e){" +
                            "e.setAttribute(\"src\",\"" + WEB_INSPECTOR_SCRIPT_URL + "\")" +
                            ";document.getElementsByTagName(\"body\")[0].appendChild(e)" +
                        ";})(document.createElement(\"script\"))" +
                        ";void(0);";
                    adCreativeView.injectJavascript(attachJs);
                }
                if (loadListener != null) {
                    loadListener.onAdCreativeViewLoad(adCreativeView);
                }
                // Setting this makes onAdCreativeViewLoad fire at most once, and makes later URL
                // loads count as clicks.
                loaded = true;
            } else {
                redirect = false;
            }
        }
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (Logger.isLoggable(Log.WARN)) {
            Logger.w(this, String.format(Locale.US,
                            "Received error. errorCode: %d, description: %s, failingUrl: %s.",
                            errorCode, description, failingUrl));
        }
        // Failure is reported only if neither success nor failure was reported before. Marking
        // loaded afterwards also makes later URL loads open through openUrl.
        if (! loaded) {
            if (loadListener != null) {
                loadListener.onAdCreativeViewFailedToLoad(adCreativeView);
            }
            loaded = true;
        }
    }

    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Open. url: " + url);
        }
        if (! loaded) {
            // Until the creative has finished loading, redirects are followed inside the view
            // instead of being opened as a click.
            redirect = true;
            adCreativeView._loadUrl(url);
        } else {
            // Once loaded, a navigation is treated as a click and handed to openUrl on the UI
            // thread: it runs directly when already there, otherwise it is posted through the
            // handler.
            Runnable openUrlAction = createOpenUrlAction(url);
            final boolean onUiThread = Looper.myLooper() == Looper.getMainLooper();
            if (onUiThread) {
                openUrlAction.run();
            } else {
                handler.post(openUrlAction);
            }
        }
        // Returning true stops the WebView loading the URL itself in both branches; redirects
        // before load are loaded explicitly through _loadUrl.
        return true;
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // Non-public methods
    // ///////////////////////////////////////////////////////////////////////

    private Runnable createOpenUrlAction(final String url) {
        return new Runnable() {
            public void run() {
                adCreativeView.openUrl(url);
            }
        };
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // Getters / Setters
    // ///////////////////////////////////////////////////////////////////////
    
    public AdCreativeView.LoadListener getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(AdCreativeView.LoadListener loadListener) {
        this.loadListener = loadListener;
    }
}
