package com.alviro.sdk;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alviro.stub.PageLoadingWebView;
import com.alviro.stub.StandInAdServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the stand-in ad server once, points the SDK at it, and waits for replies to arrive on the
 * main looper.
 */
final class TestSupport {

    private static StandInAdServer server;

    static StandInAdServer server() throws IOException {
        if (server == null) {
            server = new StandInAdServer();
        }
        SDK.AD_SERVER_URL = server.url();
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for up to five seconds.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting.");
    }

    /**
     * The form of the last ad request the server got for the site token.
     */
    static Map<String, String> lastAdRequest(String siteToken) {
        List<StandInAdServer.Request> requests = server.requests("/site/" + siteToken);
        return requests.get(requests.size() - 1).parameters;
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity that the app's activity was last asked to start, as the device would.
     */
    static ActivityController<AdActivity> startAdActivity(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * The first view of the type in the tree under root.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Every view of the type in the tree under root, in drawing order.
     */
    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new java.util.ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return found;
    }

    static PageLoadingWebView browser(View root) {
        return (PageLoadingWebView) Shadow.extract(find(root, WebView.class));
    }

    /**
     * Does what the creative's script does once its page has loaded: mraid.js reports itself
     * injected and the page reports it is ready. The SDK then tells the creative its viewability
     * and positions, which takes the bridge out of the loading state once the view is laid out.
     */
    static MraidBridge runCreative(View root) {
        MraidBridge bridge = (MraidBridge) browser(root).getJavascriptInterface("mraidBridge");
        bridge.onMraidInjected();
        bridge.onAdCreativeViewLoaded();
        idle();
        return bridge;
    }
}
