/*
 * Turns a parsed VAST response into a single playable ad item. Ads are scanned in order, and the
 * first linear creative of an inline ad with an MP4 or 3GPP media file wins. Its media URL, size,
 * skip offset, impression, click, tracking-event and error URLs go into one
 * VideoPlayerPlaylistItem. The Result carries that item or, when none is found, the response-level
 * error URL with code 900 for no ads or 403 otherwise.
 */
package com.alviro.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VASTPlaylistCreator {

    /**
     * playlistItem is null on failure. errorCode stays 0 unless an error path set it.
     */
    public static class Result {

        public VideoPlayerPlaylistItem playlistItem;
        public String errorUrl;
        public int errorCode;
    }

    public static Result createPlaylistItem(VAST vast) {
        // Keeps the skip offset from the VAST data.
        return createPlaylistItem(vast, false);
    }

    public static Result createPlaylistItem(VAST vast, boolean ignoreSkipoffset) {
        Result result = new Result();

        if ((vast.ads == null) || (vast.ads.size() == 0)) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(VASTPlaylistCreator.class, "VAST doesn't contain any ads.");
            }

            result.errorUrl = vast.error;
            // An empty or missing ad list returns at once with 900, before any ad is examined.
            result.errorCode = VASTErrorCodes.UNDEFINED_ERROR;

            return result;
        }

        for (VAST.Ad ad : vast.ads) {
            if (ad.inLine != null) {
                VAST.Ad.InLine inLine = ad.inLine;

                if (inLine.creatives == null) {
                    if (Logger.isLoggable(Log.VERBOSE)) {
                        Logger.v(VASTPlaylistCreator.class, "Ad inLine is missing creatives.");
                    }
                    continue;
                }

                for (VAST.Ad.InLine.Creative creative : inLine.creatives) {

                    if (creative.linear == null) {
                        if (Logger.isLoggable(Log.VERBOSE)) {
                            Logger.v(VASTPlaylistCreator.class, "Creative is missing linear.");
                        }
                        continue;
                    }

                    VAST.Ad.InLine.Creative.Linear linear = creative.linear;

                    // Assumes the linear has a media file list; an empty list just yields null.
                    VAST.Ad.InLine.Creative.Linear.MediaFile mediaFile = chooseSupportedMediaFile(linear.mediaFiles);

                    if (mediaFile == null) {
                        if (Logger.isLoggable(Log.VERBOSE)) {
                            Logger.v(VASTPlaylistCreator.class, "Linear is missing supported mediaFile.");
                        }
                        continue;
                    }

                    // Trimmed because media URLs taken from XML text can carry surrounding
                    // whitespace.
                    String videoPath = mediaFile.url.trim();
                    int width = mediaFile.width;
                    int height = mediaFile.height;
                    boolean lockFastForward = true;
                    // When skip offsets are ignored, 0 is passed in place of the creative's value.
                    int skipoffset = ignoreSkipoffset ? 0 : linear.skipoffset;
                    boolean skipOnError = true;
                    List<String> impressionUrls = new ArrayList<String>();
                    if (inLine.impressions != null) {
                        for (VAST.Ad.InLine.Impression impression : inLine.impressions) {
                            impressionUrls.add(impression.url);
                        }
                    }
                    String clickUrl = null;
                    List<String> clickTrackingUrls = null;
                    if (linear.videoClicks != null) {
                        clickUrl = linear.videoClicks.clickThrough;
                        clickTrackingUrls = linear.videoClicks.clickTracking;
                    }
                    Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> trackingEventsUrls = createTrackingEventsUrlsFromLinear(linear);
                    // The inline ad's own error URL goes into the item, while failures in Result
                    // use the response-level vast.error.
                    String errorUrl = inLine.error;
                    boolean isAd = true;

                    result.playlistItem = new VideoPlayerPlaylistItem(videoPath, width, height, lockFastForward, skipoffset, skipOnError, impressionUrls, clickUrl, clickTrackingUrls, trackingEventsUrls, errorUrl, isAd);

                    // Only the first playable creative of an ad is used; later creatives are never
                    // looked at.
                    break;
                }

                // Stop at the first ad that yielded a playable item.
                if (result.playlistItem != null) {
                    break;
                }
            } else {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.v(VASTPlaylistCreator.class, "Ad is missing inLine.");
                }

                // This code is only provisional. If no item is found it is replaced by 403 below,
                // and if a later ad succeeds it stays set alongside the item.
                result.errorUrl = vast.error;
                result.errorCode = VASTErrorCodes.TRAFFICKING_ERROR;
            }
        }

        // Covers every ad and creative being skipped, and overwrites any 200 set for an ad without
        // an inline part.
        if (result.playlistItem == null) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(VASTPlaylistCreator.class, "Failed to find supported ad.");
            }

            result.errorUrl = vast.error;
            result.errorCode = VASTErrorCodes.CANNOT_FIND_SUPPORTED_MEDIA_FILE_ERROR;
        }

        return result;
    }

    /**
     * Picks the first media file whose type is exactly "video/mp4" or "video/3gpp"
     * (case-sensitive), or null. List order, not size or bitrate, decides.
     */
    private static VAST.Ad.InLine.Creative.Linear.MediaFile chooseSupportedMediaFile(List<VAST.Ad.InLine.Creative.Linear.MediaFile> mediaFiles) {

        VAST.Ad.InLine.Creative.Linear.MediaFile mediaFile = null;

        for (VAST.Ad.InLine.Creative.Linear.MediaFile m : mediaFiles) {
            if (m.type.equals("video/mp4") || m.type.equals("video/3gpp")) {
                mediaFile = m;
                break;
            }
        }

        return mediaFile;
    }

    /**
     * Groups tracking URLs by event in document order. Entries whose name fromName cannot map are
     * dropped, and repeated events accumulate. For example, two "start" trackers give one list
     * holding both URLs.
     */
    private static Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> createTrackingEventsUrlsFromLinear(VAST.Ad.InLine.Creative.Linear linear) {

        Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> trackingEventsUrls = new HashMap<VAST.Ad.InLine.Creative.Tracking.Event, List<String>>();

        for (VAST.Ad.InLine.Creative.Tracking tracking : linear.trackingEvents) {
            VAST.Ad.InLine.Creative.Tracking.Event e = VAST.Ad.InLine.Creative.Tracking.Event.fromName(tracking.event);

            if (e != null) {

                List<String> urls = null;

                if (trackingEventsUrls.containsKey(e)) {
                    urls = trackingEventsUrls.get(e);
                } else {
                    urls = new ArrayList<String>();
                    trackingEventsUrls.put(e, urls);
                }

                urls.add(tracking.url);
            }
        }

        return trackingEventsUrls;
    }
}
