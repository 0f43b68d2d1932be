/*
 * Builds a vertical screen in code that holds four ad placements and starts loading them. Each
 * placement gets a listener that writes its callbacks through ExampleLog with a prefix naming it,
 * such as "banner" or "video interstitial"; ExampleRun later waits for some of these exact
 * strings. The native ad, the video interstitial, the banner and the interstitial all call loadAd
 * during onCreate. The interstitial shows itself from its own onAdLoad, while the video
 * interstitial waits for a button tap. The video view takes its content URL from the starting
 * Intent's EXTRA_CONTENT_VIDEO extra.
 */
package com.alviro.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alviro.sdk.Ad;
import com.alviro.sdk.AdListener;
import com.alviro.sdk.AdSize;
import com.alviro.sdk.AdView;
import com.alviro.sdk.InterstitialAd;
import com.alviro.sdk.NativeAdView;
import com.alviro.sdk.NativeVideoInterstitialAd;
import com.alviro.sdk.VideoAdView;

/**
 * An app screen with a native ad, a video with VAST ads, a button that shows a native video
 * interstitial, and a banner at its bottom; it also loads an interstitial and shows it once it has
 * loaded.
 */
public class ExampleActivity extends Activity {

    /**
     * The banner and the interstitial are kept as fields; the interstitial's listener reads the
     * interstitial field, which is assigned before its loadAd call.
     */
    private AdView banner;
    private InterstitialAd interstitial;

    /**
     * The app's own video, shown with VAST pre-roll and post-roll ads.
     */
    public static final String EXTRA_CONTENT_VIDEO = "contentVideo";

    /**
     * Children are added in this order, so from top to bottom the screen shows the native ad, the
     * video, the button and the banner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);

        // The template is looked up by name at run time; getIdentifier returns 0 when the app has
        // no layout with that name.
        int template = getResources().getIdentifier("example_native_template", "layout", getPackageName());
        NativeAdView nativeAdView = new NativeAdView(this, "native-site", "app_install", template);
        nativeAdView.setListener(new LoggingNativeAdViewListener());
        root.addView(nativeAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        nativeAdView.loadAd();

        // getStringExtra returns null when the starting Intent lacks the extra.
        VideoAdView videoAdView = new VideoAdView(this, "video-site", getIntent().getStringExtra(EXTRA_CONTENT_VIDEO));
        videoAdView.setListener(new VideoAdView.Listener() {
            // Only fullscreen changes are logged; control visibility is ignored and userInitiated
            // is unused.
            public void onVideoAdControlsVisibilityChanged(VideoAdView adView, boolean visible) { }
            public void onVideoAdFullscreenModeChanged(VideoAdView adView, boolean fullscreenMode, boolean userInitiated) {
                ExampleLog.log("video: onVideoAdFullscreenModeChanged " + fullscreenMode);
            }
        });
        // Height 0 with weight 1 gives the video all the vertical space the other, weightless
        // children leave.
        root.addView(videoAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // The load starts here so the ad can be ready when the button is tapped; the lambda below
        // captures this final local.
        final NativeVideoInterstitialAd videoInterstitial = new NativeVideoInterstitialAd(this, "video-int-site");
        videoInterstitial.setListener(new LoggingVideoInterstitialListener());
        videoInterstitial.loadAd();
        Button showVideoInterstitial = new Button(this);
        showVideoInterstitial.setText("Show video interstitial");
        // Whatever show() returns is appended to the log line.
        showVideoInterstitial.setOnClickListener(v -> ExampleLog.log("video interstitial: show " + videoInterstitial.show()));
        root.addView(showVideoInterstitial);

        banner = new AdView(this, "image-site", AdSize.MMA);
        banner.setListener(new LoggingAdListener("banner"));
        // Weight 0 with WRAP_CONTENT keeps the banner at its own size below the stretched video.
        root.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        banner.loadAd();

        interstitial = new InterstitialAd(this, "mraid-site");
        interstitial.setListener(new LoggingAdListener("interstitial") {
            @Override
            public void onAdLoad(Ad ad) {
                // The base class logs first, so "interstitial: onAdLoad" comes before any callback
                // that show() triggers.
                super.onAdLoad(ad);
                interstitial.show();
            }
        });
        interstitial.loadAd();
    }

    /**
     * Shared by the banner and the interstitial; each callback logs "<name>: <callback>", e.g.
     * "banner: onAdClick".
     */
    static class LoggingAdListener implements AdListener {
        private final String name;

        LoggingAdListener(String name) {
            this.name = name;
        }

        public void onAdLoad(Ad ad) { ExampleLog.log(name + ": onAdLoad"); }
        public void onAdFailedToLoad(Ad ad) { ExampleLog.log(name + ": onAdFailedToLoad"); }
        public void onAdClick(Ad ad) { ExampleLog.log(name + ": onAdClick"); }
        public void onAdLeaveApplication(Ad ad) { ExampleLog.log(name + ": onAdLeaveApplication"); }
        public void onAdPresentScreen(Ad ad) { ExampleLog.log(name + ": onAdPresentScreen"); }
        public void onAdDismissScreen(Ad ad) { ExampleLog.log(name + ": onAdDismissScreen"); }
    }

    /**
     * Logs every native ad callback under the fixed prefix "native".
     */
    static class LoggingNativeAdViewListener implements NativeAdView.Listener {
        public void onAdLoad(NativeAdView adView) { ExampleLog.log("native: onAdLoad"); }
        public void onAdFailedToLoad(NativeAdView adView) { ExampleLog.log("native: onAdFailedToLoad"); }
        public void onAdPresentScreen(NativeAdView adView) { ExampleLog.log("native: onAdPresentScreen"); }
        public void onAdDismissScreen(NativeAdView adView) { ExampleLog.log("native: onAdDismissScreen"); }
        public void onAdImpression(NativeAdView adView) { ExampleLog.log("native: onAdImpression"); }
        public void onAdClick(NativeAdView adView) { ExampleLog.log("native: onAdClick"); }
        public void onAdLeaveApplication(NativeAdView adView) { ExampleLog.log("native: onAdLeaveApplication"); }
    }

    static class LoggingVideoInterstitialListener implements NativeVideoInterstitialAd.Listener {
        public void onAdLoad(NativeVideoInterstitialAd ad) { ExampleLog.log("video interstitial: onAdLoad"); }
        public void onAdLoadFailed(NativeVideoInterstitialAd ad) { ExampleLog.log("video interstitial: onAdLoadFailed"); }
        public void onAdClick(NativeVideoInterstitialAd ad) { ExampleLog.log("video interstitial: onAdClick"); }
        public void onAdPresentScreen(NativeVideoInterstitialAd ad) { ExampleLog.log("video interstitial: onAdPresentScreen"); }
        public void onAdDismissScreen(NativeVideoInterstitialAd ad) { ExampleLog.log("video interstitial: onAdDismissScreen"); }
        public void onAdLeaveApplication(NativeVideoInterstitialAd ad) { ExampleLog.log("video interstitial: onAdLeaveApplication"); }
    }
}
