package com.alviro.stub;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Stand-in for the device's video playback under Robolectric, whose VideoView plays nothing. As
 * on a device, the VideoView plays its video through a MediaPlayer: Robolectric's, which prepares,
 * plays and completes by the looper's clock a video that it has been told about
 * (ShadowMediaPlayer.addMediaInfo), and fails one it has been told can't be read
 * (ShadowMediaPlayer.addException). Its info events, such as buffering, reach the VideoView's
 * info listener. A video that can't be opened reports an error to the VideoView's listener, as
 * VideoView does.
 */
@Implements(VideoView.class)
public class PlayingVideoView extends ShadowVideoView {

    private MediaPlayer player;
    private MediaPlayer.OnInfoListener infoListener;

    @Implementation
    protected void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    @Implementation
    @Override
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        release();
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(p -> {
            if (getOnPreparedListener() != null) {
                getOnPreparedListener().onPrepared(p);
            }
        });
        mp.setOnCompletionListener(p -> {
            if (getOnCompletionListener() != null) {
                getOnCompletionListener().onCompletion(p);
            }
        });
        mp.setOnErrorListener((p, what, extra) -> getOnErrorListener() != null && getOnErrorListener().onError(p, what, extra));
        mp.setOnInfoListener((p, what, extra) -> infoListener != null && infoListener.onInfo(p, what, extra));
        try {
            mp.setDataSource(path);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getOnErrorListener() != null) {
                    getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (player != null) {
            player.start();
        }
    }

    @Implementation
    @Override
    protected void pause() {
        super.pause();
        if (player != null) {
            player.pause();
        }
    }

    @Implementation
    @Override
    protected void seekTo(int msec) {
        super.seekTo(msec);
        if (player != null) {
            player.seekTo(msec);
        }
    }

    @Implementation
    @Override
    protected boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Implementation
    @Override
    protected int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Implementation
    @Override
    protected int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    @Implementation
    @Override
    protected void stopPlayback() {
        super.stopPlayback();
        release();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
