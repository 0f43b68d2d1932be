/*
 * Drives the example app in Robolectric against a local ad server. It first handles
 * ExampleActivity's own ads, then the ads requested through MediationHost. The steps must run in
 * this order: each wait blocks until the ad it needs has appeared, and the user's taps follow. At
 * the end it prints every ExampleLog line and every request the server recorded.
 */
package com.alviro.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.alviro.example.ExampleActivity;
import com.alviro.example.ExampleLog;
import com.alviro.example.MediationHost;
import com.alviro.stub.StandInAdServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the example host app under Robolectric against the stand-in ad server, plays the user's
 * part (closing each interstitial, watching the video, tapping the button), and prints the
 * callbacks and the requests the server got.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StandInAdServer server = TestSupport.server();

        // The device can play the app's video and the ads' videos.
        for (String media : new String[]{"content", "video_pre_roll", "video_post_roll", "native"}) {
            // Registers the four videos at their server URLs, with a 60000 ms duration for the
            // content and 20000 ms for each of the others.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "media/" + media + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo(media.equals("content") ? 60000 : 20000, 0));
        }
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_CONTENT_VIDEO, server.url() + "media/content.mp4");
        // setup() takes the activity through its lifecycle to resumed, so onCreate's loads have
        // begun.
        Activity activity = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
        // Waits until the activity starts another activity, the interstitial that shows itself
        // from onAdLoad.
        TestSupport.waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        closeInterstitial(activity);

        // The video plays its pre-roll, the content and its post-roll.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(105));

        // The 105 s idle above covers 20 + 60 + 20 = 100 s of pre-roll, content and post-roll,
        // with 5 s to spare. The button is tapped only after the video interstitial has loaded.
        TestSupport.waitFor(() -> ExampleLog.lines().contains("video interstitial: onAdLoad"));
        TestSupport.findAll(activity.getWindow().getDecorView(), Button.class).stream()
                .filter(b -> b.getText().toString().equals("Show video interstitial")).findFirst().get().performClick();
        ActivityController<AdActivity> videoInterstitial = TestSupport.startAdActivity(activity);
        // Taps the second child of the player layout's parent, so this depends on the child order
        // in the ad's view tree.
        ViewGroup adLayout = (ViewGroup) TestSupport.find(videoInterstitial.get().getWindow().getDecorView(), VideoAdPlayerView.class).getParent();
        ((ViewGroup) adLayout.getParent()).getChildAt(1).performClick();
        videoInterstitial.pause().stop().destroy();
        TestSupport.idle();

        // Mediation runs on the same activity once its own ads are done.
        MediationHost mediationHost = new MediationHost();
        mediationHost.start(activity);
        // Waits for the mediated interstitial, which shows itself in onReceivedAd.
        TestSupport.waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        closeInterstitial(activity);
        // Both adapters are released only after the interstitial has been closed.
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
        // Starts the ad activity and reaches its creative, which must load before its close button
        // can be tapped.
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);
        AdCreativeView creative = TestSupport.find(adActivity.get().getWindow().getDecorView(), AdCreativeView.class);
        TestSupport.runCreative(creative);
        // Taps the first ImageView found inside the creative as its close button.
        TestSupport.find(creative, ImageView.class).performClick();
        TestSupport.idle();
        // Ends the activity's lifecycle after the click has been processed.
        adActivity.pause().stop().destroy();
        TestSupport.idle();
    }
}
