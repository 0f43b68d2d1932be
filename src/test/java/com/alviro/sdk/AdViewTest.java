package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.alviro.stub.StandInAdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    private StandInAdServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AdListener recorder() {
        return new AdListener() {
            public void onAdLoad(Ad ad) { events.add("load"); }
            public void onAdFailedToLoad(Ad ad) { events.add("fail"); }
            public void onAdClick(Ad ad) { events.add("click"); }
            public void onAdLeaveApplication(Ad ad) { events.add("leave"); }
            public void onAdPresentScreen(Ad ad) { events.add("present"); }
            public void onAdDismissScreen(Ad ad) { events.add("dismiss"); }
        };
    }

    @Test
    public void bannerLoadsAnImageAdFromTheServer() {
        AdView adView = new AdView(activity, "image-site", AdSize.MMA);
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        layout.addView(adView);
        adView.setListener(recorder());

        adView.loadAd();
        TestSupport.waitFor(() -> !events.isEmpty());

        assertEquals("[load]", events.toString());
        StandInAdServer.Request request = server.requests("/site/image-site").get(0);
        assertEquals("POST", request.method);
        assertEquals("mma", request.parameters.get("banner_type"));
        assertTrue(adView.getChildCount() > 1);
    }
}
