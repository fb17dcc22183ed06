/*
 * A Canvas over a bitmap that divides coordinates, radius, stroke width and text size by an
 * integer scale for circles, rectangles and text, so callers draw at scale times the bitmap's
 * size. Other Canvas methods are inherited unscaled.
 */
package com.selvidex.ap15.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ScaledCanvas extends Canvas {

    /**
     * Values of 1 or below leave every call unscaled.
     */
    public int scale;

    public ScaledCanvas(Bitmap bitmap, int scale) {
        super(bitmap);
        this.scale = scale;
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        if (scale > 1) {
            // The stroke is shrunk for the call and restored, so the caller's Paint returns
            // unchanged: at scale 2, a circle at (100, 100) with radius 40 and stroke 4 is drawn
            // at (50, 50) with radius 20 and stroke 2.
            float originalStrokeWidth = paint.getStrokeWidth();
            paint.setStrokeWidth(originalStrokeWidth / scale);
            super.drawCircle(cx / scale, cy / scale, radius / scale, paint);
            paint.setStrokeWidth(originalStrokeWidth);
        } else {
            super.drawCircle(cx, cy, radius, paint);
        }
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        if (scale > 1) {
            float originalStrokeWidth = paint.getStrokeWidth();
            paint.setStrokeWidth(originalStrokeWidth / scale);
            super.drawRect(left / scale, top / scale, right / scale, bottom / scale, paint);
            paint.setStrokeWidth(originalStrokeWidth);
        } else {
            super.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        if (scale > 1) {
            // Text size is scaled and restored the same way.
            float originalTextSize = paint.getTextSize();
            paint.setTextSize(originalTextSize / scale);
            super.drawText(text, x / scale, y / scale, paint);
            paint.setTextSize(originalTextSize);
        } else {
            super.drawText(text, x, y, paint);
        }
    }
}
