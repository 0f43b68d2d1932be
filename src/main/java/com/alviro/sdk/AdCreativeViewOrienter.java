package com.alviro.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Applies MRAID orientation properties to the activity that shows the ad.
 */
class AdCreativeViewOrienter {
    private Activity activity;

    public AdCreativeViewOrienter(Activity activity) {
        this.activity = activity;
    }

    /**
     * A forced orientation wins. Otherwise the activity follows the sensor, or stays locked in its
     * current orientation when changes are not allowed.
     */
    public void setOrientation(boolean allowOrientationChange, MraidForceOrientation forceOrientation) {
        int requestedOrientation;
        if (forceOrientation == MraidForceOrientation.PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (forceOrientation == MraidForceOrientation.LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (allowOrientationChange) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        activity.setRequestedOrientation(requestedOrientation);
    }
}
