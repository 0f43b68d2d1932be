/*
 * Keeps a VideoAdPlayerView's layout size in step with its full-screen mode inside an activity.
 * The constructor registers this object as the player's UI-change listener, so each mode change
 * reruns update before being passed on to the optional Listener. update measures the display and
 * subtracts the status bar and a showing action bar, unless told to ignore them. It then writes
 * the result into the player's existing layout params. The ignore flags are read only when update
 * runs.
 */
package com.alviro.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

/**
 * Sizes a VideoAdPlayerView in an activity: to the widest box of the video's aspect ratio that
 * fits, or to the whole screen while the player is in full-screen mode. The player's full-screen
 * button switches between the two.
 */
class VideoAdViewFullscreenModeProvider implements VideoAdPlayerView.UIChangeListener {

    private Activity activity;
    private VideoAdPlayerView videoAdPlayerView;
    private int aspectWidth;
    private int aspectHeight;
    private boolean ignoreActionBar;
    private boolean ignoreStatusBar;
    private Listener listener;

    public VideoAdViewFullscreenModeProvider(Activity activity, VideoAdPlayerView videoAdPlayerView, int aspectWidth, int aspectHeight) {
        this.activity = activity;
        this.videoAdPlayerView = videoAdPlayerView;
        this.aspectWidth = aspectWidth;
        this.aspectHeight = aspectHeight;
        // From here on, mode changes reach this provider. The first size is set only when update
        // is first called.
        videoAdPlayerView.setUIChangeListener(this);
    }

    /**
     * Lays the player out for its current mode.
     */
    public void update() {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int availableWidth = displayMetrics.widthPixels;
        int availableHeight = displayMetrics.heightPixels - getStatusBarHeight() - getActionBarHeight();

        // The player must already have layout params, since this object is edited and then set
        // back.
        ViewGroup.LayoutParams layoutParams = videoAdPlayerView.getLayoutParams();
        if (videoAdPlayerView.isFullscreenMode()) {
            layoutParams.width = availableWidth;
            layoutParams.height = availableHeight;
        } else {
            layoutParams.width = availableWidth;
            // Example: a width of 1080 at 16:9 gives a height of 1080*9/16 = 607, by integer
            // division. If only 500 were available, the height becomes 500 and the width 500*16/9
            // = 888.
            layoutParams.height = availableWidth * aspectHeight / aspectWidth;
            if (layoutParams.height > availableHeight) {
                layoutParams.height = availableHeight;
                layoutParams.width = availableHeight * aspectWidth / aspectHeight;
            }
        }
        // Setting the params back is what makes the view lay itself out again at the new size.
        videoAdPlayerView.setLayoutParams(layoutParams);
    }

    private int getStatusBarHeight() {
        if (ignoreStatusBar) {
            return 0;
        }
        Resources resources = activity.getResources();
        // Looks up the platform dimen by name. When no such resource exists the id is 0, and
        // nothing is subtracted.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    private int getActionBarHeight() {
        // A hidden action bar, or an activity without one, takes no space.
        ActionBar actionBar = ignoreActionBar ? null : activity.getActionBar();
        return actionBar != null && actionBar.isShowing() ? actionBar.getHeight() : 0;
    }

    @Override
    public void onVideoAdFullscreenModeChanged(VideoAdPlayerView videoAdPlayerView, boolean newFullscreenMode, boolean fromUser) {
        // fromUser is not read, so user and programmatic mode changes are handled alike.
        update();
        if (listener != null) {
            listener.onFullscreenChanged(newFullscreenMode);
        }
    }

    @Override
    public void onVideoAdControlsVisibilityChanged(VideoAdPlayerView videoAdPlayerView, boolean visible) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Like setIgnoreStatusBar, this takes effect at the next update rather than at once.
     */
    public void setIgnoreActionBar(boolean ignoreActionBar) {
        this.ignoreActionBar = ignoreActionBar;
    }

    public void setIgnoreStatusBar(boolean ignoreStatusBar) {
        this.ignoreStatusBar = ignoreStatusBar;
    }

    public interface Listener {
        void onFullscreenChanged(boolean fullscreen);
    }
}
