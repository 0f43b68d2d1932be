/*
 * Shows a video in a frame with a centered loading spinner, relays the MediaPlayer's prepare,
 * completion, info and error callbacks, and passes play, pause, seek, volume and progress events
 * to registered listeners. Call setVideoPath first, then start. The player reference needed for
 * volume only exists between onPrepared and completion, an error or a new path. While playing, a
 * Handler posts this view as a Runnable to report progress about once a second. The playing flag
 * and lastKnownPosition are shared between those ticks and the surface callbacks, so the position
 * can be restored when the surface is recreated.
 */
package com.alviro.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
class VideoPlayerView extends FrameLayout implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        Runnable,
        SurfaceHolder.Callback {

    public static final int VOLUME_MIN = 0;
    public static final int VOLUME_MAX = 100;
    private static final int VIDEO_BACKGROUND_COLOR = Color.BLACK;
    private static final int LOADING_VIEW_BACKGROUND_COLOR = Color.BLACK;
    /**
     * Both lookup tables serve only to name codes in log lines.
     */
    private static final SparseArray<String> infosMessages = createInfosMessages();
    private static final SparseArray<String> errorsMessages = createErrorsMessages();
    private VideoView videoView;
    private ProgressBar progressBar;
    /**
     * Set in onPrepared and cleared on a new path, on completion and on error. It is weak, so this
     * reference alone does not keep the player alive.
     */
    private WeakReference<MediaPlayer> mediaPlayer;
    /**
     * Set by start and cleared on completion or error. pause leaves it true, so a surface
     * recreated after a pause still seeks back and restarts ticks.
     */
    private boolean playing;
    /**
     * Updated by each progress tick and by seekTo, and reset on a new path. It is used to restore
     * the position when the surface returns and is reported with errors.
     */
    private int lastKnownPosition;
    /**
     * Bound to the looper of the thread that creates the view, so ticks run on that thread.
     */
    private Handler progressHandler;
    /**
     * Notified in the order added. A listener added twice is notified twice.
     */
    private List<Listener> listeners;

    public VideoPlayerView(Context context) {
        super(context);

        setBackgroundColor(VIDEO_BACKGROUND_COLOR);

        videoView = new VideoView(context);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(videoView, params);

        progressBar = new ProgressBar(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // The spinner is added after the video, so it draws on top of it.
        addView(progressBar, params);

        progressHandler = new Handler();

        videoView.setOnCompletionListener(this);
        attachOnInfoListener();
        videoView.setOnErrorListener(this);
        videoView.getHolder().addCallback(this);

        listeners = new ArrayList<>();
    }

    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void attachOnInfoListener() {
        // setOnInfoListener on VideoView exists only from API 17. Below that the spinner is never
        // toggled by buffering info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            videoView.setOnInfoListener(this);
    }

    public void setVideoPath(String videoPath) {
        lastKnownPosition = 0;
        // VideoView releases the old player for the new path.
        mediaPlayer = null;
        videoView.setVideoPath(videoPath);
        // The loading view stays up until onPrepared hides it.
        setLoadingViewVisibility(true);
        for (Listener listener : listeners) {
            listener.onSetVideoPath(this, videoPath);
        }
    }

    public void start() {
        // Notifies onStart on every call, so listeners must guard their own once-only work.
        playing = true;
        videoView.start();
        startProgressHandler();
        for (Listener listener : listeners) {
            listener.onStart(this);
        }
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public boolean canPause() {
        return videoView.canPause();
    }

    public void pause() {
        // Ticks stop before pausing. playing stays true.
        stopProgressHandler();
        videoView.pause();
        for (Listener listener : listeners) {
            listener.onPause(this);
        }
    }

    public void seekTo(int msec) {
        // Listeners see the target before the seek is issued.
        for (Listener listener : listeners) {
            listener.onSeekTo(this, msec);
        }
        videoView.seekTo(msec);
        // The target is recorded at once, so a surface recreated before the next tick returns to
        // it.
        lastKnownPosition = msec;
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    public void setVolume(int leftVolume, int rightVolume) {
        // Before onPrepared, once the player has been released, or once it has been collected,
        // this does nothing and listeners are not notified.
        final MediaPlayer mp = mediaPlayer != null ? mediaPlayer.get() : null;
        if (mp != null) {
            // Volumes are clamped to 0..100 before scaling, and listeners get the clamped values.
            // For example, 150 becomes 100, which scales to 1.0.
            leftVolume = Utils.clamp(leftVolume, VOLUME_MIN, VOLUME_MAX);
            rightVolume = Utils.clamp(rightVolume, VOLUME_MIN, VOLUME_MAX);
            mp.setVolume(scaleVolume(leftVolume), scaleVolume(rightVolume));
            for (Listener listener : listeners) {
                listener.onVolumeChanged(leftVolume, rightVolume);
            }
        }
    }

    // Maps a linear 0..100 volume onto a logarithmic 0..1 scale
    private float scaleVolume(float volume) {
        // Example: volume 100 takes the zero branch, since log(0) is undefined, and gives 1.0.
        // Volume 90 gives 1 - ln10/ln100 = 0.5, volume 50 gives about 0.15, and volume 0 gives 0.
        double numerator = (VOLUME_MAX - volume) > 0 ? Math.log(VOLUME_MAX - volume) : 0;
        return (float) (1 - (numerator / Math.log(VOLUME_MAX)));
    }

    // Listeners
    // MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Prepared.");
        }
        // The reference is stored before listeners run, so a listener may call setVolume from
        // inside onPrepared.
        this.mediaPlayer = new WeakReference<MediaPlayer>(mp);
        for (Listener listener : listeners) {
            listener.onPrepared(this);
        }
        setLoadingViewVisibility(false);
    }

    // MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Completed.");
        }
        // stopPlayback releases the player, so the reference is cleared to keep setVolume from
        // reaching it. Listeners run before ticks stop and before playing is cleared.
        videoView.stopPlayback();
        mediaPlayer = null;
        for (Listener listener : listeners) {
            listener.onCompletion(this);
        }
        stopProgressHandler();
        playing = false;
    }

    // MediaPlayer.OnInfoListener
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, "Info: " + infosMessages.get(what, "UNKNOWN") + ", what: " + what + ", extra: " + extra);
        }
        // Buffering start shows the spinner and buffering end hides it. Any other code is only
        // logged, and true marks the info as handled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            progressBar.setVisibility(View.GONE);
        }
        return true;
    }

    // MediaPlayer.OnErrorListener
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (Logger.isLoggable(Log.ERROR)) {
            Logger.e(this, "Error: " + errorsMessages.get(what, "UNKNOWN") + ", what: " + what + ", extra: " + extra);
        }
        // Ticks stop and the player is dropped before listeners run. Listeners receive the
        // position from the last tick or seek, not a fresh query of the stopped view.
        stopProgressHandler();
        videoView.stopPlayback();
        mediaPlayer = null;
        playing = false;
        for (Listener listener : listeners) {
            listener.onError(this, what, extra, lastKnownPosition);
        }
        // Returning true marks the error as handled by this view.
        return true;
    }

    // SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Keeps the surface buffer sized to the view's layout whenever the surface changes.
        holder.setSizeFromLayout();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (playing) {
            // Only while playing does the view seek back to the last recorded position and restart
            // ticks.
            videoView.seekTo(lastKnownPosition);
            startProgressHandler();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (playing) {
            // While no surface exists, no progress ticks run.
            stopProgressHandler();
        }
    }

    private void startProgressHandler() {
        // Any tick already posted is dropped first, so a second start keeps a single tick chain.
        progressHandler.removeCallbacks(this);
        progressHandler.post(this);
    }

    private void stopProgressHandler() {
        progressHandler.removeCallbacks(this);
    }

    // Runnable
    @Override
    public void run() {
        // Listeners are told only while playback is running, but the tick always reposts itself,
        // so the chain continues until stopProgressHandler.
        if (videoView.isPlaying()) {
            int position = getCurrentPosition(), duration = getDuration();
            // Example: position 12300 gives a delay of 1000 - 300 + 500 = 1200 ms, so the next
            // tick lands near 13500, half a second past a whole second.
            lastKnownPosition = position;
            for (Listener listener : listeners) {
                listener.onProgress(this, position, duration);
            }
        }

        // Calculate the delay until the next second and add a half second latency
        progressHandler.postDelayed(this, 1000 - (lastKnownPosition % 1000) + 500);
    }

    // Other LifeCycle
    public void setLoadingViewVisibility(boolean visible) {
        // While loading, the video area is painted black and the spinner shows. Afterwards the
        // background turns transparent so frames are visible.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        videoView.setBackgroundColor(visible ? LOADING_VIEW_BACKGROUND_COLOR : Color.TRANSPARENT);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        // Removes a single occurrence, so a listener added twice keeps one registration.
        listeners.remove(listener);
    }

    public boolean containsListener(Listener listener) {
        return listeners.contains(listener);
    }

    @SuppressLint("InlinedApi")
    static public SparseArray<String> createInfosMessages() {
        final SparseArray<String> map = new SparseArray<String>();
        map.put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING, "MEDIA_INFO_BAD_INTERLEAVING");
        map.put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, "MEDIA_INFO_NOT_SEEKABLE");
        map.put(MediaPlayer.MEDIA_INFO_UNKNOWN, "MEDIA_INFO_UNKNOWN");
        map.put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
        map.put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, "MEDIA_INFO_METADATA_UPDATE");
        map.put(MediaPlayer.MEDIA_INFO_BUFFERING_END, "MEDIA_INFO_BUFFERING_END");
        map.put(MediaPlayer.MEDIA_INFO_BUFFERING_START, "MEDIA_INFO_BUFFERING_START");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            map.put(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, "MEDIA_INFO_VIDEO_RENDERING_START");
        return map;
    }

    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR1)
    static public SparseArray<String> createErrorsMessages() {
        final SparseArray<String> map = new SparseArray<String>();
        map.put(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "MEDIA_ERROR_SERVER_DIED");
        map.put(MediaPlayer.MEDIA_ERROR_UNKNOWN, "MEDIA_ERROR_UNKNOWN");
        map.put(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            map.put(MediaPlayer.MEDIA_ERROR_IO, "MEDIA_ERROR_IO");
            map.put(MediaPlayer.MEDIA_ERROR_MALFORMED, "MEDIA_ERROR_MALFORMED");
            map.put(MediaPlayer.MEDIA_ERROR_TIMED_OUT, "MEDIA_ERROR_TIMED_OUT");
            map.put(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "MEDIA_ERROR_UNSUPPORTED");
        }
        return map;
    }

    /**
     * Each callback is invoked in listener registration order.
     */
    public interface Listener {

        void onSetVideoPath(VideoPlayerView videoPlayerView, String videoPath);

        void onPrepared(VideoPlayerView videoPlayerView);

        void onStart(VideoPlayerView videoPlayerView);

        // use isPlaying() to know if it is playing
        void onProgress(VideoPlayerView videoPlayerView, int position, int duration);

        void onPause(VideoPlayerView videoPlayerView);

        void onCompletion(VideoPlayerView videoPlayerView);

        /**
         * position is the last recorded position from a tick or seek, not a fresh query.
         */
        void onError(VideoPlayerView videoPlayerView, int what, int extra, int position);

        /**
         * Called before the seek is issued to the video view.
         */
        void onSeekTo(VideoPlayerView videoPlayerView, int targetMsec);

        void onVolumeChanged(float leftVolume, float rightVolume);

    }

}
