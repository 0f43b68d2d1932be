/*
 * Loads native ads for one site token and schema, either on demand or on a repeating timer, and
 * keeps the most recent result. The constructor wires a NativeAdLoader to two inner objects. One
 * is a data source that builds fresh request parameters from app, device and location info for
 * each request. The other is a load listener that stores the outcome, forwards it to the caller's
 * listener and, with autoreload on, starts the timer again. Manual loading and autoreload exclude
 * each other: loadAd and stopLoading only act while autoreload is off.
 */
package com.alviro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

public class NativeAdProvider {


    private static final boolean DEFAULT_DEBUG = false;
    private static final boolean DEFAULT_AUTORELOAD = false;
    /**
     * Intervals are clamped to 30..120 seconds; the 45-second default lies inside that range, so
     * validating it leaves it unchanged.
     */
    private static final int DEFAULT_AUTORELOAD_INTERVAL_SECONDS = 45;
    private static final int AUTORELOAD_INTERVAL_SECONDS_MIN = 30;
    private static final int AUTORELOAD_INTERVAL_SECONDS_MAX = 120;



    private Context context;
    private String siteToken;
    private String schemaName;

    private NativeAdLoader adLoader;

    /**
     * Holds the last loaded ad; a failed load resets it to null, so getCurrentAd returns null
     * until the next success.
     */
    private NativeAd currentAd;
    /**
     * Read by the data source each time parameters are built, so a change applies to every request
     * whose parameters are built afterwards.
     */
    private boolean debug;

    private boolean autoreload;
    private int autoreloadIntervalSeconds;
    private Timer autoreloadTimer;

    private NativeAdLoadListener listener;

    public NativeAdProvider(Context context, String siteToken, String schemaName) {
        Utils.assertTrue(siteToken != null, "siteToken cannot be null");
        Utils.assertTrue(!siteToken.isEmpty(), "siteToken cannot be empty");
        Utils.assertTrue(schemaName != null, "schemaName cannot be null");
        Utils.assertTrue(!schemaName.isEmpty(), "schemaName cannot be empty");

        // The SDK singleton is warmed up and given app info here because the data source reads
        // SDK.getInstance().getAppInfo() for every request.
        SDK.warmUp(context);
        SDK.getInstance().gatherAppInfo(context);

        this.context = context;
        this.siteToken = siteToken;
        this.schemaName = schemaName;

        this.autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(DEFAULT_AUTORELOAD_INTERVAL_SECONDS);
        this.adLoader = new NativeAdLoader(SDK.AD_SERVER_URL, SDK.AD_REQUEST_TIMEOUT, createAdRequestDataSource());
        adLoader.setListener(createNativeAdLoadListener());
        // The timer must exist before setAutoreloadIntervalSeconds and setAutoreload run, since
        // both call into it, and setAutoreload also needs the loader.
        this.autoreloadTimer = createAutoreloadTimer(autoreloadIntervalSeconds);

        setAutoreloadIntervalSeconds(autoreloadIntervalSeconds);
        setAutoreload(DEFAULT_AUTORELOAD);
        setDebug(DEFAULT_DEBUG);
    }

