/*
 * Shows an ad creative view full screen inside an ad activity's layout. The view comes either from
 * the SDK depot under an id taken from the intent, or it is built here and loaded from a URL while
 * a progress bar spins. initialize reads the extras and prepares a hider. The first onResume
 * attaches the view and registers a receiver, through which a close broadcast carrying this
 * activity's token finishes the activity. When the activity pauses while finishing, the view's
 * close-button state is restored and a depot view is pushed back under its id. Configuration
 * changes rescale the view for rotation.
 */
package com.alviro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

class AdActivityShowAdCreativeView implements AdActivity.Command, AdCreativeView.Listener, AdCreativeView.LoadListener {
  /**
   * Extra and action names carry the class's canonical name, so they cannot clash with keys used
   * by other commands sharing the same intent mechanism.
   */
  private static final String PREFIX = AdActivityShowAdCreativeView.class.getCanonicalName() + '.';

  static final String INTENT_EXTRA_ADCREATIVEVIEW_DEPOT_ID = PREFIX + "AdCreativeViewDepotId";
  static final String INTENT_EXTRA_AD_URL = PREFIX + "AdUrl";
  static final String INTENT_EXTRA_AD_URL_DEBUG = PREFIX + "AdUrlDebug";
  static final String INTENT_EXTRA_AD_WIDTH = PREFIX + "AdWidth";
  static final String INTENT_EXTRA_AD_HEIGHT = PREFIX + "AdHeight";
  static final String INTENT_EXTRA_AD_ORIENTATION = PREFIX + "AdOrientation";
  static final String INTENT_EXTRA_AD_USE_CUSTOM_CLOSE_BUTTON = PREFIX + "AdUseCustomCloseButton";

  static final String ACTION_CLOSE = PREFIX + "Close";
  /**
   * Sent to the receiver by the URL path's hider, which asks to close instead of hiding the view
   * itself.
   */
  static final String NOTIFICATION_REQUEST_CLOSE = "RequestClose";

  private AdActivity activity;
  private FrameLayout layout;
  /**
   * Identifies this activity instance both in outgoing notifications and in incoming close
   * broadcasts.
   */
  private int communicationToken;
  /**
   * -1 means no depot id was given, which selects the URL path.
   */
  private int adCreativeViewDepotId;
  private String adUrl;
  /**
   * Set only on the URL path, as soon as loading starts; adCreativeView is non-null only while a
   * view is attached here.
   */
  private AdCreativeView loadedAdCreativeView;
  private int adOrientation;
  /**
   * Screen size captured at initialize; it is the default ad size and the base for rescaling on
   * rotation.
   */
  private int adMaxWidth;
  private int adMaxHeight;
  private int adWidth;
  private int adHeight;
  private boolean adUseCustomCloseButton;
  private AdCreativeView adCreativeView;
  private AdCreativeViewHider adCreativeViewHider; 
  private ProgressBar progressBar;
  /**
   * True until the first onResume, so the view is attached and the receiver registered exactly
   * once.
   */
  private boolean initOnResume;
  /**
   * Close-button state the view had before this activity changed it; removeAdCreativeView puts it
   * back.
   */
  private int prevCloseButtonVisibility;
  private boolean prevCustomCloseButtonFlag;
  private int prevCloseButtonGravity;
  private BroadcastReceiver broadcastReceiver;
  private IntentFilter broadcastReceiverIntentFilter;
  
  public AdActivityShowAdCreativeView() {
  }

