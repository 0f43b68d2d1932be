/*
 * Plays a list of video items in order inside one FrameLayout that stacks a player, a controller
 * overlay, a replay screen and an error screen. Listeners wired in the constructor route player
 * events (prepared, completion, error) and controller actions (pause, seek, skip, mute,
 * fullscreen, click-through) back into this class. Those handlers drive one shared list iterator:
 * playItem loads an item and stores a start offset, and onPrepared seeks to that offset once and
 * then starts playback. When the list runs out, the replay screen appears. On an error, the view
 * either moves to the next item or shows a tap-to-retry screen that replays the current item from
 * the saved position.
 */
package com.alviro.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.List;

/**
 * Callers set listeners and an optional replay strategy, add items, then call playNext to begin;
 * with an empty list playNext only logs.
 */
class VideoAdPlayerView extends FrameLayout {

    private Listener listener;
    private UIChangeListener uiChangeListener;
    /**
     * When null, the replay button calls playNext, which restarts from the first item because the
     * iterator was reset at the end of the list.
     */
    private ReplayStrategy replayStrategy;
    private boolean debug;

    private VideoPlayerView videoPlayerView;
    private VideoPlayerControllerView videoPlayerControllerView;

    private AdActivityPresenter adActivityPresenter;
    private VideoPlayerTracking tracking;

    /**
     * A null playlistIterator means playback has not begun or has reached the end.
     * playlistCurrentItem is the item last returned by that iterator, and it is null after the
     * end.
     */
    private List<VideoPlayerPlaylistItem> playlist = new ArrayList<VideoPlayerPlaylistItem>();
    private ListIterator<VideoPlayerPlaylistItem> playlistIterator;
    private VideoPlayerPlaylistItem playlistCurrentItem;

    private boolean fullscreenMode;
    /**
     * Stored by playItem and applied in onPrepared only while started is false, so each item seeks
     * once.
     */
    private int seekToMsecOnStart;
    /**
     * Set on the first prepare of an item and cleared on completion or error, so later onPrepared
     * calls only resume playback.
     */
    private boolean started;
    /**
     * handlingError keeps the position of the first error in a run of failures. If an item fails
     * at 12000 ms, positionOnError becomes 12000 and the retry loads it at 12000. If the retry
     * then fails at 0, handlingError is still true, so the error screen keeps offering 12000. A
     * successful prepare clears the flag.
     */
    private boolean handlingError;
    private int positionOnError;

    private FrameLayout replayView;
    /**
     * Opaque black, shared by the replay screen and the error screen.
     */
    private final static int REPLAY_VIEW_BACKGROUND_COLOR = 0xff000000;

    private FrameLayout errorView;
    private ErrorViewClickListener errorViewClickListener;

    public VideoAdPlayerView(Context context) {
        this(context, false);
    }

