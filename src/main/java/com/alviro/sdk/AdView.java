/*
 * Shows inline ads inside a FrameLayout. An AdLoader fetches each creative: its data source builds
 * the request from this view's fields and SDK state, and its callback swaps the loaded
 * AdCreativeView in, with an optional reload animation. Settings come from either the code
 * constructor or XML attributes, and both paths end in initialize, which must run before any
 * setter that touches loader or autoreloadTimer. Autoreload runs on a timer that is started only
 * while the view is attached, focused, visible and not suspended; lifecycle hooks, visibility
 * changes and the creative's present and dismiss screen callbacks start and stop it. A hidden
 * black fadeView, sized like the ad, stays as a child to drive the crossfade.
 */
package com.alviro.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

/**
 * Ad
 * <p/>
 * Use this class to display ads.
 */
public class AdView extends FrameLayout implements Ad {
  // -----------------------------------------------------------------------------------------------------------------
  // Types
  //------------------------------------------------------------------------------------------------------------------
  public enum ReloadAnimation {
    /**
     * Each constant carries the lowercase name that the reloadAnimation XML attribute must match
     * exactly in the XML constructor.
     */
    CROSSFADE("crossfade"),
    SLIDE_FROM_LEFT_TO_RIGHT("slide_from_left_to_right"),
    SLIDE_FROM_TOP_TO_BOTTOM("slide_from_top_to_bottom"),
    ;

    ReloadAnimation(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    /**
     * Compared with equals by the XML constructor, so attribute matching is case-sensitive.
     */
    private String name;
  }

  // -----------------------------------------------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------------------------------------------------
  private static final boolean DEFAULT_DEBUG = false;
  private static final boolean DEFAULT_MRAID = true;
  private static final boolean DEFAULT_AUTORELOAD = false;
  /**
   * The default of 45 lies inside the 30..120 clamp, so validateAutoreloadIntervalSeconds leaves
   * it unchanged.
   */
  private static final int DEFAULT_AUTORELOAD_INTERVAL_SECONDS = 45;
  private static final ReloadAnimation DEFAULT_RELOAD_ANIMATION = ReloadAnimation.CROSSFADE;
  /**
   * Bounds that validateAutoreloadIntervalSeconds clamps to: for example 10 becomes 30 and 300
   * becomes 120, each with a warning.
   */
  private static final int AUTORELOAD_INTERVAL_SECONDS_MIN = 30;
  private static final int AUTORELOAD_INTERVAL_SECONDS_MAX = 120;
  /**
   * Milliseconds per slide animation. The crossfade uses 300 ms for each of its two phases, so a
   * full crossfade takes about 600 ms.
   */
  private static final long RELOAD_ANIMATION_DURATION = 900;
  private static final long RELOAD_ANIMATION_DURATION_CROSSFADE = 300;

  // -----------------------------------------------------------------------------------------------------------------
  // Members
  //------------------------------------------------------------------------------------------------------------------
  private AdListener listener;
  /**
   * Created in initialize. It performs every ad request, and its callback hands the result to
   * setAdCreativeView.
   */
  private AdLoader loader;
  /**
   * The creative on display, or null before the first load. setAdCreativeView replaces it and
   * detaches the listener and environment from the previous one.
   */
  private AdCreativeView adCreativeView;
  private AdCreativeView.Listener adCreativeViewListener;
  private AdCreativeView.Environment adCreativeViewEnvironment;
  /**
   * Runs loader.load once per period while started. setAutoreloadIntervalSeconds keeps its period
   * in step with autoreloadIntervalSeconds.
   */
  private Timer autoreloadTimer;
  private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
  /**
   * Kept by onAttachedToWindow and onDetachedFromWindow because shouldStartAutoreloading depends
   * on it.
   */
  private boolean attachedToWindow;
  private boolean autoreload;
  private int autoreloadIntervalSeconds;
  /**
   * True while a creative has at least one screen presented. It stops the autoreload timer and
   * makes a manual loadAd report failure without making a request.
   */
  private boolean reloadSuspended;
  /**
   * Recomputed by validateAdSize. When true, the crossfade is skipped and the creatives are
   * swapped at once.
   */
  private boolean adCreativeViewBiggerThanScreen;
  /**
   * Created in initialize on the constructing thread. Slide animations post their end actions
   * through it.
   */
  private Handler handler;
  /**
   * Number of creative screens presented right now. Suspension changes only on the 0 to 1 and 1 to
   * 0 transitions.
   */
  private int screenDepth;
  private AdSize adSize;
  private String siteToken;
  private boolean mraid;
  private boolean debug;
  /**
   * Black overlay that the crossfade fades in over the old creative and then fades out to reveal
   * the new one.
   */
  private View fadeView;
  private ReloadAnimation reloadAnimation;

