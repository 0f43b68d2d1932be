/*
 * Turns VAST XML, given as a string or a stream, into the VAST model by a recursive walk over an
 * XmlPullParser. Each read method is entered with the parser on its element's start tag. It loops
 * with nextChild over the direct children, handing known ones to the next read method or to
 * readText and the rest to skip. It returns once nextChild reaches the element's end tag. Every
 * read method thus leaves the parser on its own end tag, which is what lets the caller's loop
 * carry on.
 */
package com.alviro.sdk;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a VAST document into the VAST model. Elements the model has no place for are skipped.
 */
class VASTXMLParser {

    public static VAST createVastFromXml(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return readDocument(parser);
    }

    public static VAST createVastFromXmlStream(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the pull parser work the encoding out from the stream itself.
        parser.setInput(in, null);
        return readDocument(parser);
    }

    private static VAST readDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        // nextTag passes the prolog, whitespace and comments to reach the root start tag. require
        // then throws unless that root is VAST, so any other document fails instead of yielding an
        // empty model.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "VAST");
        VAST vast = new VAST();
        while (nextChild(parser)) {
            // Only Error and Ad children matter here. A second Error replaces the first.
            if (parser.getName().equals("Error")) {
                vast.error = readText(parser);
            } else if (parser.getName().equals("Ad")) {
                vast.ads.add(readAd(parser));
            } else {
                skip(parser);
            }
        }
        return vast;
    }

    private static VAST.Ad readAd(XmlPullParser parser) throws XmlPullParserException, IOException {
        VAST.Ad ad = new VAST.Ad();
        while (nextChild(parser)) {
            if (parser.getName().equals("InLine")) {
                // If an Ad held several InLine children, the last one would win.
                ad.inLine = readInLine(parser);
            } else {
                skip(parser);
            }
        }
        return ad;
    }

    private static VAST.Ad.InLine readInLine(XmlPullParser parser) throws XmlPullParserException, IOException {
        VAST.Ad.InLine inLine = new VAST.Ad.InLine();
        while (nextChild(parser)) {
            String name = parser.getName();
            if (name.equals("Impression")) {
                VAST.Ad.InLine.Impression impression = new VAST.Ad.InLine.Impression();
                impression.url = readText(parser);
                inLine.impressions.add(impression);
            } else if (name.equals("Error")) {
                inLine.error = readText(parser);
            } else if (name.equals("Creatives")) {
                // Creatives has no model object of its own, so its Creative children are read
                // right here. The inner loop ends on the Creatives end tag, and the outer loop
                // then continues with InLine's next child.
                while (nextChild(parser)) {
                    if (parser.getName().equals("Creative")) {
                        inLine.creatives.add(readCreative(parser));
                    } else {
                        skip(parser);
                    }
                }
            } else {
                skip(parser);
            }
        }
        return inLine;
    }

    private static VAST.Ad.InLine.Creative readCreative(XmlPullParser parser) throws XmlPullParserException, IOException {
        VAST.Ad.InLine.Creative creative = new VAST.Ad.InLine.Creative();
        while (nextChild(parser)) {
            if (parser.getName().equals("Linear")) {
                creative.linear = readLinear(parser);
            } else {
                skip(parser);
            }
        }
        return creative;
    }

    private static VAST.Ad.InLine.Creative.Linear readLinear(XmlPullParser parser) throws XmlPullParserException, IOException {
        VAST.Ad.InLine.Creative.Linear linear = new VAST.Ad.InLine.Creative.Linear();
        // The attribute must be read now, while the parser still stands on the Linear start tag;
        // after the loop it stands on the end tag, which has no attributes. Converting the value
        // waits until after the loop, because a percent offset needs the Duration.
        String skipoffset = parser.getAttributeValue(null, "skipoffset");
        while (nextChild(parser)) {
            String name = parser.getName();
            if (name.equals("Duration")) {
                linear.duration = parseTime(readText(parser));
            } else if (name.equals("TrackingEvents")) {
                while (nextChild(parser)) {
                    if (parser.getName().equals("Tracking")) {
                        VAST.Ad.InLine.Creative.Tracking tracking = new VAST.Ad.InLine.Creative.Tracking();
                        // Attributes are read before readText, because nextText moves the parser
                        // on to the end tag.
                        tracking.event = parser.getAttributeValue(null, "event");
                        tracking.url = readText(parser);
                        linear.trackingEvents.add(tracking);
                    } else {
                        skip(parser);
                    }
                }
            } else if (name.equals("VideoClicks")) {
                // Created even when VideoClicks is empty, so a present but empty element gives a
                // non-null object with a null clickThrough.
                linear.videoClicks = new VAST.Ad.InLine.Creative.Linear.VideoClicks();
                while (nextChild(parser)) {
                    if (parser.getName().equals("ClickThrough")) {
                        linear.videoClicks.clickThrough = readText(parser);
                    } else if (parser.getName().equals("ClickTracking")) {
                        linear.videoClicks.clickTracking.add(readText(parser));
                    } else {
                        skip(parser);
                    }
                }
            } else if (name.equals("MediaFiles")) {
                // Each MediaFile's attributes are taken before its text for the same reason as
                // with Tracking.
                while (nextChild(parser)) {
                    if (parser.getName().equals("MediaFile")) {
                        VAST.Ad.InLine.Creative.Linear.MediaFile mediaFile = new VAST.Ad.InLine.Creative.Linear.MediaFile();
                        String type = parser.getAttributeValue(null, "type");
                        mediaFile.type = type != null ? type : "";
                        mediaFile.width = parseInt(parser.getAttributeValue(null, "width"));
                        mediaFile.height = parseInt(parser.getAttributeValue(null, "height"));
                        mediaFile.url = readText(parser);
                        linear.mediaFiles.add(mediaFile);
                    } else {
                        skip(parser);
                    }
                }
            } else {
                skip(parser);
            }
        }
        // Computed only after all children have been read, so Duration counts wherever it appears
        // among them.
        linear.skipoffset = parseSkipoffset(skipoffset, linear.duration);
        return linear;
    }

    /**
     * "HH:MM:SS" or "HH:MM:SS.mmm" in milliseconds, or "n%" of the duration. Absent or unreadable
     * gives 0, i.e. not skippable.
     */
    static int parseSkipoffset(String skipoffset, int durationMillis) {
        if (skipoffset == null) {
            return 0;
        }
        skipoffset = skipoffset.trim();
        // Example: "25%" with a duration of 20000 ms gives round(20000 * 25 / 100) = 5000. " 10% "
        // is trimmed first, and "abc%" gives 0.
        if (skipoffset.endsWith("%")) {
            try {
                float percent = Float.parseFloat(skipoffset.substring(0, skipoffset.length() - 1));
                return Math.round(durationMillis * percent / 100f);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        // Anything without a trailing % goes to parseTime, so "00:00:05" gives 5000 while "5"
        // gives 0.
        return parseTime(skipoffset);
    }

    /**
     * "HH:MM:SS" or "HH:MM:SS.mmm" in milliseconds; anything else gives 0.
     */
    static int parseTime(String time) {
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            return 0;
        }
        try {
            // Example: "01:02:03.5" gives (3600 + 120 + 3.5) * 1000 = 3723500. Seconds are parsed
            // as a float so that fractions survive, while hours and minutes must be plain
            // integers.
            return Math.round((Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Float.parseFloat(parts[2])) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Missing or non-integer values, such as "100px", give 0.
     */
    private static int parseInt(String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Moves to the next child element of the current one; false at its end tag.
     */
    private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Text, comments and other events between elements are passed over. Only a start tag (a
        // child) or an end tag (the current element closing) stops the loop. Reaching the end of
        // the document first throws, so truncated XML fails instead of returning part of a model.
        int event;
        do {
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document.");
            }
        } while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG);
        return event == XmlPullParser.START_TAG;
    }

    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        // nextText needs the parser on a start tag whose content is text only. It leaves the
        // parser on the matching end tag, and it throws XmlPullParserException if a child element
        // is inside.
        return parser.nextText().trim();
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Nested children are skipped recursively. The loop stops on the skipped element's own end
        // tag, which leaves the caller where it expects to be.
        while (nextChild(parser)) {
            skip(parser);
        }
    }
}
