/*
 * Hosts a JavaScript-enabled WebView that shows an ad creative and exposes a MRAID bridge object
 * to the page. Content is built from the ad data and HD setting and loaded through a loader chosen
 * by API level. On a successful load a close button is added and the page is told once its
 * document is complete. Page requests such as open URL, expand, resize, orientation, hide, store
 * picture, calendar and video go to the components of an Environment, and those components'
 * callbacks become present, refresh, dismiss and leave events for the ad listener. Viewability and
 * layout geometry go back to the page through sendMessageToMraidBridge, which posts to the
 * bridge's Handler below KitKat and evaluates JavaScript from KitKat on.
 */
package com.alviro.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
class AdCreativeView extends FrameLayout
    implements ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnGlobalLayoutListener {
  // While this is false, the bridge message path depends only on the SDK level: below KitKat
  // messages go through the bridge's Handler, otherwise through evaluated JavaScript.
  private static final boolean DEBUG_ENABLE_PRE_KITKAT_MRAID_BRIDGE_COMMUNICATION = false;
  // While this is false, Honeycomb and later get the API 11 web client and content loader, and
  // older devices get the API 8 ones.
  private static final boolean DEBUG_ENABLE_PRE_HONEYCOMB_WEB_CLIENT = false;

  // Width and height of the square close button: 50 dp converted to px once, when the class loads.
  private static final int CLOSE_BUTTON_SIZE = Utils.dpToPx(50);
  // Global name under which the page sees the bridge; every script this view builds for the bridge
  // starts with it.
  private static final String MRAID_BRIDGE = "mraidBridge";

  private AdType adType;
  private WebView webView;
  private AdCreativeViewContentLoader contentLoader;
  private MraidBridge bridge;
  private AdCreativeViewWebClientAPI8 webClient;
  private AdCreativeViewWebChromeClient webChromeClient;
  private ImageView closeButton;
  private Drawable closeButtonBackground;
  private LoadListener loadListener;
  private Listener listener;
  private AdActivityPresenter.Listener adActivityPresenterListener;
  private AdCreativeViewResizer.Listener resizerListener;
  private AdCreativeViewPictureSaver.Listener pictureSaverListener;
  private Environment environment;
  private AdCreativeViewDefaultPositionSource defaultPositionSource;
  private AdCreativeViewDefaultPositionSource defaultPositionSourceFallback;
  private AdData adData;
  private AdCreativeViewContentBuilder.HDSetting hdSetting;
  // Kept in step with the bridge's debug flag and WebView content debugging by setDebug.
  private boolean debug;
  // True only between onAttachedToWindow and onDetachedFromWindow; viewability and measurement
  // updates depend on it.
  private boolean bindedToWindow;
  // Last viewable state sent to the page. It starts false, so the first message goes out when the
  // view becomes both attached and shown.
  private boolean viewable;

  // Public load outcome callbacks, reached through the internal listener from createLoadListener
  // or directly from loadAd.
  public static interface LoadListener {
    public void onAdCreativeViewLoad(AdCreativeView view);

    public void onAdCreativeViewFailedToLoad(AdCreativeView view);
  }

  // Screen events for the ad's owner; Reason names the action that caused the screen change.
  public static interface Listener {
    public enum Reason {
      OPEN_URL, EXPAND, RESIZE, STORE_PICTURE, CREATE_CALENDAR_EVENT, PLAY_VIDEO, SHOW_INTERSTITIAL
    }

    public void onAdCreativeViewPresentScreen(AdCreativeView view, Reason reason);

    public void onAdCreativeViewRefreshScreen(AdCreativeView view, Reason reason);

    public void onAdCreativeViewDismissScreen(AdCreativeView view, Reason reason);

    public void onAdCreativeViewLeaveApplication(AdCreativeView view, Reason reason);
  }

  private int presentedCount;

  // Creates the WebView, the bridge, the web clients, the loader and the hidden close button. The
  // bridge is registered before any content loads, so the first page already sees it.
  public AdCreativeView(Context context, AdType adType) {
    super(context);

    this.adType = adType;

    webView = new WebView(context);
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);

    WebSettings webViewSettings = webView.getSettings();
    webViewSettings.setBuiltInZoomControls(false);
    webViewSettings.setSupportZoom(false);
    webViewSettings.setJavaScriptEnabled(true);
    // With multiple windows on, a page's request for a new window goes to the WebChromeClient
    // instead of replacing the current page.
    webViewSettings.setSupportMultipleWindows(true);
    // Cached resources are used even when expired; the network is used only when nothing is
    // cached.
    webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

    // Each listener is created once so that setEnvironment can attach the same instances to a new
    // environment and detach them from an old one.
    adActivityPresenterListener = createAdActivityPresenterListener();
    resizerListener = createResizerListener();
    pictureSaverListener = createPictureSaverListener();

    Set<MraidBridge.Feature> supportedFeatures = new HashSet<MraidBridge.Feature>();
    // TEL and SMS are advertised to the page only on devices with telephony.
    if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      supportedFeatures.add(MraidBridge.Feature.TEL);
      supportedFeatures.add(MraidBridge.Feature.SMS);
    }
    if (AdCreativeViewPictureSaver.isSupported(getContext())) {
      supportedFeatures.add(MraidBridge.Feature.STORE_PICTURE);
    }
    if (MraidCalendarEventScheduler.isSupported(context)) {
      supportedFeatures.add(MraidBridge.Feature.CALENDAR);
    }
    // Inline video is advertised only from Honeycomb on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      supportedFeatures.add(MraidBridge.Feature.INLINE_VIDEO);
    }

    setWindowHardwareAcceleration();

    bridge = new MraidBridge(adType, this, supportedFeatures);
    // The interface applies to pages loaded after this call, which is why it comes before any
    // loadAd.
    webView.addJavascriptInterface(bridge, MRAID_BRIDGE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !DEBUG_ENABLE_PRE_HONEYCOMB_WEB_CLIENT) {
      this.webClient = new AdCreativeViewWebClientAPI11(this);
    } else {
      this.webClient = new AdCreativeViewWebClientAPI8(this);
    }
    // The web client reports to the internal listener. That listener adds the close button and
    // injects the ready-state script before passing the result on to the public loadListener.
    this.webClient.setLoadListener(createLoadListener());
    webView.setWebViewClient(webClient);

    webChromeClient = new AdCreativeViewWebChromeClient(this);
    webView.setWebChromeClient(webChromeClient);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !DEBUG_ENABLE_PRE_HONEYCOMB_WEB_CLIENT) {
      this.contentLoader = new AdCreativeViewContentLoaderAPI11(this);
    } else {
      this.contentLoader = new AdCreativeViewContentLoaderAPI8(this);
    }

    LayoutParams containerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    containerParams.gravity = Gravity.CENTER;
    webView.setLayoutParams(containerParams);
    addView(webView);

    // The drawable must exist before createCloseButton runs, because that method reads
    // closeButtonBackground.
    this.closeButtonBackground = createCloseButtonDrawable();
    this.closeButton =
        createCloseButton(context, new OnClickListener() {
          // A click counts only if more than 1000 ms have passed since the last counted click. For
          // example, clicks at 5000, 5500 and 6200 ms close at 5000 and 6200, and the click at
          // 5500 is ignored.
          private static final long DELAY = 1000L;
          private long lastClickTime;

          public void onClick(View v) {
            long time = System.currentTimeMillis();
            if (time - lastClickTime > DELAY) {
              lastClickTime = time;
              close();
            }
          }
        });
    // The button starts GONE and is not even added to the layout until a load succeeds.
    closeButton.setVisibility(GONE);

    // Used by onGlobalLayout when no default position source has been set.
    defaultPositionSourceFallback = new AdCreativeViewDefaultPositionSource(this);
  }

  // On Honeycomb and later, turns on FLAG_HARDWARE_ACCELERATED for the hosting activity's window.
  // If the context is not an Activity it only logs a warning; below Honeycomb it does nothing.
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setWindowHardwareAcceleration() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      if (getContext() instanceof Activity) {
        Activity activity = (Activity) getContext();
        activity.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      } else {
        if (Logger.isLoggable(Log.WARN)) {
          Logger.w(this, "Failed to set FLAG_HARDWARE_ACCELERATED for window. Context is not activity.");
        }
      }
    }
  }

  // Anchored to the top right corner with a transparent background; setCloseButtonGravity can move
  // it later.
  private ImageView createCloseButton(Context context, OnClickListener listener) {
    ImageView result = new ImageView(context);
    result.setImageDrawable(closeButtonBackground);
    LayoutParams layoutParams =
        new FrameLayout.LayoutParams(CLOSE_BUTTON_SIZE, CLOSE_BUTTON_SIZE);
    layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
    result.setLayoutParams(layoutParams);
    result.setBackgroundColor(Color.TRANSPARENT);
    result.setOnClickListener(listener);
    return result;
  }

  // The pressed state uses MraidCloseDrawable(false) and every other state uses
  // MraidCloseDrawable(true). StateListDrawable picks the first matching entry, so the WILD_CARD
  // entry must come last or it would match every state.
  private static Drawable createCloseButtonDrawable() {
    StateListDrawable result = new StateListDrawable();
    result.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
        new MraidCloseDrawable(false));
    result.addState(StateSet.WILD_CARD, new MraidCloseDrawable(true));
    return result;
  }

  /**
   * Builds the content for the ad data set before and loads it. When no content can be built the
   * load listener hears of a failed load at once.
   */
  public void loadAd() {
    AdCreativeViewContentBuilder.Result content = new AdCreativeViewContentBuilder().build(adData, getContext(), hdSetting);
    if (content == null) {
      if (loadListener != null) {
        loadListener.onAdCreativeViewFailedToLoad(this);
      }
    } else if (content.getType() == AdCreativeViewContentBuilder.ContentType.URL) {
      loadAdFromUrl(content.getData());
    } else {
      loadAdFromHTML(content.getData());
    }
  }

  // Delegates to the loader chosen in the constructor for this API level.
  public void loadAdFromUrl(String url) {
    contentLoader.loadFromUrl(url);
  }

  public void loadAdFromHTML(String content) {
    // The loader gets SDK.AD_SERVER_URL together with the markup.
    contentLoader.loadFromHtml(SDK.AD_SERVER_URL, content);
  }

  // Stops the loader's own work as well as the WebView, so a pending load is not resumed by the
  // loader.
  public void stopLoading() {
    contentLoader.stopLoading();
    webView.stopLoading();
  }

  // Passes straight to the WebView, bypassing the content loader.
  public void _loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
  }

  public void _loadUrl(String url) {
    webView.loadUrl(url);
  }

  /**
   * The height the ad takes in the layout, in px.
   */
  public int getAdHeight() {
    return getHeight();
  }

  /**
   * A negative ad height keeps the given spec; otherwise the height is exactly the ad height.
   */
  public static int calculateHeightMeasureSpec(int heightMeasureSpec, int adHeight) {
    // For example, adHeight -1 returns the incoming spec unchanged, while adHeight 250 gives an
    // EXACTLY spec of 250.
    if (adHeight < 0) {
      return heightMeasureSpec;
    }
    return MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY);
  }

  // Shows the URL in the ad activity with reason OPEN_URL. Without an environment or presenter it
  // only logs.
  public void openUrl(String url) {
    if (environment != null && environment.getAdActivityPresenter() != null) {
      Bundle extras = new Bundle();
      extras.putString(AdActivityOpenUrl.INTENT_EXTRA_URL, url);
      environment.getAdActivityPresenter().show(AdActivity.COMMAND_SHOW_OPEN_URL, extras, Listener.Reason.OPEN_URL);
    } else if (Logger.isLoggable(Log.ASSERT)) {
      Logger.wtf(this, "Opening url but ad activity presenter is not available.");
    }
  }

  public void openWebViewWindow(Message msg) {
    if (environment != null && environment.getAdActivityPresenter() != null) {
      Bundle extras = new Bundle();
      // The message's hash code is the key in the SDK depot, and the same id goes into the extras
      // so the opened activity can fetch the message.
      int depotId = msg.hashCode();
      extras.putInt(AdActivityOpenWebViewWindow.INTENT_EXTRA_MESSAGE_DEPOT_ID, depotId);
      SDK.getInstance().pushMessageToDepot(depotId, msg);
      environment.getAdActivityPresenter().show(AdActivity.COMMAND_OPEN_WEBVIEW_WINDOW, extras, Listener.Reason.OPEN_URL);
    } else if (Logger.isLoggable(Log.ASSERT)) {
      Logger.wtf(this, "Opening webview window but ad activity presenter is not available.");
    }
  }

  // The expander gets this view together with the URL, size and custom close flag from the page.
  public void startExpand(String url, int width, int height, boolean useCustomClose) {
    if (environment != null && environment.getExpander() != null) {
      environment.getExpander().expand(this, url, width, height, useCustomClose);
    } else if (Logger.isLoggable(Log.ASSERT)) {
      Logger.wtf(this, "Starting expand but expander is not available.");
    }
  }

  // Ending an expand means hiding this view through the environment's hider.
  public void finishExpand() {
    hide();
  }

  public void startResize(int offsetX, int offsetY, int width, int height, int closeButtonGravity, boolean allowOffscreen) {
    if (environment != null && environment.getResizer() != null) {
      environment.getResizer().resize(this, offsetX, offsetY, width, height, closeButtonGravity, allowOffscreen);
    } else if (Logger.isLoggable(Log.ASSERT)) {
      Logger.wtf(this, "Starting resize but resizer is not available.");
    }
  }

  // Asks the resizer to shrink; if the resizer calls onShrink, the ad listener hears a RESIZE
  // dismiss.
  public void finishResize() {
    if (environment != null && environment.getResizer() != null) {
      environment.getResizer().shrink();
    } else if (Logger.isLoggable(Log.ASSERT)) {
      Logger.wtf(this, "Finishing resize but resizer is not available.");
    }
  }

  public void setOrientation(boolean allowOrientationChange, MraidForceOrientation forceOrientation) {
    if (environment != null && environment.getOrienter()!= null) {
      environment.getOrienter().setOrientation(allowOrientationChange, forceOrientation);
    } else if (Logger.isLoggable(Log.ASSERT)) {
      Logger.wtf(this, "Orienter is not available.");
    }
  }

  public void hide() {
    if (environment != null && environment.getHider() != null) {
      environment.getHider().hide();      
    } else if (Logger.isLoggable(Log.ASSERT)) {
      Logger.wtf(this, "Hider is not set.");
    }
  }

  public void storePicture(String url) {
    if (environment != null && environment.getPictureSaver() != null) {
      environment.getPictureSaver().run(url);      
    } else if (Logger.isLoggable(Log.ASSERT)) {
      Logger.wtf(this, "Store picture is not set.");
    }
  }

  public void createCalendarEvent(String eventJSON) {
    if (environment != null && environment.getAdActivityPresenter() != null) {
      Bundle extras = new Bundle();
      extras.putString(AdActivityCreateCalendarEvent.INTENT_EXTRA_CALENDAR_EVENT_JSON, eventJSON);
      environment.getAdActivityPresenter().show(
          AdActivity.COMMAND_CREATE_CALENDAR_EVENT, extras, Listener.Reason.CREATE_CALENDAR_EVENT);
    } else if (Logger.isLoggable(Log.ASSERT)) {
      Logger.wtf(this, "Creating calendar event but ad activity presenter is not set.");
    }
  }

  // Uses the same activity command as openUrl; only the PLAY_VIDEO reason lets listeners tell the
  // two apart.
  public void playVideo(String videoUrl) {
    if (environment != null && environment.getAdActivityPresenter() != null) {
      Bundle extras = new Bundle();
      extras.putString(AdActivityOpenUrl.INTENT_EXTRA_URL, videoUrl);
      environment.getAdActivityPresenter().show(AdActivity.COMMAND_SHOW_OPEN_URL, extras, Listener.Reason.PLAY_VIDEO);
    } else if (Logger.isLoggable(Log.ASSERT)) {
      Logger.wtf(this, "Playing video but ad activity presenter is not set.");
    }
  }

  // Close is decided on the page side: the bridge receives MSG_CLOSE. The close button's click
  // handler ends here too.
  public void close() {
    sendMessageToMraidBridge(MraidBridge.MSG_CLOSE);
  }

  // Resends the current viewable state even when it has not changed, unlike checkViewable.
  public void requestMraidViewableUpdate() {
    sendMessageToMraidBridge(MraidBridge.MSG_VIEWABLE_CHANGE, viewable);
  }

  // Runs the geometry routine right away, but only while attached, because onGlobalLayout looks up
  // the content view from the window's root.
  public void requestMraidMeasurementsUpdate() {
    if (bindedToWindow) {
      onGlobalLayout();
    }
  }

  public void sendMessageToMraidBridge(int msg) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !DEBUG_ENABLE_PRE_KITKAT_MRAID_BRIDGE_COMMUNICATION) {
      // Below KitKat only the message code is posted to the bridge's Handler. When the bridge has
      // no handler the message is dropped after a warning.
      if (bridge.getHandler() != null) {
        Message message = bridge.getHandler().obtainMessage(msg);
        bridge.getHandler().sendMessage(message);
      } else if (Logger.isLoggable(Log.WARN)) {
        Logger.w(this, "Mraid bridge handler is not available.");
      }
    } else {
      // The message code selects the JavaScript method name. MSG_UPDATE_POSITIONS carries the
      // position JSON, MSG_VIEWABLE_CHANGE the viewable flag, MSG_CLOSE closes and MSG_NOTIFY_ERROR
      // is an error with (message, service).
      String javascript = MRAID_BRIDGE + "." + MraidBridge.MSG_METHOD_NAME[msg] + "();";
      injectJavascriptAPI19(javascript);
    }
  }

  public void sendMessageToMraidBridge(int msg, Object data) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !DEBUG_ENABLE_PRE_KITKAT_MRAID_BRIDGE_COMMUNICATION) {
      if (bridge.getHandler() != null) {
        Message message = bridge.getHandler().obtainMessage(msg, data);
        bridge.getHandler().sendMessage(message);
      } else if (Logger.isLoggable(Log.WARN)) {
        Logger.w(this, "Mraid bridge handler is not available.");
      }
    } else {
      // For example, data true gives "mraidBridge.<name>(true);", and the positions JSON string
      // arrives quoted as a JavaScript string literal.
      String param = valueToJavascript(data);
      String javascript = MRAID_BRIDGE + "." + MraidBridge.MSG_METHOD_NAME[msg] + "("
          + param + ");";
      injectJavascriptAPI19(javascript);
    }
  }

  // Below KitKat the whole array goes to the handler as the Message obj; otherwise each element
  // becomes one JavaScript argument, in array order.
  public void sendMessageToMraidBridge(int msg, Object[] data) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !DEBUG_ENABLE_PRE_KITKAT_MRAID_BRIDGE_COMMUNICATION) {
      if (bridge.getHandler() != null) {
        Message message = bridge.getHandler().obtainMessage(msg, data);
        bridge.getHandler().sendMessage(message);
      } else if (Logger.isLoggable(Log.WARN)) {
        Logger.w(this, "Mraid bridge handler is not available.");
      }
    } else {
      StringBuffer params = new StringBuffer("");
      for (Object param: data) {
        params.append(valueToJavascript(param));
        params.append(", ");
      }
      // Removes the trailing ", " left by the loop. For {"failed", "storePicture"} the result is
      // "failed", "storePicture" with each value quoted. An empty array leaves the buffer empty,
      // so nothing is removed and the call gets no arguments.
      if (params.length() > 0) {
        params.delete(params.length() - 2, params.length());
      }
      String javascript = MRAID_BRIDGE + "." + MraidBridge.MSG_METHOD_NAME[msg] + "("
          + params + ");";
      injectJavascriptAPI19(javascript);
    }
  }

  // Backslashes are replaced first so the backslashes added for quotes and line breaks are not
  // doubled again. Types other than String, Boolean and Integer are written with toString and
  // without quotes; null becomes the JavaScript null.
  private String valueToJavascript(Object data) {
    String result;
    if (data == null) {
      result = "null";
    } else if (data instanceof String) {
      String param = (String) data;
      // Escape so the value stays inside a JavaScript string literal
      param = param.replace("\\", "\\\\").replace("\"", "\\\"")
          .replace("\n", "\\n").replace("\r", "\\r");
      result = "\"" + param + "\"";
    } else if (data instanceof Boolean) {
      Boolean param = (Boolean) data;
      result = Boolean.toString(param);
    } else if (data instanceof Integer) {
      Integer param = (Integer) data;
      result = Integer.toString(param);
    } else {
      result = data.toString();
    }
    return result;
  }

  // Unlike sendMessageToMraidBridge, this choice depends on the SDK level alone.
  public void injectJavascript(String javascript) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      injectJavascriptLegacy(javascript);
    } else {
      injectJavascriptAPI19(javascript);
    }
  }

  private void injectJavascriptLegacy(String code) {
    webView.loadUrl("javascript:" + code);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void injectJavascriptAPI19(String code) {
    // The script's result is not needed, so no callback is passed.
    webView.evaluateJavascript(code, null);
  }

  private LoadListener createLoadListener() {
    return new LoadListener() {
      @Override
      public void onAdCreativeViewLoad(AdCreativeView view) {
        // Only a successful load puts the close button into the layout. It stays GONE until
        // setCloseButtonVisibility changes it.
        addView(closeButton);
        String javascript = "";
        // The script polls every 10 ms until document.readyState is 'complete', then stops polling
        // and calls onAdCreativeViewLoaded on the bridge once.
        javascript += "var readyStateCheckInterval = setInterval(function () {\n";
        javascript += "  if (document.readyState == 'complete') {\n";
        javascript += "    clearInterval(readyStateCheckInterval);\n";
        javascript += "    " + MRAID_BRIDGE + ".onAdCreativeViewLoaded();\n";
        javascript += "  }\n";
        javascript += "}, 10);";
        
        injectJavascript(javascript);
        // The public listener is told only after the ready-state script has been injected.
        if (loadListener != null) {
          loadListener.onAdCreativeViewLoad(view);
        }
      }

      @Override
      public void onAdCreativeViewFailedToLoad(AdCreativeView view) {
        if (loadListener != null) {
          loadListener.onAdCreativeViewFailedToLoad(view);
        }
      }
    };
  }

  // Passes each presenter event on to the ad listener with the presenter's reason.
  private AdActivityPresenter.Listener createAdActivityPresenterListener() {
    return new AdActivityPresenter.Listener() {
      @Override
      public void onPresentScreen(AdActivityPresenter sender, Listener.Reason reason) {
        notifyPresentScreen(reason);
      }

      @Override
      public void onRefreshScreen(AdActivityPresenter sender, Listener.Reason reason) {
        notifyRefreshScreen(reason);
      }

      @Override
      public void onDismissScreen(AdActivityPresenter sender, Listener.Reason reason) {
        notifyDismissScreen(reason);
      }

      @Override
      public void onLeaveApplication(AdActivityPresenter sender, Listener.Reason reason) {
        notifyLeaveApplication(reason);
      }

      @Override
      public void onCustomNotification(AdActivityPresenter sender, String name, String data) {
        // Do nothing
      }
    };
  }

  // Resize maps to present, a repeated resize to refresh and shrink to dismiss, all with reason
  // RESIZE.
  private AdCreativeViewResizer.Listener createResizerListener() {
    return new AdCreativeViewResizer.Listener() {
      @Override
      public void onResize(AdCreativeViewResizer resizer) {
        notifyPresentScreen(Listener.Reason.RESIZE);
      }

      @Override
      public void onReResize(AdCreativeViewResizer resizer) {
        notifyRefreshScreen(Listener.Reason.RESIZE);
      }

      @Override
      public void onShrink(AdCreativeViewResizer resizer) {
        notifyDismissScreen(Listener.Reason.RESIZE);
      }
    };
  }

  // Save start maps to present and every end maps to dismiss. Fail and cancel also send the page
  // an error with the message first and the service second.
  private AdCreativeViewPictureSaver.Listener createPictureSaverListener() {
    return new AdCreativeViewPictureSaver.Listener() {
      @Override
      public void onPictureSaveStart(AdCreativeViewPictureSaver pictureSaver) {
        notifyPresentScreen(Listener.Reason.STORE_PICTURE);
      }

      @Override
      public void onPictureSaveComplete(AdCreativeViewPictureSaver pictureSaver) {
        notifyDismissScreen(Listener.Reason.STORE_PICTURE);
      }

      @Override
      public void onPictureSaveFail(AdCreativeViewPictureSaver pictureSaver) {
        notifyDismissScreen(Listener.Reason.STORE_PICTURE);
        String service = "storePicture";
        String error = "storePicture failed.";
        sendMessageToMraidBridge(MraidBridge.MSG_NOTIFY_ERROR, new String[]{error, service});
      }

      @Override
      public void onPictureSaveCancel(AdCreativeViewPictureSaver pictureSaver) {
        notifyDismissScreen(Listener.Reason.STORE_PICTURE);
        String service = "storePicture";
        String error = "storePicture cancelled.";
        sendMessageToMraidBridge(MraidBridge.MSG_NOTIFY_ERROR, new String[]{error, service});
      }
    };
  }

  // The flag is set before checkViewable so the view can already count as viewable. Both tree
  // observers are registered so every frame and layout pass can update the page.
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    bindedToWindow = true;
    checkViewable();
    getViewTreeObserver().addOnPreDrawListener(this);
    getViewTreeObserver().addOnGlobalLayoutListener(this);
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void onDetachedFromWindow() {
    // Before Jelly Bean the removal method is named removeGlobalOnLayoutListener; later versions
    // use removeOnGlobalLayoutListener.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      removeOnGlobalLayoutListenerApiOld(this, this);
    } else {
      removeOnGlobalLayoutListenerApi16(this, this);
    }
    getViewTreeObserver().removeOnPreDrawListener(this);
    // The flag is cleared before checkViewable, because viewable requires isBindedToWindow(). While
    // detaching the view still has its parent, so isShown() alone would still report viewable.
    bindedToWindow = false;
    checkViewable();
    super.onDetachedFromWindow();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private static void removeOnGlobalLayoutListenerApi16(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
    view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
  }

  @SuppressWarnings("deprecation")
  private static void removeOnGlobalLayoutListenerApiOld(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
    view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
  }

  // A visibility change on this view updates viewability right away instead of waiting for the
  // next draw.
  @Override
  public void setVisibility(int value) {
    super.setVisibility(value);
    checkViewable();
  }

  // Runs before every frame, which also catches visibility changes of ancestors. Returning true
  // lets the frame draw.
  public boolean onPreDraw() {
    checkViewable();
    return true;
  }

  // Sends the page MRAID geometry in dp: the screen size from the system display metrics, the max
  // size from the size of android.R.id.content, and the current position relative to that content
  // view.
  public void onGlobalLayout() {
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    int screenWidth = Utils.pxToDp(displayMetrics.widthPixels);
    int screenHeight = Utils.pxToDp(displayMetrics.heightPixels);

    View contentView = getRootView().findViewById(android.R.id.content);

    int maxSizeWidth = Utils.pxToDp(contentView.getWidth());
    int maxSizeHeight = Utils.pxToDp(contentView.getHeight());

    int[] contentViewLocation = new int[2];
    contentView.getLocationOnScreen(contentViewLocation);

    int contentViewOffsetX = Utils.pxToDp(contentViewLocation[0]);
    int contentViewOffsetY = Utils.pxToDp(contentViewLocation[1]);

    int viewWidth = Utils.pxToDp(this.getWidth());
    int viewHeight = Utils.pxToDp(this.getHeight());

    int[] viewLocation = new int[2];
    getLocationOnScreen(viewLocation);

    int viewOffsetX = Utils.pxToDp(viewLocation[0]);
    int viewOffsetY = Utils.pxToDp(viewLocation[1]);

    // For example, content view at screen (0, 24) dp and this view at (0, 74) dp gives a current
    // position of (0, 50).
    int viewRelativeOffsetX = viewOffsetX - contentViewOffsetX;
    int viewRelativeOffsetY = viewOffsetY - contentViewOffsetY;

    MraidPosition defaultPosition;
    // Both sources get the content view's screen offset, so they can also return positions
    // relative to it.
    if (defaultPositionSource != null) {
      defaultPosition = defaultPositionSource.get(contentViewOffsetX, contentViewOffsetY);
    } else {
      defaultPosition = defaultPositionSourceFallback.get(contentViewOffsetX, contentViewOffsetY);
    }
    MraidPosition currentPosition = new MraidPosition(viewRelativeOffsetX,
        viewRelativeOffsetY, viewWidth, viewHeight);
    MraidSize maxSize = new MraidSize(maxSizeWidth, maxSizeHeight);
    MraidSize screenSize = new MraidSize(screenWidth, screenHeight);

    if (Logger.isLoggable(Log.VERBOSE)) {
      try {
        Logger.v(this, "CurrentPosition: " + currentPosition.toJson());
        Logger.v(this, "DefaultPosition: " + defaultPosition.toJson());
        Logger.v(this, "MaxSize: " + maxSize.toJson());
        Logger.v(this, "ScreenSize: " + screenSize.toJson());
      } catch (JSONException ex) {
        // Shouldn't happen
      }
    }

    String positionsJson = null;
    try {
      JSONObject object = new JSONObject();
      object.put(MraidBridge.JSON_DEFAULT_POSITION, defaultPosition.toJsonObject());
      object.put(MraidBridge.JSON_CURRENT_POSITION, currentPosition.toJsonObject());
      object.put(MraidBridge.JSON_MAX_SIZE, maxSize.toJsonObject());
      object.put(MraidBridge.JSON_SCREEN_SIZE, screenSize.toJsonObject());
      positionsJson = object.toString();
    } catch (JSONException ex) {
      if (Logger.isLoggable(Log.ASSERT)) {
        Logger.wtf(this, "Failed to encode position data.", ex);
      }
    }
    // If encoding fails, no update is sent for this layout pass.
    if (positionsJson != null) {
      sendMessageToMraidBridge(MraidBridge.MSG_UPDATE_POSITIONS, positionsJson);
    }
  }

  // Viewable means attached and shown, where shown means this view and all its ancestors are
  // visible and in a window. A message goes to the page only when the value flips.
  private void checkViewable() {
    boolean currentViewable = isBindedToWindow() && isShown(); 
    if (viewable != currentViewable) {
      viewable = currentViewable;
      sendMessageToMraidBridge(MraidBridge.MSG_VIEWABLE_CHANGE, viewable);
    }
  }

  private void notifyPresentScreen(Listener.Reason reason) {
    if (listener != null) {
      listener.onAdCreativeViewPresentScreen(this, reason);
    }
  }

  private void notifyRefreshScreen(Listener.Reason reason) {
    if (listener != null) {
      listener.onAdCreativeViewRefreshScreen(this, reason);
    }
  }

  private void notifyDismissScreen(Listener.Reason reason) {
    if (listener != null) {
      listener.onAdCreativeViewDismissScreen(this, reason);
    }
  }

  private void notifyLeaveApplication(Listener.Reason reason) {
    if (listener != null) {
      listener.onAdCreativeViewLeaveApplication(this, reason);
    }
  }

  public AdType getAdType() {
    return adType;
  }

  public int getCloseButtonVisibility() {
    return closeButton.getVisibility();
  }

  public void setCloseButtonVisibility(int visibility) {
    closeButton.setVisibility(visibility);
  }

  public int getCloseButtonGravity() {
    LayoutParams layoutParams = (LayoutParams) closeButton.getLayoutParams();
    return layoutParams.gravity;
  }

  // The layout params are changed in place, so the new gravity applies at the next layout pass.
  public void setCloseButtonGravity(int gravity) {
    LayoutParams layoutParams = (LayoutParams) closeButton.getLayoutParams();
    layoutParams.gravity = gravity;
  }

  // The custom close flag is stored as the lack of a drawable: true means the button has no image,
  // yet it still takes clicks while visible.
  public boolean getCustomCloseButtonFlag() {
    return closeButton.getDrawable() == null;
  }

  public void setCustomCloseButtonFlag(boolean value) {
    if (value) {
      closeButton.setImageDrawable(null);
    } else {
      closeButton.setImageDrawable(closeButtonBackground);
    }
  }

  public LoadListener getLoadListener() {
    return loadListener;
  }

  public void setLoadListener(LoadListener loadListener) {
    this.loadListener = loadListener;
  }

  public Listener getAdListener() {
    return listener;
  }

  public void setAdListener(Listener listener) {
    this.listener = listener;
  }

  public boolean isBindedToWindow() {
    return bindedToWindow;
  }

  public Environment getEnvironment() {
    return environment;
  }

  // Passing the same instance does nothing. Otherwise each component of the old environment loses
  // its listener and each non-null component of the new one gets this view's listener.
  public void setEnvironment(Environment environment) {
    if (environment != this.environment) {
      if (Logger.isLoggable(Log.ASSERT) && presentedCount > 0) {
        Logger.wtf(this, "Changing environment while ad screen is presented");
      }

      // The old environment's components lose this view's listeners, whether the environment is
      // cleared or replaced.
      if (this.environment != null) {
        if (this.environment.getAdActivityPresenter() != null) {
          this.environment.getAdActivityPresenter().setListener(null);
        }
        if (this.environment.getResizer() != null) {
          this.environment.getResizer().setListener(null);
        }
        if (this.environment.getPictureSaver() != null) {
          this.environment.getPictureSaver().setListener(null);
        }
      }

      this.environment = environment;

      if (environment != null) {
        if (this.environment.getAdActivityPresenter() != null) {
          this.environment.getAdActivityPresenter().setListener(adActivityPresenterListener);
        }
        if (this.environment.getResizer() != null) {
          this.environment.getResizer().setListener(resizerListener);
        }
        if (this.environment.getPictureSaver() != null) {
          this.environment.getPictureSaver().setListener(pictureSaverListener);
        }
      }
    }
  }

  public AdCreativeViewDefaultPositionSource getDefaultPositionSource() {
    return defaultPositionSource;
  }

  public void setDefaultPositionSource(AdCreativeViewDefaultPositionSource defaultPositionSource) {
    this.defaultPositionSource = defaultPositionSource;
  }

  public void setAdData(AdData adData) {
    this.adData = adData;
  }

  public void setHDSetting(AdCreativeViewContentBuilder.HDSetting hdSetting) {
    this.hdSetting = hdSetting;
  }

  public boolean isDebug() {
    return debug;
  }
  
  // WebView.setWebContentsDebuggingEnabled is static, so on KitKat and later it affects every
  // WebView in the process, not just this one.
  public void setDebug(boolean value) {
    this.debug = value;
    this.bridge.setDebug(value);
    setWebViewDebugging(value);
  }
  
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void setWebViewDebugging(boolean value) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      WebView.setWebContentsDebuggingEnabled(value);
    }
  }
  
  // Holds the six components that page requests are forwarded to. Any of them may be null; each
  // forwarding method checks its component and only logs when it is missing.
  public static class Environment {
    private AdActivityPresenter adActivityPresenter;
    private AdCreativeViewExpander expander;
    private AdCreativeViewResizer resizer;
    private AdCreativeViewOrienter orienter;
    private AdCreativeViewHider hider;
    private AdCreativeViewPictureSaver pictureSaver;
    
    public Environment(
        AdActivityPresenter adActivityPresenter,
        AdCreativeViewExpander expander,
        AdCreativeViewResizer resizer,
        AdCreativeViewOrienter orienter,
        AdCreativeViewHider hider,
        AdCreativeViewPictureSaver pictureSaver) {
      this.adActivityPresenter = adActivityPresenter;
      this.expander = expander;
      this.resizer = resizer;
      this.orienter = orienter;
      this.hider = hider;
      this.pictureSaver = pictureSaver;
    }

    public AdActivityPresenter getAdActivityPresenter() {
      return adActivityPresenter;
    }

    public AdCreativeViewExpander getExpander() {
      return expander;
    }

    public AdCreativeViewResizer getResizer() {
      return resizer;
    }

    public AdCreativeViewOrienter getOrienter() {
      return orienter;
    }

    public AdCreativeViewHider getHider() {
      return hider;
    }

    public AdCreativeViewPictureSaver getPictureSaver() {
      return pictureSaver;
    }
  }
}