  // -----------------------------------------------------------------------------------------------------------------
  // Constructors
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Instantiate ad with default parameters.
   *
   * @param context  Context.
   * @param siteToken Your app's site token.
   * @param adSize  Type of banner you want to show.
   */
  public AdView(Context context, String siteToken, AdSize adSize) {
    super(context);

    SDK.warmUp(context);

    if (Logger.isLoggable(Log.DEBUG)) {
      Logger.d(this, "Constructing from code.");
    }

    // Same warm-up and initialize sequence as the XML path, with every optional setting at its
    // default: MRAID on, autoreload off, a 45 s interval, crossfade and debug off.
    initialize(siteToken, adSize, DEFAULT_MRAID, DEFAULT_AUTORELOAD, DEFAULT_AUTORELOAD_INTERVAL_SECONDS, DEFAULT_RELOAD_ANIMATION, DEFAULT_DEBUG);
  }

  /**
   * Instantiates ad using XML attributes.
   *
   * @param context  Context.
   * @param attrs  XML attributes.
   */
  public AdView(Context context, AttributeSet attrs) {
    // Delegates with defStyle 0, so XML inflation always takes the three-argument path.
    this(context, attrs, 0);
  }

  /**
   * Instantiate ad using XML attributes.
   *
   * @param context  Context.
   * @param attrs    XML attributes.
   * @param defStyle Default style.
   */
  public AdView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // In a layout editor preview only a centred placeholder TextView is added. initialize never
    // runs, so loader, timer, handler and fadeView stay null in that mode.
    if (isInEditMode()) {
      TextView tv = new TextView(context);
      tv.setText("Ads from Example Network");
      tv.setGravity(Gravity.CENTER);
      tv.setPadding(0, 10, 0, 10);
      addView(tv);
    }
    else {
      /// Warm up SDK.
      SDK.warmUp(context);

      /// Log.
      if (Logger.isLoggable(Log.DEBUG)) {
        Logger.d(this, "Constructing from xml.");
      }

      /// Get namespace.
      final String XML_NAMESPACE = "http://schemas.android.com/apk/lib/com.alviro.sdk";

      /// These are names of XML attributes.
      String XML_ATTR_SITE_TOKEN = "siteToken";
      String XML_ATTR_DEBUG = "debug";
      String XML_ATTR_AD_SIZE = "adSize";
      String XML_ATTR_MRAID = "mraid";
      String XML_ATTR_AUTORELOAD = "autoreload";
      String XML_ATTR_AUTORELOAD_INTERVAL_SECONDS = "autoreloadIntervalSeconds";
      String XML_ATTR_RELOAD_ANIMATION = "reloadAnimation";

      /// Log namespace.
      if (Logger.isLoggable(Log.DEBUG)) {
        Logger.d(this, "Loading parameters from xml using namespace: " + XML_NAMESPACE);
      }

      /// Try to load required parameters.
      String siteToken = attrs.getAttributeValue(XML_NAMESPACE, XML_ATTR_SITE_TOKEN);
      String adSizeName = attrs.getAttributeValue(XML_NAMESPACE, XML_ATTR_AD_SIZE);

      /// Check if required parameters exist.
      assertRequiredXMLAttributeIsSupplied(XML_ATTR_SITE_TOKEN, siteToken);
      assertRequiredXMLAttributeIsSupplied(XML_ATTR_AD_SIZE, adSizeName);

      /// Load debug flag.
      boolean debug = attrs.getAttributeBooleanValue(XML_NAMESPACE, XML_ATTR_DEBUG, DEFAULT_DEBUG);

      /// Get ad size.
      AdSize adSize = AdSize.findAdSizeByRequestName(adSizeName);
      if (adSize == null) {
        throw new RuntimeException(String.format(Locale.US, "XML attribute \"%s\" is invalid: %s. Should be one of %s or have 'widthxheight' format.", XML_ATTR_AD_SIZE, adSizeName, Arrays.toString(AdSize.getPossibleRequestNames())));
      }

      /// Enable MRAID?
      boolean mraid = attrs.getAttributeBooleanValue(XML_NAMESPACE, XML_ATTR_MRAID, DEFAULT_MRAID);

      /// Enable autoreload?
      boolean autoreload = attrs.getAttributeBooleanValue(XML_NAMESPACE, XML_ATTR_AUTORELOAD, DEFAULT_AUTORELOAD);

      /// Autoreload interval seconds.
      int autoreloadIntervalSeconds = attrs.getAttributeIntValue(XML_NAMESPACE, XML_ATTR_AUTORELOAD_INTERVAL_SECONDS, DEFAULT_AUTORELOAD_INTERVAL_SECONDS);

      /// Reload animation.
      String adReloadAnimationName = attrs.getAttributeValue(XML_NAMESPACE, XML_ATTR_RELOAD_ANIMATION);
      // An absent attribute keeps the crossfade. A present but unknown name throws with the list
      // of valid names, so a typo never falls back silently.
      ReloadAnimation reloadAnimation = DEFAULT_RELOAD_ANIMATION;
      if (adReloadAnimationName != null) {
        ReloadAnimation foundAnimation = null;
        for (ReloadAnimation animation : ReloadAnimation.values()) {
          if (adReloadAnimationName.equals(animation.getName())) {
            foundAnimation = animation;
            break;
          }
        }
        if (foundAnimation != null) {
          reloadAnimation = foundAnimation;
        }
        else {
          // Builds the allowed names from the enum, so the error message lists every constant,
          // including any added later.
          ReloadAnimation[] possibleAnimations = ReloadAnimation.values();
          String[] possibleAnimationNames = new String[possibleAnimations.length];
          for (int i = 0; i < possibleAnimations.length; ++i) {
            possibleAnimationNames[i] = possibleAnimations[i].getName();
          }
          throw new RuntimeException(String.format(Locale.US, "XML attribute \"%s\" is invalid: %s. Should be one of: %s.", XML_ATTR_RELOAD_ANIMATION, adReloadAnimationName, Arrays.toString(possibleAnimationNames)));
        }
      }

      /// Init.
      initialize(siteToken, adSize, mraid, autoreload, autoreloadIntervalSeconds, reloadAnimation, debug);
    }
  }

