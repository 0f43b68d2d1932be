package com.alviro.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.alviro.sdk.Ad;
import com.alviro.sdk.AdListener;
import com.alviro.sdk.AdSize;
import com.alviro.sdk.AdView;
import com.alviro.sdk.InterstitialAd;
import com.alviro.sdk.NativeAdView;

/**
 * An app screen with a banner at its bottom; it also loads an interstitial and shows it once it
 * has loaded.
 */
public class ExampleActivity extends Activity {

    private AdView banner;
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);

        banner = new AdView(this, "image-site", AdSize.MMA);
        banner.setListener(new LoggingAdListener("banner"));
        root.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        banner.loadAd();

        int template = getResources().getIdentifier("example_native_template", "layout", getPackageName());
        NativeAdView nativeAdView = new NativeAdView(this, "native-site", "app_install", template);
        nativeAdView.setListener(new LoggingNativeAdViewListener());
        root.addView(nativeAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        nativeAdView.loadAd();

        interstitial = new InterstitialAd(this, "mraid-site");
        interstitial.setListener(new LoggingAdListener("interstitial") {
            @Override
            public void onAdLoad(Ad ad) {
                super.onAdLoad(ad);
                interstitial.show();
            }
        });
        interstitial.loadAd();
    }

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

    static class LoggingNativeAdViewListener implements NativeAdView.Listener {
        public void onAdLoad(NativeAdView adView) { ExampleLog.log("native: onAdLoad"); }
        public void onAdFailedToLoad(NativeAdView adView) { ExampleLog.log("native: onAdFailedToLoad"); }
        public void onAdPresentScreen(NativeAdView adView) { ExampleLog.log("native: onAdPresentScreen"); }
        public void onAdDismissScreen(NativeAdView adView) { ExampleLog.log("native: onAdDismissScreen"); }
        public void onAdImpression(NativeAdView adView) { ExampleLog.log("native: onAdImpression"); }
        public void onAdClick(NativeAdView adView) { ExampleLog.log("native: onAdClick"); }
        public void onAdLeaveApplication(NativeAdView adView) { ExampleLog.log("native: onAdLeaveApplication"); }
    }
}
