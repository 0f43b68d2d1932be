/*
 * Builds a native video interstitial: a vertical layout with a video player on top and the ad's
 * image filling the space below, plus a close button overlaid at the top right. initialize plays
 * the single playlist item from the intent, starts the image download and reports the impression.
 * Player and presenter events go to the receiver as notifications tagged with the communication
 * token. The fullscreen mode provider recomputes the layout on focus and configuration changes and
 * hides the image while the video is fullscreen.
 */
package com.alviro.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

class AdActivityShowNativeVideoInterstitial implements AdActivity.Command, ImageDownloader.Listener, VideoAdViewFullscreenModeProvider.Listener {
  private static final String PREFIX = AdActivityShowNativeVideoInterstitial.class.getCanonicalName() + '.';

  static final String INTENT_EXTRA_NATIVE_AD = PREFIX + "NativeAd";
  static final String INTENT_EXTRA_VIDEO_PLAYLIST_ITEM = PREFIX + "VideoPlaylistItem";

  /**
   * Aspect ratio used when the playlist item gives no width.
   */
  private static final int ASPECT_WIDTH_DEFAULT = 16;
  private static final int ASPECT_HEIGHT_DEFAULT = 9;

  private AdActivity activity;
  private int communicationToken;
  /**
   * Kept from initialize and sent with every player and image-click notification.
   */
  private AdCreativeView.Listener.Reason reason;

  private LinearLayout adLayout;
  private ImageView closeButton;

  private VideoAdPlayerView videoAdPlayerView;
  private ImageView imageView;

  private VideoAdViewFullscreenModeProvider videoAdViewFullscreenModeProvider;
  private ImageDownloader imageDownloader;

  private AdActivityPresenter adActivityPresenter;

