package com.alviro.sdk;

import android.app.Activity;
import android.widget.ImageView;

import com.alviro.example.ExampleActivity;
import com.alviro.example.ExampleLog;
import com.alviro.example.MediationHost;
import com.alviro.stub.StandInAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example host app under Robolectric against the stand-in ad server, plays the user's
 * part (closing each interstitial), and prints the callbacks and the requests the server got.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StandInAdServer server = TestSupport.server();

        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        TestSupport.waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        closeInterstitial(activity);

        MediationHost mediationHost = new MediationHost();
        mediationHost.start(activity);
        TestSupport.waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        closeInterstitial(activity);
        mediationHost.destroy();

        System.out.println("Callbacks:");
        for (String line : ExampleLog.lines()) {
            System.out.println("  " + line);
        }
        System.out.println("Requests the stand-in ad server got:");
        for (StandInAdServer.Request request : server.requests()) {
            System.out.println("  " + request);
        }
    }

    /**
     * The interstitial's AdActivity starts, its creative loads, and the user taps its close
     * button.
     */
    private static void closeInterstitial(Activity activity) {
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);
        AdCreativeView creative = TestSupport.find(adActivity.get().getWindow().getDecorView(), AdCreativeView.class);
        TestSupport.runCreative(creative);
        TestSupport.find(creative, ImageView.class).performClick();
        TestSupport.idle();
        adActivity.pause().stop().destroy();
        TestSupport.idle();
    }
}
