/*
 * Checks the VAST rules without any view. parse() wraps a Linear fragment in a VAST 2.0 InLine ad,
 * and the tests read the parsed tree, the skip offset parser and the media file that the playlist
 * creator picks. The last test sends a VAST error and feeds progress to VideoPlayerTracking. It
 * then counts the requests that reach StandInAdServer under /track/rules/.
 */
package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alviro.stub.StandInAdServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The VAST rules the video jobs rest on: parsing, skip offsets, the media file choice, error URLs
 * and the quartile thresholds.
 */
@RunWith(RobolectricTestRunner.class)
public class VastRulesTest {

    /**
     * The Extensions block holds a nested unknown element and comes before Impression and
     * Creatives. Every parse therefore proves that the parser steps over a whole unknown subtree
     * and still reads what follows it.
     */
    private static VAST parse(String linear) throws Exception {
        return VASTXMLParser.createVastFromXml("<VAST version=\"2.0\"><Ad><InLine><Extensions><Extension><Deep/></Extension></Extensions>"
                + "<Impression>http://127.0.0.1/i</Impression><Creatives><Creative>" + linear + "</Creative></Creatives></InLine></Ad></VAST>");
    }

    @Test
    public void parserSkipsUnknownElementsAndRefusesAMalformedDocument() throws Exception {
        // CompanionAds is an unknown sibling before Linear, and the CDATA URL has spaces on both
        // sides; the check below expects the URL trimmed.
        VAST vast = parse("<CompanionAds/><Linear><MediaFiles><MediaFile type=\"video/mp4\" width=\"4\" height=\"3\">"
                + "<![CDATA[ http://127.0.0.1/a.mp4 ]]></MediaFile></MediaFiles></Linear>");
        VAST.Ad.InLine.Creative.Linear linear = vast.ads.get(0).inLine.creatives.get(0).linear;
        assertEquals("http://127.0.0.1/a.mp4", linear.mediaFiles.get(0).url);
        assertEquals(4, linear.mediaFiles.get(0).width);
        // The fragment has no TrackingEvents or VideoClicks, and they come out as an empty list
        // and null rather than as an error.
        assertTrue(linear.trackingEvents.isEmpty());
        assertNull(linear.videoClicks);
        assertEquals("http://127.0.0.1/i", vast.ads.get(0).inLine.impressions.get(0).url);

        // A document with only a top-level Error parses to no ads, and the playlist creator then
        // answers with UNDEFINED_ERROR instead of an item.
        VAST empty = VASTXMLParser.createVastFromXml("<VAST><Error>http://127.0.0.1/e</Error></VAST>");
        assertTrue(empty.ads.isEmpty());
        assertEquals(VASTErrorCodes.UNDEFINED_ERROR, VASTPlaylistCreator.createPlaylistItem(empty).errorCode);
        // One document is unclosed and one has a root other than VAST. Each must throw
        // XmlPullParserException, and fail names the one that got through.
        for (String xml : new String[]{"<VAST><Ad>", "<NotVast/>"}) {
            try {
                VASTXMLParser.createVastFromXml(xml);
                fail(xml);
            } catch (XmlPullParserException expected) {
            }
        }
    }

    @Test
    public void skipoffsetTakesTimeAndPercentForms() throws Exception {
        assertEquals(5000, parse("<Linear skipoffset=\"00:00:05\"><Duration>00:00:30</Duration></Linear>").ads.get(0).inLine.creatives.get(0).linear.skipoffset);
        // The time form needs no duration: 1 min + 1.5 s = 61500 ms.
        assertEquals(61500, VASTXMLParser.parseSkipoffset("00:01:01.500", 0));
        // The percent form is taken of the duration: 25% of 30000 ms = 7500 ms.
        assertEquals(7500, VASTXMLParser.parseSkipoffset("25%", 30000));
        assertEquals(0, VASTXMLParser.parseSkipoffset(null, 30000));
        assertEquals(0, VASTXMLParser.parseSkipoffset("soon", 30000));
    }

    @Test
    public void playlistItemTakesTheFirstMp4Or3gppFile() throws Exception {
        // The files come as webm, 3gpp, mp4, and the pick is the 3gpp. So the rule is the first
        // file of either supported type in document order, not mp4 first.
        VAST vast = parse("<Linear><MediaFiles><MediaFile type=\"video/webm\">http://127.0.0.1/a.webm</MediaFile>"
                + "<MediaFile type=\"video/3gpp\" width=\"320\" height=\"240\">http://127.0.0.1/b.3gp</MediaFile>"
                + "<MediaFile type=\"video/mp4\">http://127.0.0.1/c.mp4</MediaFile></MediaFiles></Linear>");
        VideoPlayerPlaylistItem item = VASTPlaylistCreator.createPlaylistItem(vast).playlistItem;
        assertEquals("http://127.0.0.1/b.3gp", item.getVideoPath());
        assertEquals(320, item.getWidth());

        // With only a webm file there is no item, and the error code says no supported media file
        // was found.
        VASTPlaylistCreator.Result none = VASTPlaylistCreator.createPlaylistItem(parse("<Linear><MediaFiles>"
                + "<MediaFile type=\"video/webm\">http://127.0.0.1/a.webm</MediaFile></MediaFiles></Linear>"));
        assertNull(none.playlistItem);
        assertEquals(VASTErrorCodes.CANNOT_FIND_SUPPORTED_MEDIA_FILE_ERROR, none.errorCode);
    }

    @Test
    public void errorUrlGetsTheCodeAndQuartilesFireOncePastTheirThreshold() throws Exception {
        StandInAdServer server = TestSupport.server();
        SDK.warmUp(RuntimeEnvironment.getApplication());
        String base = server.url() + "track/rules/";
        // The template carries the ERRORCODE macro URL-encoded. The request expected below ends in
        // code=405, so the encoded macro is what gets replaced.
        VASTUtils.sendVastError(base + "error?code=%5BERRORCODE%5D", 405);

        Map<VAST.Ad.InLine.Creative.Tracking.Event, List<String>> urls = new HashMap<>();
        urls.put(VAST.Ad.InLine.Creative.Tracking.Event.FIRST_QUARTILE, Collections.singletonList(base + "firstQuartile"));
        urls.put(VAST.Ad.InLine.Creative.Tracking.Event.MIDPOINT, Collections.singletonList(base + "midpoint"));
        VideoPlayerTracking tracking = new VideoPlayerTracking();
        tracking.setup(null, null, urls, null);
        // Progress 25/100 reaches the first quartile, and 26 must not fire it again. 60 passes the
        // midpoint, and 70 is below three quarters. With the error request that makes three
        // requests.
        tracking.onProgress(null, 25, 100);
        tracking.onProgress(null, 26, 100);
        tracking.onProgress(null, 60, 100);
        tracking.onProgress(null, 70, 100);

        // Once three have arrived, the sleep gives a late duplicate time to land before the count
        // is checked as exactly three.
        TestSupport.waitFor(() -> server.requests("/track/rules/").size() == 3);
        Thread.sleep(100);
        List<StandInAdServer.Request> requests = server.requests("/track/rules/");
        assertEquals(3, requests.size());
        assertTrue(requests.stream().anyMatch(r -> r.path.endsWith("error?code=405")));
        assertEquals(1, requests.stream().filter(r -> r.path.endsWith("firstQuartile")).count());
    }
}
