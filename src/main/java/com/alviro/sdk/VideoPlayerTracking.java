/*
 * Turns player and control events into ad-tracking reports by sending the URL lists of a single
 * playlist entry. setup must run first: it stores the URLs and creates one sent-flag per event
 * that has URLs, and clear later drops them all. Impression, start, quartile, complete and skip go
 * through the flagged path and are sent at most once per setup. Pause, resume, mute, rewind, click
 * and fullscreen changes are sent on every occurrence. Playback errors are mapped to VAST error
 * codes and sent to the error URL.
 */
package com.alviro.sdk;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
class VideoPlayerTracking implements VideoPlayerView.Listener, VideoPlayerControllerView.Listener {

    private static final float FIRST_QUARTILE_PERCENTAGE = 0.25f, MIDPOINT_PERCENTAGE = 0.50f,
            THIRD_QUARTILE_PERCENTAGE = 0.75f;
    /**
     * Impression URLs are sent once when playback starts, and click URLs on every ads-page visit.
     */
    private List<String> impressionUrls, clickTrackingUrls;
    /**
     * Set after the first impression is sent and reset by setup and clear.
     */
    private boolean impressionSent;
    private Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> trackingEventsUrls;
    /**
     * Holds one flag per event that had URLs at setup. Events with no entry are never sent through
     * sendTrackingEventOnce.
     */
    private Map<VAST.Ad.InLine.Creative.Tracking.Event, Boolean> trackingEventsFlags;
    private String errorUrl;

    public VideoPlayerTracking() {

    }

    /**
     * trackingEventsUrls must be non-null because its keys are iterated. Every flag starts false,
     * so each once-only event can fire again for the new entry.
     */
    public void setup(List<String> impressionUrls, List<String> clickTrackingUrls, Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> trackingEventsUrls, String errorUrl) {
        this.impressionUrls = impressionUrls;
        impressionSent = false;
        this.clickTrackingUrls = clickTrackingUrls;
        this.trackingEventsUrls = trackingEventsUrls;
        this.errorUrl = errorUrl;
        trackingEventsFlags = new HashMap<>();
        for (VAST.Ad.InLine.Creative.Tracking.Event e : trackingEventsUrls.keySet()) {
            trackingEventsFlags.put(e, false);
        }
    }

    /**
     * After clear the flag map is empty, so every once-only event is refused, and repeatable
     * events find no URL map and send nothing.
     */
    public void clear() {
        impressionUrls = null;
        impressionSent = false;
        clickTrackingUrls = null;
        trackingEventsUrls = null;
        errorUrl = null;
        trackingEventsFlags = new HashMap<>();
    }

    @Override
    public void onSetVideoPath(VideoPlayerView videoPlayerView, String videoPath) {

    }

    @Override
    public void onPrepared(VideoPlayerView videoPlayerView) {

    }

    /**
     * onStart can arrive again, for example after a pause, but the impression and START go out
     * only the first time after setup.
     */
    @Override
    public void onStart(VideoPlayerView videoPlayerView) {
        sendImpressionOnce();
        sendTrackingEventOnce(VAST.Ad.InLine.Creative.Tracking.Event.START);
    }

    @Override
    public void onProgress(VideoPlayerView videoPlayerView, int position, int duration) {
        // The guard skips ticks whose duration is not yet known, which also avoids dividing by
        // zero.
        if (duration > 0) {
            float progressPercentage = (float) position / (float) duration;
            // Example: position 3000 of duration 10000 gives 0.3, past only the first quartile. A
            // later tick at 5100 gives 0.51 and adds MIDPOINT. The comparisons are strict, so
            // exactly 0.25 does not fire, and a jump past 0.75 fires all three quartiles in one
            // tick.
            if (progressPercentage > FIRST_QUARTILE_PERCENTAGE)
                sendTrackingEventOnce(VAST.Ad.InLine.Creative.Tracking.Event.FIRST_QUARTILE);
            if (progressPercentage > MIDPOINT_PERCENTAGE)
                sendTrackingEventOnce(VAST.Ad.InLine.Creative.Tracking.Event.MIDPOINT);
            if (progressPercentage > THIRD_QUARTILE_PERCENTAGE)
                sendTrackingEventOnce(VAST.Ad.InLine.Creative.Tracking.Event.THIRD_QUARTILE);
        }
    }

    @Override
    public void onPause(VideoPlayerView videoPlayerView) {

    }

    @Override
    public void onCompletion(VideoPlayerView videoPlayerView) {
        // Sent at most once per setup.
        sendTrackingEventOnce(VAST.Ad.InLine.Creative.Tracking.Event.COMPLETE);
    }

