/*
 * Loads, shows and closes one InterstitialAd twice to show the same object can be used again after
 * a dismissal. Within each round, isReady is true after the load and false once show has taken the
 * ad. Closing through the creative's MRAID bridge makes AdActivity finish, and tearing it down
 * produces dismiss. At the end, the two rounds must have sent two requests for mraid-site.
 */
package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alviro.stub.StandInAdServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    @Test
    public void loadsShowsInAdActivityAndIsDismissedWhenTheCreativeCloses() throws Exception {
        StandInAdServer server = TestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<String>();
        InterstitialAd interstitial = new InterstitialAd(activity, "mraid-site");
        interstitial.setListener(AdViewTest.recorder(events));

        for (int round = 1; round <= 2; round++) {
            // Clearing at the start of each round makes the order checks see only that round's
            // events.
            events.clear();
            interstitial.loadAd();
            TestSupport.waitFor(() -> !events.isEmpty());
            assertEquals("[load]", events.toString());
            assertTrue(interstitial.isReady());

            assertTrue(interstitial.show());
            // show consumes the loaded ad, so the next round has to load again.
            assertFalse(interstitial.isReady());
            ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);
            assertEquals("[load, present]", events.toString());

            // The creative's script is run inside AdActivity's window, and the bridge comes back
            // with placement type interstitial and state default.
            MraidBridge bridge = TestSupport.runCreative(adActivity.get().getWindow().getDecorView());
            assertEquals("interstitial", bridge.getPlacementType());
            assertEquals("default", bridge.getState());
            bridge.close();
            TestSupport.idle();
            // close only asks AdActivity to finish; dismiss follows after the teardown below.
            assertTrue(adActivity.get().isFinishing());
            adActivity.pause().stop().destroy();
            TestSupport.idle();
            assertEquals("[load, present, dismiss]", events.toString());
        }
        Map<String, String> request = TestSupport.lastAdRequest("mraid-site");
        assertEquals("rich_media", request.get("banner_type"));
        // One request per round shows the second round fetched a new ad rather than reusing the
        // first.
        assertEquals(2, server.requests("/site/mraid-site").size());
    }
}