  public boolean initialize(AdActivity activity, FrameLayout layout, Intent intent, int communicationToken, AdCreativeView.Listener.Reason reason) {
    this.activity = activity;
    this.layout = layout;
    this.communicationToken = communicationToken;
    this.broadcastReceiver = this.createBroadcastReceiver();
    this.broadcastReceiverIntentFilter = this.createBroadcastReceiverIntentFilter(); 
    
    // Resources.getSystem() gives the whole display's metrics, not the activity window's.
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    this.adMaxWidth = displayMetrics.widthPixels;
    this.adMaxHeight = displayMetrics.heightPixels;

    this.adCreativeViewDepotId = intent.getIntExtra(AdActivityShowAdCreativeView.INTENT_EXTRA_ADCREATIVEVIEW_DEPOT_ID, -1);
    this.adUrl = intent.getStringExtra(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_URL);
    boolean adUrlDebug = intent.getBooleanExtra(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_URL_DEBUG, false);
    this.adWidth = intent.getIntExtra(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_WIDTH, this.adMaxWidth);
    this.adHeight = intent.getIntExtra(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_HEIGHT, this.adMaxHeight);
    // Without this extra the ad is treated as made for the orientation the activity starts in.
    this.adOrientation = intent.getIntExtra(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_ORIENTATION, activity.getResources().getConfiguration().orientation);
    this.adUseCustomCloseButton = intent.getBooleanExtra(AdActivityShowAdCreativeView.INTENT_EXTRA_AD_USE_CUSTOM_CLOSE_BUTTON, false);

    boolean ok;
    // A depot id takes precedence over a URL when both extras are present.
    if (this.adCreativeViewDepotId != -1) {
      // Only checks presence; the view is popped later, in addAdCreativeView on the first resume.
      if (SDK.getInstance().adCreativeViewDepotContainsAdCreativeView(this.adCreativeViewDepotId)) {
        this.initOnResume = true;
        this.adCreativeViewHider = new AdCreativeViewHider(activity);
        ok = true;
      } else {
        if (Logger.isLoggable(Log.ASSERT)) {
          Logger.wtf(this, "Failed to find adCreativeView.");
        }
        ok = false;
      }
    } else if (this.adUrl != null) {
      this.initOnResume = true;
      
      this.progressBar = new ProgressBar(activity);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
      layout.addView(this.progressBar, params);
            
      // The load result arrives at onAdCreativeViewLoad or onAdCreativeViewFailedToLoad.
      this.loadedAdCreativeView = new AdCreativeView(activity, AdType.INLINE);
      this.loadedAdCreativeView.setDebug(adUrlDebug);
      this.loadedAdCreativeView.setLoadListener(this);
      this.loadedAdCreativeView.loadAdFromUrl(adUrl);
      
      // Hiding a URL-loaded ad asks the receiver to close the activity
      this.adCreativeViewHider = new AdCreativeViewHider(activity) {
        @Override
        public void hide() {
          AdActivityShowAdCreativeView.this.activity.notifyReceiver(AdActivityShowAdCreativeView.this.communicationToken, NOTIFICATION_REQUEST_CLOSE, null);
        }            
      };
      
      ok = true;
    } else {
      if (Logger.isLoggable(Log.WARN)) {
        Logger.w(this, "Invalid arguments to ad activity.");
      }
      ok = false;
    }

    return ok;
  }
  
  /**
   * Stops further load callbacks and removes the spinner; addAdCreativeView does nothing if
   * onResume has already attached the view.
   */
  public void onAdCreativeViewLoad(AdCreativeView adCreativeView) {
    this.loadedAdCreativeView.setLoadListener(null);
    this.layout.removeView(this.progressBar);
    this.addAdCreativeView();
  }
  
  /**
   * Finishing makes the next onPause unregister the receiver and detach the view.
   */
  public void onAdCreativeViewFailedToLoad(AdCreativeView adCreativeView) {
    this.loadedAdCreativeView.setLoadListener(null);
    this.layout.removeView(this.progressBar);
    this.activity.finish();
  }
    
  /**
   * Later resumes do nothing, so the receiver is never registered twice.
   */
  public void onResume() {
    if (this.initOnResume) {
      this.addAdCreativeView();
      this.activity.registerReceiver(this.broadcastReceiver, this.broadcastReceiverIntentFilter);
      this.initOnResume = false;
    }
  }

  /**
   * A pause that is not for finishing keeps the view and receiver, because onResume will not add
   * them again.
   */
  public void onPause() {
    if (this.activity.isFinishing()) {
      this.activity.unregisterReceiver(this.broadcastReceiver);
      this.removeAdCreativeView();
    }
  }

  public void onBackPressed() {
  }

  public void onWindowFocusChanged(boolean hasFocus) {
  }

