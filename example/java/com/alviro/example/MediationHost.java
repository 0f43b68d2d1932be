/*
 * Acts as a mediation SDK for two AlviRoAdapter instances, one for a banner and one for an
 * interstitial. start builds a single request shared by both calls. serverParameters turns a
 * one-entry map {"pubId": site} into the adapter's own parameter type, as a mediation SDK does
 * with its server's map. The interstitial listener shows the ad as soon as it is received. destroy
 * releases both adapters, so call it after start once the ads are done with.
 */
package com.alviro.example;

import android.app.Activity;

import com.alviro.adapter.AlviRoAdapter;
import com.alviro.adapter.AlviRoExtras;
import com.alviro.adapter.AlviRoServerParameters;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.google.ads.mediation.MediationServerParameters;

import java.util.Collections;

/**
 * Drives AlviRoAdapter the way a mediation SDK does: it fills the server parameters from the
 * mediation server's map, requests a banner and an interstitial, and shows the interstitial once
 * it is received.
 */
public class MediationHost {

    /**
     * One adapter per format, so each request has its own instance to destroy.
     */
    private final AlviRoAdapter bannerAdapter = new AlviRoAdapter();
    private final AlviRoAdapter interstitialAdapter = new AlviRoAdapter();

    public void start(Activity activity) throws MediationServerParameters.MappingException {
        // A minimal request: gender UNKNOWN and an empty keyword set, with the other arguments
        // null or false.
        MediationAdRequest request = new MediationAdRequest(null, AdRequest.Gender.UNKNOWN, Collections.<String>emptySet(), false, null);

        bannerAdapter.requestBannerAd(new MediationBannerListener() {
            // Logs the class of the view the adapter returned for the banner.
            public void onReceivedAd(MediationBannerAdapter<?, ?> a) { ExampleLog.log("mediation banner: onReceivedAd, view " + a.getBannerView().getClass().getSimpleName()); }
            public void onFailedToReceiveAd(MediationBannerAdapter<?, ?> a, AdRequest.ErrorCode e) { ExampleLog.log("mediation banner: onFailedToReceiveAd " + e); }
            public void onPresentScreen(MediationBannerAdapter<?, ?> a) { ExampleLog.log("mediation banner: onPresentScreen"); }
            public void onDismissScreen(MediationBannerAdapter<?, ?> a) { ExampleLog.log("mediation banner: onDismissScreen"); }
            public void onLeaveApplication(MediationBannerAdapter<?, ?> a) { ExampleLog.log("mediation banner: onLeaveApplication"); }
            public void onClick(MediationBannerAdapter<?, ?> a) { ExampleLog.log("mediation banner: onClick"); }
        }, activity, serverParameters(bannerAdapter, "image-site"), AdSize.BANNER, request, new AlviRoExtras());

        interstitialAdapter.requestInterstitialAd(new MediationInterstitialListener() {
            public void onReceivedAd(MediationInterstitialAdapter<?, ?> a) {
                ExampleLog.log("mediation interstitial: onReceivedAd");
                // Shows the ad at once on receipt, the same pattern ExampleActivity uses for its
                // interstitial.
                a.showInterstitial();
            }
            public void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> a, AdRequest.ErrorCode e) { ExampleLog.log("mediation interstitial: onFailedToReceiveAd " + e); }
            public void onPresentScreen(MediationInterstitialAdapter<?, ?> a) { ExampleLog.log("mediation interstitial: onPresentScreen"); }
            public void onDismissScreen(MediationInterstitialAdapter<?, ?> a) { ExampleLog.log("mediation interstitial: onDismissScreen"); }
            public void onLeaveApplication(MediationInterstitialAdapter<?, ?> a) { ExampleLog.log("mediation interstitial: onLeaveApplication"); }
        }, activity, serverParameters(interstitialAdapter, "mraid-site"), request, new AlviRoExtras());
    }

    public void destroy() {
        bannerAdapter.destroy();
        interstitialAdapter.destroy();
    }

    private static AlviRoServerParameters serverParameters(AlviRoAdapter adapter, String pubId) throws MediationServerParameters.MappingException {
        try {
            AlviRoServerParameters parameters = adapter.getServerParametersType().newInstance();
            parameters.load(Collections.singletonMap("pubId", pubId));
            return parameters;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