    /**
     * Starts a single request only when autoreload is off; otherwise it just logs a warning and no
     * listener callback follows.
     */
    public void loadAd() {
        if (!autoreload) {
            adLoader.startLoading();
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't manually load ad when autoreload is enabled.");
            }
        }
    }

    public boolean isLoading() {
        return adLoader.isLoading();
    }

    public void stopLoading() {
        if (!autoreload) {
            adLoader.stopLoading();
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't manually stop loading when autoreload is enabled.");
            }
        }
    }

    private AdRequest.DataSource createAdRequestDataSource() {
        return new AdRequest.DataSource() {

            @Override
            public String getSiteToken(AdRequest adRequest) {
                return siteToken;
            }

            @Override
            public AdRequestParameters getAdRequestParameters(AdRequest adRequest) {
                // Parameters are rebuilt on every call, so screen size, orientation, location and
                // the debug flag reflect the moment of the request.
                AppInfo appInfo = SDK.getInstance().getAppInfo();
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

                AdRequestParameters p = new AdRequestParameters();
                p.userAgent = appInfo.getUserAgent();
                p.debug = debug;
                p.trace = debug;
                p.app = true;
                p.version = Version.NAME;
                p.requester = "android_sdk";
                p.format = "json";
                p.bannerType = AdSize.NATIVE.getRequestName() + "-" + schemaName;
                // Equal width and height count as portrait; a 1080x1920 screen gives portrait,
                // 1920x1080 gives landscape.
                p.deviceOrientation = dm.widthPixels > dm.heightPixels ? "landscape" : "portrait";
                p.deviceWidth = dm.widthPixels;
                p.deviceHeight = dm.heightPixels;
                p.deviceLanguage = Locale.getDefault().getLanguage();

                Location location = SDK.getInstance().getCurrentLocation();
                // Without a current location, latitude and longitude are simply not set.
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

    private NativeAdLoadListener createNativeAdLoadListener() {
        return new NativeAdLoadListener() {

            @Override
            public void onAdLoad(NativeAd ad) {
                currentAd = ad;

                if (listener != null) {
                    listener.onAdLoad(currentAd);
                }

                // Re-arming the timer after every finished request, success or failure, is what
                // makes reloads repeat: the timer fires, the loader starts, and this callback
                // starts the timer again.
                if (autoreload) {
                    autoreloadTimer.start();
                }
            }

            @Override
            public void onAdFailedToLoad() {
                currentAd = null;

                if (listener != null) {
                    listener.onAdFailedToLoad();
                }

                if (autoreload) {
                    autoreloadTimer.start();
                }
            }

        };
    }

    public boolean isAutoreload() {
        return autoreload;
    }

    public void setAutoreload(boolean autoreload) {
        // Acts only on a real change. Enabling cancels any manual load and starts the timer;
        // disabling stops the timer first and then the loader.
        if (this.autoreload != autoreload) {
            this.autoreload = autoreload;
            if (this.autoreload) {
                adLoader.stopLoading();
                autoreloadTimer.start();
            } else {
                autoreloadTimer.stop();
                adLoader.stopLoading();
            }
        }
    }

    public int getAutoreloadIntervalSeconds() {
        return autoreloadIntervalSeconds;
    }

    public void setAutoreloadIntervalSeconds(int autoreloadIntervalSeconds) {
        // Clamps before storing. For example, 10 becomes 30, 200 becomes 120 and 60 stays 60. The
        // timer takes milliseconds, so 60 is passed as 60000.
        autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(autoreloadIntervalSeconds);
        this.autoreloadIntervalSeconds = autoreloadIntervalSeconds;
        autoreloadTimer.setMillisToWait(autoreloadIntervalSeconds * 1000);
    }

    private int validateAutoreloadIntervalSeconds(int value) {
        // Out-of-range values are not rejected but replaced by the nearest bound, with a warning.
        if (value < AUTORELOAD_INTERVAL_SECONDS_MIN) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, String.format(Locale.US, "Invalid autoreload interval: %d. Shouldn't be less than %d. Setting it to %d.", value, AUTORELOAD_INTERVAL_SECONDS_MIN, AUTORELOAD_INTERVAL_SECONDS_MIN));
            }
            value = AUTORELOAD_INTERVAL_SECONDS_MIN;
        } else if (value > AUTORELOAD_INTERVAL_SECONDS_MAX) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, String.format(Locale.US, "Invalid autoreload interval: %d. Shouldn't be greater than %d. Setting it to: %d.", value, AUTORELOAD_INTERVAL_SECONDS_MAX, AUTORELOAD_INTERVAL_SECONDS_MAX));
            }
            value = AUTORELOAD_INTERVAL_SECONDS_MAX;
        }
        return value;
    }

    private Timer createAutoreloadTimer(int autoreloadIntervalSeconds) {
        Timer timer = new Timer(autoreloadIntervalSeconds * 1000, new Runnable() {
            @Override
            public void run() {
                // The runnable re-checks autoreload when it fires, so a tick that arrives after
                // autoreload was turned off only logs a warning.
                if (autoreload) {
                    adLoader.startLoading();
                } else {
                    if (Logger.isLoggable(Log.WARN)) {
                        Logger.w(this, "Can't autoreload when autoreload is disabled.");
                    }
                }
            }
        });
        timer.reset(0);
        return timer;
    }

    public String getSiteToken() {
        return siteToken;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public NativeAd getCurrentAd() {
        return currentAd;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public NativeAdLoadListener getListener() {
        return listener;
    }

    public void setListener(NativeAdLoadListener listener) {
        this.listener = listener;
    }

}
