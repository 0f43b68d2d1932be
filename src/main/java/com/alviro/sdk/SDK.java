/*
 * Process-wide singleton created by warmUp. It holds shared services: the HTTP request center, the
 * location provider, the advertising ID collector and app info gathered once. It also keeps two
 * integer-keyed depots that let components hand AdCreativeView and Message objects to each other
 * by id. getInstance returns null until warmUp has run.
 */
package com.alviro.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Message;
import android.util.SparseArray;
import android.webkit.WebView;

class SDK {
    static String AD_SERVER_URL = "http://ads.example/";
    static final int AD_REQUEST_TIMEOUT = 5000;

    private static SDK instance;

    private SparseArray<AdCreativeView> adCreativeViewDepot = new SparseArray<AdCreativeView>();
    private SparseArray<Message> messageDepot = new SparseArray<Message>();
    private HTTPRequestCenter requestCenter = new HTTPRequestCenter();
    private LocationProvider locationProvider;
    private AdvertisingIdCollector advertisingIdCollector;
    private AppInfo appInfo;

    public static void warmUp(Context context) {
        if (instance == null) {
            // The manifest and Play Services checks run only before the first instance is created;
            // later calls skip them.
            AdActivity.assertManifestConfigurationIsValid(context);
            AdvertisingIdCollector.assertGooglePlayServicesLibAttached();

            instance = new SDK(context);
        }
    }

    public static SDK getInstance() {
        return instance;
    }

    private SDK(Context context) {
        locationProvider = new LocationProvider(context);
        advertisingIdCollector = new AdvertisingIdCollector();
        // Collection starts at construction, so the IDs can be ready before the first ad request
        // reads them.
        advertisingIdCollector.collect(context);
    }

    public void gatherAppInfo(Context context) {
        // Computed once; later calls return early even with a different context.
        if (appInfo == null) {
            String androidId = Utils.getAndroidId(context);
            String userAgent = new WebView(context).getSettings().getUserAgentString();
            String appName = Utils.getApplicationName(context);
            String appVersion = Utils.getApplicationVersion(context);
            // The Android ID is passed on only as MD5 and SHA-1 digests.
            String udidMd5 = Utils.calculateMD5Digest(androidId);
            String udidSha1 = Utils.calculateSHA1Digest(androidId);

            appInfo = new AppInfo(appName, appVersion, userAgent, udidMd5, udidSha1);
        }
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public HTTPRequestCenter getRequestCenter() {
        return requestCenter;
    }

    public Location getCurrentLocation() {
        return locationProvider.getLocation();
    }

    public String getAdvertisementId(Context context) {
        String advertisingId = advertisingIdCollector.getAdvertisingId();

        // When not yet collected, this call still returns null but starts another collection so a
        // later call may get a value. getAdvertisingLimitAdTracking follows the same pattern.
        if (advertisingId == null) {
            advertisingIdCollector.collect(context);
        }

        return advertisingId;
    }

    public Boolean getAdvertisingLimitAdTracking(Context context) {
        Boolean limitAdTracking = advertisingIdCollector.getLimitAdTracking();

        if (limitAdTracking == null) {
            advertisingIdCollector.collect(context);
        }

        return limitAdTracking;
    }

    public void pushAdCreativeViewToDepot(int id, AdCreativeView adCreativeView) {
        adCreativeViewDepot.put(id, adCreativeView);
    }

    /**
     * Popping removes the entry, so each pushed object can be taken once; a missing id yields
     * null.
     */
    public AdCreativeView popAdCreativeViewFromDepot(int id) {
        AdCreativeView adCreativeView = adCreativeViewDepot.get(id);
        adCreativeViewDepot.delete(id);

        return adCreativeView;
    }

    /**
     * Checks for an entry without removing it.
     */
    public boolean adCreativeViewDepotContainsAdCreativeView(int id) {
        return adCreativeViewDepot.get(id) != null;
    }

    public void pushMessageToDepot(int id, Message msg) {
        messageDepot.put(id, msg);
    }

    public Message popMessageFromDepot(int id) {
        Message msg = messageDepot.get(id);
        messageDepot.delete(id);

        return msg;
    }
}