    @Override
    public void onError(VideoPlayerView videoPlayerView, int what, int extra, int position) {
        // The chosen code replaces the error macro in errorUrl. Any code not matched here is
        // reported as UNDEFINED_ERROR.
        if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ||
            what == MediaPlayer.MEDIA_ERROR_MALFORMED)
            sendError(errorUrl, VASTErrorCodes.CANNOT_DISPLAY_MEDIA_FILE_ERROR);
        else if (what == MediaPlayer.MEDIA_ERROR_IO)
            sendError(errorUrl, VASTErrorCodes.FILE_NOT_FOUND_ERROR);
        else
            sendError(errorUrl, VASTErrorCodes.UNDEFINED_ERROR);
    }

    @Override
    public void onSeekTo(VideoPlayerView videoPlayerView, int targetMsec) {

    }

    @Override
    public void onVolumeChanged(float leftVolume, float rightVolume) {

    }

    @Override
    public void onPauseResumeSelected(boolean pause) {
        // Pause and resume are sent on every toggle, with no flag limiting them.
        if (pause)
            sendTrackingEvent(VAST.Ad.InLine.Creative.Tracking.Event.PAUSE);
        else
            sendTrackingEvent(VAST.Ad.InLine.Creative.Tracking.Event.RESUME);
    }

    @Override
    public void onMuteSelected(boolean mute) {
        if (mute)
            sendTrackingEvent(VAST.Ad.InLine.Creative.Tracking.Event.MUTE);
        else
            sendTrackingEvent(VAST.Ad.InLine.Creative.Tracking.Event.UNMUTE);
    }

    @Override
    public void onFullscreenSelected(boolean fullscreen) {

    }

    @Override
    public void onSeekStart() {

    }

    @Override
    public void onSeekEnd(int position, int newPosition) {
        // Only a backward seek reports REWIND. Forward seeks and seeks to the same position send
        // nothing.
        if (newPosition < position)
            sendTrackingEvent(VAST.Ad.InLine.Creative.Tracking.Event.REWIND);
    }

    @Override
    public void onSkip() {
        // Sent at most once per setup, however many times skip is chosen.
        sendTrackingEventOnce(VAST.Ad.InLine.Creative.Tracking.Event.SKIP);
    }

    @Override
    public void onGoToAdsPage() {
        if (Logger.isLoggable(Log.VERBOSE))
            Logger.v(this, "Tracking click. urls: " + clickTrackingUrls);
        // Click tracking is sent on every call.
        Utils.reportUrls(clickTrackingUrls);
    }

    /**
     * Not part of either listener interface. Entering fullscreen sends FULLSCREEN then EXPAND, and
     * leaving sends EXIT_FULLSCREEN then COLLAPSE, each time, whatever fromUser says.
     */
    public void onVideoAdFullscreenModeChanged(VideoAdPlayerView videoAdPlayerView, boolean fullscreen,
                                               boolean fromUser) {
        if (fullscreen) {
            sendTrackingEvent(VAST.Ad.InLine.Creative.Tracking.Event.FULLSCREEN);
            sendTrackingEvent(VAST.Ad.InLine.Creative.Tracking.Event.EXPAND);
        }
        else {
            sendTrackingEvent(VAST.Ad.InLine.Creative.Tracking.Event.EXIT_FULLSCREEN);
            sendTrackingEvent(VAST.Ad.InLine.Creative.Tracking.Event.COLLAPSE);
        }
    }

    @Override
    public void onControlsVisibilityChanged(boolean visible) {

    }

    private void sendImpressionOnce() {
        if (!impressionSent) {
            if (Logger.isLoggable(Log.VERBOSE))
                Logger.v(this, "Impression. urls: " + impressionUrls);
            Utils.reportUrls(impressionUrls);
            impressionSent = true;
        }
    }

    /**
     * This is the repeatable path. It reports whenever the event has a URL list. After clear, or
     * for an event with no entry, only the log line is produced.
     */
    private void sendTrackingEvent(VAST.Ad.InLine.Creative.Tracking.Event event) {
        if (Logger.isLoggable(Log.VERBOSE))
            Logger.v(this, "Tracking event: " + event.getName() + ". urls: " +
                (trackingEventsUrls != null ? trackingEventsUrls.get(event) : "null"));
        if (trackingEventsUrls != null && trackingEventsUrls.containsKey(event)) {
            Utils.reportUrls(trackingEventsUrls.get(event));
        }
    }

    private boolean sendTrackingEventOnce(VAST.Ad.InLine.Creative.Tracking.Event event) {
        // The send is allowed only when the event had URLs at setup and its flag is still false.
        boolean ok = (trackingEventsFlags != null && trackingEventsFlags.containsKey(event) &&
                !trackingEventsFlags.get(event));
        if (ok) {
            sendTrackingEvent(event);
            // The flag is set only after sending, and the return value tells the caller whether a
            // send happened.
            trackingEventsFlags.put(event, true);
        }
        return ok;
    }

    private void sendError(String url, int errorCode) {
        VASTUtils.sendVastError(url, errorCode);
    }

}
