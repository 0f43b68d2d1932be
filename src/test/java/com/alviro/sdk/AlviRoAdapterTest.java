/*
 * Tests AlviRoAdapter the way the mediation SDK uses it, with every listener callback written as
 * one word in the shared events list. serverParameters builds the parameter object through the
 * class the adapter declares and loads its pubId, and that value becomes the AdView's site token.
 * The banner test checks that AdSize.BANNER arrives at the server as 320x50 and that destroy drops
 * the banner view. The no-fill test checks the NO_FILL mapping. The interstitial test follows
 * received, present and dismiss as AdActivity opens and closes.
 */
package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import com.alviro.adapter.AlviRoAdapter;
import com.alviro.adapter.AlviRoExtras;
import com.alviro.adapter.AlviRoServerParameters;
import com.alviro.stub.StandInAdServer;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the adapter as the mediation SDK does: server parameters loaded from the server's map,
 * then the banner and interstitial requests with their listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class AlviRoAdapterTest {

    /**
     * The listeners are anonymous classes that append to this list. Failures record the error code
     * too, as in "failed NO_FILL".
     */
    private final List<String> events = new ArrayList<String>();
    private StandInAdServer server;
    private Activity activity;
    private AlviRoAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new adapter for each test, so no banner view or interstitial carries over between
        // tests.
        adapter = new AlviRoAdapter();
    }

    /**
     * getServerParametersType supplies the class, and newInstance needs its no-argument
     * constructor. The single "pubId" entry is what the banner test later reads back as
     * getSiteToken().
     */
    private AlviRoServerParameters serverParameters(String pubId) throws Exception {
        AlviRoServerParameters parameters = adapter.getServerParametersType().newInstance();
        parameters.load(Collections.singletonMap("pubId", pubId));
        return parameters;
    }

    private MediationBannerListener bannerListener() {
        return new MediationBannerListener() {
            public void onReceivedAd(MediationBannerAdapter<?, ?> a) { events.add("received"); }
            public void onFailedToReceiveAd(MediationBannerAdapter<?, ?> a, AdRequest.ErrorCode e) { events.add("failed " + e); }
            public void onPresentScreen(MediationBannerAdapter<?, ?> a) { events.add("present"); }
            public void onDismissScreen(MediationBannerAdapter<?, ?> a) { events.add("dismiss"); }
            public void onLeaveApplication(MediationBannerAdapter<?, ?> a) { events.add("leave"); }
            public void onClick(MediationBannerAdapter<?, ?> a) { events.add("click"); }
        };
    }

    /**
     * A request with no targeting: null values, unknown gender and an empty keyword set.
     */
    private MediationAdRequest request() {
        return new MediationAdRequest(null, AdRequest.Gender.UNKNOWN, Collections.<String>emptySet(), true, null);
    }

    @Test
    public void bannerRequestShowsTheAdView() throws Exception {
        // AlviRoExtras is passed empty, so only the server parameters and the size shape the
        // request.
        adapter.requestBannerAd(bannerListener(), activity, serverParameters("image-site"), AdSize.BANNER, request(), new AlviRoExtras());
        TestSupport.waitFor(() -> !events.isEmpty());

        assertEquals("[received]", events.toString());
        View banner = adapter.getBannerView();
        // assertSame on the class requires exactly AdView, not a subclass.
        assertSame(AdView.class, banner.getClass());
        assertEquals("image-site", ((AdView) banner).getSiteToken());
        // The mediation AdSize.BANNER must be translated to the SDK's 320x50 banner type.
        assertEquals("320x50", TestSupport.lastAdRequest("image-site").get("banner_type"));

        // After destroy the adapter no longer hands out a banner view.
        adapter.destroy();
        assertNull(adapter.getBannerView());
    }

    @Test
    public void noFillIsReportedAsNoFill() throws Exception {
        adapter.requestBannerAd(bannerListener(), activity, serverParameters("empty-site"), AdSize.BANNER, request(), new AlviRoExtras());
        TestSupport.waitFor(() -> !events.isEmpty());

        // A no-fill answer must reach the mediation listener as ErrorCode.NO_FILL, not as some
        // other error code.
        assertEquals("[failed " + AdRequest.ErrorCode.NO_FILL + "]", events.toString());
    }

    @Test
    public void interstitialIsReceivedShownAndDismissed() throws Exception {
        MediationInterstitialListener listener = new MediationInterstitialListener() {
            public void onReceivedAd(MediationInterstitialAdapter<?, ?> a) { events.add("received"); }
            public void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> a, AdRequest.ErrorCode e) { events.add("failed " + e); }
            public void onPresentScreen(MediationInterstitialAdapter<?, ?> a) { events.add("present"); }
            public void onDismissScreen(MediationInterstitialAdapter<?, ?> a) { events.add("dismiss"); }
            public void onLeaveApplication(MediationInterstitialAdapter<?, ?> a) { events.add("leave"); }
        };
        adapter.requestInterstitialAd(listener, activity, serverParameters("mraid-site"), request(), new AlviRoExtras());
        TestSupport.waitFor(() -> !events.isEmpty());
        assertEquals("[received]", events.toString());

        adapter.showInterstitial();
        // showInterstitial asks the host activity to start AdActivity. Robolectric only records
        // that intent, so the test builds and sets up AdActivity from it.
        ActivityController<AdActivity> adActivity = Robolectric.buildActivity(AdActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        // present arrives only once AdActivity is running.
        TestSupport.waitFor(() -> events.size() == 2);
        // Finishing the activity and tearing it down is what brings dismiss to the listener.
        adActivity.get().finish();
        adActivity.pause().stop().destroy();
        TestSupport.waitFor(() -> events.size() == 3);

        assertEquals("[received, present, dismiss]", events.toString());
        adapter.destroy();
    }
}
