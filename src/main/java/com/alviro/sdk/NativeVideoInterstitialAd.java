/*
 * Loads a native ad under the "video_int" schema and shows it full screen as an image plus a VAST
 * video. loadAd hands off to NativeAdProvider, whose callback stores the ad and tells the
 * listener. show then checks the image URL, parses the VAST XML and builds a playlist item before
 * asking the AdActivityPresenter to open the activity. Presenter callbacks update screenDepth, so
 * the listener hears one present and one dismiss per showing. The ad is cleared on dismissal and
 * must be loaded again.
 */
package com.alviro.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class NativeVideoInterstitialAd {
    /**
     * Schema name sent with ad requests; the other two constants are the ad field names for the
     * image URL and the VAST XML.
     */
    static final String SCHEMA_NAME = "video_int";
    static final String SCHEMA_IMAGE_URL = "image";
    static final String SCHEMA_VIDEO_VAST = "video";

    private NativeAdProvider nativeAdProvider;
    private AdActivityPresenter adActivityPresenter;
    private NativeAd loadedNativeAd;
    private Listener listener;

    private boolean debug;
    /**
     * Number of presenter screens presented but not yet dismissed. The listener hears only the
     * 0-to-1 and 1-to-0 transitions.
     */
    private int screenDepth;

    public NativeVideoInterstitialAd(Context context, String siteToken) {
        nativeAdProvider = new NativeAdProvider(context, siteToken, SCHEMA_NAME);
        nativeAdProvider.setListener(createNativeAdLoadListener());

        adActivityPresenter = new AdActivityPresenter(context);
        adActivityPresenter.setListener(createAdActivityPresenterListener());
    }

    private NativeAdLoadListener createNativeAdLoadListener() {
        return new NativeAdLoadListener() {
            @Override
            public void onAdLoad(NativeAd ad) {
                // Replaces any ad not yet shown. A failed load leaves a previously loaded ad in
                // place.
                loadedNativeAd = ad;
                if (listener != null) {
                    listener.onAdLoad(NativeVideoInterstitialAd.this);
                }
            }

            @Override
            public void onAdFailedToLoad() {
                if (listener != null) {
                    listener.onAdLoadFailed(NativeVideoInterstitialAd.this);
                }
            }
        };
    }

    private AdActivityPresenter.Listener createAdActivityPresenterListener() {
        return new AdActivityPresenter.Listener() {
            @Override
            public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                if (screenDepth == 0 && listener != null) {
                    listener.onAdPresentScreen(NativeVideoInterstitialAd.this);
                }
                ++screenDepth;
            }

            @Override
            public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {

            }

            @Override
            public void onDismissScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                --screenDepth;
                if (screenDepth == 0) {
                    // Clearing the ad when the last screen closes makes isReady false, so a closed
                    // ad cannot be shown again.
                    loadedNativeAd = null;
                    if (listener != null) {
                        listener.onAdDismissScreen(NativeVideoInterstitialAd.this);
                    }
                }
            }

            @Override
            public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                if (listener != null) {
                    listener.onAdLeaveApplication(NativeVideoInterstitialAd.this);
                    listener.onAdClick(NativeVideoInterstitialAd.this);
                }
            }

            @Override
            public void onCustomNotification(AdActivityPresenter sender, String name, String parameter) {

            }
        };
    }

    /**
     * Returns false if no ad is loaded, the presenter is already showing, or any check fails.
     * Returns true only when the presenter was asked to show. Failed checks keep the ad loaded, so
     * repeat calls fail the same way until a new load replaces it.
     */
    public boolean show() {
        boolean ok = isReady();
        if (ok) {
            if (!adActivityPresenter.isShowing()) {
                Bundle parameters = new Bundle();
                String imageUrl = loadedNativeAd.getString(SCHEMA_IMAGE_URL);
                // URLUtil.isNetworkUrl accepts only http and https URLs; a null or empty value
                // also fails here.
                if(!URLUtil.isNetworkUrl(imageUrl)){
                    if(Logger.isLoggable(Log.ERROR)) {
                        Logger.e(this, "Image url is invalid. imageUrl: " + imageUrl);
                    }
                    ok = false;
                }

                VideoPlayerPlaylistItem playlistItem = null;
                if(ok) {
                    String vastXml = loadedNativeAd.getString(SCHEMA_VIDEO_VAST);
                    VAST vast = null;
                    // A missing video field fails the same way as unparsable XML.
                    if(vastXml != null) {
                        try {
                            vast = VASTXMLParser.createVastFromXml(vastXml);
                        } catch (XmlPullParserException e) {
                            if(Logger.isLoggable(Log.ERROR)) {
                                Logger.e(this, "Failed to parse video vast.", e);
                            }
                            ok = false;
                        } catch (IOException e) {
                            if(Logger.isLoggable(Log.ERROR)) {
                                Logger.e(this, "Failed to parse video vast.", e);
                            }
                            ok = false;
                        }
                    } else {
                        if(Logger.isLoggable(Log.ERROR)) {
                            Logger.e(this, "Native ad 'video' field is missing.");
                        }
                        ok = false;
                    }

                    if(ok) {
                        // If the VAST yields no playable item, the result's error URL, when
                        // present, is sent its error code before show fails.
                        VASTPlaylistCreator.Result result = VASTPlaylistCreator.createPlaylistItem(vast, true);
                        if(result.playlistItem != null) {
                            playlistItem = result.playlistItem;
                        } else {
                            if(Logger.isLoggable(Log.ERROR)) {
                                Logger.e(this, "Invalid vast.");
                            }
                            if(result.errorUrl != null) {
                                VASTUtils.sendVastError(result.errorUrl, result.errorCode);
                            }
                            ok = false;
                        }
                    }
                }

                if(ok) {
                    // Both the ad and the playlist item travel to the activity as parcelables in
                    // the command bundle.
                    parameters.putParcelable(AdActivityShowNativeVideoInterstitial.INTENT_EXTRA_NATIVE_AD, loadedNativeAd);
                    parameters.putParcelable(AdActivityShowNativeVideoInterstitial.INTENT_EXTRA_VIDEO_PLAYLIST_ITEM, playlistItem);
                    adActivityPresenter.show(AdActivity.COMMAND_SHOW_NATIVE_VIDEO_INTERSTITIAL, parameters, AdCreativeView.Listener.Reason.SHOW_INTERSTITIAL);
                }
            } else {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Can't show ad, because it is already being shown.");
                }
                ok = false;
            }
        }
        return ok;
    }

    public void loadAd(){
        nativeAdProvider.loadAd();
    }

    public boolean isLoading() {
        return nativeAdProvider.isLoading();
    }

    public void stopLoading() {
        nativeAdProvider.stopLoading();
    }

    /**
     * True from a successful load until the shown ad's last screen is dismissed.
     */
    public boolean isReady() {
        return loadedNativeAd != null;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
        // Forwarded to the provider, so it affects the loads started after this call.
        nativeAdProvider.setDebug(debug);
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static interface Listener {
        public void onAdLoad(NativeVideoInterstitialAd ad);
        public void onAdLoadFailed(NativeVideoInterstitialAd ad);
        public void onAdClick(NativeVideoInterstitialAd ad);
        public void onAdPresentScreen(NativeVideoInterstitialAd ad);
        public void onAdDismissScreen(NativeVideoInterstitialAd ad);
        public void onAdLeaveApplication(NativeVideoInterstitialAd ad);
    }
}
