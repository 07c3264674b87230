package ru.bellevio.android.iptv.common.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable laid over an image: subclasses draw their content into the bounds with a shared
 * paint, which carries the drawable's alpha and colour filter.
 */
public abstract class OverlayDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept apart from the paint because setting the paint's colour also sets its alpha, and
     * getAlpha must return what was set.
     */
    private int alpha = 0xff;

    protected abstract void drawContent(Canvas canvas, Rect bounds, Paint paint);

    /**
     * Fills the bounds with the paint's colour.
     */
    protected void drawBackground(Canvas canvas, Rect bounds, Paint paint) {
        // The colour is whatever the subclass last set on the shared paint.
        canvas.drawRect(bounds, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        drawContent(canvas, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The content may leave parts of the bounds uncovered, and alpha may be below 255.
        return PixelFormat.TRANSLUCENT;
    }
}