  /**
   * Only resize while a view is attached; before that adCreativeView is null.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    if (this.adCreativeView != null) {
      this.adjustAdCreativeViewOrientation(newConfig.orientation);
    }
  }

  private BroadcastReceiver createBroadcastReceiver() {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Only close broadcasts with this activity's token finish it, so other ad activities
        // listening for the same action ignore it. A missing token reads as invalid.
        int communicationToken = intent.getIntExtra(AdActivity.ACTION_EXTRA_COMMUNICATION_TOKEN, AdActivity.COMMUNICATION_TOKEN_INVALID);
        if (communicationToken == AdActivityShowAdCreativeView.this.communicationToken) {
          String action = intent.getAction();
          // The action is checked as well as the token, so only ACTION_CLOSE finishes the
          // activity.
          if (action.equals(AdActivityShowAdCreativeView.ACTION_CLOSE)) {
            AdActivityShowAdCreativeView.this.activity.finish();
          }
        }
      }
    };
  }

  private IntentFilter createBroadcastReceiverIntentFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_CLOSE);
    return filter;
  }

  @Override
  public void onAdCreativeViewPresentScreen(AdCreativeView adCreativeView, AdCreativeView.Listener.Reason reason) {
    // Each ad listener callback forwards the event to the receiver with the reason's string form.
    this.activity.notifyReceiver(this.communicationToken, AdActivity.NOTIFICATION_PRESENT_SCREEN, reason.toString());    
  }  

  @Override
  public void onAdCreativeViewRefreshScreen(AdCreativeView adCreativeView, AdCreativeView.Listener.Reason reason) {
    this.activity.notifyReceiver(this.communicationToken, AdActivity.NOTIFICATION_REFRESH_SCREEN, reason.toString());    
  }
  
  @Override
  public void onAdCreativeViewDismissScreen(AdCreativeView adCreativeView, AdCreativeView.Listener.Reason reason) {
    this.activity.notifyReceiver(this.communicationToken, AdActivity.NOTIFICATION_DISMISS_SCREEN, reason.toString());    
  }
  
  @Override
  public void onAdCreativeViewLeaveApplication(AdCreativeView adCreativeView, AdCreativeView.Listener.Reason reason) {
    this.activity.notifyReceiver(this.communicationToken, AdActivity.NOTIFICATION_LEAVE_APPLICATION, reason.toString());    
  }
     
  /**
   * Guarded by the null check, so the calls from onResume and from a finished load attach at most
   * one view. On the depot path the view is popped here and stays owned by this activity until
   * removeAdCreativeView pushes it back.
   */
  private void addAdCreativeView() {
    if (this.adCreativeView == null && (this.adCreativeViewDepotId != -1 || this.loadedAdCreativeView != null)) {
      if (this.adCreativeViewDepotId != -1) {
        this.adCreativeView = SDK.getInstance().popAdCreativeViewFromDepot(this.adCreativeViewDepotId);
      } else if (this.loadedAdCreativeView != null) {
        this.adCreativeView = this.loadedAdCreativeView;
      }
      this.adCreativeView.setAdListener(this);
      this.adCreativeView.setEnvironment(new AdCreativeView.Environment(
          new AdActivityPresenter(this.activity),
          new AdCreativeViewExpander(this.activity),
          new AdCreativeViewResizer(this.activity),
          new AdCreativeViewOrienter(this.activity),
          this.adCreativeViewHider,
          new AdCreativeViewPictureSaver(this.activity)
      ));   
      
      // Remember the close button state so it can be restored when the view leaves this activity
      this.prevCloseButtonVisibility = this.adCreativeView.getCloseButtonVisibility();
      this.prevCustomCloseButtonFlag = this.adCreativeView.getCustomCloseButtonFlag();
      this.prevCloseButtonGravity = this.adCreativeView.getCloseButtonGravity();
      this.adCreativeView.setCustomCloseButtonFlag(this.adUseCustomCloseButton);
      this.adCreativeView.setCloseButtonVisibility(View.VISIBLE);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.adWidth, this.adHeight);
      params.gravity = Gravity.CENTER;
      this.adCreativeView.setLayoutParams(params);
      // Applies the rotation rule at once, in case the device is already turned away from the ad's
      // orientation.
      this.adjustAdCreativeViewOrientation(this.activity.getResources().getConfiguration().orientation);
      this.layout.addView(this.adCreativeView);
    }
  }
  
  /**
   * Detaches from whatever parent holds the view, undoes the close-button, environment and
   * listener changes, then returns a depot view under the same id. A URL-loaded view is only
   * detached.
   */
  private void removeAdCreativeView() {
    if (this.adCreativeView != null && (this.adCreativeViewDepotId != -1 || this.loadedAdCreativeView != null)) {
      if (this.adCreativeView.getParent() != null) {
        ViewGroup parent = (ViewGroup) this.adCreativeView.getParent();
        parent.removeView(this.adCreativeView);
      }
      this.adCreativeView.setCustomCloseButtonFlag(this.prevCustomCloseButtonFlag);
      this.adCreativeView.setCloseButtonVisibility(this.prevCloseButtonVisibility);
      this.adCreativeView.setCloseButtonGravity(this.prevCloseButtonGravity);
      this.adCreativeView.setEnvironment(null);
      this.adCreativeView.setAdListener(null);
      if (this.adCreativeViewDepotId != -1) {
        SDK.getInstance().pushAdCreativeViewToDepot(this.adCreativeViewDepotId, this.adCreativeView);
      }
      this.adCreativeView = null;
    }
  }

  private void adjustAdCreativeViewOrientation(int currentOrientation) {
    if (Logger.isLoggable(Log.VERBOSE)) {
      Logger.v(this, "Adjusting ad view orientation. current: " + currentOrientation + ", adOrientation: " + adOrientation);
    }        

    // Matching orientation uses the requested size unchanged.
    if (currentOrientation == this.adOrientation) {
      ViewGroup.LayoutParams params = this.adCreativeView.getLayoutParams();
      params.width = this.adWidth;
      params.height = this.adHeight;
    } else {
      // Rotated relative to the ad's orientation: swap and rescale the dimensions
      DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
      ViewGroup.LayoutParams params = this.adCreativeView.getLayoutParams();
      params.width = displayMetrics.widthPixels * this.adHeight / this.adMaxHeight;
      params.height = displayMetrics.heightPixels * this.adWidth / this.adMaxWidth;
    }    
  }
}