  public boolean initialize(AdActivity activity, FrameLayout layout, Intent intent, int communicationToken, AdCreativeView.Listener.Reason reason) {
    this.activity = activity;
    this.communicationToken = communicationToken;
    this.reason = reason;

    // Final so the image click listener can open this ad's click-through URL.
    final NativeAd nativeAd = intent.getParcelableExtra(INTENT_EXTRA_NATIVE_AD);
    VideoPlayerPlaylistItem playlistItem = intent.getParcelableExtra(INTENT_EXTRA_VIDEO_PLAYLIST_ITEM);

    this.adLayout = new LinearLayout(activity);
    this.adLayout.setOrientation(LinearLayout.VERTICAL);
    FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    this.adLayout.setLayoutParams(adLayoutParams);
    layout.addView(this.adLayout);

    // The item's width decides both values: width 640 and height 360 give 640:360, while width 0
    // gives 16:9.
    int aspectWidth = playlistItem.getWidth() > 0 ? playlistItem.getWidth() : ASPECT_WIDTH_DEFAULT;
    int aspectHeight = playlistItem.getWidth() > 0 ? playlistItem.getHeight() : ASPECT_HEIGHT_DEFAULT;
    this.videoAdPlayerView = new VideoAdPlayerView(activity, true);
    this.videoAdPlayerView.setFullscreenButtonVisible(true);
    this.videoAdPlayerView.setListener(this.createVideoAdPlayerViewListener());
    this.videoAdViewFullscreenModeProvider = new VideoAdViewFullscreenModeProvider(activity, this.videoAdPlayerView, aspectWidth, aspectHeight);
    this.videoAdViewFullscreenModeProvider.setListener(this);
    // The provider sizes the player without allowing for the action bar or status bar.
    this.videoAdViewFullscreenModeProvider.setIgnoreActionBar(true);
    this.videoAdViewFullscreenModeProvider.setIgnoreStatusBar(true);
    LinearLayout.LayoutParams videoAdPlayerViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    this.videoAdPlayerView.setLayoutParams(videoAdPlayerViewLayoutParams);
    this.adLayout.addView(this.videoAdPlayerView);

    this.imageView = new ImageView(activity);
    this.imageView.setBackgroundColor(Color.BLACK);
    this.imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks before the image has downloaded do nothing; after it, the click-through opens and
        // the receiver hears that the application is being left.
        if (AdActivityShowNativeVideoInterstitial.this.imageView.getDrawable() != null) {
          nativeAd.openClickThroughUrl(activity);
          activity.notifyReceiver(communicationToken, AdActivity.NOTIFICATION_LEAVE_APPLICATION, reason.toString());
        }
      }
    });
    // Zero height with weight 1 makes the image take all vertical space left below the player.
    LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    imageViewLayoutParams.gravity = Gravity.CENTER;
    this.imageView.setLayoutParams(imageViewLayoutParams);
    this.adLayout.addView(this.imageView);

    this.closeButton = new ImageView(activity);
    StateListDrawable closeButtonStateListDrawable = new StateListDrawable();
    // StateListDrawable uses the first matching state, so the pressed image comes first and the
    // empty state set serves every other case.
    closeButtonStateListDrawable.addState(new int[] {android.R.attr.state_pressed}, Res.getDrawable(activity, "close_pressed.png"));
    closeButtonStateListDrawable.addState(new int[] {}, Res.getDrawable(activity, "close.png"));
    this.closeButton.setImageDrawable(closeButtonStateListDrawable);
    this.closeButton.setPadding(0, 0, 0, 0);
    this.closeButton.setBackgroundColor(Color.TRANSPARENT);

    FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    closeButtonLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
    this.closeButton.setLayoutParams(closeButtonLayoutParams);
    this.closeButton.setBackgroundColor(Color.TRANSPARENT);
    this.closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.finish();
      }
    });
    // Added to the frame after adLayout, so the button is drawn above the player and image.
    layout.addView(this.closeButton);

    // Its events reach the receiver through the listener built in
    // createAdActivityPresenterListener.
    this.adActivityPresenter = new AdActivityPresenter(activity);
    this.adActivityPresenter.setListener(this.createAdActivityPresenterListener());

    // The item is queued, then playback starts.
    this.videoAdPlayerView.addPlaylistItem(playlistItem);
    this.videoAdPlayerView.playNext();

    this.imageDownloader = new ImageDownloader();
    this.imageDownloader.setListener(this);
    // The image URL comes from the native ad's schema field; the bitmap arrives in
    // onImageDownload.
    this.imageDownloader.downloadImage(nativeAd.getString(NativeVideoInterstitialAd.SCHEMA_IMAGE_URL));

    // Sizes the player once before the first focus or configuration event.
    this.videoAdViewFullscreenModeProvider.update();

    // The impression is reported as soon as the views are built, without waiting for the image.
    nativeAd.reportImpression();

    return true;
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onBackPressed() {
  }

  /**
   * Focus and configuration changes can alter the available screen area, so the player layout is
   * recomputed.
   */
  public void onWindowFocusChanged(boolean hasFocus) {
    this.videoAdViewFullscreenModeProvider.update();
  }

  public void onConfigurationChanged(Configuration newConfig) {
    this.videoAdViewFullscreenModeProvider.update();
  }

  public VideoAdPlayerView.Listener createVideoAdPlayerViewListener() {
    return new VideoAdPlayerView.Listener() {
      public void onAdPresentScreen(VideoAdPlayerView videoAdPlayerView) {
        activity.notifyReceiver(communicationToken, AdActivity.NOTIFICATION_PRESENT_SCREEN, reason.toString());
      }

      public void onAdDismissScreen(VideoAdPlayerView videoAdPlayerView) {
        activity.notifyReceiver(communicationToken, AdActivity.NOTIFICATION_DISMISS_SCREEN, reason.toString());
      }

      public void onAdLeaveApplication(VideoAdPlayerView videoAdPlayerView) {
        activity.notifyReceiver(communicationToken, AdActivity.NOTIFICATION_LEAVE_APPLICATION, reason.toString());
      }
    };
  }

  /**
   * Presenter events map one to one onto receiver notifications, using the reason each event
   * supplies rather than the stored one.
   */
  public AdActivityPresenter.Listener createAdActivityPresenterListener() {
    return new AdActivityPresenter.Listener() {
      @Override
      public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        activity.notifyReceiver(communicationToken, AdActivity.NOTIFICATION_PRESENT_SCREEN, reason.toString());
      }

      @Override
      public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        activity.notifyReceiver(communicationToken, AdActivity.NOTIFICATION_REFRESH_SCREEN, reason.toString());
      }

      @Override
      public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        activity.notifyReceiver(communicationToken, AdActivity.NOTIFICATION_LEAVE_APPLICATION, reason.toString());
      }

      @Override
      public void onDismissScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
        activity.notifyReceiver(communicationToken, AdActivity.NOTIFICATION_DISMISS_SCREEN, reason.toString());
      }

      @Override
      public void onCustomNotification(AdActivityPresenter sender, String name, String parameter) {
        activity.notifyReceiver(communicationToken, name, parameter);
      }
    };
  }

  @Override
  public void onFullscreenChanged(boolean fullscreen) {
    // GONE, not INVISIBLE, frees the image's weighted space for the fullscreen video.
    this.imageView.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onImageDownload(ImageDownloader imageDownloader, Bitmap bitmap) {
    this.imageView.setImageBitmap(bitmap);
  }

  @Override
  public void onImageFailedToDownload(ImageDownloader imageDownloader) {
  }
}
