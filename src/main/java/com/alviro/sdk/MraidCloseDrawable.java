/*
 * Draws the close control scaled to its bounds: a translucent disc, and a white cross centred on
 * it. The normal and pressed instances differ only in the disc's grey.
 */
package com.alviro.sdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The close control of an MRAID creative: a dark disc with a white cross, lighter when pressed.
 */
class MraidCloseDrawable extends Drawable {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean normal;

    /**
     * @param normal true for the normal state, false for the pressed state.
     */
    public MraidCloseDrawable(boolean normal) {
        this.normal = normal;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Example: bounds of 100x60 give a radius of 30. The disc is then 18 wide in radius, each
        // arm reaches 7.5 px either way from the centre, and the stroke is 3 px.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();

        paint.setStyle(Paint.Style.FILL);
        // Alpha 200 out of 255 leaves the disc slightly see-through, which is why getOpacity
        // reports TRANSLUCENT.
        paint.setColor(normal ? Color.argb(200, 0, 0, 0) : Color.argb(200, 90, 90, 90));
        canvas.drawCircle(cx, cy, radius * 0.6f, paint);

        float arm = radius * 0.25f;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(radius * 0.1f);
        canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, paint);
        canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
