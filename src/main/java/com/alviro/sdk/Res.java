/*
 * Loads bitmap files bundled on the classpath under the package's res folder and wraps them as
 * drawables sized for the current screen density. Each result is cached by name in a static map
 * that lasts for the process.
 */
package com.alviro.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class Res {
    /**
     * Resources are read from the classpath, e.g. "com/alviro/sdk/res/close.png" for name
     * "close.png".
     */
    private static final String PREFIX = Res.class.getPackage().getName().replace(".", "/") + "/res/";
    /**
     * Source images are treated as drawn at three times baseline density. Example: a 90 px wide
     * image becomes 30 dp, which is 60 px on a 2x display.
     */
    private static final float DRAWABLES_SCALE = 3f;

    /**
     * Static and shared by all contexts. A failed load is cached as null too, because getDrawable
     * checks containsKey, so it is not retried.
     */
    private static Map<String, Drawable> drawables = new HashMap<String, Drawable>();

    public static Drawable getDrawable(Context context, String name) {
        Drawable drawable = null;
        if (drawables.containsKey(name)) {
            drawable = drawables.get(name);
        } else {
            drawable = buildDrawable(context, name);
            drawables.put(name, drawable);
        }
        return drawable;
    }

    private static Drawable buildDrawable(Context context, String name) {
        Drawable drawable = null;
        // The resource is found through the class loader of the context's class, not through
        // Android resources.
        InputStream in = context.getClass().getClassLoader().getResourceAsStream(PREFIX + name);
        if (in != null) {
            Bitmap b = BitmapFactory.decodeStream(in);
            try {
                in.close();
            } catch (IOException ignored) {
                // The bitmap is already decoded.
            }
            if (b != null) {
                DisplayMetrics m = context.getResources().getDisplayMetrics();

                float w = b.getWidth();
                float h = b.getHeight();

                int imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w / DRAWABLES_SCALE, m);
                int imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h / DRAWABLES_SCALE, m);

                // The bitmap is rescaled only when the target size differs. On a 3x display a 90
                // px image maps back to 90 px and is kept as decoded. The int cast truncates
                // fractional pixels.
                if (imageWidth != w || imageHeight != h) {
                    b = Bitmap.createScaledBitmap(b, imageWidth, imageHeight, true);
                }

                drawable = new BitmapDrawable(context.getResources(), b);
            }
        }

        if (drawable == null) {
            if (Logger.isLoggable(Log.ASSERT)) {
                Logger.wtf(Res.class, "Failed to load drawable. name: " + name);
            }
        }

        return drawable;
    }

}
