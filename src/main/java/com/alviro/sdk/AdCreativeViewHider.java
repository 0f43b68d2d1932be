package com.alviro.sdk;

import android.app.Activity;

/**
 * Hides an ad creative by finishing the activity that shows it. Subclasses hide it otherwise.
 */
class AdCreativeViewHider {
    private Activity activity;

    public AdCreativeViewHider(Activity activity) {
        this.activity = activity;
    }

    public void hide() {
        activity.finish();
    }
}
