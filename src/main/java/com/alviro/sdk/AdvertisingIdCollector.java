/*
 * Fetches the Google Play advertising ID and limit-ad-tracking flag on a worker thread and hands
 * the pair back through a Handler. The Handler's callback stores them in public fields that the
 * getters read. Both values stay null until a fetch succeeds and its message is handled. The
 * thread field guards against parallel fetches and is cleared only when a result message is
 * handled.
 */
package com.alviro.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdvertisingIdCollector {
    /**
     * Set once, when the class loads, by probing for the Play services client class. When false,
     * collect does nothing.
     */
    static public boolean SUPPORTED;

    static {
        boolean supported;
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            supported = true;
        } catch (ClassNotFoundException e) {
            supported = false;
        }
        SUPPORTED = supported;
    }

    static public void assertGooglePlayServicesLibAttached() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            String msg = "Google Play services sdk is missing. Please setup it up for your project.";
            throw new RuntimeException(msg, e);
        }
    }

    public Handler handler;
    public Thread thread;
    public String advertisingId;
    public Boolean limitAdTracking;

    public AdvertisingIdCollector() {
        // A Handler built this way uses the constructing thread's Looper. The collector must
        // therefore be created on a thread that has one, and results are stored on that thread.
        handler = new Handler(createCallback());
    }

    public void collect(Context context) {
        if (SUPPORTED && thread == null) {
            thread = new Thread(createCollectAdvertisingIdAction(context));
            thread.start();
        }
    }

    private Runnable createCollectAdvertisingIdAction(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                // On any of the caught exceptions nothing is sent, so the stored values keep their
                // previous state and thread is not cleared.
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String id = adInfo.getId();
                    boolean limitAdTracking = adInfo.isLimitAdTrackingEnabled();

                    Message msg = handler.obtainMessage();
                    msg.obj = new Pair<String, Boolean>(id, limitAdTracking);
                    msg.sendToTarget();
                } catch (IOException e) {
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(this, "Failed to collect advertising id.", e);
                    }
                } catch (GooglePlayServicesRepairableException e) {
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(this, "Failed to collect advertising id.", e);
                    }
                } catch (GooglePlayServicesNotAvailableException e) {
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(this, "Failed to collect advertising id.", e);
                    }
                }
            }
        };
    }

    public Handler.Callback createCallback() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                thread = null;

                @SuppressWarnings("unchecked") Pair<String, Boolean> result = (Pair) msg.obj;

                advertisingId = result.first;
                limitAdTracking = result.second;

                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        };
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public Boolean getLimitAdTracking() {
        return limitAdTracking;
    }
}
