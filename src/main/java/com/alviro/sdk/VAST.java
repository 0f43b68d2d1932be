/*
 * A plain data tree for a VAST response. The document holds ads. Each ad holds an optional InLine
 * with impressions, an error URL and creatives. Each creative holds an optional Linear with
 * timing, tracking events, click URLs and media files. VASTXMLParser fills the public fields
 * directly. Objects the document leaves out stay null, and numbers it leaves out stay 0.
 */
package com.alviro.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed VAST document, as VASTXMLParser builds it. Lists are empty, never null, when the
 * document has none of their elements.
 */
class VAST {

    public List<Ad> ads = new ArrayList<Ad>();
    /**
     * Text of the document-level Error element, trimmed; null when there is none.
     */
    public String error;

    static class Ad {

        /**
         * Null when the Ad has no InLine child, for example a Wrapper ad, which the parser skips.
         */
        public InLine inLine;

        static class InLine {

            public List<Impression> impressions = new ArrayList<Impression>();
            public String error;
            public List<Creative> creatives = new ArrayList<Creative>();

            static class Impression {
                public String url;
            }

            static class Creative {

                /**
                 * Null when the Creative has no Linear child.
                 */
                public Linear linear;

                static class Linear {
                    /**
                     * In milliseconds; a percent skipoffset is taken of the duration. 0 when the
                     * ad can't be skipped.
                     */
                    public int skipoffset;
                    /**
                     * Milliseconds, from the Duration element via parseTime; 0 when it is absent
                     * or unreadable.
                     */
                    public int duration;
                    public List<Tracking> trackingEvents = new ArrayList<Tracking>();
                    public VideoClicks videoClicks;
                    public List<MediaFile> mediaFiles = new ArrayList<MediaFile>();

                    static class VideoClicks {
                        /**
                         * Null when VideoClicks has no ClickThrough. clickTracking keeps every
                         * ClickTracking URL in document order.
                         */
                        public String clickThrough;
                        public List<String> clickTracking = new ArrayList<String>();
                    }

                    static class MediaFile {
                        /**
                         * The url is the trimmed element text. The type is "" rather than null
                         * when the attribute is missing. Width and height are 0 when missing or
                         * not integers.
                         */
                        public String url;
                        public String type;
                        public int width;
                        public int height;
                    }
                }

                static class Tracking {

                    /**
                     * The raw event attribute as written, which may be null. Event.fromName maps
                     * it to an enum value or to null.
                     */
                    public String event;
                    public String url;

                    enum Event {
                        START("start"),
                        FIRST_QUARTILE("firstQuartile"),
                        MIDPOINT("midpoint"),
                        THIRD_QUARTILE("thirdQuartile"),
                        COMPLETE("complete"),
                        PAUSE("pause"),
                        RESUME("resume"),
                        MUTE("mute"),
                        UNMUTE("unmute"),
                        REWIND("rewind"),
                        SKIP("skip"),
                        FULLSCREEN("fullscreen"),
                        EXIT_FULLSCREEN("exitFullscreen"),
                        EXPAND("expand"),
                        COLLAPSE("collapse");

                        /**
                         * Spelled as the event attribute is written, e.g. firstQuartile, and
                         * fromName compares it case-sensitively.
                         */
                        private String name;

                        Event(String name) {
                            this.name = name;
                        }

                        public String getName() {
                            return name;
                        }

                        /**
                         * Returns null for a name that VAST doesn't define.
                         */
                        public static Event fromName(String name) {
                            // A linear scan of the fifteen values. A null name is only ever the
                            // argument to equals, so it also yields null.
                            for (Event event : values()) {
                                if (event.name.equals(name)) {
                                    return event;
                                }
                            }
                            return null;
                        }
                    }
                }
            }
        }
    }
}
