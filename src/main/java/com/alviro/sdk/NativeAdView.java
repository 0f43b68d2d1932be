/*
 * Shows a native ad inside a FrameLayout: it inflates a template layout, hides it until the first
 * ad arrives, then fills it through a NativeAdViewFiller. Loading is delegated to an internal
 * NativeAdProvider whose own autoreload this view never enables. Instead the view runs its own
 * timer that calls the provider's loadAd. That timer only runs while the view is attached, its
 * window has focus, it is VISIBLE and no ad screen is presented. The attach, focus, visibility and
 * suspension hooks start or stop the timer as those conditions change. Provider load results and
 * ad interaction events are forwarded to an optional Listener.
 */
package com.alviro.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

public class NativeAdView extends FrameLayout {

    /**
     * Same range and default as the provider; the view validates its interval separately because
     * it runs its own timer.
     */
    private static final boolean DEFAULT_AUTORELOAD = false;
    private static final int DEFAULT_AUTORELOAD_INTERVAL_SECONDS = 45;
    private static final int AUTORELOAD_INTERVAL_SECONDS_MIN = 30;
    private static final int AUTORELOAD_INTERVAL_SECONDS_MAX = 120;

    /**
     * Every callback passes this view rather than the ad. Load results come from the provider; the
     * other events come from the listener attached to each filled ad.
     */
    public static interface Listener {

        void onAdLoad(NativeAdView adView);

        void onAdFailedToLoad(NativeAdView adView);

        void onAdPresentScreen(NativeAdView adView);

        void onAdDismissScreen(NativeAdView adView);

        void onAdImpression(NativeAdView adView);

        void onAdClick(NativeAdView adView);

        void onAdLeaveApplication(NativeAdView adView);

    }

    // constructor params
    private int templateLayoutResid;

    private NativeAdProvider nativeAdProvider;
    private NativeAdViewFiller nativeAdViewFiller;

    private boolean autoreload;
    private int autoreloadIntervalSeconds;
    /**
     * True while an ad has presented a screen; it blocks both the timer and manual loadAd until
     * the screen is dismissed.
     */
    private boolean reloadSuspended;
    private Timer autoreloadTimer;

    /**
     * Needed by shouldStartAutoreloading; set in onAttachedToWindow and cleared in
     * onDetachedFromWindow.
     */
    private boolean attachedToWindow;

    private Listener listener;

    /**
     * The inflated template; it stays GONE until setAd fills it with the first ad.
     */
    private View adView;

