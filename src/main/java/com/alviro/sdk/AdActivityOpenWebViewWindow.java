/*
 * A Command that completes a WebView new-window request. It takes a stored Message from the SDK
 * message depot by id and supplies a new WebView through the message's WebViewTransport. It then
 * sends the message to its target and reports LeaveApplication. Like the other commands, it
 * finishes the activity on its second onResume.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.webkit.WebView;
import android.widget.FrameLayout;

class AdActivityOpenWebViewWindow implements AdActivity.Command {

    private static final String PREFIX = AdActivityOpenWebViewWindow.class.getCanonicalName() + ".";
    static final String INTENT_EXTRA_MESSAGE_DEPOT_ID = PREFIX + "MessageDepotId";

    private AdActivity activity;
    /* package */ boolean initialized;

    @Override
    public boolean initialize(AdActivity activity, FrameLayout rootContainer, Intent intent, int communicationToken, AdCreativeView.Listener.Reason reason) {
        this.activity = activity;

        // -1 means the extra is absent; initialize then fails without touching the depot.
        int messageDepotId = intent.getIntExtra(INTENT_EXTRA_MESSAGE_DEPOT_ID, -1);
        boolean success = messageDepotId != -1;

        if (success) {
            Message resultMsg = SDK.getInstance().popMessageFromDepot(messageDepotId);

            // Hand a fresh web view back to the requester of the new window
            WebView newWebView = new WebView(activity);
            // obj must hold a WebView.WebViewTransport, the platform's carrier for a new window's
            // view; setWebView runs before sendToTarget so the handler finds the view already set.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            activity.notifyReceiver(communicationToken, AdActivity.NOTIFICATION_LEAVE_APPLICATION, reason.toString());
        }

        return success;
    }

    @Override
    public void onResume() {
        // The first resume follows creation; a later one closes the activity.
        if (!initialized) {
            initialized = true;
        } else {
            activity.finish();
        }
    }

    @Override
    public void onPause() {}

    @Override
    public void onBackPressed() {}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {}

    @Override
    public void onConfigurationChanged(Configuration config) {}

}
