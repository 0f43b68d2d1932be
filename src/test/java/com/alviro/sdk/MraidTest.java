/*
 * Runs each MRAID command the way a creative's script would, by calling the bridge directly, on an
 * MRAID ad from the ad server. loadBannerStillLoading places a MEDIUM_RECTANGLE banner for
 * mraid-site and stores its creative view and bridge while the state is still loading. loadBanner
 * also runs the creative's script, which brings the state to default. After each call,
 * TestSupport.idle lets the posted main-thread work run. Screens shown through AdActivity are
 * brought up with TestSupport.startAdActivity. Results are then read from the bridge state, the
 * scripts sent to the creative, started intents, the view tree and the listener's events.
 */
package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alviro.stub.StandInAdServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each MRAID command run as a creative's script runs it, on an ad from the stand-in server, with
 * the result read where the app or the user sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class MraidTest {

    private StandInAdServer server;
    private Activity activity;
    private AdView adView;
    /**
     * Set by the helpers; the same AdCreativeView object moves between the banner and AdActivity
     * in the expand and resize tests.
     */
    private AdCreativeView creative;
    private MraidBridge bridge;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * An MRAID banner, loaded and ready, in the app's layout.
     */
    private void loadBanner() {
        loadBannerStillLoading();
        // Replaces the bridge with the one runCreative returns once the creative's script has run.
        bridge = TestSupport.runCreative(adView);
    }

    /**
     * The same banner before its creative's script has told the SDK it is ready.
     */
    private void loadBannerStillLoading() {
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        adView = new AdView(activity, "mraid-site", AdSize.MEDIUM_RECTANGLE);
        layout.addView(adView);
        adView.setListener(AdViewTest.recorder(events));
        adView.loadAd();
        TestSupport.waitFor(() -> !events.isEmpty());
        creative = TestSupport.find(adView, AdCreativeView.class);
        // Read from the JavaScript interface while the creative is still in the loading state.
        bridge = (MraidBridge) TestSupport.browser(adView).getJavascriptInterface("mraidBridge");
    }

    /**
     * The scripts the SDK evaluated in the creative's browser, where every _notify call shows up
     * as text.
     */
    private List<String> scriptsToCreative() {
        return TestSupport.browser(creative).getEvaluatedScripts();
    }

    /**
     * The close control is the ImageView inside the creative view; idle runs the close work that
     * the click posts.
     */
    private void tapClose(AdCreativeView view) {
        TestSupport.find(view, ImageView.class).performClick();
        TestSupport.idle();
    }

    @Test
    public void creativeGetsMraidJsAndItsEnvironment() throws Exception {
        loadBanner();

        WebView webView = TestSupport.find(creative, WebView.class);
        // A request for mraid.js is intercepted and answered with Mraid.SCRIPT as UTF-8 bytes.
        WebResourceResponse mraidJs = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, server.url() + "mraid.js");
        assertEquals(Mraid.SCRIPT, new String(mraidJs.getData().readAllBytes(), "UTF-8"));
        assertEquals("default", bridge.getState());
        assertEquals("inline", bridge.getPlacementType());
        assertTrue(bridge.isViewable());
        assertTrue(scriptsToCreative().contains("mraid._notifyStateChange(\"default\");"));
        assertTrue(scriptsToCreative().contains("mraid._notifyReady();"));
        // The current position's height in dp is the creative's pixel height converted with
        // Utils.pxToDp.
        assertEquals(Utils.pxToDp(creative.getHeight()), MraidPosition.createFromJson(bridge.getCurrentPosition()).getHeightDp());
        assertNotNull(MraidPosition.createFromJson(bridge.getDefaultPosition()));
        assertTrue(MraidSize.createFromJson(bridge.getMaxSize()).getWidthDp() > 0);
        assertTrue(MraidSize.createFromJson(bridge.getScreenSize()).getWidthDp() > 0);

        FrameLayout layout = (FrameLayout) adView.getParent();
        // Detaching the banner makes it not viewable and sends _notifyViewableChange(false);
        // attaching it again reverses both.
        layout.removeView(adView);
        TestSupport.idle();
        assertFalse(bridge.isViewable());
        assertTrue(scriptsToCreative().contains("mraid._notifyViewableChange(false);"));
        layout.addView(adView);
        TestSupport.idle();
        assertTrue(bridge.isViewable());
        assertTrue(scriptsToCreative().contains("mraid._notifyViewableChange(true);"));
    }

    @Test
    public void openAndPlayVideoOpenTheUrlThroughAdActivity() {
        loadBanner();

        // open goes through AdActivity, which starts the VIEW intent. The pause, resume and
        // teardown below stand for the user coming back.
        bridge.open(server.url() + "landing");
        TestSupport.idle();
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);
        assertEquals(server.url() + "landing", shadowOf(adActivity.get()).getNextStartedActivity().getDataString());
        adActivity.pause().resume().pause().stop().destroy();
        TestSupport.idle();
        assertEquals("[load, present, leave, click, dismiss]", events.toString());

        // playVideo takes the same AdActivity route, with the video URL as the intent data.
        bridge.playVideo(server.url() + "video.mp4");
        TestSupport.idle();
        adActivity = TestSupport.startAdActivity(activity);
        Intent video = shadowOf(adActivity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(server.url() + "video.mp4", video.getDataString());
    }

    @Test
    public void expandMovesTheCreativeIntoAdActivityAndCloseBringsItBack() throws Exception {
        loadBanner();

        // expand moves the creative itself into AdActivity and leaves an AdCreativeViewPlaceholder
        // in the banner. With no expand properties set, the width is the full screen width
        // converted from dp to pixels.
        bridge.expand();
        TestSupport.idle();
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);
        assertEquals("expanded", bridge.getState());
        assertNotNull(TestSupport.find(adView, AdCreativeViewPlaceholder.class));
        assertSame(creative, TestSupport.find(adActivity.get().getWindow().getDecorView(), AdCreativeView.class));
        assertEquals(Utils.dpToPx(MraidSize.createFromJson(bridge.getScreenSize()).getWidthDp()), creative.getLayoutParams().width);
        // No custom close was asked for, so the SDK's own close control is shown.
        assertFalse(creative.getCustomCloseButtonFlag());
        assertEquals("[load, present]", events.toString());

        // Tapping close finishes AdActivity; after the teardown the creative is back in adView and
        // the placeholder is gone.
        tapClose(creative);
        assertTrue(adActivity.get().isFinishing());
        adActivity.pause().stop().destroy();
        TestSupport.idle();
        assertEquals("default", bridge.getState());
        assertSame(adView, creative.getParent());
        assertNull(TestSupport.find(adView, AdCreativeViewPlaceholder.class));
        assertEquals("[load, present, dismiss]", events.toString());
    }

    @Test
    public void expandWithCustomCloseShowsNoCloseControl() {
        loadBanner();

        // useCustomClose has to be called before expand so that the expanded view hides the close
        // control.
        bridge.useCustomClose(true);
        bridge.expand();
        TestSupport.idle();
        TestSupport.startAdActivity(activity);

        assertTrue(creative.getCustomCloseButtonFlag());
    }

    @Test
    public void expandPropertiesSetWhileLoadingAreKeptAndExpandWaitsForTheDefaultState() {
        loadBannerStillLoading();

        // expand is ignored while loading, but the expand properties and the custom-close choice
        // made now are kept for the later expand.
        bridge.expand();
        bridge.setExpandProperties("{\"width\": 300, \"height\": 200}");
        bridge.useCustomClose(true);
        TestSupport.idle();
        assertEquals("loading", bridge.getState());
        assertNull(shadowOf(activity).getNextStartedActivity());

        TestSupport.runCreative(adView);
        bridge.expand();
        TestSupport.idle();
        TestSupport.startAdActivity(activity);
        assertEquals("expanded", bridge.getState());
        // The 300 dp width from the properties is applied, converted to pixels.
        assertEquals(Utils.dpToPx(300), creative.getLayoutParams().width);
        assertTrue(creative.getCustomCloseButtonFlag());
    }

    @Test
    public void expandUrlOpensItExpandedAndClosingItReturnsTheBannerToDefault() {
        loadBanner();

        // With a URL, expand opens a second AdCreativeView in AdActivity and loads that page, and
        // the bridge's state becomes expanded.
        bridge.expand(server.url() + "creative/expanded.html");
        TestSupport.idle();
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);
        AdCreativeView expanded = TestSupport.find(adActivity.get().getWindow().getDecorView(), AdCreativeView.class);
        assertEquals(server.url() + "creative/expanded.html", TestSupport.browser(expanded).getLastLoadedUrl());
        assertEquals("expanded", bridge.getState());

        TestSupport.runCreative(expanded);
        // Closing the expanded page's view brings the banner back to default, with one dismiss.
        tapClose(expanded);
        assertTrue(adActivity.get().isFinishing());
        adActivity.pause().stop().destroy();
        TestSupport.idle();
        assertEquals("default", bridge.getState());
        assertEquals("[load, present, dismiss]", events.toString());
    }

    @Test
    public void resizeGrowsTheCreativeOverTheAppAndCloseShrinksItBack() throws Exception {
        loadBanner();
        int slotLeft = creative.getLeft();
        // A nonzero left edge gives the placeholder a slot position that it must keep while the
        // creative is resized.
        assertTrue(slotLeft > 0);

        // resize before any resize properties are set is refused with an error message.
        bridge.resize();
        TestSupport.idle();
        assertTrue(scriptsToCreative().contains("mraid._notifyError(\"Failed to resize. Resize properties are not set.\", \"resize\");"));

        // Asks for 400 dp height with the close control at bottom-left, so it gets BOTTOM | LEFT
        // gravity.
        bridge.setResizeProperties("{\"width\": 320, \"height\": 400, \"offsetX\": 0, \"offsetY\": 10, \"customClosePosition\": \"bottom-left\", \"allowOffscreen\": true}");
        bridge.resize();
        TestSupport.idle();
        assertEquals("resized", bridge.getState());
        assertEquals(Utils.dpToPx(400), creative.getLayoutParams().height);
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, creative.getCloseButtonGravity());
        AdCreativeViewPlaceholder placeholder = TestSupport.find(adView, AdCreativeViewPlaceholder.class);
        // The placeholder keeps the slot's left edge, and the default position reports that edge
        // in dp.
        assertEquals(slotLeft, placeholder.getLeft());
        assertEquals(Utils.pxToDp(slotLeft), MraidPosition.createFromJson(bridge.getDefaultPosition()).getXDp());
        assertEquals("[load, present]", events.toString());
        // loadAd during a resize fails at once, with no wait needed, and does not replace the
        // creative.
        adView.loadAd();
        assertEquals("[load, present, fail]", events.toString());

        // close from resized restores default, puts the creative back into adView with CENTER
        // gravity and reports dismiss.
        bridge.close();
        TestSupport.idle();
        assertEquals("default", bridge.getState());
        assertSame(adView, creative.getParent());
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) creative.getLayoutParams()).gravity);
        assertEquals("[load, present, fail, dismiss]", events.toString());
    }

    @Test
    public void orientationPropertiesReachTheInterstitialsActivity() {
        InterstitialAd interstitial = new InterstitialAd(activity, "mraid-site");
        interstitial.setListener(AdViewTest.recorder(events));
        interstitial.loadAd();
        TestSupport.waitFor(() -> !events.isEmpty());
        interstitial.show();
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);
        MraidBridge bridge = TestSupport.runCreative(adActivity.get().getWindow().getDecorView());

        // A landscape forceOrientation with orientation change disallowed sets
        // SCREEN_ORIENTATION_LANDSCAPE on the interstitial's AdActivity.
        bridge.setOrientationProperties("{\"allowOrientationChange\": false, \"forceOrientation\": \"landscape\"}");
        TestSupport.idle();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, adActivity.get().getRequestedOrientation());
    }

    private static final String EVENT = "{\"description\": \"Sale\", \"start\": \"2027-01-10T10:00+0000\", \"end\": \"2027-01-10T12:00+0000\","
            + " \"recurrence\": {\"frequency\": \"weekly\"}}";

    /**
     * Registers an activity for ACTION_EDIT on the event type; with it,
     * bridge.supports("calendar") reports true.
     */
    private void installCalendarApp() {
        Intent edit = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new ActivityInfo();
        calendar.activityInfo.packageName = "calendar.app";
        calendar.activityInfo.name = "calendar.app.Edit";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(edit, calendar);
    }

    @Test
    public void calendarEventOpensTheCalendarsInsertScreen() {
        installCalendarApp();
        loadBanner();
        assertTrue(bridge.supports("calendar"));

        // The event is added through AdActivity, which starts the calendar's ACTION_EDIT intent
        // with the title, the weekly rrule and a tentative status.
        bridge.createCalendarEvent(EVENT);
        TestSupport.idle();
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);

        Intent insert = shadowOf(adActivity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, insert.getAction());
        assertEquals("Sale", insert.getStringExtra("title"));
        assertEquals("FREQ=WEEKLY;BYDAY=SU", insert.getStringExtra("rrule"));
        assertEquals(CalendarContract.Events.STATUS_TENTATIVE, insert.getIntExtra(CalendarContract.Events.STATUS, -1));
        assertEquals("[load, present, leave, click]", events.toString());
    }

    @Test
    public void badCalendarEventClosesAdActivityAtOnce() {
        installCalendarApp();
        loadBanner();

        // An event without a start makes AdActivity finish at once and start nothing, so only
        // present and dismiss are reported.
        bridge.createCalendarEvent("{\"description\": \"No start\"}");
        TestSupport.idle();
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);

        assertTrue(adActivity.get().isFinishing());
        assertNull(shadowOf(adActivity.get()).getNextStartedActivity());
        assertEquals("[load, present, dismiss]", events.toString());
    }

    @Test
    public void withoutACalendarAppTheCreativeGetsAnError() {
        loadBanner();

        // With no calendar activity registered, the feature is unsupported, and the command
        // returns an error to the creative.
        assertFalse(bridge.supports("calendar"));
        bridge.createCalendarEvent(EVENT);
        TestSupport.idle();

        assertTrue(scriptsToCreative().contains("mraid._notifyError(\"Feature calendar is not supported.\", \"createCalendarEvent\");"));
    }

    /**
     * Grants the write permission and mounts external storage, after which
     * supports("storePicture") must be true. Returns the latest dialog, the one asking the user to
     * save.
     */
    private AlertDialog storePicture() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        loadBanner();
        assertTrue(bridge.supports("storePicture"));
        bridge.storePicture(server.url() + "img/300x200.png");
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void storePictureDownloadsAndSavesThePictureTheUserAccepts() {
        AlertDialog dialog = storePicture();
        // The positive button is enabled only once the wait condition holds, so the test waits for
        // it before clicking.
        TestSupport.waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // The file is saved in the public Pictures directory under the URL's file name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "300x200.png");
        assertTrue(saved.length() > 0);
        assertEquals("[load, present, dismiss]", events.toString());
    }

    @Test
    public void cancelledOrFailedStorePictureReachesTheCreativeAsAnError() {
        AlertDialog dialog = storePicture();
        // The negative button reports "storePicture cancelled." to the creative.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(scriptsToCreative().contains("mraid._notifyError(\"storePicture cancelled.\", \"storePicture\");"));

        // The landing URL is not a picture, so the second attempt ends in "storePicture failed.".
        // Each attempt reports its own present and dismiss.
        bridge.storePicture(server.url() + "landing");
        TestSupport.waitFor(() -> scriptsToCreative().contains("mraid._notifyError(\"storePicture failed.\", \"storePicture\");"));
        assertEquals("[load, present, dismiss, present, dismiss]", events.toString());
    }

    @Test
    public void windowOpenIsShownThroughAdActivity() {
        loadBanner();
        WebView webView = TestSupport.find(creative, WebView.class);
        // The transport carried by resultMsg is where the chrome client places the new window's
        // WebView.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        List<Message> delivered = new ArrayList<Message>();
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper(), delivered::add), 1, transport);

        // onCreateWindow returns true, fills the transport and sends the message to the handler,
        // which collects it in delivered.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, resultMsg));
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);

        assertEquals(1, delivered.size());
        assertNotNull(transport.getWebView());
        assertEquals("[load, present, leave, click]", events.toString());
        // Coming back to AdActivity after the window was shown finishes it.
        adActivity.pause().resume();
        assertTrue(adActivity.get().isFinishing());
    }
}
