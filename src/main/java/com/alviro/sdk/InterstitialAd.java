package com.alviro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

/**
 * Full-screen ad that holds at most one loaded creative and one presented creative. Presentation
 * goes through AdActivityPresenter, and a creative moves from loaded to presented in show().
 */
public class InterstitialAd implements Ad {
    private static final boolean DEFAULT_DEBUG = false;
    private static final boolean DEFAULT_MRAID = true;

    private Context context;

    // Related to loading and display of InterstitialAd
    private String siteToken;
    private AdLoader loader;
    private AdCreativeView loadedAdCreativeView;
    private AdCreativeView presentedAdCreativeView;
    private AdActivityPresenter adActivityPresenter;
    private int screenDepth;

    // Listeners
    private AdListener listener;

    // Related to parameters
    private boolean mraid;
    private boolean debug;


    /**
     * SDK.warmUp runs before anything else, so logging and initialization find the SDK ready.
     * MRAID starts on and debug starts off.
     */
    public InterstitialAd(final Context context, final String siteToken) {
        SDK.warmUp(context);

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Constructing.");
        }

        initialize(context, siteToken, DEFAULT_MRAID, DEFAULT_DEBUG);
    }

    private void initialize(Context context, String siteToken, boolean mraid, boolean debug) {
        Utils.assertTrue(siteToken != null, "siteToken cannot be null");
        Utils.assertTrue(!siteToken.equals(""), "siteToken cannot be empty");

        // App info is gathered here, before any request can be built, because the request data
        // source reads it from the SDK.
        SDK.getInstance().gatherAppInfo(context);

        // The loader must exist before setDebug below, since setDebug forwards the flag to it.
        loader = new AdLoader(context, SDK.AD_SERVER_URL, SDK.AD_REQUEST_TIMEOUT,
                AdType.INTERSTITIAL, createAdRequestDataSource());
        loader.setCallback(createAdLoaderCallback());

        this.context = context;
        this.siteToken = siteToken;
        setDebug(debug);
        setMraid(mraid);

        adActivityPresenter = new AdActivityPresenter(context);
        adActivityPresenter.setListener(createAdActivityPresenterListener());
    }

    private AdLoader.Callback createAdLoaderCallback() {
        return new AdLoader.Callback() {
            @Override public void onAdLoaded(AdCreativeView adCreativeView) {
                // A new successful load replaces any creative that was loaded but never shown.
                loadedAdCreativeView = adCreativeView;
                if (listener != null) {
                    listener.onAdLoad(InterstitialAd.this);
                }
            }

            @Override public void onAdLoadFailed() {
                if (listener != null) {
                    listener.onAdFailedToLoad(InterstitialAd.this);
                }
            }
        };
    }

    private AdRequest.DataSource createAdRequestDataSource() {
        return new AdRequest.DataSource() {
            @Override public String getSiteToken(AdRequest adRequest) {
                return siteToken;
            }

            @Override public AdRequestParameters getAdRequestParameters(AdRequest adRequest) {
                AppInfo appInfo = SDK.getInstance().getAppInfo();
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                AdRequestParameters p = new AdRequestParameters();

                p.userAgent = appInfo.getUserAgent();
                // Server trace output follows the debug flag.
                p.debug = debug;
                p.trace = debug;
                p.app = true;
                p.version = Version.NAME;
                p.requester = "android_sdk";
                p.format = "json";
                p.bannerType = AdSize.INTERSTITIAL.toString();
                p.mraid = mraid;
                // Only a strictly wider display counts as landscape, so a square display is
                // reported as portrait. For example, 1080x1920 gives portrait and 1920x1080 gives
                // landscape.
                p.deviceOrientation = (dm.widthPixels > dm.heightPixels ? "landscape" : "portrait");
                p.deviceWidth = dm.widthPixels;
                p.deviceHeight = dm.heightPixels;
                p.deviceLanguage = Locale.getDefault().getLanguage();

                Location location = SDK.getInstance().getCurrentLocation();
                // Without a known location, latitude and longitude are left unset.
                if (location != null) {
                    p.latitude = Double.toString(location.getLatitude());
                    p.longitude = Double.toString(location.getLongitude());
                }
                p.appName = appInfo.getAppName();
                p.appVersion = appInfo.getAppVersion();
                p.ip = Utils.getLocalIpAddress();
                p.udidMd5 = appInfo.getUdidMd5();
                p.udidSha1 = appInfo.getUdidSha1();
                p.advertisingId = SDK.getInstance().getAdvertisementId(context);
                p.limitAdTracking = SDK.getInstance().getAdvertisingLimitAdTracking(context);

                p.androidApi = Build.VERSION.SDK_INT;

                return p;
            }
        };
    }

    private AdActivityPresenter.Listener createAdActivityPresenterListener() {
        return new AdActivityPresenter.Listener() {
            @Override public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                // screenDepth counts nested screens opened by the ad. The listener hears about
                // presentation only on the first one, when the depth goes from 0 to 1.
                if (screenDepth == 0) {
                    if (listener != null) {
                        listener.onAdPresentScreen(InterstitialAd.this);
                    }
                }
                screenDepth++;
            }

            @Override public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                // Do nothing
            }

            @Override public void onDismissScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                // Cleanup runs only when the last nested screen closes. It releases the creative
                // from the depot and clears presentedAdCreativeView so show() can present again.
                screenDepth--;

                if (screenDepth == 0) {
                    // The id must match the hashCode key used when the creative was pushed in
                    // show().
                    int adCreativeViewId = presentedAdCreativeView.hashCode();

                    SDK.getInstance().popAdCreativeViewFromDepot(adCreativeViewId);

                    presentedAdCreativeView.setAdListener(null);
                    presentedAdCreativeView = null;

                    if (listener != null) {
                        listener.onAdDismissScreen(InterstitialAd.this);
                    }
                }
            }

            // Leaving the application is reported to the listener as both a leave and a click, in
            // that order.
            @Override public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                if (listener != null) {
                    listener.onAdLeaveApplication(InterstitialAd.this);
                    listener.onAdClick(InterstitialAd.this);
                }
            }

            @Override public void onCustomNotification(AdActivityPresenter sender, String name, String info) {
                // Do nothing
            }
        };
    }

    /**
     * Returns whether a creative was loaded, not whether it was presented. While another creative
     * is on screen, this still returns true but only logs a warning.
     */
    public boolean show() {
        boolean isReady = isReady();

        if(isReady){
            if(presentedAdCreativeView == null) {
                presentedAdCreativeView = loadedAdCreativeView;

                Bundle parameters = new Bundle();
                // A view cannot travel in a Bundle. The creative is therefore parked in the SDK
                // depot under its hashCode, and only that id is passed to the activity.
                int adCreativeViewId = presentedAdCreativeView.hashCode();
                SDK.getInstance().pushAdCreativeViewToDepot(adCreativeViewId, presentedAdCreativeView);
                parameters.putInt(AdActivityShowAdCreativeView.INTENT_EXTRA_ADCREATIVEVIEW_DEPOT_ID, adCreativeViewId);
                adActivityPresenter.show(AdActivity.COMMAND_SHOW_AD_CREATIVE_VIEW, parameters, AdCreativeView.Listener.Reason.SHOW_INTERSTITIAL);
                // Clearing the loaded creative makes isReady() false until the next successful
                // loadAd().
                loadedAdCreativeView = null;
            } else {
                if(Logger.isLoggable(Log.WARN)){
                    Logger.w(this, "Can't show ad, because it is already being shown.");
                }
            }
        }

        return isReady;
    }

    /**
     * Start loading new Ad {@link com.alviro.sdk.AdCreativeView ad} from
     * the server. This call returns at once and loading in the background.
     * When loading is finished, {@link AdListener#onAdLoad(Ad)} will be called
     * in case of success, in case of error {@link com.alviro.sdk.AdListener#onAdFailedToLoad(Ad)} will be called.
     */
    @Override public void loadAd() {
        loader.load();
    }

    /**
     * Query whether an {@link com.alviro.sdk.AdCreativeView ad} is currently being loaded due to a
     * previous call to {@link #loadAd()}.
     * @return true if the ad is being loaded
     */
    @Override public boolean isLoading() {
        return loader.isLoading();
    }

    /**
     * Stops loading of the current {@link AdCreativeView ad}.
     * Does nothing if {@link #isLoading()} is false.
     */
    @Override public void stopLoading() {
        loader.stopLoading();
    }

    /**
     * Query whether an {@link com.alviro.sdk.AdCreativeView ad} is ready to be presented, i.e. whether ad download
     * has completed and it has not been presented yet.
     * @return true if the ad is ready to be presented
     */
    public boolean isReady() {
        return (loadedAdCreativeView != null);
    }

    /**
     * Returns site token value.
     * This string was used in the constructor to initialize this {@link InterstitialAd}.
     * @return site token
     */
    @Override public String getSiteToken() {
        return siteToken;
    }

    /**
     * Query whether multiple rich ads features is enabled or not.
     * See also {@link #setMraid(boolean)}.
     * @return true if multiple rich ad creatives support is enabled
     */
    @Override public boolean isMraid() {
        return mraid;
    }

    /**
     * Turn multiple rich ads features of MRAID spec for download ad creatives.
     * @param mraid turns MRAID support on or off
     */
    @Override public void setMraid(boolean mraid) {
        this.mraid = mraid;
    }

    /**
     * Returns value of the debug mode of the view.
     * @return true if debug mode is set on, false if off.
     */
    @Override public boolean isDebug() {
        return debug;
    }

    /**
     * Turn on/off debug mode enabling trace information reported by the ad server.
     * @param debug turns view in the debug mode
     */
    @Override public void setDebug(boolean debug) {
        // The flag is kept here for request parameters and is also passed to the loader.
        this.debug = debug;
        loader.setDebug(debug);
    }

    AdCreativeViewContentBuilder.HDSetting getHDSetting() {
        return loader.getHDSetting();
    }

    void setHDSetting(AdCreativeViewContentBuilder.HDSetting hdSetting) {
        this.loader.setHDSetting(hdSetting);
    }

    @Override public AdListener getListener() {
        return listener;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

}