    /**
     * Children added later draw on top. The controller covers the video, and the replay and error
     * screens cover both when visible, with the error screen topmost.
     */
    public VideoAdPlayerView(Context context, boolean goToAdsButtonOnLeft) {
        super(context);

        videoPlayerView = new VideoPlayerView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(videoPlayerView, params);

        videoPlayerControllerView = new VideoPlayerControllerView(context, videoPlayerView, goToAdsButtonOnLeft);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(videoPlayerControllerView, params);

        ImageButton replayButton = new ImageButton(context);
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, and the empty set matches
        // anything, so the pressed image must be added first.
        states.addState(new int[]{android.R.attr.state_pressed}, Res.getDrawable(context, "replay_pressed.png"));
        states.addState(new int[]{}, Res.getDrawable(context, "replay.png"));
        replayButton.setImageDrawable(states);
        replayButton.setPadding(0, 0, 0, 0);
        replayButton.setBackgroundColor(Color.TRANSPARENT);
        replayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a strategy this calls playNext, which makes a new iterator from index 0
                // after the end-of-list reset and plays the first item again.
                hideReplayView();
                if (replayStrategy != null) {
                    replayStrategy.onVideoReplay(VideoAdPlayerView.this);
                } else {
                    playNext();
                }
            }
        });

        replayView = new FrameLayout(context);
        replayView.setBackgroundColor(REPLAY_VIEW_BACKGROUND_COLOR);
        replayView.setVisibility(GONE);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        replayView.addView(replayButton, params);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(replayView);

        TextView text = new TextView(context);
        text.setText("An error occured during play.\nTap to retry.");
        text.setGravity(Gravity.CENTER);

        errorView = new FrameLayout(context);
        errorView.setBackgroundColor(REPLAY_VIEW_BACKGROUND_COLOR);
        errorView.setVisibility(GONE);
        errorViewClickListener = new ErrorViewClickListener();
        errorView.setOnClickListener(errorViewClickListener);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        errorView.addView(text, params);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(errorView);

        // Opens an item's click URL. Its listener passes present, dismiss and leave-application
        // events on to this view's Listener.
        adActivityPresenter = new AdActivityPresenter(context);
        adActivityPresenter.setListener(createAdActivityPresenterListener());

        // Tracking is registered on both the player and the controller so it sees playback events
        // as well as user actions.
        tracking = new VideoPlayerTracking();
        videoPlayerView.addListener(tracking);
        videoPlayerControllerView.addListener(tracking);

        videoPlayerView.addListener(createVideoPlayerViewListener());
        // The controller also listens to the player so its display follows playback state.
        videoPlayerView.addListener(videoPlayerControllerView);
        videoPlayerControllerView.addListener(createVideoPlayerControllerViewListener());
    }

    private VideoPlayerView.Listener createVideoPlayerViewListener() {
        return new VideoPlayerView.Listener() {
            @Override
            public void onSetVideoPath(VideoPlayerView videoPlayerView, String path) {

            }

            @Override
            public void onPrepared(VideoPlayerView videoPlayerView) {
                // Only the first prepare of an item seeks to the stored offset. Reaching this
                // point also ends any error run, so the next failure records a fresh position.
                if (!started) {
                    videoPlayerView.seekTo(seekToMsecOnStart);
                    handlingError = false;
                    started = true;
                }
                videoPlayerView.start();
            }

            @Override
            public void onStart(VideoPlayerView videoPlayerView) {

            }

            @Override
            public void onProgress(VideoPlayerView videoPlayerView, int positionMsec, int durationMsec) {

            }

            @Override
            public void onPause(VideoPlayerView videoPlayerView) {

            }

            @Override
            public void onCompletion(VideoPlayerView videoPlayerView) {
                // Clearing started makes the next item's first prepare apply its own offset.
                started = false;
                playNext();
            }

            @Override
            public void onError(VideoPlayerView videoPlayerView, int what, int extra, int positionMsec) {
                started = false;
                // Items marked skip-on-error move straight to the next item. Other items stop on
                // the error screen and retry from the saved position.
                if (playlistCurrentItem.isSkipOnError()) {
                    playNext();
                } else {
                    if (!handlingError) {
                        positionOnError = positionMsec;
                        handlingError = true;
                    }
                    showErrorView(positionOnError);
                }
            }

            @Override
            public void onSeekTo(VideoPlayerView videoPlayerView, int positionMsec) {

            }

            @Override
            public void onVolumeChanged(float leftVolume, float rightVolume) {

            }
        };
    }

    private VideoPlayerControllerView.Listener createVideoPlayerControllerViewListener() {
        return new VideoPlayerControllerView.Listener() {
            @Override
            public void onPauseResumeSelected(boolean pause) {
                if (pause) {
                    videoPlayerView.pause();
                } else {
                    videoPlayerView.start();
                }
            }

            @Override
            public void onMuteSelected(boolean mute) {
                // Both channels go to the minimum or the maximum; unmuting restores the maximum,
                // not an earlier level.
                int volume = mute ? VideoPlayerView.VOLUME_MIN : VideoPlayerView.VOLUME_MAX;
                videoPlayerView.setVolume(volume, volume);
            }

            @Override
            public void onFullscreenSelected(boolean fullscreenMode) {
                // Marked as user-initiated, unlike the public setter.
                setFullscreenMode(fullscreenMode, true);
            }

            @Override
            public void onSeekStart() {
                // Playback is paused while the user drags the seek bar.
                videoPlayerView.pause();
            }

            @Override
            public void onSeekEnd(int seekToStartMsec, int newPositionMsec) {
                // Seeks only if the position changed, then resumes either way, even if playback
                // was paused before the drag.
                if (seekToStartMsec != newPositionMsec) {
                    videoPlayerView.seekTo(newPositionMsec);
                }
                videoPlayerView.start();
            }

            @Override
            public void onSkip() {
                playNext();
            }

            @Override
            public void onGoToAdsPage() {
                // Opens the current item's click URL through the presenter; does nothing when no
                // item is playing.
                if (playlistCurrentItem != null) {
                    Bundle parameters = new Bundle();
                    parameters.putString(AdActivityOpenUrl.INTENT_EXTRA_URL, playlistCurrentItem.getClickUrl());
                    adActivityPresenter.show(AdActivity.COMMAND_SHOW_OPEN_URL, parameters, AdCreativeView.Listener.Reason.OPEN_URL);
                }
            }

            @Override
            public void onControlsVisibilityChanged(boolean visible) {
                if (uiChangeListener != null) {
                    uiChangeListener.onVideoAdControlsVisibilityChanged(VideoAdPlayerView.this, visible);
                }
            }
        };
    }

    private AdActivityPresenter.Listener createAdActivityPresenterListener() {
        return new AdActivityPresenter.Listener() {
            @Override
            public void onPresentScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                if (listener != null) {
                    listener.onAdPresentScreen(VideoAdPlayerView.this);
                }
            }

            @Override
            public void onRefreshScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {

            }

            @Override
            public void onDismissScreen(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                if (listener != null) {
                    listener.onAdDismissScreen(VideoAdPlayerView.this);
                }
            }

            @Override
            public void onLeaveApplication(AdActivityPresenter sender, AdCreativeView.Listener.Reason reason) {
                if (listener != null) {
                    listener.onAdLeaveApplication(VideoAdPlayerView.this);
                }
            }

            @Override
            public void onCustomNotification(AdActivityPresenter sender, String name, String data) {

            }
        };
    }

    public void addPlaylistItem(VideoPlayerPlaylistItem playlistItem) {
        // Appends at the end of the list; the position logic below then leaves the next item to
        // play unchanged.
        addPlaylistItem(playlist.size(), playlistItem);
    }

    public void addPlaylistItem(int position, VideoPlayerPlaylistItem playlistItem) {
        playlist.add(position, playlistItem);
        // A fresh iterator replaces the stale one held. An item put in before the next one to play
        // moves the held place on by one.
        if (playlistIterator != null) {
            // With [A, B, C] and A playing, next is 1. Inserting X at 0 gives [X, A, B, C] and
            // next 2, so B still plays next. Inserting X at 1 leaves next at 1, so X plays next.
            int next = playlistIterator.nextIndex();
            playlistIterator = playlist.listIterator(position < next ? next + 1 : next);
        }
    }

    /**
     * Can be called at any time. During playback the held iterator is moved to the same place in
     * the shortened list, so the item after the current one still plays next.
     */
    public void removeAdsFromPlaylist() {
        // next counts down once for each ad removed before it. With [Ad1, C1, Ad2, C2] and C1
        // playing, next starts at 2. Ad1 is at index 0, below 2, so next becomes 1. Ad2 is then at
        // index 1, which is not below 1, so next stays 1. That leaves [C1, C2] with C2 next.
        int next = playlistIterator != null ? playlistIterator.nextIndex() : 0;
        for (ListIterator<VideoPlayerPlaylistItem> i = playlist.listIterator(); i.hasNext();) {
            VideoPlayerPlaylistItem s = i.next(); // must be called before you can call i.remove()
            if (s.isAd()) {
                if (i.previousIndex() < next) {
                    next--;
                }
                i.remove();
            }
        }
        if (playlistIterator != null) {
            playlistIterator = playlist.listIterator(next);
        }
    }

    public void playNext() {
        playNext(0);
    }

    private void playNext(int seekToMsec) {
        // The iterator is created lazily on the first call, and again after the end of the list
        // resets it. ArrayList iterators are fail-fast, so the methods that change the list put a
        // fresh iterator at the same place.
        if (playlistIterator == null) {
            playlistIterator = playlist.listIterator();
        }
        // There are three cases. If an item remains, it is loaded. If the end is reached with
        // items present, the iterator and current item reset and the replay screen shows. If the
        // list is empty, the call only logs.
        if (playlistIterator.hasNext()) {
            playlistCurrentItem = playlistIterator.next();
            playItem(playlistCurrentItem, seekToMsec);
        } else if (playlist.size() > 0) {
            playlistIterator = null;
            playlistCurrentItem = null;
            showReplayView();
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this,  "Playlist is empty.");
            }
        }
    }

    /**
     * Loads the current item again at the given offset; the error screen uses this for its retry.
     * If the list has items but no current one (after the end), it only logs.
     */
    private void playAgain(int seekToMsec) {
        if (playlistCurrentItem != null) {
            playItem(playlistCurrentItem, seekToMsec);
        } else if (playlist.size() > 0) {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this,  "Playlist is stopped.");
            }
        } else {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(this,  "Playlist is empty.");
            }
        }
    }

    /**
     * Loads the item and configures the controller and tracking for it, but does not start
     * playback. Playback starts in onPrepared, which seeks to seekToMsecOnStart first.
     */
    private void playItem(VideoPlayerPlaylistItem item, int seekToMsec) {
        videoPlayerView.setVideoPath(item.getVideoPath());
        videoPlayerControllerView.setLockFastForward(item.isLockFastForward());
        videoPlayerControllerView.setSkipOffsetMillis(item.getSkipOffset());
        // The go-to-ads button appears only for items with a click URL.
        videoPlayerControllerView.setGoToAdsPageButtonVisible(item.getClickUrl() != null);
        tracking.setup(item.getImpressionUrls(), item.getClickTrackingUrls(), item.getTrackingEventsUrls(), item.getErrorUrl());

        seekToMsecOnStart = seekToMsec;
    }

    private void showReplayView() {
        replayView.setVisibility(VISIBLE);
    }

    private void hideReplayView() {
        replayView.setVisibility(GONE);
    }

    private void showErrorView(int seekToMsec) {
        // The offset is stored in the shared click listener, so a tap retries from there.
        errorViewClickListener.setSeekToMsec(seekToMsec);
        errorView.setVisibility(VISIBLE);
    }

    private void hideErrorView() {
        errorView.setVisibility(GONE);
    }

    public boolean isFullscreenMode() {
        return fullscreenMode;
    }

    public void setFullscreenMode(boolean newFullscreenMode) {
        setFullscreenMode(newFullscreenMode, false);
    }

    /**
     * Acts only on a real change. It then notifies the controller, tracking and the UI listener in
     * that order. fromUser is false from the public setter and true from the controller's
     * fullscreen button.
     */
    private void setFullscreenMode(boolean newFullscreenMode, boolean fromUser) {
        if (fullscreenMode != newFullscreenMode) {
            fullscreenMode = newFullscreenMode;
            videoPlayerControllerView.onVideoAdFullscreenModeChanged(this, fullscreenMode, fromUser);
            if (tracking != null) {
                tracking.onVideoAdFullscreenModeChanged(this, fullscreenMode, fromUser);
            }
            if (uiChangeListener != null) {
                uiChangeListener.onVideoAdFullscreenModeChanged(this, fullscreenMode, fromUser);
            }
        }
    }

    /**
     * Delegates to the controller, which owns the fullscreen button.
     */
    public boolean isFullscreenButtonVisible() {
        return videoPlayerControllerView.isFullscreenButtonVisible();
    }

    public void setFullscreenButtonVisible(boolean visible) {
        videoPlayerControllerView.setFullscreenButtonVisible(visible);
    }



    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public UIChangeListener getUIChangeListener() {
        return uiChangeListener;
    }

    public void setUIChangeListener(UIChangeListener uiChangeListener) {
        this.uiChangeListener = uiChangeListener;
    }

    public ReplayStrategy getReplayStrategy() {
        return replayStrategy;
    }

    public void setReplayStrategy(ReplayStrategy replayStrategy) {
        this.replayStrategy = replayStrategy;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * The flag is passed on to the controller; isDebug returns the copy kept here.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
        videoPlayerControllerView.setDebug(debug);
    }

    /**
     * The constructor creates a single instance. showErrorView updates its offset each time the
     * error screen appears, and a tap hides the screen and replays the current item from that
     * offset.
     */
    private class ErrorViewClickListener implements OnClickListener {
        private int seekToMsec;

        @Override
        public void onClick(View v) {
            hideErrorView();
            playAgain(seekToMsec);
        }

        public int getSeekToMsec() {
            return seekToMsec;
        }

        public void setSeekToMsec(int seekToMsec) {
            this.seekToMsec = seekToMsec;
        }
    }

    /**
     * Called when the click-through screen is presented or dismissed, or when the application is
     * left.
     */
    public static interface Listener {
        void onAdPresentScreen(VideoAdPlayerView videoAdPlayerView);

        void onAdDismissScreen(VideoAdPlayerView videoAdPlayerView);

        void onAdLeaveApplication(VideoAdPlayerView videoAdPlayerView);
    }

    /**
     * Reports fullscreen changes, with whether the user caused them, and controller visibility
     * changes.
     */
    public static interface UIChangeListener {
        void onVideoAdFullscreenModeChanged(VideoAdPlayerView videoAdPlayerView, boolean newFullscreenMode, boolean fromUser);

        void onVideoAdControlsVisibilityChanged(VideoAdPlayerView videoAdPlayerView, boolean visible);
    }

    /**
     * When set, this replaces the default restart-from-first-item behaviour of the replay button.
     * It receives this view, so it can call public methods such as playNext.
     */
    public static interface ReplayStrategy {
        void onVideoReplay(VideoAdPlayerView videoAdPlayerView);
    }
}
