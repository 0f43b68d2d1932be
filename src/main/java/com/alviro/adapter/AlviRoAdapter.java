/*
 * Adapts an AlviRo SDK banner and interstitial to the Google mediation banner and interstitial
 * adapter interfaces. Each request method builds the SDK ad object with the publisher id from the
 * server parameters. It then attaches a listener that forwards SDK events to the mediation
 * listener and starts a load. The created view or interstitial is kept in a field so that
 * getBannerView and showInterstitial can reach it later. destroy detaches the listeners, stops
 * loading and clears both fields.
 */
package com.alviro.adapter;

import android.app.Activity;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.alviro.sdk.Ad;
import com.alviro.sdk.AdListener;
import com.alviro.sdk.AdView;
import com.alviro.sdk.InterstitialAd;

public final class AlviRoAdapter implements MediationBannerAdapter<AlviRoExtras, AlviRoServerParameters>,
        MediationInterstitialAdapter<AlviRoExtras, AlviRoServerParameters> {

    /**
     * Set by requestBannerAd and returned by getBannerView; it is null before the first banner
     * request and after destroy.
     */
    AdView adView;
    /**
     * Set by requestInterstitialAd; showInterstitial dereferences it without a check, so a request
     * must come first and destroy must not have run.
     */
    InterstitialAd interstitial;

    @Override
    public Class<AlviRoExtras> getAdditionalParametersType() {
        return AlviRoExtras.class;
    }

    @Override
    public Class<AlviRoServerParameters> getServerParametersType() {
        return AlviRoServerParameters.class;
    }

    @Override
    public void requestBannerAd(final MediationBannerListener listener, Activity activity,
            AlviRoServerParameters serverParameters, AdSize adSize, MediationAdRequest mediationAdRequest,
            AlviRoExtras extras) {
        // Only width and height carry over from the mediation size; for example, a 320x50
        // mediation size becomes SDK AdSize(320, 50).
        com.alviro.sdk.AdSize sdkAdSize = new com.alviro.sdk.AdSize(adSize.getWidth(), adSize.getHeight());
        // Each banner request creates a new view and overwrites the field.
        adView = new AdView(activity, serverParameters.pubId, sdkAdSize);
        adView.setListener(new AdListener() {
            @Override
            public void onAdLoad(Ad ad) {
                // The mediation listener may be null, so every forwarding callback checks it
                // before use.
                if (listener != null) {
                    listener.onReceivedAd(AlviRoAdapter.this);
                }
            }

            @Override
            public void onAdFailedToLoad(Ad ad) {
                if (listener != null) {
                    // The SDK callback receives only the Ad and no error detail, so every load
                    // failure is reported as NO_FILL.
                    listener.onFailedToReceiveAd(AlviRoAdapter.this, AdRequest.ErrorCode.NO_FILL);
                }
            }

            @Override
            public void onAdClick(Ad ad) {
                if (listener != null) {
                    listener.onClick(AlviRoAdapter.this);
                }
            }

            @Override
            public void onAdPresentScreen(Ad ad) {
                if (listener != null) {
                    listener.onPresentScreen(AlviRoAdapter.this);
                }
            }

            @Override
            public void onAdLeaveApplication(Ad ad) {
                if (listener != null) {
                    listener.onLeaveApplication(AlviRoAdapter.this);
                }
            }

            @Override
            public void onAdDismissScreen(Ad ad) {
                if (listener != null) {
                    listener.onDismissScreen(AlviRoAdapter.this);
                }
            }

        });
        // The listener is attached before loading starts, so load results reach it.
        adView.loadAd();
    }

    @Override
    public View getBannerView() {
        return adView;
    }

    @Override
    public void requestInterstitialAd(final MediationInterstitialListener listener, Activity activity,
            AlviRoServerParameters serverParameters, MediationAdRequest mediationAdRequest, AlviRoExtras extras) {
        interstitial = new InterstitialAd(activity, serverParameters.pubId);
        interstitial.setListener(new AdListener() {
            @Override
            public void onAdLoad(Ad ad) {
                if (listener != null) {
                    listener.onReceivedAd(AlviRoAdapter.this);
                }
            }

            @Override
            public void onAdFailedToLoad(Ad ad) {
                if (listener != null) {
                    listener.onFailedToReceiveAd(AlviRoAdapter.this, AdRequest.ErrorCode.NO_FILL);
                }
            }

            // SDK click events are not forwarded for interstitials.
            @Override
            public void onAdClick(Ad ad) {
            }

            @Override
            public void onAdPresentScreen(Ad ad) {
                if (listener != null) {
                    listener.onPresentScreen(AlviRoAdapter.this);
                }
            }

            @Override
            public void onAdLeaveApplication(Ad ad) {
                if (listener != null) {
                    listener.onLeaveApplication(AlviRoAdapter.this);
                }
            }

            @Override
            public void onAdDismissScreen(Ad ad) {
                if (listener != null) {
                    listener.onDismissScreen(AlviRoAdapter.this);
                }
            }

        });
        interstitial.loadAd();
    }

    @Override
    public void showInterstitial() {
        // Needs a prior requestInterstitialAd; otherwise the field is null.
        interstitial.show();
    }

    @Override
    public void destroy() {
        // Stops any load still running and drops the listeners, so nothing reaches a destroyed
        // adapter, then drops the references.
        if (adView != null) {
            adView.setListener(null);
            adView.stopLoading();
        }
        if (interstitial != null) {
            interstitial.setListener(null);
            interstitial.stopLoading();
        }
        adView = null;
        interstitial = null;
    }

}
