/*
 * Binds a loaded native ad to an existing view hierarchy. For each schema asset other than a
 * target URL, it finds a view, writes the asset's data into it with a filler chosen by the view's
 * exact class, and gives the view a click listener. The finder, the filler map and the set of
 * click-ignored asset names are per-instance state that callers can change before calling
 * fillWithNativeAdData. An impression is reported on the root view's first pre-draw pass after
 * binding. Clicks open the asset's click-through URL through an activity presenter, whose screen
 * events go to the optional listener.
 */
package com.alviro.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NativeAdViewFiller {
    private AssetViewFinder assetViewFinder;
    /**
     * Default lookup: the asset's view is the view, or descendant, whose tag equals the asset
     * name. It is also restored whenever null is passed to setAssetViewFinder.
     */
    private AssetViewFinder defaultAssetViewFinder = new AssetViewFinder() {
        @Override
        public View findViewForAsset(String assetName, View nativeAdView) {
            return nativeAdView.findViewWithTag(assetName);
        }
    };
    /**
     * Keyed by exact view class, because the lookup uses getClass(). A subclass of a registered
     * type gets no filler unless it has its own entry.
     */
    private Map<Class<? extends View>, AssetViewFiller> assetViewsFillers;
    /**
     * Asset names whose views get their click listener cleared instead of a ClickHandler.
     */
    private Set<String> assetsWithIgnoredClicks;

    public NativeAdViewFiller() {
        assetViewFinder = defaultAssetViewFinder;
        assetViewsFillers = new HashMap<Class<? extends View>, AssetViewFiller>();
        initializeDefaultAssetViewFillers();
        assetsWithIgnoredClicks = new HashSet<String>();
    }

    private void initializeDefaultAssetViewFillers() {
        // TextView and Button both receive the asset's string value, while ImageView receives the
        // bitmap preloaded for that asset name.
        setAssetViewFiller(TextView.class, new AssetViewFiller() {
            @Override
            public void fillViewWithNativeAdAssetData(View assetView, NativeAd ad, String assetName) {
                TextView textView = (TextView) assetView;
                textView.setText(ad.getString(assetName));
            }
        });
        setAssetViewFiller(ImageView.class, new AssetViewFiller() {
            @Override
            public void fillViewWithNativeAdAssetData(View assetView, NativeAd ad, String assetName) {
                ImageView imageView = (ImageView) assetView;
                imageView.setImageBitmap(ad.getPreloadedImage(assetName));
            }
        });
        // Button is registered separately even though it extends TextView, since
        // fillAssetViewWithAssetData does not walk up the class hierarchy.
        setAssetViewFiller(Button.class, new AssetViewFiller() {
            @Override
            public void fillViewWithNativeAdAssetData(View assetView, NativeAd ad, String assetName) {
                Button buttonView = (Button) assetView;
                buttonView.setText(ad.getString(assetName));
            }
        });
    }

    /**
     * Returns the same view it was given. The impression listener is attached even if no asset
     * view is found. Each call adds its own one-shot listener, so two calls before the view draws
     * lead to two impression reports.
     */
    public View fillWithNativeAdData(View nativeAdView, NativeAd nativeAd, NativeAdListener nativeAdListener) {
        attachImpressionHandlerToNativeAdView(nativeAdView, nativeAd, nativeAdListener);
        for (NativeAdAssetDescriptor assetDescriptor : nativeAd.getSchema()) {
            String assetName = assetDescriptor.getName();
            NativeAdAssetDescriptor.AssetType assetType = assetDescriptor.getAssetType();
            // TARGET_URL entries get no view lookup, filling or click handler.
            if (!assetType.equals(NativeAdAssetDescriptor.AssetType.TARGET_URL)) {
                View assetView = assetViewFinder.findViewForAsset(assetName, nativeAdView);
                if (assetView != null) {
                    fillAssetViewWithAssetData(assetView, nativeAd, assetName);
                    attachClickHandlerToAssetView(assetView, nativeAd, nativeAdListener, assetName);
                } else {
                    // A missing view is only logged; the remaining assets are still bound.
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(this, "Couldn't find asset view for asset named '" + assetName + "'.");
                    }
                }
            }
        }
        return nativeAdView;
    }

    private void attachImpressionHandlerToNativeAdView(View nativeAdView, NativeAd nativeAd, NativeAdListener nativeAdListener) {
        nativeAdView.getViewTreeObserver().addOnPreDrawListener(new ImpressionHandler(nativeAdView, nativeAd, nativeAdListener));
    }

    private void fillAssetViewWithAssetData(View assetView, NativeAd nativeAd, String assetName) {
        Class<? extends View> clazz = assetView.getClass();
        // A view whose exact class has no filler is logged and left unchanged, but the caller
        // still attaches a click handler to it.
        if (assetViewsFillers.containsKey(clazz)) {
            AssetViewFiller viewBinder = assetViewsFillers.get(clazz);
            viewBinder.fillViewWithNativeAdAssetData(assetView, nativeAd, assetName);
        } else {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Couldn't find a " + AssetViewFiller.class.getSimpleName() + " for view of type " + assetView.getClass().getSimpleName() + ".");
            }
        }
    }

    private void attachClickHandlerToAssetView(View assetView, NativeAd nativeAd, NativeAdListener nativeAdListener, String assetName) {
        if (assetsWithIgnoredClicks.contains(assetName)) {
            // Passing null removes any listener left by an earlier binding when the same view is
            // reused.
            assetView.setOnClickListener(null);
        } else {
            Context context = assetView.getContext();
            // The URL is looked up per asset name, so different asset views of one ad can open
            // different pages.
            String clickThroughUrl = nativeAd.getClickThroughUrl(assetName);
            assetView.setOnClickListener(new ClickHandler(context, clickThroughUrl, nativeAd, nativeAdListener));
        }
    }

    public AssetViewFinder getAssetViewFinder() {
        return assetViewFinder;
    }

    /**
     * Null restores the default tag-based finder instead of being stored, so fillWithNativeAdData
     * always has a finder to call.
     */
    public void setAssetViewFinder(AssetViewFinder assetViewFinder) {
        if (assetViewFinder == null) {
            this.assetViewFinder = defaultAssetViewFinder;
        } else {
            this.assetViewFinder = assetViewFinder;
        }
    }

    public AssetViewFiller getAssetViewFiller(Class<? extends View> viewClazz) {
        return assetViewsFillers.get(viewClazz);
    }

    /**
     * Null removes the mapping, including a default one. Views of that class are then only logged,
     * not filled.
     */
    public void setAssetViewFiller(Class<? extends View> viewClazz, AssetViewFiller assetViewFiller) {
        if (assetViewFiller == null) {
            assetViewsFillers.remove(viewClazz);
        } else {
            assetViewsFillers.put(viewClazz, assetViewFiller);
        }
    }

    /**
     * Takes effect only on later fillWithNativeAdData calls; views already bound keep their
     * current listeners.
     */
    public void setIgnoreAssetViewClicks(String assetName, boolean ignoreClicks) {
        if (ignoreClicks) {
            assetsWithIgnoredClicks.add(assetName);
        } else {
            assetsWithIgnoredClicks.remove(assetName);
        }
    }

    public boolean getIgnoreAssetViewClicks(String assetName) {
        return assetsWithIgnoredClicks.contains(assetName);
    }

    /**
     * One-shot pre-draw listener that reports the impression once per attachment.
     */
    private class ImpressionHandler implements ViewTreeObserver.OnPreDrawListener {
        private View view;
        private NativeAd nativeAd;
        private NativeAdListener nativeAdListener;
        private Handler handler;

        public ImpressionHandler(View view, NativeAd nativeAd, NativeAdListener nativeAdListener) {
            this.view = view;
            this.nativeAd = nativeAd;
            this.nativeAdListener = nativeAdListener;
            // The Handler is tied to the looper of the thread calling fillWithNativeAdData.
            // Posting the report moves it out of the pre-draw callback.
            handler = new Handler();
        }

        @Override
        public boolean onPreDraw() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    nativeAd.reportImpression();
                    if (nativeAdListener != null) {
                        nativeAdListener.onAdImpression(nativeAd);
                    }
                }
            });
            // Removing itself limits the report to the first pre-draw; returning true lets that
            // frame draw.
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
    }

    /**
     * One instance per clickable asset view, each with its own presenter bound to that view's
     * context.
     */
    private class ClickHandler implements View.OnClickListener, AdActivityPresenter.Listener {
        private String clickThroughUrl;
        private NativeAd nativeAd;
        private NativeAdListener listener;
        private AdActivityPresenter adActivityPresenter;

        public ClickHandler(Context context, String clickThroughUrl, NativeAd nativeAd, NativeAdListener listener) {
            this.clickThroughUrl = clickThroughUrl;
            this.nativeAd = nativeAd;
            this.listener = listener;
            adActivityPresenter = new AdActivityPresenter(context);
            adActivityPresenter.setListener(this);
        }

        @Override
        public void onClick(View v) {
            Bundle parameters = new Bundle();
            parameters.putString(AdActivityOpenUrl.INTENT_EXTRA_URL, clickThroughUrl);
            // Every click asks the presenter to open the click-through URL. The click itself is
            // not reported here.
            adActivityPresenter.show(AdActivity.COMMAND_SHOW_OPEN_URL, parameters, AdCreativeView.Listener.Reason.OPEN_URL);
        }

        @Override
        public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
            if (listener != null) {
                listener.onAdPresentScreen(nativeAd);
            }
        }

        @Override
        public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {

        }

        @Override
        public void onDismissScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
            if (listener != null) {
                listener.onAdDismissScreen(nativeAd);
            }
        }

        @Override
        public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
            // Leaving the application counts as both a leave and a click. This is the only place
            // onAdClick is sent.
            if (listener != null) {
                listener.onAdLeaveApplication(nativeAd);
                listener.onAdClick(nativeAd);
            }
        }

        @Override
        public void onCustomNotification(AdActivityPresenter sender, String name, String parameter) {

        }
    }

    /**
     * May return null, which fillWithNativeAdData logs as a missing asset view.
     */
    public static interface AssetViewFinder {
        public View findViewForAsset(String assetName, View nativeView);
    }

    /**
     * Receives a view whose exact class matched the key it was registered under, so a cast to that
     * class succeeds.
     */
    public static interface AssetViewFiller {
        public void fillViewWithNativeAdAssetData(View assetView, NativeAd ad, String assetName);
    }
}
