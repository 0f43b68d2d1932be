/*
 * Decodes an HTTP response body into a VAST object, returning null without reading anything unless
 * the status is 200. With verbose logging on, the body is first read whole so it can be logged,
 * then parsed from that string. Otherwise it is parsed straight from the stream. Parse and I/O
 * errors become decoder exceptions.
 */
package com.alviro.sdk;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

class VASTDecoder implements HTTPRequest.ResponseDecoder {

    @Override
    public Object decode(URL url, int responseCode, Map<String, List<String>> headerFields, InputStream inStream) throws HTTPRequest.ResponseDecoder.Exception {
        VAST vast = null;

        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    String xmlString = Utils.readInputStream(inStream);
                    Logger.v(this, "Received XML: " + xmlString);
                    if (xmlString != null) {
                        vast = VASTXMLParser.createVastFromXml(xmlString);
                    }
                } else {
                    vast = VASTXMLParser.createVastFromXmlStream(inStream);
                }
            } catch (XmlPullParserException e) {
                throw new HTTPRequest.ResponseDecoder.Exception("Failed to parse vast xml.", e);
            } catch (IOException e) {
                throw new HTTPRequest.ResponseDecoder.Exception("Failed to parse vast xml.", e);
            }
        }

        return vast;
    }
}
