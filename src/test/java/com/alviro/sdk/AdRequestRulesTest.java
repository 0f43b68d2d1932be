/*
 * Robolectric tests of three steps behind each ad load. The first is how AdRequestParameters turns
 * its annotated fields into a form map. The second is how AdDataDecoder turns a status code and a
 * JSON body into AdData or nothing. The third is which content AdCreativeViewContentBuilder builds
 * for an ad. Each test builds its input inline, with loopback URLs as plain data, and checks the
 * exact output.
 */
package com.alviro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request form and the reply decoding that every banner and interstitial load rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRequestRulesTest {

    /**
     * Adds a public field with no RequestInfo annotation. The test below expects
     * convertToParametersMap to refuse such a subclass with a RuntimeException.
     */
    static class UnannotatedParameters extends AdRequestParameters {
        public String extra = "x";
    }

    @Test
    public void formCarriesOnlyNonEmptyValuesUnderTheirAnnotatedNames() {
        // Untouched fields and the empty appName are expected to be left out of the form. false
        // and 320 appear as strings.
        AdRequestParameters parameters = new AdRequestParameters();
        parameters.bannerType = "mma";
        parameters.mraid = false;
        parameters.deviceWidth = 320;
        parameters.appName = "";

        Map<String, String> form = parameters.convertToParametersMap();

        // Copying into a TreeMap sorts the keys, so the comparison does not depend on the form's
        // iteration order.
        assertEquals("{banner_type=mma, device_width=320, mraid=false}", new java.util.TreeMap<String, String>(form).toString());
    }

    @Test(expected = RuntimeException.class)
    public void everyFieldMustBeAnnotated() {
        new UnannotatedParameters().convertToParametersMap();
    }

    private static Object decode(int code, String body) throws HTTPRequest.ResponseDecoder.Exception {
        // The URL and headers are null, on the expectation that the decoder reads only the code
        // and the body.
        return new AdDataDecoder().decode(null, code, null, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void decoderReadsTheAdOn200AndNothingOtherwise() throws Exception {
        AdData ad = (AdData) decode(200, "{\"click_url\": \"http://127.0.0.1/c\", \"text\": \"Hi\", \"has_banner\": false}");
        assertEquals("http://127.0.0.1/c", ad.getClickUrl());
        assertEquals("Hi", ad.getText());

        // A 204 with an empty body must decode to null, not to an error.
        assertNull(decode(204, ""));
        try {
            decode(200, "{not json");
            fail();
        } catch (HTTPRequest.ResponseDecoder.Exception expected) {
            // Malformed JSON must surface as the decoder's own exception, with the JSONException
            // as its cause.
            assertTrue(expected.getCause() instanceof org.json.JSONException);
        }
    }

    private static AdCreativeViewContentBuilder.Result build(String json) throws Exception {
        // FORCE_HD is what makes the last image case expect hd_url rather than url.
        return new AdCreativeViewContentBuilder().build(AdData.createFromJsonObj(new JSONObject(json)), null, AdCreativeViewContentBuilder.HDSetting.FORCE_HD);
    }

    @Test
    public void contentBuilderPrefersRichMediaThenMarkupThenTextThenImage() throws Exception {
        // One rich-media banner is reused with its mraid flag flipped. With true, the builder must
        // load full_url as a URL. With false, it must fall back to the markup as HTML.
        String richMedia = "\"has_banner\": true, \"banner\": {\"type\": \"rich_media\", \"url\": \"http://127.0.0.1/i.png\", \"rich_media\": {\"mraid\": true, \"full_url\": \"http://127.0.0.1/m.html\"}}";
        AdCreativeViewContentBuilder.Result result = build("{" + richMedia + ", \"markup\": \"<b>m</b>\", \"click_url\": \"http://127.0.0.1/c\"}");
        assertEquals(AdCreativeViewContentBuilder.ContentType.URL, result.getType());
        assertEquals("http://127.0.0.1/m.html", result.getData());

        result = build("{" + richMedia.replace("\"mraid\": true", "\"mraid\": false") + ", \"markup\": \"<b>m</b>\", \"click_url\": \"http://127.0.0.1/c\"}");
        assertEquals(AdCreativeViewContentBuilder.ContentType.HTML, result.getType());
        assertTrue(result.getData().contains("<b>m</b>"));

        result = build("{\"has_banner\": false, \"text\": \"Buy <now>\", \"click_url\": \"http://127.0.0.1/c\"}");
        // Plain text must be HTML-escaped before it is embedded.
        assertTrue(result.getData().contains("Buy &lt;now&gt;"));

        result = build("{\"has_banner\": true, \"banner\": {\"type\": \"image\", \"url\": \"http://127.0.0.1/ld.png\", \"hd_url\": \"http://127.0.0.1/hd.png\"}, \"click_url\": \"http://127.0.0.1/c\"}");
        assertTrue(result.getData().contains("http://127.0.0.1/hd.png"));

        // Without a click_url, no content is built at all.
        assertNull(build("{\"has_banner\": false, \"text\": \"No click URL\"}"));
    }
}
