package com.alviro.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Decodes a response body into a Bitmap. The result is invalid when the body is no image that
 * BitmapFactory can read.
 */
class ImageDecoder implements HTTPRequest.ResponseDecoder {

    public static class Result {
        private Bitmap bitmap;

        public Result(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public boolean isValid() {
            return bitmap != null;
        }
    }

    @Override
    public Object decode(URL url, int responseCode, Map<String, List<String>> headerFields, InputStream inStream) throws HTTPRequest.ResponseDecoder.Exception {
        return new Result(BitmapFactory.decodeStream(inStream));
    }
}
