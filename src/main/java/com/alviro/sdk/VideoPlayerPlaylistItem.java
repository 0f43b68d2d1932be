/*
 * Carries one playlist entry (a video path, its size, its playback rules and its ad-tracking URLs)
 * and lets it travel inside a Parcel. writeToParcel writes the fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order, so the two must be changed
 * together. The event-to-URLs map is flattened into a Bundle keyed by each event's name and is
 * rebuilt into an event map on the read side. All values are set once through the constructor and
 * are read back through getters.
 */
package com.alviro.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VideoPlayerPlaylistItem implements Parcelable {

    private String videoPath;
    private int width, height;
    private boolean lockFastForward;
    private int skipOffset;
    private boolean skipOnError;

    // Tracking
    private List<String> impressionUrls;
    private String clickUrl;
    private List<String> clickTrackingUrls;
    /**
     * Keyed by tracking event, each value holds the URLs to report when that event fires. It is
     * sent as a Bundle of string arrays rather than as a map.
     */
    private Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> trackingEventsUrls;
    private String errorUrl;
    /**
     * Marks the entry as an ad and is the last value in the parcel layout.
     */
    private boolean ad;

    /**
     * Stores each argument as given. The lists and the map are kept by reference, so later changes
     * made by the caller show through the getters.
     */
    public VideoPlayerPlaylistItem(String videoPath, int width, int height, boolean lockFastForward,
                                   int skipOffset, boolean skipOnError, List<String> impressionUrls, String clickUrl,
                                   List<String> clickTrackingUrls, Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> trackingEventsUrls,
                                   String errorUrl, boolean ad) {
        this.videoPath = videoPath;
        this.width = width;
        this.height = height;
        this.lockFastForward = lockFastForward;
        this.skipOffset = skipOffset;
        this.skipOnError = skipOnError;
        this.impressionUrls = impressionUrls;
        this.clickUrl = clickUrl;
        this.clickTrackingUrls = clickTrackingUrls;
        this.trackingEventsUrls = trackingEventsUrls;
        this.errorUrl = errorUrl;
        this.ad = ad;
    }

    /**
     * Rebuilds an item by reading values in exactly the order writeToParcel wrote them. One read
     * out of place would shift every later read onto the wrong field.
     */
    public static final Parcelable.Creator<VideoPlayerPlaylistItem> CREATOR = new Parcelable.Creator<VideoPlayerPlaylistItem>() {
        public VideoPlayerPlaylistItem createFromParcel(Parcel in) {
            final String videoPath = in.readString();
            final int width = in.readInt();
            final int height = in.readInt();
            // Booleans travel as one byte, 1 for true and 0 for false, and any nonzero byte reads
            // back as true.
            final boolean lockFastForward = in.readByte() != 0;
            final int skipOffset = in.readInt();
            final boolean skipOnError = in.readByte() != 0;
            // readStringList fills a list it is handed, so a fresh ArrayList is created for each
            // list field before reading into it.
            final List<String> impressionUrls = new ArrayList<>();
            in.readStringList(impressionUrls);
            final String clickUrl = in.readString();
            final List<String> clickTrackingUrls = new ArrayList<>();
            in.readStringList(clickTrackingUrls);
            final Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> trackingEventsUrls = new HashMap<>();
            final Bundle trackingEventsUrlsBundle = in.readBundle();
            // Each key is an event name as produced by getName in writeToParcel.
            for (String eventName : trackingEventsUrlsBundle.keySet()) {
                String[] urls = trackingEventsUrlsBundle.getStringArray(eventName);
                VAST.Ad.InLine.Creative.Tracking.Event event = VAST.Ad.InLine.Creative.Tracking.Event.fromName(eventName);
                // Names that fromName cannot map return null and their URLs are dropped, so the
                // rebuilt map can hold fewer entries than were written.
                if (event != null) {
                    // Arrays.asList returns a fixed-size list backed by the array, so a later add
                    // or remove on this list throws.
                    trackingEventsUrls.put(event, Arrays.asList(urls));
                }
            }
            final String errorUrl = in.readString();
            final boolean ad = in.readByte() != 0;
            return new VideoPlayerPlaylistItem(videoPath, width, height, lockFastForward, skipOffset, skipOnError,
                impressionUrls, clickUrl, clickTrackingUrls, trackingEventsUrls, errorUrl, ad);
        }

        public VideoPlayerPlaylistItem[] newArray(int size) {
            return new VideoPlayerPlaylistItem[size];
        }
    };

    @Override
    public int describeContents() {
        // Nothing written needs special handling such as file descriptors, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(videoPath);
        out.writeInt(width);
        out.writeInt(height);
        out.writeByte((byte) (lockFastForward ? 1 : 0));
        out.writeInt(skipOffset);
        out.writeByte((byte) (skipOnError ? 1 : 0));
        out.writeStringList(impressionUrls);
        out.writeString(clickUrl);
        out.writeStringList(clickTrackingUrls);
        // Flattens the map: each key becomes the event's name and each value becomes the URL list
        // copied into a String array sized to the list. createFromParcel reverses this step.
        final Bundle trackingEventsUrlsBundle = new Bundle();
        for (Map.Entry<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> e : trackingEventsUrls.entrySet()) {
            trackingEventsUrlsBundle.putStringArray(e.getKey().getName(), e.getValue().toArray(new String[e.getValue().size()]));
        }
        out.writeBundle(trackingEventsUrlsBundle);
        out.writeString(errorUrl);
        // Written last, so it must stay last to match the read order.
        out.writeByte((byte) (ad ? 1 : 0));
    }

    public String getVideoPath() {
        return videoPath;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isLockFastForward() {
        return lockFastForward;
    }

    public int getSkipOffset() {
        return skipOffset;
    }

    public boolean isSkipOnError() {
        return skipOnError;
    }

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> getTrackingEventsUrls() {
        return trackingEventsUrls;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public boolean isAd() {
        return ad;
    }

}
