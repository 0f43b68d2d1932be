/*
 * Runs VideoAdView in a Robolectric activity against StandInAdServer, whose VAST ads last 20 s and
 * put their tracking URLs under /track/<token>/<slot>/. setUp registers the content and both ad
 * files with ShadowMediaPlayer, and play() advances the main looper's clock, which is what moves
 * playback and the controls. The site token picks the server's answer, such as no ad, a skippable
 * ad or an unplayable one. Tests check the path the VideoView holds, views found by type, and the
 * tracking paths the server recorded.
 */
package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.alviro.stub.StandInAdServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * VideoAdView as an app uses it, against the stand-in server's VAST ads; each media URL is known
 * to the device's player with its duration.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdViewTest {

    private StandInAdServer server;
    private Activity activity;
    private String content;
    /**
     * Holds the fullscreen changes the listener reported, in order.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = server.url() + "media/content.mp4";
        // Registers 60 s of content and 20 s per ad, which is the length the server's VAST
        // declares.
        playable(content, 60000);
        playable(server.url() + "media/video_pre_roll.mp4", 20000);
        playable(server.url() + "media/video_post_roll.mp4", 20000);
    }

    private static void playable(String url, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /**
     * Each call sets a new layout as the activity's content, so a second call replaces the first
     * view. It returns only once the VideoView has a path, that is, once the ad request is
     * answered and something is chosen to play.
     */
    private VideoAdView videoAdView(String siteToken) {
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        VideoAdView view = new VideoAdView(activity, siteToken, content);
        view.setListener(new VideoAdView.Listener() {
            public void onVideoAdControlsVisibilityChanged(VideoAdView adView, boolean visible) { }
            public void onVideoAdFullscreenModeChanged(VideoAdView adView, boolean fullscreenMode, boolean userInitiated) {
                events.add("fullscreen " + fullscreenMode);
            }
        });
        layout.addView(view, new FrameLayout.LayoutParams(640, 360));
        TestSupport.waitFor(() -> playing(view) != null);
        return view;
    }

    private static String playing(View view) {
        ShadowVideoView video = Shadow.extract(TestSupport.find(view, VideoView.class));
        return video.getVideoPath();
    }

    private static void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> tracked(String slot) {
        List<String> paths = new ArrayList<String>();
        for (StandInAdServer.Request request : server.requests("/track/" + slot + "/")) {
            // Keeps only the part after the slot prefix. For example,
            // "/track/skip-video/video_pre_roll/skip" gives "skip", and an error request keeps its
            // query, such as "error?code=403".
            paths.add(request.path.substring(("/track/" + slot + "/").length()));
        }
        return paths;
    }

    /**
     * Controls are indexed by their order among the controller's views of that type.
     */
    private static <T extends View> T control(View view, Class<T> type, int index) {
        return TestSupport.findAll(TestSupport.find(view, VideoPlayerControllerView.class), type).get(index);
    }

    @Test
    public void playsPreRollContentAndPostRollThenOffersReplay() {
        ShadowMediaPlayer.MediaInfo buffering = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The content stalls for 3 s at its 30 s mark, which is what the spinner checks below rely
        // on.
        buffering.scheduleBufferUnderrunAtOffset(30000, 3000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(content), buffering);
        VideoAdView view = videoAdView("video-site");
        assertEquals("xml", TestSupport.lastAdRequest("video-site").get("format"));

        assertEquals(server.url() + "media/video_pre_roll.mp4", playing(view));
        // 21 s covers the 20 s pre-roll, so the content plays next.
        play(21000);
        assertEquals(content, playing(view));
        ProgressBar spinner = TestSupport.find(TestSupport.find(view, VideoPlayerView.class), ProgressBar.class);
        assertEquals(View.GONE, spinner.getVisibility());
        // With the second already played, this brings the content to about 30.5 s, inside the
        // 30–33 s stall, so the spinner shows. It is gone 8 s later.
        play(29500);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        play(8000);
        assertEquals(View.GONE, spinner.getVisibility());
        // Another 31 s passes the 60 s content plus its 3 s stall, so the post-roll is playing; 21
        // s after that it has ended too.
        play(31000);
        assertEquals(server.url() + "media/video_post_roll.mp4", playing(view));
        play(21000);
        // The test takes the third child of VideoAdPlayerView as the replay offer shown once the
        // playlist is done.
        assertEquals(View.VISIBLE, TestSupport.find(view, VideoAdPlayerView.class).getChildAt(2).getVisibility());
    }

    @Test
    public void removingTheAdsDuringThePreRollPlaysTheContentNextAndNoPostRoll() {
        VideoAdView view = videoAdView("video-site");
        assertEquals(server.url() + "media/video_pre_roll.mp4", playing(view));

        // The pre-roll still finishes after the ads are removed. The 60 s of content follows, then
        // the replay offer, with no post-roll between them.
        TestSupport.find(view, VideoAdPlayerView.class).removeAdsFromPlaylist();
        play(21000);
        assertEquals(content, playing(view));
        play(61000);
        assertEquals(View.VISIBLE, TestSupport.find(view, VideoAdPlayerView.class).getChildAt(2).getVisibility());
    }

    @Test
    public void seekingAnHourLongVideoLandsWhereTheThumbIsAndTheSurfaceKeepsOneProgressTick() {
        // "empty-video" gets a 204, so the one-hour content plays with no ads and the seek bar
        // covers it alone.
        playable(content, 3600000);
        VideoAdView view = videoAdView("empty-video");
        play(1000);
        VideoPlayerControllerView controller = TestSupport.find(view, VideoPlayerControllerView.class);
        SeekBar seekBar = TestSupport.find(controller, SeekBar.class);

        controller.onStartTrackingTouch(seekBar);
        // 750 shows 45:00, three quarters of the hour, so the bar runs to 1000. On release the
        // player must land at 2700000 ms, to within a second.
        seekBar.setProgress(750);
        controller.onProgressChanged(seekBar, 750, true);
        assertTrue(TestSupport.findAll(controller, TextView.class).stream().anyMatch(t -> t.getText().toString().equals("45:00")));
        controller.onStopTrackingTouch(seekBar);
        TestSupport.idle();
        VideoView video = TestSupport.find(view, VideoView.class);
        assertEquals(2700000, video.getCurrentPosition(), 1000);

        // Playback started before the surface existed; the surface now comes.
        VideoPlayerView player = TestSupport.find(view, VideoPlayerView.class);
        player.surfaceCreated(video.getHolder());
        int[] ticks = new int[1];
        // The proxy counts onProgress calls and answers null to every other listener method.
        player.addListener((VideoPlayerView.Listener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{VideoPlayerView.Listener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onProgress")) {
                        ticks[0]++;
                    }
                    return null;
                }));
        play(10000);
        // Ten seconds allow about one tick a second plus one, so a second progress loop started
        // with the surface would roughly double the count.
        assertTrue("ticks: " + ticks[0], ticks[0] <= 11);
    }

    @Test
    public void noFillOrNoPlayableFileLeavesOnlyTheContent() {
        VideoAdView view = videoAdView("empty-video");
        assertEquals(content, playing(view));

        // "unplayable-video" gets only a webm file, so the content plays and the pre-roll's error
        // URL is requested with code 403.
        view = videoAdView("unplayable-video");
        assertEquals(content, playing(view));
        TestSupport.waitFor(() -> tracked("unplayable-video/video_pre_roll").contains("error?code=403"));
    }

    @Test
    public void skippableAdCountsDownThenSkipsToTheContent() {
        VideoAdView view = videoAdView("skip-video");
        // The first Button is the skip button, and this ad's skip offset is 5 s.
        Button skip = control(view, Button.class, 0);

        play(2000);
        // At 2 s the button counts down and can't be pressed; by 6 s, past the offset, it reads
        // "Skip ad".
        assertTrue(skip.getText().toString().startsWith("Skip ad in 0"));
        assertFalse(skip.isClickable());
        play(4000);
        assertEquals("Skip ad", skip.getText().toString());
        skip.performClick();

        assertEquals(content, playing(view));
        TestSupport.waitFor(() -> tracked("skip-video/video_pre_roll").contains("skip"));
    }

    @Test
    public void controlsChangeThePlayerAndAreReported() {
        VideoAdView view = videoAdView("controls-video");
        VideoView video = TestSupport.find(view, VideoView.class);
        play(3000);
        ImageButton pauseResume = control(view, ImageButton.class, 0);
        ImageButton mute = control(view, ImageButton.class, 1);
        ImageButton fullscreen = control(view, ImageButton.class, 2);

        // Each control is pressed twice so it ends where it began. Every press must reach its own
        // VAST tracking event, which is checked at the end.
        pauseResume.performClick();
        assertFalse(video.isPlaying());
        pauseResume.performClick();
        assertTrue(video.isPlaying());
        mute.performClick();
        mute.performClick();
        fullscreen.performClick();
        assertTrue(view.isFullscreenMode());
        fullscreen.performClick();
        assertEquals("[fullscreen true, fullscreen false]", events.toString());

        // The seek bar can't go past what the ad has played.
        VideoPlayerControllerView controller = TestSupport.find(view, VideoPlayerControllerView.class);
        SeekBar seekBar = TestSupport.find(controller, SeekBar.class);
        // Released at 900, ahead of what has played, the bar goes back to the progress it had.
        int played = seekBar.getProgress();
        controller.onStartTrackingTouch(seekBar);
        controller.onProgressChanged(seekBar, 900, true);
        controller.onStopTrackingTouch(seekBar);
        assertEquals(played, seekBar.getProgress());

        TestSupport.waitFor(() -> tracked("controls-video/video_pre_roll").containsAll(List.of("pause", "resume", "mute", "unmute", "fullscreen", "exitFullscreen")));
    }

    @Test
    public void goToAdsPageReportsTheClickAndOpensTheClickThrough() {
        VideoAdView view = videoAdView("click-video");
        play(1000);
        // The second Button leads to the ad's page. Its click opens AdActivity, which starts the
        // VAST ClickThrough and reports the click tracking URL.
        Button goToAdsPage = control(view, Button.class, 1);
        assertEquals(View.VISIBLE, goToAdsPage.getVisibility());
        assertEquals("Go to Ad's Page", goToAdsPage.getText().toString());

        goToAdsPage.performClick();
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);

        Intent landing = shadowOf(adActivity.get()).getNextStartedActivity();
        assertEquals(server.url() + "landing/video_pre_roll", landing.getDataString());
        TestSupport.waitFor(() -> tracked("click-video/video_pre_roll").contains("click"));
    }

    @Test
    public void eachTrackingEventIsRequestedOnceAsTheAdPlays() {
        videoAdView("tracking-video");
        // 21 s plays the whole pre-roll. The impression and each progress event must be requested
        // exactly once, with the event's name as the failure message.
        play(21000);

        TestSupport.waitFor(() -> tracked("tracking-video/video_pre_roll").contains("complete"));
        List<String> events = tracked("tracking-video/video_pre_roll");
        for (String event : new String[]{"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            assertEquals(event, 1, events.stream().filter(event::equals).count());
        }
    }

    @Test
    public void failingAdIsReportedAndSkippedWhileFailingContentOffersARetry() {
        // Both files fail on open, so the VideoView reports an error for each. The ad's failure
        // goes to its error URL with code 900, and the content's failure shows the retry view.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url() + "media/video_pre_roll.mp4"), new IOException("unreachable"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(content), new IOException("unreachable"));
        VideoAdView view = videoAdView("error-video");
        play(100);

        TestSupport.waitFor(() -> tracked("error-video/video_pre_roll").contains("error?code=900"));
        TextView retry = TestSupport.findAll(view, TextView.class).stream()
                .filter(t -> t.getText().toString().contains("Tap to retry")).findFirst().get();
        // The error view is taken as the parent of the "Tap to retry" text.
        View errorView = (View) retry.getParent();
        assertEquals(View.VISIBLE, errorView.getVisibility());

        // The reset also drops the content's media info, so it is registered again. Then tapping
        // the error view hides it and the content plays.
        ShadowMediaPlayer.resetStaticState();
        playable(content, 60000);
        errorView.performClick();
        play(100);
        assertEquals(View.GONE, errorView.getVisibility());
        assertTrue(TestSupport.find(view, VideoView.class).isPlaying());
    }
}
