/*
 * Tests the banner, AdView, on a Robolectric activity against the ad server from TestSupport: a
 * plain load, no fill, a cancelled load, a banner inflated from XML, autoreload timing, a click
 * routed through AdActivity, and clamping of the reload interval. setUp makes a FrameLayout the
 * activity's content, and each test attaches its banner there. A listener from recorder turns
 * every callback into one word in events, so a check such as "[load, present]" covers both which
 * callbacks ran and their order. Autoreload time is advanced with the main looper shadow's
 * idleFor, so the 40 second intervals pass without real waiting.
 */
package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alviro.stub.StandInAdServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    private StandInAdServer server;
    private ActivityController<Activity> controller;
    private Activity activity;
    private FrameLayout layout;
    /**
     * Holds callback words in arrival order. JUnit builds a new instance for each test, so every
     * test starts with an empty list.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Kept so that expected URLs can be built from server.url().
        server = TestSupport.server();
        // setup() takes the activity through create, start and resume, which gives the banners a
        // live window to attach to.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
    }

    /**
     * Static and package-visible because the interstitial and MRAID tests reuse it. Each callback
     * adds a single fixed word, so events.toString() reads like "[load, present, leave, click]".
     */
    static AdListener recorder(final List<String> events) {
        return new AdListener() {
            public void onAdLoad(Ad ad) { events.add("load"); }
            public void onAdFailedToLoad(Ad ad) { events.add("fail"); }
            public void onAdClick(Ad ad) { events.add("click"); }
            public void onAdLeaveApplication(Ad ad) { events.add("leave"); }
            public void onAdPresentScreen(Ad ad) { events.add("present"); }
            public void onAdDismissScreen(Ad ad) { events.add("dismiss"); }
        };
    }

    /**
     * The banner is attached and given its listener before loadAd, so no early callback is lost.
     * The method returns after the first callback of any kind, and callers then check whether that
     * callback was load or fail.
     */
    private AdView loadedBanner(String token) {
        AdView adView = new AdView(activity, token, AdSize.MMA);
        layout.addView(adView);
        adView.setListener(recorder(events));
        adView.loadAd();
        TestSupport.waitFor(() -> !events.isEmpty());
        return adView;
    }

    @Test
    public void bannerLoadsAnImageAdFromTheServer() {
        AdView adView = loadedBanner("image-site");

        assertEquals("[load]", events.toString());
        // The size AdSize.MMA must reach the server as banner_type "mma".
        Map<String, String> request = TestSupport.lastAdRequest("image-site");
        assertEquals("mma", request.get("banner_type"));
        String html = TestSupport.browser(adView).getLastLoadDataWithBaseURL().data;
        // The page HTML is passed as the assertion message, so a failure prints what was actually
        // loaded.
        assertTrue(html, html.contains(server.url() + "img/"));
    }

    @Test
    public void noFillEndsInFailedToLoad() {
        loadedBanner("empty-site");

        // The "empty-site" token gets no ad from this server, and that must surface as exactly one
        // fail callback.
        assertEquals("[fail]", events.toString());
    }

    @Test
    public void stopLoadingRightAfterLoadAdCancelsTheRequestBeforeItRuns() {
        AdView adView = new AdView(activity, "image-site", AdSize.MMA);
        layout.addView(adView);
        adView.setListener(recorder(events));

        adView.loadAd();
        // stopLoading runs right after loadAd, before the looper gets a turn. The request has to
        // be cancelled without producing any callback.
        adView.stopLoading();
        TestSupport.waitFor(() -> !adView.isLoading());
        // A second of main-looper time lets any posted callback run, so an empty list proves that
        // none was queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("[]", events.toString());
    }

    @Test
    public void bannerFromLayoutAttributesLoadsTheSameWay() {
        // The layout is looked up by name at runtime, so its id is not tied to a generated R
        // class.
        int bannerLayout = activity.getResources().getIdentifier("banner", "layout", activity.getPackageName());
        // The banner is inflated with the FrameLayout as its parent but not attached, so the XML's
        // layout params apply; it is then added explicitly.
        AdView adView = (AdView) LayoutInflater.from(activity).inflate(bannerLayout, layout, false);
        layout.addView(adView);
        adView.setListener(recorder(events));

        adView.loadAd();
        TestSupport.waitFor(() -> !events.isEmpty());

        assertEquals("[load]", events.toString());
        // Every value checked from here on comes from the XML attributes: token text-site, size
        // 320x50, MRAID off and the slide reload animation.
        Map<String, String> request = TestSupport.lastAdRequest("text-site");
        assertEquals("320x50", request.get("banner_type"));
        assertEquals("false", request.get("mraid"));
        assertEquals(AdView.ReloadAnimation.SLIDE_FROM_TOP_TO_BOTTOM, adView.getReloadAnimation());
        assertTrue(TestSupport.browser(adView).getLastLoadDataWithBaseURL().data.contains("Text ad for text-site"));
    }

    /**
     * A banner in the focused window, set to reload every 40 seconds once autoreload is on.
     */
    private AdView bannerReadyToAutoreload() {
        AdView adView = new AdView(activity, "image-site", AdSize.MMA);
        layout.addView(adView);
        adView.setListener(recorder(events));
        // 40 lies inside the 30 to 120 range, so it is kept as given.
        adView.setAutoreloadIntervalSeconds(40);
        // Gives the activity window focus, which the autoreload tests expect the banner to have.
        controller.windowFocusChanged(true);
        return adView;
    }

    @Test
    public void autoreloadLoadsAtOnceAndOnItsIntervalUntilAScreenIsPresented() {
        AdView adView = bannerReadyToAutoreload();

        // Turning autoreload on starts a load at once rather than waiting one interval.
        adView.setAutoreload(true);
        TestSupport.waitFor(() -> events.size() == 1);
        // 39 seconds is one short of the 40 second interval, so there is still only one load. Two
        // more seconds, 41 in total, cross the interval and bring the second load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertEquals(1, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(() -> events.size() == 2);
        assertEquals("[load, load]", events.toString());

        // A click presents a screen: reloading waits until it is dismissed.
        WebView webView = TestSupport.find(adView, WebView.class);
        // Calling the WebViewClient hook with the landing URL is how a tap on a link in the
        // creative reaches the banner.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "landing");
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);
        // 120 seconds is three full intervals. None of them may reload while AdActivity is
        // presented.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("[load, load, present, leave, click]", events.toString());

        // pause then resume models the user coming back from the browser. Finishing and tearing
        // down the activity is what produces dismiss.
        adActivity.pause().resume();
        adActivity.get().finish();
        adActivity.pause().stop().destroy();
        TestSupport.idle();
        // Index 5 is the sixth event, the one right after the five listed above.
        assertEquals("dismiss", events.get(5));
        // One interval after the dismiss, reloading resumes, and the seventh event must be a load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        TestSupport.waitFor(() -> events.size() == 7);
        assertEquals("load", events.get(6));
    }

    @Test
    public void autoreloadWaitsWhileTheViewIsOffTheWindowAndResumesOnItsReturn() {
        AdView adView = bannerReadyToAutoreload();

        // The first request is under way when the view leaves the window.
        adView.setAutoreload(true);
        // The view is removed right after autoreload starts, so the first request is still in
        // flight; it completes anyway, as the wait for one event shows.
        layout.removeView(adView);
        TestSupport.waitFor(() -> events.size() == 1);
        // 121 seconds covers three intervals. isLoading staying false shows that no load started
        // while the view was off the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(adView.isLoading());

        layout.addView(adView);
        // Once the view is back, one interval of 41 seconds is enough for the second load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        TestSupport.waitFor(() -> events.size() == 2);
    }

    @Test
    public void clickOpensTheUrlThroughAdActivity() {
        AdView adView = loadedBanner("image-site");
        WebView webView = TestSupport.find(adView, WebView.class);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "landing");
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);

        // AdActivity starts the ACTION_VIEW intent for the landing URL itself, so the intent is
        // read from its shadow and not from the host activity's.
        Intent view = shadowOf(adActivity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "landing", view.getDataString());
        // present comes before leave and click, in the order the SDK reports the tap.
        assertEquals("[load, present, leave, click]", events.toString());

        // The user comes back from the browser: AdActivity closes.
        adActivity.pause().resume();
        // Tearing down after the resume closes the screen, and a single dismiss follows.
        adActivity.pause().stop().destroy();
        TestSupport.idle();
        assertEquals("[load, present, leave, click, dismiss]", events.toString());
    }

    @Test
    public void autoreloadIntervalIsClampedTo30To120Seconds() {
        AdView adView = new AdView(activity, "image-site", AdSize.MMA);

        // 10 is below the minimum and is raised to 30; 200 is above the maximum and is lowered to
        // 120.
        adView.setAutoreloadIntervalSeconds(10);
        assertEquals(30, adView.getAutoreloadIntervalSeconds());
        adView.setAutoreloadIntervalSeconds(200);
        assertEquals(120, adView.getAutoreloadIntervalSeconds());
    }
}
