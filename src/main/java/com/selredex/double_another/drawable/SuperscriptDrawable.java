package com.selredex.double_another.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a badge bitmap in the top right corner of the canvas it is drawn on, inset from both
 * edges by the margin. It places itself from the canvas size, so it needs no bounds.
 */
public class SuperscriptDrawable extends Drawable {

    private final Bitmap badge;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int margin;

    public SuperscriptDrawable(Bitmap badge) {
        this.badge = badge;
    }

    public void setMargin(int margin) {
        this.margin = margin;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (badge == null) {
            return;
        }
        float left = canvas.getWidth() - margin - badge.getWidth();
        float top = margin;
        canvas.drawBitmap(badge, left, top, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