  /**
   * Rejects only null. An empty siteToken passes here and is caught later by the emptiness check
   * in initialize.
   */
  private void assertRequiredXMLAttributeIsSupplied(String name, String value) {
    boolean ok = value != null;
    if (!ok) {
      throw new RuntimeException(String.format(Locale.US, "Required XML attribute %s is missing.", name));
    }
  }

  /**
   * Single setup path for both constructors. The order matters: loader and autoreloadTimer must
   * exist before setDebug, setAutoreloadIntervalSeconds and setAutoreload call into them, and
   * fadeView is added as a child before any creative.
   */
  private void initialize(String siteToken, AdSize adSize, boolean mraid, boolean autoreload, int autoreloadIntervalSeconds, ReloadAnimation reloadAnimation, boolean debug) {
    /// Validate args.
    Utils.assertTrue(siteToken != null, "siteToken cannot be null");
    Utils.assertTrue(!siteToken.equals(""), "siteToken cannot be empty");
    Utils.assertTrue(adSize != null, "adSize cannot be null");

    /// Get app info.
    SDK.getInstance().gatherAppInfo(getContext());

    /// Validate autoreload interval.
    autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(autoreloadIntervalSeconds);

    /// Create loader.
    loader = new AdLoader(getContext(), SDK.AD_SERVER_URL, SDK.AD_REQUEST_TIMEOUT, AdType.INLINE, createAdRequestDataSource());
    loader.setCallback(createAdLoaderCallback());

    /// Create autoreload timer.
    autoreloadTimer = createAutoreloadTimer(autoreloadIntervalSeconds);

    /// Get handler.
    handler = new Handler();

    /// Set params.
    this.siteToken = siteToken;
    this.adSize = adSize;
    setDebug(debug);
    setMraid(mraid);
    setAutoreloadIntervalSeconds(autoreloadIntervalSeconds);
    setAutoreload(autoreload);
    setReloadAnimation(reloadAnimation);

    /// Configure AdCreativeView environment.
    Context context = getContext();
    // Shared by every creative this view shows. setAdCreativeView attaches it to each new creative
    // and clears it from the old one.
    adCreativeViewEnvironment = new AdCreativeView.Environment(new AdActivityPresenter(context), new AdCreativeViewExpander(context), new AdCreativeViewResizer(context), null, null, new AdCreativeViewPictureSaver(context));

    /// Create listener for AdCreativeView.
    adCreativeViewListener = createAdListener();

    /// Create onGlobalLayoutListener.
    onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        validateAdSize();
      }
    };

    /// Init fadeView.
    {
      /// Create.
      fadeView = new View(getContext());
      fadeView.setBackgroundColor(Color.BLACK);
      fadeView.setVisibility(View.GONE);

      /// Get fade view size.
      int fadeViewSizeWidth = adSize.getWidth() > 0 ? Utils.dpToPx(adSize.getWidth()) : adSize.getWidth();
      int fadeViewSizeHeight = adSize.getHeight() > 0 ? Utils.dpToPx(adSize.getHeight()) : adSize.getHeight();

      /// Set fade view size.
      FrameLayout.LayoutParams layoutParams = new LayoutParams(fadeViewSizeWidth, fadeViewSizeHeight, Gravity.CENTER);
      fadeView.setLayoutParams(layoutParams);

      /// Add to self.
      addView(fadeView);
    }
  }

  /**
   * Both outcomes notify the AdListener first and then restart the timer when conditions allow.
   */
  private AdLoader.Callback createAdLoaderCallback() {
    return new AdLoader.Callback() {
      @Override
      public void onAdLoaded(AdCreativeView adCreativeView) {
        // The new creative is already attached, and its reload animation started, by the time the
        // listener hears onAdLoad.
        setAdCreativeView(adCreativeView);
        if (listener != null) {
          listener.onAdLoad(AdView.this);
        }
        // The timer is restarted after every load, successful or not, so autoreload keeps going
        // after a failed request. A view that was detached, hidden, unfocused or suspended while
        // the request ran waits for the lifecycle hooks to start it again.
        if (autoreload && shouldStartAutoreloading()) {
          autoreloadTimer.start();
        }
      }

      @Override
      public void onAdLoadFailed() {
        // A failed load leaves the current creative on screen; only the listener is told.
        if (listener != null) {
          listener.onAdFailedToLoad(AdView.this);
        }
        if (autoreload && shouldStartAutoreloading()) {
          autoreloadTimer.start();
        }
      }
    };
  }

  private AdRequest.DataSource createAdRequestDataSource() {
    return new AdRequest.DataSource() {
      @Override
      public String getSiteToken(AdRequest adRequest) {
        return AdView.this.siteToken;
      }

      @Override
      public AdRequestParameters getAdRequestParameters(AdRequest adRequest) {
        /// Get app info.
        AppInfo appInfo = SDK.getInstance().getAppInfo();

        /// Grab some info that we need.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        /// Create and fill request parameters.
        AdRequestParameters parameters = new AdRequestParameters();

        /// Set user-agent
        parameters.userAgent = appInfo.getUserAgent();

        /// Run debug ad request if needed.
        parameters.debug = debug;
        // trace follows debug, so every debug request is also traced.
        parameters.trace = debug;

        /// Business specific parameters.
        parameters.app = true;
        parameters.version = Version.NAME;
        parameters.requester = "android_sdk";
        parameters.format = "json";
        parameters.bannerType = adSize.getRequestName();
        parameters.mraid = mraid;

        /// Device info.
        parameters.deviceOrientation = (displayMetrics.widthPixels > displayMetrics.heightPixels) ? "landscape" : "portrait";
        parameters.deviceWidth = displayMetrics.widthPixels;
        parameters.deviceHeight = displayMetrics.heightPixels;
        parameters.deviceLanguage = Locale.getDefault().getLanguage();

        /// Current location.
        Location currentLocation = SDK.getInstance().getCurrentLocation();
        // Latitude and longitude stay unset when no location is known. Otherwise they are sent as
        // decimal strings from Double.toString.
        if (currentLocation != null) {
          parameters.latitude = Double.toString(currentLocation.getLatitude());
          parameters.longitude = Double.toString(currentLocation.getLongitude());
        }

        /// Application info.
        parameters.appName = appInfo.getAppName();
        parameters.appVersion = appInfo.getAppVersion();

        /// IP.
        parameters.ip = Utils.getLocalIpAddress();

        /// App udid.
        parameters.udidMd5 = appInfo.getUdidMd5();
        parameters.udidSha1 = appInfo.getUdidSha1();

        /// Advertising Id.
        parameters.advertisingId = SDK.getInstance().getAdvertisementId(AdView.this.getContext());
        parameters.limitAdTracking = SDK.getInstance().getAdvertisingLimitAdTracking(AdView.this.getContext());

        /// Android API level of the device.
        parameters.androidApi = Build.VERSION.SDK_INT;

        return parameters;
      }
    };
  }

  /**
   * The period is seconds times 1000, for example 45 becomes 45000 ms. The runnable rechecks
   * autoreload when it fires, so a tick after autoreload was turned off only logs a warning
   * instead of loading.
   */
  private Timer createAutoreloadTimer(int autoreloadIntervalSeconds) {
    Timer timer = new Timer(autoreloadIntervalSeconds * 1000, new Runnable() {
      @Override
      public void run() {
        if (autoreload) {
          loader.load();
        }
        else {
          if (Logger.isLoggable(Log.WARN)) {
            Logger.w(this, "Can't autoreload when autoreload is disabled.");
          }
        }
      }
    });
    timer.reset(0L);
    return timer;
  }

  // -----------------------------------------------------------------------------------------------------------------
  // Ad
  //------------------------------------------------------------------------------------------------------------------
  @Override
  public void loadAd() {
    // Manual loading works only while autoreload is off; with autoreload on, the call is ignored
    // with a warning and the listener hears nothing. While a presented screen has suspended
    // reloading, the listener gets onAdFailedToLoad and no request is made.
    if (!autoreload) {
      if (!reloadSuspended) {
        loader.load();
      }
      else {
        if (Logger.isLoggable(Log.WARN)) {
          Logger.w(this, "Failed to load ad. Loading is temporary suspended.");
        }
        if (listener != null) {
          listener.onAdFailedToLoad(this);
        }
      }
    }
    else {
      if (Logger.isLoggable(Log.WARN)) {
        Logger.w(this, "Can't manually load ad when autoreload is enabled.");
      }
    }
  }

  @Override
  public boolean isLoading() {
    return loader.isLoading();
  }

  @Override
  public void stopLoading() {
    // Like loadAd, this refuses while autoreload owns the loader, so a timer-driven request cannot
    // be cancelled this way.
    if (!autoreload) {
      loader.stopLoading();
    }
    else {
      if (Logger.isLoggable(Log.WARN)) {
        Logger.w(this, "Can't manually stop loading when autoreload is enabled.");
      }
    }
  }

  public boolean isAutoreload() {
    return autoreload;
  }

  /**
   * Setting the same value again does nothing. Turning it on cancels any manual request in flight
   * before the timer takes over; turning it off stops the timer and then cancels the load in
   * flight.
   */
  public void setAutoreload(boolean autoreload) {
    /// Only act when the value changes.
    if (this.autoreload != autoreload) {
      this.autoreload = autoreload;
      if (autoreload) {
        loader.stopLoading();
        if (shouldStartAutoreloading()) {
          autoreloadTimer.start();
        }
      }
      else {
        autoreloadTimer.stop();
        loader.stopLoading();
      }
    }
  }

  public int getAutoreloadIntervalSeconds() {
    return autoreloadIntervalSeconds;
  }

  /**
   * Clamps, stores and pushes the new period to the timer: for example 200 is stored as 120, and
   * the timer gets 120000 ms. Called from initialize, so autoreloadTimer must already exist.
   */
  public void setAutoreloadIntervalSeconds(int autoreloadIntervalSeconds) {
    /// Validate.
    autoreloadIntervalSeconds = validateAutoreloadIntervalSeconds(autoreloadIntervalSeconds);

    /// Save.
    this.autoreloadIntervalSeconds = autoreloadIntervalSeconds;

    /// Change timer.
    autoreloadTimer.setMillisToWait(autoreloadIntervalSeconds * 1000);
  }

  @SuppressWarnings("SimplifiableIfStatement")
  private void setReloadSuspended(boolean reloadSuspended) {
    /// Only act when the value changes.
    if (this.reloadSuspended != reloadSuspended) {
      this.reloadSuspended = reloadSuspended;
      if (autoreload) {
        if (this.reloadSuspended) {
          autoreloadTimer.stop();
        }
        else {
          if (autoreload && shouldStartAutoreloading()) {
            autoreloadTimer.start();
          }
        }
      }
    }
  }

  /**
   * Returns the input unchanged when it lies in 30..120 inclusive, so 30 and 120 themselves pass
   * without a warning.
   */
  private int validateAutoreloadIntervalSeconds(int autoreloadIntervalSeconds) {
    /// Not less than min interval: 30 secs.
    if (autoreloadIntervalSeconds < AUTORELOAD_INTERVAL_SECONDS_MIN) {
      if (Logger.isLoggable(Log.WARN)) {
        Logger.w(this, String.format(
        Locale.US,
        "Invalid autoreload interval: %d. Shouldn't be less than %d. Setting it to %d.",
        autoreloadIntervalSeconds,
        AUTORELOAD_INTERVAL_SECONDS_MIN,
        AUTORELOAD_INTERVAL_SECONDS_MIN
        ));
      }
      autoreloadIntervalSeconds = AUTORELOAD_INTERVAL_SECONDS_MIN;
    }
    /// Not greater than max interval: 120 secs.
    else if (autoreloadIntervalSeconds > AUTORELOAD_INTERVAL_SECONDS_MAX) {
      if (Logger.isLoggable(Log.WARN)) {
        Logger.w(this, String.format(
        Locale.US,
        "Invalid autoreload interval: %d. Shouldn't be greater than %d. Setting it to: %d.",
        autoreloadIntervalSeconds,
        AUTORELOAD_INTERVAL_SECONDS_MAX,
        AUTORELOAD_INTERVAL_SECONDS_MAX
        ));
      }
      autoreloadIntervalSeconds = AUTORELOAD_INTERVAL_SECONDS_MAX;
    }

    return autoreloadIntervalSeconds;
  }

  /**
   * Control automatic ad reloading depending on lifecycle events of activity this view is attached to.
   */
  @Override
  protected void onAttachedToWindow() {
    /// Log.
    if (Logger.isLoggable(Log.DEBUG)) {
      Logger.d(this, "Attached to window");
    }

    /// Super.
    super.onAttachedToWindow();

    /// Save state.
    attachedToWindow = true;

    /// Start.
    if (autoreload) {
      if (shouldStartAutoreloading()) {
        autoreloadTimer.start();
      }
    }

    /// Observe global layout.
    getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
  }

  @Override
  protected void onDetachedFromWindow() {
    /// Log.
    if (Logger.isLoggable(Log.DEBUG)) {
      Logger.d(this, "Detached from window");
    }

    /// Stop observing global layout.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      // The listener is removed before super while the view is still attached. Only the timer is
      // stopped, not a load in flight; that load's callback then sees attachedToWindow false and
      // does not restart the timer.
      removeOnGlobalLayoutListenerApiOld(this, onGlobalLayoutListener);
    }
    else {
      removeOnGlobalLayoutListenerApi16(this, onGlobalLayoutListener);
    }

    /// Super.
    super.onDetachedFromWindow();

    /// Save state.
    attachedToWindow = false;

    /// Stop.
    if (autoreload) {
      autoreloadTimer.stop();
    }
  }

  /**
   * removeOnGlobalLayoutListener exists only from API 16. On older devices the deprecated
   * removeGlobalOnLayoutListener below is used instead.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private static void removeOnGlobalLayoutListenerApi16(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
    v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
  }

  @SuppressWarnings("deprecation")
  private static void removeOnGlobalLayoutListenerApiOld(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
    v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
  }

  /**
   * Control automatic ad reloading depending on window focus state.
   *
   * @param hasWindowFocus Flag.
   */
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    /// Log.
    if (Logger.isLoggable(Log.DEBUG)) {
      Logger.d(this, String.format(Locale.US, "Window focus changed. hasWindowFocus: %b.", hasWindowFocus));
    }

    /// Super.
    super.onWindowFocusChanged(hasWindowFocus);

    /// Start.
    if (autoreload) {
      // Starts the timer when all conditions hold. Losing focus stops the timer and cancels a load
      // in flight. Gaining focus while another condition still blocks, for example hidden or
      // suspended, changes nothing.
      if (shouldStartAutoreloading()) {
        autoreloadTimer.start();
      }
      else if (!hasWindowFocus) {
        autoreloadTimer.stop();
        loader.stopLoading();
      }
    }
  }

  /**
   * Control automatic ad reloading depending on view visibility.
   *
   * @param visibility Visibility.
   */
  @Override
  public void setVisibility(int visibility) {
    /// Log.
    if (Logger.isLoggable(Log.DEBUG)) {
      Logger.d(this, String.format(Locale.US, "Changed visibility. visibility: %d.", visibility));
    }

    /// Super.
    super.setVisibility(visibility);

    /// Start.
    if (autoreload) {
      // Starting checks only this view's own visibility flag, but stopping uses isShown, which
      // also checks ancestors. A hidden parent therefore stops reloading, yet it does not by
      // itself block a start here.
      if (shouldStartAutoreloading()) {
        autoreloadTimer.start();
      }
      else if (!isShown()) {
        autoreloadTimer.stop();
        loader.stopLoading();
      }
    }
  }

  /**
   * Suspend ad reloading while ad screens are presented and resume it when all are dismissed.
   *
   * @return Listener.
   */
  private AdCreativeView.Listener createAdListener() {
    // screenDepth tracks nested screens. The first present suspends reloading and fires
    // onAdPresentScreen; the last dismiss resumes reloading and fires onAdDismissScreen. For
    // example, present, present, dismiss leaves depth 1, with reloading still suspended and no
    // dismiss event sent.
    return new AdCreativeView.Listener() {
      @Override
      public void onAdCreativeViewPresentScreen(AdCreativeView adCreativeView, Reason reason) {
        if (screenDepth == 0) {
          setReloadSuspended(true);

          if (listener != null) {
            listener.onAdPresentScreen(AdView.this);
          }
        }

        // Incremented after the zero check, so suspension happens only on the 0 to 1 step.
        screenDepth += 1;
      }

      @Override
      public void onAdCreativeViewRefreshScreen(AdCreativeView adCreativeView, Reason reason) {

      }

      @Override
      public void onAdCreativeViewDismissScreen(AdCreativeView adCreativeView, Reason reason) {
        // Decremented before the check, so the 1 to 0 step resumes reloading.
        screenDepth -= 1;

        if (screenDepth == 0) {
          setReloadSuspended(false);

          if (listener != null) {
            listener.onAdDismissScreen(AdView.this);
          }
        }
      }

      @Override
      public void onAdCreativeViewLeaveApplication(AdCreativeView adCreativeView, Reason reason) {
        if (listener != null) {
          // Leaving the application is reported as both a leave and a click, in that order.
          listener.onAdLeaveApplication(AdView.this);
          listener.onAdClick(AdView.this);
        }
      }
    };
  }

  private boolean shouldStartAutoreloading() {
    // All four conditions must hold. hasWindowFocus and getVisibility read live view state rather
    // than cached fields.
    return !reloadSuspended && attachedToWindow && hasWindowFocus() && getVisibility() == VISIBLE;
  }

  private void validateAdSize() {
    // Skipped in debug mode, so debug creatives are never hidden for size. The ad size, converted
    // by dpToPx, is compared with full display pixels: a converted width of 1092 on a
    // 1080-pixel-wide display hides the creative.
    if (adCreativeView != null && !debug) {
      /// Grab some info that we need.
      DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

      /// Is ad bigger than screen?
      adCreativeViewBiggerThanScreen = Utils.dpToPx(adSize.getWidth()) > displayMetrics.widthPixels || Utils.dpToPx(adSize.getHeight()) > displayMetrics.heightPixels;

      /// Notify developer.
      if (adCreativeView.getVisibility() == VISIBLE && adCreativeViewBiggerThanScreen) {
        if (Logger.isLoggable(Log.ERROR)) {
          Logger.e(this, "Ad size will not fit on screen. Hiding ad.");
        }
      }

      /// Show/Hide ad accordingly.
      adCreativeView.setVisibility(adCreativeViewBiggerThanScreen ? View.GONE : View.VISIBLE);
    }
  }

  // -----------------------------------------------------------------------------------------------------------------
  // Get/set
  //------------------------------------------------------------------------------------------------------------------

  public String getSiteToken() {
    return siteToken;
  }

  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    // Forwarded to the loader as well, so request debugging matches this view's flag. loader must
    // already exist.
    this.debug = debug;
    loader.setDebug(debug);
  }

  AdCreativeViewContentBuilder.HDSetting getHdSetting() {
    // The HD setting is stored only on the loader; this view keeps no copy.
    return loader.getHDSetting();
  }

  void setHDSetting(AdCreativeViewContentBuilder.HDSetting hdSetting) {
    loader.setHDSetting(hdSetting);
  }

  public boolean isMraid() {
    return mraid;
  }

  public void setMraid(boolean mraid) {
    // Only stored here. The request data source reads it, so a change applies from the next
    // request.
    this.mraid = mraid;
  }

  private void setAdCreativeView(AdCreativeView newAdCreativeView) {
    // The previous creative loses its listener and environment at once but stays a child until the
    // animation callback removes it, so both are on screen during the transition. The new creative
    // is added centred at the ad size, and validateAdSize may hide it before the animation starts.
    final View prevAdCreativeView = adCreativeView;

    /// Close prev ad.
    if (adCreativeView != null) {
      adCreativeView.setAdListener(null);
      adCreativeView.setEnvironment(null);
      adCreativeView = null;
    }

    /// Save new.
    this.adCreativeView = newAdCreativeView;

    /// Configure new.
    if (adCreativeView != null) {
      /// Set layout params.
      LayoutParams layoutParams = new LayoutParams(Utils.dpToPx(adSize.getWidth()), Utils.dpToPx(adSize.getHeight()));
      layoutParams.gravity = Gravity.CENTER;
      adCreativeView.setLayoutParams(layoutParams);

      /// Set listener.
      adCreativeView.setAdListener(adCreativeViewListener);

      /// Set environment.
      adCreativeView.setEnvironment(adCreativeViewEnvironment);
    }

    /// Add subview.
    addView(adCreativeView);

    /// Validate ad size.
    validateAdSize();

    /// Run reload animation.
    runReloadAnimation(prevAdCreativeView, adCreativeView, reloadAnimation, new Runnable() {
      @Override
      public void run() {
        /// Remove prev ad creative view.
        if (prevAdCreativeView != null) {
          removeView(prevAdCreativeView);
        }
      }
    });
  }

  private void runReloadAnimation(View outView, View inView, ReloadAnimation animation, Runnable callback) {
    // On every branch, a non-null callback runs: directly when animation is null or falls back, at
    // the end of the crossfade, or after the incoming slide. The outgoing slide gets none.
    if (animation != null) {
      boolean fallbackDefault = false;
      switch (animation) {
        case CROSSFADE: {
          // The crossfade animates the black fadeView, not the creatives. Phase one fades the
          // overlay in over the old view, and phase two fades it out to reveal the new one.
          // Too-large ads, and the case with neither view, skip it.
          if (!adCreativeViewBiggerThanScreen && (inView != null || outView != null)) {
            /// We run this animation only for ads which size is less than screen (i.e. 320x50).
            fadeView.bringToFront();
            fadeView.setVisibility(VISIBLE);

            Animation outViewAnimation = null;
            if (outView != null) {
              outView.setVisibility(VISIBLE);
              outViewAnimation = new AlphaAnimation(0, 1);
              outViewAnimation.setDuration(RELOAD_ANIMATION_DURATION_CROSSFADE);
              outViewAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            }

            Animation inViewAnimation = null;
            if (inView != null) {
              // Kept invisible until phase two starts, so the new creative does not show before
              // the overlay covers the old one.
              inView.setVisibility(INVISIBLE);
              inViewAnimation = new AlphaAnimation(1, 0);
              inViewAnimation.setDuration(RELOAD_ANIMATION_DURATION_CROSSFADE);
              inViewAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            }

            if (outViewAnimation != null) {
              final View outView_ = outView;
              final Animation inViewAnimation_ = inViewAnimation;
              final Runnable callback_ = callback;
              outViewAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                  // Hides the old view once it is fully covered, then starts phase two, or
                  // finishes at once when there is no new view.
                  outView_.setVisibility(INVISIBLE);
                  if (inViewAnimation_ != null) {
                    fadeView.startAnimation(inViewAnimation_);
                  }
                  else if (callback_ != null) {
                    callback_.run();
                  }
                }
              });
              fadeView.startAnimation(outViewAnimation);
            }

            if (inViewAnimation != null) {
              final View inView_ = inView;
              final Runnable callback_ = callback;
              final Animation outViewAnimation_ = outViewAnimation;
              inViewAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                  inView_.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                  // Hidden again so the overlay stops covering the creative once it is revealed.
                  fadeView.setVisibility(GONE);
                  if (callback_ != null) {
                    callback_.run();
                  }
                }
              });
              // Phase two starts at once only when there was no old view; otherwise the end of
              // phase one starts it.
              if (outViewAnimation_ == null) {
                fadeView.startAnimation(inViewAnimation);
              }
            }
          }
          else {
            fallbackDefault = true;
          }
          break;
        }
        case SLIDE_FROM_LEFT_TO_RIGHT: {
          // The old and new views slide at the same time. Only the incoming slide carries the
          // callback, so the old view is removed after about 900 ms.
          runReloadAnimationSlideFromLeftToRight(outView, false, null);
          runReloadAnimationSlideFromLeftToRight(inView, true, callback);
          break;
        }
        case SLIDE_FROM_TOP_TO_BOTTOM: {
          runReloadAnimationSlideFromTopToBottom(outView, false, null);
          runReloadAnimationSlideFromTopToBottom(inView, true, callback);
          break;
        }
        default: {
          fallbackDefault = true;
          break;
        }
      }

      if (fallbackDefault) {
        if (callback != null) {
          callback.run();
        }
      }
    }
    else {
      if (callback != null) {
        callback.run();
      }
    }
  }

  /**
   * Slides one full parent width: incoming moves from -1 to 0, outgoing from 0 to 1. With a
   * 320-pixel parent, the incoming view starts 320 pixels to the left. A null view runs endAction
   * at once.
   */
  private void runReloadAnimationSlideFromLeftToRight(View view, boolean in, final Runnable endAction) {
    if (view != null) {
      Animation viewAnimation;
      if (in) {
        viewAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
        viewAnimation.setDuration(RELOAD_ANIMATION_DURATION);
        viewAnimation.setInterpolator(new AccelerateInterpolator());
      }
      else {
        viewAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
        viewAnimation.setDuration(RELOAD_ANIMATION_DURATION);
        viewAnimation.setInterpolator(new AccelerateInterpolator());
      }
      viewAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // The end action is posted to the handler instead of running inside onAnimationEnd, so
          // removeView happens after the animation callback has returned.
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (endAction != null) {
                endAction.run();
              }
            }
          });
        }
      });
      view.startAnimation(viewAnimation);
    }
    else {
      if (endAction != null) {
        endAction.run();
      }
    }
  }

  /**
   * Same as the horizontal slide but on the Y axis, measured in parent heights, with the incoming
   * view starting one parent height above.
   */
  private void runReloadAnimationSlideFromTopToBottom(View view, boolean in, final Runnable endAction) {
    if (view != null) {
      Animation viewAnimation;
      if (in) {
        viewAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1, TranslateAnimation.RELATIVE_TO_PARENT, 0);
        viewAnimation.setDuration(RELOAD_ANIMATION_DURATION);
        viewAnimation.setInterpolator(new AccelerateInterpolator());
      }
      else {
        viewAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1);
        viewAnimation.setDuration(RELOAD_ANIMATION_DURATION);
        viewAnimation.setInterpolator(new AccelerateInterpolator());
      }
      viewAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (endAction != null) {
                endAction.run();
              }
            }
          });
        }
      });
      view.startAnimation(viewAnimation);
    }
    else {
      if (endAction != null) {
        endAction.run();
      }
    }
  }

  public ReloadAnimation getReloadAnimation() {
    return reloadAnimation;
  }

  public void setReloadAnimation(ReloadAnimation reloadAnimation) {
    // Takes effect at the next creative swap. Null turns animation off, and the old creative is
    // then removed at once.
    this.reloadAnimation = reloadAnimation;
  }

  @Override
  public AdListener getListener() {
    return listener;
  }

  @Override
  public void setListener(AdListener listener) {
    // Null is allowed; every notification in this view checks for it first.
    this.listener = listener;
  }
}
