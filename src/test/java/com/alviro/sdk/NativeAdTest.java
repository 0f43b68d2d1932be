/*
 * Exercises native ads under Robolectric against the local ad server that TestSupport starts.
 * NativeAdProvider fetches an ad and its images, NativeAdViewFiller puts the assets into a
 * template view tagged by asset name, and NativeAdView combines both with autoreload. Listener
 * callbacks go into the shared events list as short strings, so whole sequences such as "[present,
 * leave, click, dismiss]" are compared in one assertion. Asynchronous replies reach the listeners
 * only while the main looper is idled, so every test waits through TestSupport.waitFor. The last
 * tests build NativeAd and NativeAdDataDecoder straight from JSON to check validation.
 */
package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alviro.stub.StandInAdServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    private StandInAdServer server;
    private ActivityController<Activity> controller;
    private Activity activity;
    private FrameLayout layout;
    /**
     * Callback names in arrival order; tests clear it between steps so earlier callbacks don't
     * leak into the next assertion.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Filled only by provider()'s load listener; loadedAd reads entry 0, so it expects a single
     * successful load per test.
     */
    private final List<NativeAd> ads = new ArrayList<NativeAd>();

    @Before
    public void setUp() throws Exception {
        // The server object is kept across tests, so request-count checks take a baseline first
        // instead of expecting zero.
        server = TestSupport.server();
        // setup() brings the activity to resumed and visible, so views added to layout are
        // attached to a window.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
    }

    /**
     * Every provider built here asks for "app_install", which reaches the server as banner_type
     * "native-app_install".
     */
    private NativeAdProvider provider(String siteToken) {
        NativeAdProvider provider = new NativeAdProvider(activity, siteToken, "app_install");
        provider.setListener(new NativeAdLoadListener() {
            public void onAdLoad(NativeAd nativeAd) { events.add("load"); ads.add(nativeAd); }
            public void onAdFailedToLoad() { events.add("fail"); }
        });
        return provider;
    }

    /**
     * Waits for the first callback and fails the test unless it was a load; events is then cleared
     * so the caller's own sequence starts empty.
     */
    private NativeAd loadedAd(String siteToken) {
        provider(siteToken).loadAd();
        TestSupport.waitFor(() -> !events.isEmpty());
        assertEquals("[load]", events.toString());
        events.clear();
        return ads.get(0);
    }

    private NativeAdListener recorder() {
        return new NativeAdListener() {
            public void onAdPresentScreen(NativeAd ad) { events.add("present"); }
            public void onAdDismissScreen(NativeAd ad) { events.add("dismiss"); }
            public void onAdImpression(NativeAd ad) { events.add("impression"); }
            public void onAdClick(NativeAd ad) { events.add("click"); }
            public void onAdLeaveApplication(NativeAd ad) { events.add("leave"); }
        };
    }

    /**
     * attachToRoot is false, so the template stays detached until a test adds it to layout itself,
     * as the impression test does.
     */
    private View template() {
        int id = activity.getResources().getIdentifier("native_template", "layout", activity.getPackageName());
        return LayoutInflater.from(activity).inflate(id, layout, false);
    }

    @Test
    public void providerLoadsTheAdWithItsImagesOnce() throws Exception {
        NativeAdProvider provider = provider("native-once");
        // Baseline of image fetches so far, since the server keeps requests from earlier tests.
        int imageRequests = server.requests("/img/").size();

        provider.loadAd();
        // Run until the ad has arrived and its image is being fetched.
        while (server.requests("/img/").size() == imageRequests) {
            TestSupport.idle();
            Thread.sleep(5);
        }
        // The ad JSON has arrived but its image hasn't, so the provider still counts as loading;
        // the second loadAd must be ignored, which the single "[load]" and single site request
        // below confirm.
        assertTrue(provider.isLoading());
        provider.loadAd();
        TestSupport.waitFor(() -> !events.isEmpty());

        assertEquals("[load]", events.toString());
        assertEquals(1, server.requests("/site/native-once").size());
        assertEquals("native-app_install", TestSupport.lastAdRequest("native-once").get("banner_type"));
        NativeAd ad = ads.get(0);
        assertEquals("Native ad for native-once", ad.getString("title"));
        // A bitmap with the served 64 px width, available in onAdLoad, shows images are fetched
        // before the load is reported.
        assertEquals(64, ad.getPreloadedImage("icon").getWidth());
        assertTrue(ad.contains("cta_url"));
    }

    @Test
    public void noFillAnInvalidAdOrAnImageThatCantBeFetchedFailsTheLoad() {
        // Each token makes the server answer differently (no fill, an invalid ad, an unfetchable
        // image); the token is the assertion message so a failure names its case.
        for (String siteToken : new String[]{"empty-native", "broken-native", "badimage-native"}) {
            events.clear();
            provider(siteToken).loadAd();
            TestSupport.waitFor(() -> !events.isEmpty());
            assertEquals(siteToken, "[fail]", events.toString());
        }
    }

    @Test
    public void autoreloadLoadsAgainOnItsTimer() {
        NativeAdProvider provider = provider("native-autoreload");
        // With a 30 s interval, idling 31 s of looper time below passes the timer once, giving
        // exactly a second load.
        provider.setAutoreloadIntervalSeconds(30);

        // Turning autoreload on starts the first load itself, without a loadAd call.
        provider.setAutoreload(true);
        TestSupport.waitFor(() -> events.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestSupport.waitFor(() -> events.size() == 2);

        assertEquals("[load, load]", events.toString());
    }

    @Test
    public void nativeAdViewAutoreloadWaitsWhileOffTheWindowAndResumesOnItsReturn() {
        int template = activity.getResources().getIdentifier("native_template", "layout", activity.getPackageName());
        NativeAdView adView = new NativeAdView(activity, "native-site", "app_install", template);
        layout.addView(adView);
        controller.windowFocusChanged(true);

        // The first request is under way when the view leaves the window.
        adView.setAutoreload(true);
        layout.removeView(adView);
        // Lets the request already under way finish while the view is detached.
        TestSupport.waitFor(() -> !adView.isLoading());
        // 121 s is more than two 60 s periods; no new request may start while the view is off the
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(adView.isLoading());

        layout.addView(adView);
        // Once reattached, just over one period must be enough to start a request again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(adView.isLoading());
    }

    @Test
    public void fillerPutsEachAssetInTheViewTaggedWithItsName() {
        NativeAd ad = loadedAd("native-site");
        View view = template();

        // Texts go into the TextViews and preloaded images into the ImageViews as BitmapDrawables,
        // matched by tag as asserted below.
        new NativeAdViewFiller().fillWithNativeAdData(view, ad, recorder());

        assertEquals("Native ad for native-site", ((TextView) view.findViewWithTag("title")).getText().toString());
        assertEquals("Install", ((TextView) view.findViewWithTag("cta")).getText().toString());
        assertTrue(((ImageView) view.findViewWithTag("icon")).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void fillerHonoursTheAppsFinderAndFiller() {
        NativeAd ad = loadedAd("native-site");
        View view = template();
        NativeAdViewFiller filler = new NativeAdViewFiller();
        // Returning null for "cta" leaves that asset without a view; every other asset is still
        // found by tag.
        filler.setAssetViewFinder((assetName, nativeView) -> assetName.equals("cta") ? null : nativeView.findViewWithTag(assetName));
        // Replaces filling for TextView targets, writing the upper-cased asset name, so "title"
        // shows "TITLE".
        filler.setAssetViewFiller(TextView.class, (assetView, nativeAd, assetName) -> ((TextView) assetView).setText(assetName.toUpperCase()));

        filler.fillWithNativeAdData(view, ad, recorder());

        assertEquals("TITLE", ((TextView) view.findViewWithTag("title")).getText().toString());
        // Empty text shows that an asset whose view the finder didn't return is skipped.
        assertEquals("", ((TextView) view.findViewWithTag("cta")).getText().toString());
    }

    @Test
    public void nativeAdViewFromLayoutAttributesShowsTheFilledTemplate() {
        int id = activity.getResources().getIdentifier("native_ad", "layout", activity.getPackageName());
        // Inflated from the native_ad layout and attached before loading so the filled template
        // can be drawn and an impression follows the load.
        NativeAdView adView = (NativeAdView) LayoutInflater.from(activity).inflate(id, layout, false);
        layout.addView(adView);
        adView.setListener(new NativeAdView.Listener() {
            public void onAdLoad(NativeAdView v) { events.add("load"); }
            public void onAdFailedToLoad(NativeAdView v) { events.add("fail"); }
            public void onAdPresentScreen(NativeAdView v) { events.add("present"); }
            public void onAdDismissScreen(NativeAdView v) { events.add("dismiss"); }
            public void onAdImpression(NativeAdView v) { events.add("impression"); }
            public void onAdClick(NativeAdView v) { events.add("click"); }
            public void onAdLeaveApplication(NativeAdView v) { events.add("leave"); }
        });
        assertEquals(60, adView.getAutoreloadIntervalSeconds());

        adView.loadAd();
        TestSupport.waitFor(() -> events.contains("impression"));

        // Load is reported before impression, since the impression needs the filled template drawn
        // first.
        assertEquals("[load, impression]", events.toString());
        View template = adView.getChildAt(0);
        assertEquals(View.VISIBLE, template.getVisibility());
        assertEquals("Native ad for native-site", ((TextView) template.findViewWithTag("title")).getText().toString());
    }

    @Test
    public void drawingTheFilledViewReportsTheImpression() {
        NativeAd ad = loadedAd("native-impression");
        View view = template();
        new NativeAdViewFiller().fillWithNativeAdData(view, ad, recorder());
        // Baseline because the server may already hold impression hits for this token.
        int impressions = server.requests("/track/impression/native-impression").size();

        // Attaching the filled view lets it be drawn, which produces both the tracking request and
        // the impression callback.
        layout.addView(view);
        TestSupport.waitFor(() -> server.requests("/track/impression/native-impression").size() > impressions);

        assertEquals("[impression]", events.toString());
    }

    @Test
    public void clicksOpenTheClickUrlOrTheAssetsOwnTargetThroughAdActivity() {
        NativeAd ad = loadedAd("native-site");
        View view = template();
        new NativeAdViewFiller().fillWithNativeAdData(view, ad, recorder());

        // A click on a plain asset makes the app activity start AdActivity, which opens the ad's
        // click URL.
        view.findViewWithTag("title").performClick();
        ActivityController<AdActivity> adActivity = TestSupport.startAdActivity(activity);
        assertEquals(server.url() + "click/native-site", shadowOf(adActivity.get()).getNextStartedActivity().getDataString());
        // Takes AdActivity through a pause and return and then teardown; dismiss is recorded only
        // once it is destroyed.
        adActivity.pause().resume().pause().stop().destroy();
        TestSupport.idle();
        assertEquals("[present, leave, click, dismiss]", events.toString());

        // The cta asset carries its own target, so its click opens click/cta/... instead of the
        // ad's click URL.
        view.findViewWithTag("cta").performClick();
        adActivity = TestSupport.startAdActivity(activity);
        assertEquals(server.url() + "click/cta/native-site", shadowOf(adActivity.get()).getNextStartedActivity().getDataString());
    }

    /**
     * One required text asset and one optional number asset, shared by the validation and decoder
     * tests.
     */
    private static final String SCHEMA = "\"creative_schema\": [{\"name\": \"title\", \"asset_type\": \"text\"},"
            + " {\"name\": \"rating\", \"asset_type\": \"number\", \"optional\": true}]";

    @Test
    public void adIsValidOnlyWithEveryRequiredAsset() throws Exception {
        // Cases in order: the required title is present; only the optional asset is given; no
        // creative at all; an asset_type outside the known ones.
        assertTrue(new NativeAd(new JSONObject("{" + SCHEMA + ", \"creative\": {\"title\": \"T\"}}")).isValid());
        assertFalse(new NativeAd(new JSONObject("{" + SCHEMA + ", \"creative\": {\"rating\": 4}}")).isValid());
        assertFalse(new NativeAd(new JSONObject("{" + SCHEMA + "}")).isValid());
        assertFalse(new NativeAd(new JSONObject("{\"creative_schema\": [{\"name\": \"t\", \"asset_type\": \"sound\"}], \"creative\": {\"t\": 1}}")).isValid());
    }

    /**
     * Runs the decoder on a UTF-8 body with the given status, passing null for the other two
     * arguments.
     */
    private static Object decode(int code, String body) throws HTTPRequest.ResponseDecoder.Exception {
        return new NativeAdDataDecoder().decode(null, code, null, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void decoderRefusesInvalidAndMalformedAds() throws Exception {
        assertNotNull(decode(200, "{" + SCHEMA + ", \"creative\": {\"title\": \"T\"}}"));
        // A 204 with an empty body is no fill and decodes to null rather than throwing.
        assertNull(decode(204, ""));
        // An empty creative fails validation and "[1" is malformed JSON; both must raise the
        // decoder exception.
        for (String body : new String[]{"{" + SCHEMA + ", \"creative\": {}}", "[1"}) {
            try {
                decode(200, body);
                fail(body);
            } catch (HTTPRequest.ResponseDecoder.Exception expected) {
            }
        }
    }
}