    /**
     * Uses the default autoreload (off) and default interval; token, schema and template are
     * checked in initialize.
     */
    public NativeAdView(Context context, String siteToken, String schemaName, int templateLayoutResid) {
        super(context);
        SDK.warmUp(context);
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Constructing from code.");
        }
        initialize(context, siteToken, schemaName, templateLayoutResid, DEFAULT_AUTORELOAD, DEFAULT_AUTORELOAD_INTERVAL_SECONDS);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor only a placeholder label is added; no provider, timer or template
        // is created in that branch.
        if (isInEditMode()) {

            TextView tv = new TextView(context);
            tv.setText("Ads from AlviRo");
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 10, 0, 10);
            addView(tv);

        } else {

            SDK.warmUp(context);

            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Constructing from xml.");
            }

            final String XML_NAMESPACE = "http://schemas.android.com/apk/lib/com.alviro.sdk";
            final String XML_ATTR_SITE_TOKEN = "siteToken";
            final String XML_ATTR_SCHEMA_NAME = "schemaName";
            final String XML_ATTR_TEMPLATE = "template";
            final String XML_ATTR_AUTORELOAD = "autoreload";
            final String XML_ATTR_AUTORELOAD_INTERVAL_SECONDS = "autoreloadIntervalSeconds";

            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Loading parameters from xml using namespace: " + XML_NAMESPACE);
            }
            String siteToken = attrs.getAttributeValue(XML_NAMESPACE, XML_ATTR_SITE_TOKEN);
            String schemaName = attrs.getAttributeValue(XML_NAMESPACE, XML_ATTR_SCHEMA_NAME);
            // -1 is the value returned when the template attribute is absent, and the check below
            // turns it into an exception.
            int templateLayoutResid = attrs.getAttributeResourceValue(XML_NAMESPACE, XML_ATTR_TEMPLATE, -1);

            // Token, schema and template are required, and a missing one throws a RuntimeException
            // naming the attribute. Autoreload and its interval are optional and fall back to the
            // defaults.
            assertRequiredXMLAttributeIsSupplied(XML_ATTR_SITE_TOKEN, siteToken);
            assertRequiredXMLAttributeIsSupplied(XML_ATTR_SCHEMA_NAME, schemaName);
            assertRequiredXMLResourceAttributeIsSupplied(XML_ATTR_TEMPLATE, templateLayoutResid);
            boolean autoreload = attrs.getAttributeBooleanValue(XML_NAMESPACE, XML_ATTR_AUTORELOAD, DEFAULT_AUTORELOAD);
            int autoreloadIntervalSeconds = attrs.getAttributeIntValue(XML_NAMESPACE, XML_ATTR_AUTORELOAD_INTERVAL_SECONDS, DEFAULT_AUTORELOAD_INTERVAL_SECONDS);

            initialize(context, siteToken, schemaName, templateLayoutResid, autoreload, autoreloadIntervalSeconds);

        }

    }

    private void assertRequiredXMLAttributeIsSupplied(String xmlAttributeName, String value) {
        boolean xmlAttributeIsSupplied = (value != null);
        if (!xmlAttributeIsSupplied) {
            throw new RuntimeException(String.format(Locale.US, "Required XML attribute %s is missing.", xmlAttributeName));
        }
    }

    private void assertRequiredXMLResourceAttributeIsSupplied(String xmlAttributeName, int resid) {
        boolean xmlAttributeIsSupplied = (resid != -1);
        if (!xmlAttributeIsSupplied) {
            throw new RuntimeException(String.format(Locale.US, "Required XML attribute %s is missing.", xmlAttributeName));
        }
    }

    /**
     * Called once from a constructor. The provider and timer must exist before
     * setAutoreloadIntervalSeconds and setAutoreload call into them. The view is not attached yet,
     * so setAutoreload(true) cannot start the timer here; onAttachedToWindow does.
     */
    private void initialize(Context context, String siteToken, String schemaName, int templateLayoutResid,  boolean autoreload, int autoreloadIntervalSeconds) {
        Utils.assertTrue(siteToken != null, "siteToken cannot be null");
        Utils.assertTrue(!siteToken.isEmpty(), "siteToken cannot be empty");
        Utils.assertTrue(schemaName != null, "schemaName cannot be null");
        Utils.assertTrue(!schemaName.isEmpty(), "schemaName cannot be empty");
        Utils.assertTrue(templateLayoutResid != -1, "template resource id cannot be missing");

        this.templateLayoutResid = templateLayoutResid;

        autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(autoreloadIntervalSeconds);

        this.nativeAdProvider = new NativeAdProvider(context, siteToken, schemaName);
        this.nativeAdProvider.setListener(createNativeAdLoadingListener());
        this.nativeAdViewFiller = new NativeAdViewFiller();
        this.autoreloadTimer = createAutoreloadTimer(autoreloadIntervalSeconds);

        setAutoreloadIntervalSeconds(autoreloadIntervalSeconds);
        setAutoreload(autoreload);

        // create default ad view and make it invisible
        adView = LayoutInflater.from(context).inflate(this.templateLayoutResid, this, false);
        adView.setVisibility(View.GONE);
        addView(adView);
    }

    private NativeAdLoadListener createNativeAdLoadingListener() {
        return new NativeAdLoadListener() {
            @Override
            public void onAdLoad(NativeAd ad) {
                // The template is filled and shown before the listener is told, so the listener
                // sees a populated view.
                NativeAdView.this.setAd(ad);
                if (listener != null) {
                    listener.onAdLoad(NativeAdView.this);
                }
                // A view that was detached, hidden, unfocused or suspended while the request ran
                // waits for the lifecycle hooks to start the timer again.
                if (autoreload && shouldStartAutoreloading()) {
                    autoreloadTimer.start();
                }
            }

            @Override
            public void onAdFailedToLoad() {
                // A failure leaves the previously shown ad in place; only the listener is told.
                if (listener != null) {
                    listener.onAdFailedToLoad(NativeAdView.this);
                }
                if (autoreload && shouldStartAutoreloading()) {
                    autoreloadTimer.start();
                }
            }
        };
    }

    private NativeAdListener createNativeAdListener() {
        return new NativeAdListener() {

            @Override
            public void onAdImpression(NativeAd ad) {
                if (listener != null) {
                    listener.onAdImpression(NativeAdView.this);
                }
            }

            @Override
            public void onAdPresentScreen(NativeAd ad) {
                // Presenting a screen suspends reloading so the shown ad is not replaced
                // meanwhile; dismissing lifts the suspension and may restart the timer.
                setReloadSuspended(true);
                if (listener != null) {
                    listener.onAdPresentScreen(NativeAdView.this);
                }
            }

            @Override
            public void onAdDismissScreen(NativeAd ad) {
                setReloadSuspended(false);
                if (listener != null) {
                    listener.onAdDismissScreen(NativeAdView.this);
                }
            }

            @Override
            public void onAdLeaveApplication(NativeAd ad) {
                if (listener != null) {
                    listener.onAdLeaveApplication(NativeAdView.this);
                }
            }

            @Override
            public void onAdClick(NativeAd ad) {
                if (listener != null) {
                    listener.onAdClick(NativeAdView.this);
                }
            }

        };
    }

    private Timer createAutoreloadTimer(int autoreloadIntervalSeconds) {
        Timer timer = new Timer(autoreloadIntervalSeconds * 1000, new Runnable() {
            @Override
            public void run() {
                // Goes through the provider's loadAd, which only loads while the provider's own
                // autoreload is off; that always holds here because this view never enables it.
                if (autoreload) {
                    nativeAdProvider.loadAd();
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

    @Override
    protected void onAttachedToWindow() {

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Attached to window");
        }
        super.onAttachedToWindow();
        // The flag is set before the check so shouldStartAutoreloading can pass.
        attachedToWindow = true;

        if (autoreload) {
            if (shouldStartAutoreloading()) {
                autoreloadTimer.start();
            }
        }

    }

    @Override
    protected void onDetachedFromWindow() {

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Detached from window");
        }
        super.onDetachedFromWindow();
        attachedToWindow = false;

        // Detaching only stops the timer. A load already in flight keeps running, and its callback
        // will not restart the timer because attachedToWindow is now false.
        if (autoreload) {
            autoreloadTimer.stop();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, String.format(Locale.US, "Window focus changed. hasWindowFocus: %b.", hasWindowFocus));
        }
        super.onWindowFocusChanged(hasWindowFocus);

        // Regaining focus restarts the timer only if every other condition also holds. Losing
        // focus stops the timer and cancels an in-flight request. Gaining focus while another
        // condition fails changes nothing.
        if (autoreload) {
            if (shouldStartAutoreloading()) {
                autoreloadTimer.start();
            } else {
                if (!hasWindowFocus) {
                    autoreloadTimer.stop();
                    nativeAdProvider.stopLoading();
                }
            }
        }

    }

    @Override
    public void setVisibility(int visibility) {

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, String.format(Locale.US, "Changed visibility. visibility: %d.", visibility));
        }
        super.setVisibility(visibility);

        // isShown is also false when an ancestor is hidden or the view is detached, so the stop
        // branch covers those cases. shouldStartAutoreloading checks only this view's own flag.
        if (autoreload) {
            if (shouldStartAutoreloading()) {
                autoreloadTimer.start();
            } else {
                if (!isShown()) {
                    autoreloadTimer.stop();
                    nativeAdProvider.stopLoading();
                }
            }
        }

    }

    private void setAd(NativeAd ad) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Set ad");
        }
        // A new NativeAdListener is created for each ad so its impression, click and screen events
        // reach this view's Listener.
        nativeAdViewFiller.fillWithNativeAdData(adView, ad, createNativeAdListener());
        adView.setVisibility(View.VISIBLE);
    }

    public String getSiteToken() {
        return this.nativeAdProvider.getSiteToken();
    }

    public String getSchemaName() {
        return this.nativeAdProvider.getSchemaName();
    }

    /**
     * Manual loading only works with autoreload off. While suspended, no request is sent and the
     * listener gets onAdFailedToLoad right away. With autoreload on, only a warning is logged.
     */
    public void loadAd() {
        if (!autoreload) {
            if (!reloadSuspended) {
                nativeAdProvider.loadAd();
            } else {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, "Failed to load ad. Loading is temporary suspended.");
                }
                if (listener != null) {
                    listener.onAdFailedToLoad(this);
                }
            }
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't manually load ad when autoreload is enabled.");
            }
        }
    }

    public boolean isLoading() {
        return nativeAdProvider.isLoading();
    }

    public void stopLoading() {
        if (!autoreload) {
            nativeAdProvider.stopLoading();
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't manually stop loading when autoreload is enabled.");
            }
        }
    }

    public boolean isAutoreload() {
        return autoreload;
    }

    /**
     * Enabling cancels any manual load and starts the timer only if the view can reload now;
     * otherwise a later lifecycle hook starts it. Disabling stops the timer and cancels any load.
     */
    public void setAutoreload(boolean autoreload) {
        if (this.autoreload != autoreload) {
            this.autoreload = autoreload;
            if (this.autoreload) {
                nativeAdProvider.stopLoading();
                if (shouldStartAutoreloading()) {
                    autoreloadTimer.start();
                }
            } else {
                autoreloadTimer.stop();
                nativeAdProvider.stopLoading();
            }
        }
    }

    public int getAutoreloadIntervalSeconds() {
        return autoreloadIntervalSeconds;
    }

    public void setAutoreloadIntervalSeconds(int autoreloadIntervalSeconds) {
        // For example, 20 is clamped to 30, stored, and passed to the timer as 30000 ms.
        autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(autoreloadIntervalSeconds);
        this.autoreloadIntervalSeconds = autoreloadIntervalSeconds;
        autoreloadTimer.setMillisToWait(autoreloadIntervalSeconds * 1000);
    }

    private void setReloadSuspended(boolean reloadSuspended) {
        // Only a change acts. Suspending stops the timer but not an in-flight load, whose callback
        // then sees the suspension and does not restart the timer. Resuming starts the timer only
        // if the view is attached, focused and visible.
        if (this.reloadSuspended != reloadSuspended) {
            this.reloadSuspended = reloadSuspended;
            if (autoreload) {
                if (this.reloadSuspended) {
                    autoreloadTimer.stop();
                } else {
                    if (autoreload) {
                        if (shouldStartAutoreloading()) {
                            autoreloadTimer.start();
                        }
                    }
                }
            }
        }
    }

    private boolean shouldStartAutoreloading() {
        // All four must hold: not suspended, attached, window focused, and this view's own
        // visibility VISIBLE. INVISIBLE and GONE both fail.
        return (!reloadSuspended && attachedToWindow && hasWindowFocus() && getVisibility() == View.VISIBLE);
    }

    private int validateAutoreloadIntervalSeconds(int value) {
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

    public NativeAdViewFiller getViewFiller() {
        return nativeAdViewFiller;
    }

    /**
     * A replaced filler is used from the next loaded ad onward; the template keeps whatever the
     * previous filler put there.
     */
    public void setViewFiller(NativeAdViewFiller nativeAdViewFiller) {
        this.nativeAdViewFiller = nativeAdViewFiller;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
