/*
 * A Command that passes a URL from the intent to Utils.openUrl and reports LeaveApplication when
 * that returns true. It finishes the activity on its second onResume, after the activity has been
 * covered and shown again.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.FrameLayout;

class AdActivityOpenUrl implements AdActivity.Command {
    
    private static final String PREFIX = AdActivityOpenUrl.class.getCanonicalName() + ".";
    static final String INTENT_EXTRA_URL = PREFIX + "Url";

    private AdActivity activity;
    /* package */ boolean initialized;

    @Override
    public boolean initialize(AdActivity activity, FrameLayout rootContainer, Intent intent, int communicationToken, AdCreativeView.Listener.Reason reason) {
        this.activity = activity;

        String url = intent.getStringExtra(INTENT_EXTRA_URL);

        // A false result goes back to AdActivity, which finishes and sends DismissScreen.
        boolean success = Utils.openUrl(activity, url);

        if (success) {
            activity.notifyReceiver(communicationToken, AdActivity.NOTIFICATION_LEAVE_APPLICATION, reason.toString());
        }

        return success;
    }

    @Override
    public void onResume() {
        // The first resume follows creation; any later resume closes the empty host activity.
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
