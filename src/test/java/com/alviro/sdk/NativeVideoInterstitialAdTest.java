/*
 * Tests NativeVideoInterstitialAd under Robolectric: it loads from the local ad server, shows
 * inside AdActivity, and plays a video above an image, with a close button drawn over both. Each
 * test loads an ad, calls show, and then starts the AdActivity intent the host activity was asked
 * to launch. The helpers locate the player, image and close button by child position in that
 * layout, so they depend on its exact order. Callbacks go into the shared events list as short
 * strings. The last test drives VideoAdViewFullscreenModeProvider directly to check its sizing
 * rules.
 */
package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alviro.stub.StandInAdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoInterstitialAdTest {

    private StandInAdServer server;
    private Activity activity;
    /**
     * Listener callbacks in order; load() waits for the first entry, so tests clear it before
     * loading again.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers a 20000 ms video with no preparation delay for the video URL, so
        // ShadowMediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "media/native.mp4"), new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    /**
     * Waits for the first callback of any kind, so callers check for load or fail themselves.
     */
    private NativeVideoInterstitialAd load(String siteToken) {
        NativeVideoInterstitialAd ad = new NativeVideoInterstitialAd(activity, siteToken);
        ad.setListener(new NativeVideoInterstitialAd.Listener() {
            public void onAdLoad(NativeVideoInterstitialAd a) { events.add("load"); }
            public void onAdLoadFailed(NativeVideoInterstitialAd a) { events.add("fail"); }
            public void onAdClick(NativeVideoInterstitialAd a) { events.add("click"); }
            public void onAdPresentScreen(NativeVideoInterstitialAd a) { events.add("present"); }
            public void onAdDismissScreen(NativeVideoInterstitialAd a) { events.add("dismiss"); }
            public void onAdLeaveApplication(NativeVideoInterstitialAd a) { events.add("leave"); }
        });
        ad.loadAd();
        TestSupport.waitFor(() -> !events.isEmpty());
        return ad;
    }

    /**
     * A loaded ad shown in AdActivity, with its image arrived.
     */
    private ActivityController<AdActivity> shown(NativeVideoInterstitialAd ad) {
        // show only asks the host activity to start AdActivity; startAdActivity then builds the
        // activity from that intent.
        assertTrue(ad.show());
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);
        ImageView image = imageOf(adActivity);
        // The image arrives asynchronously, so wait until it has a drawable.
        TestSupport.waitFor(() -> image.getDrawable() != null);
        return adActivity;
    }

    private static ImageView imageOf(ActivityController<AdActivity> adActivity) {
        // Child 1 of the ad layout, right after the player.
        return (ImageView) adLayoutOf(adActivity).getChildAt(1);
    }

    /**
     * The video above the image; the activity's root holds it and, over it, the close button.
     */
    private static ViewGroup adLayoutOf(ActivityController<AdActivity> adActivity) {
        // Parent of the first VideoAdPlayerView under the activity's decor view.
        return (ViewGroup) TestSupport.find(adActivity.get().getWindow().getDecorView(), VideoAdPlayerView.class).getParent();
    }

    @Test
    public void loadsANativeVideoIntAdOrFailsOnNoFill() {
        NativeVideoInterstitialAd ad = load("video-int");
        assertEquals("[load]", events.toString());
        assertEquals("native-video_int", TestSupport.lastAdRequest("video-int").get("banner_type"));
        // debug is sent as "false" by default; after setDebug(true) both debug and trace are
        // "true".
        assertEquals("false", TestSupport.lastAdRequest("video-int").get("debug"));

        events.clear();
        ad.setDebug(true);
        ad.loadAd();
        TestSupport.waitFor(() -> !events.isEmpty());
        assertEquals("true", TestSupport.lastAdRequest("video-int").get("debug"));
        assertEquals("true", TestSupport.lastAdRequest("video-int").get("trace"));

        events.clear();
        // empty-video-int gets no fill and must produce only a fail callback.
        load("empty-video-int");
        assertEquals("[fail]", events.toString());
    }

    @Test
    public void showPlaysTheVideoAboveTheImageWithACloseButton() {
        NativeVideoInterstitialAd ad = load("video-int-show");

        ActivityController<AdActivity> adActivity = shown(ad);

        VideoAdPlayerView player = TestSupport.find(adActivity.get().getWindow().getDecorView(), VideoAdPlayerView.class);
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Height keeps a 640:360 ratio to screen width, multiplied first: 480 px wide gives
        // 480*360/640 = 270 px.
        assertEquals(width * 360 / 640, player.getLayoutParams().height);
        assertTrue(TestSupport.find(player, android.widget.VideoView.class).isPlaying());
        ViewGroup root = (ViewGroup) adLayoutOf(adActivity).getParent();
        // The root's second child, drawn over the ad layout, is the close button.
        ImageView close = (ImageView) root.getChildAt(1);
        assertNotNull(close.getDrawable());
        assertEquals("[load, present]", events.toString());
        // The impression request may arrive after present, so poll the server for it.
        TestSupport.waitFor(() -> !server.requests("/track/impression/video-int-show").isEmpty());
    }

    @Test
    public void fullScreenButtonGivesTheVideoTheWholeScreenAndBack() {
        ActivityController<AdActivity> adActivity = shown(load("video-int-fullscreen"));
        VideoAdPlayerView player = TestSupport.find(adActivity.get().getWindow().getDecorView(), VideoAdPlayerView.class);
        // The third ImageButton in the controller, in drawing order, is the full-screen toggle.
        ImageButton fullscreen = TestSupport.findAll(TestSupport.find(player, VideoPlayerControllerView.class), ImageButton.class).get(2);
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();

        fullscreen.performClick();
        // Full screen takes the whole screen height and hides the image; the second click restores
        // the 640:360 height and shows the image again.
        assertEquals(screen.heightPixels, player.getLayoutParams().height);
        assertEquals(View.GONE, imageOf(adActivity).getVisibility());

        fullscreen.performClick();
        assertEquals(screen.widthPixels * 360 / 640, player.getLayoutParams().height);
        assertEquals(View.VISIBLE, imageOf(adActivity).getVisibility());
    }

    @Test
    public void tappingTheImageOpensTheClickUrl() {
        ActivityController<AdActivity> adActivity = shown(load("video-int-click"));

        imageOf(adActivity).performClick();
        // Idle so the click's callbacks and the browser intent are delivered.
        TestSupport.idle();

        assertEquals(server.url() + "click/video-int-click", shadowOf(adActivity.get()).getNextStartedActivity().getDataString());
        // For an image tap, leave is recorded before click.
        assertEquals("[load, present, leave, click]", events.toString());
    }

    @Test
    public void closeFinishesTheActivityAndTheAdMustBeLoadedAgain() {
        NativeVideoInterstitialAd ad = load("video-int-close");
        ActivityController<AdActivity> adActivity = shown(ad);
        ViewGroup root = (ViewGroup) adLayoutOf(adActivity).getParent();

        // Clicks the close button.
        root.getChildAt(1).performClick();
        assertTrue(adActivity.get().isFinishing());
        // Finishing alone doesn't destroy the activity here, so the lifecycle is driven by hand
        // until dismiss is reported.
        adActivity.pause().stop().destroy();
        TestSupport.idle();

        assertEquals("[load, present, dismiss]", events.toString());
        // A shown ad is spent: it is no longer ready and show is refused until it loads again.
        assertFalse(ad.isReady());
        assertFalse(ad.show());
    }

    @Test
    public void showIsRefusedBeforeLoadAndWithAnImageThatIsNoUrl() {
        // Never loaded, so show is refused.
        assertFalse(new NativeVideoInterstitialAd(activity, "video-int").show());

        NativeVideoInterstitialAd ad = load("badurl-video-int");
        assertEquals("[load]", events.toString());
        assertFalse(ad.show());
        // The load succeeded but the image is no usable URL: show is refused, yet the ad stays
        // ready.
        assertTrue(ad.isReady());
    }

    @Test
    public void playerKeepsTheAspectRatioOrFillsTheScreenInFullScreen() {
        VideoAdPlayerView player = new VideoAdPlayerView(activity, true);
        player.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        // Aspect terms 9 and 16 give a width-to-height ratio of 9:16, as the assertions below
        // show.
        VideoAdViewFullscreenModeProvider provider = new VideoAdViewFullscreenModeProvider(activity, player, 9, 16);
        // Ignoring action and status bars lets the whole display height count, so expected sizes
        // come straight from DisplayMetrics.
        provider.setIgnoreActionBar(true);
        provider.setIgnoreStatusBar(true);
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();

        // Fits by height: an 800 px tall screen gives 800*9/16 = 450 px of width.
        provider.update();
        assertEquals(screen.heightPixels, player.getLayoutParams().height);
        assertEquals(screen.heightPixels * 9 / 16, player.getLayoutParams().width);

        // In full screen the ratio is dropped and the player takes the whole screen.
        player.setFullscreenMode(true);
        assertEquals(screen.widthPixels, player.getLayoutParams().width);
        assertEquals(screen.heightPixels, player.getLayoutParams().height);
    }
}
