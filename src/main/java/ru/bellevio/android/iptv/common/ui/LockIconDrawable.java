/*
 * Draws a gray translucent overlay with a white lock icon centered on it. Both the overlay and the
 * icon use alpha 0xd2, which is 210 of 255.
 */
package ru.bellevio.android.iptv.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import free.shams.tv.R;

public class LockIconDrawable extends OverlayDrawable {

    private final Drawable lockIcon;

    public LockIconDrawable(Context context) {
        lockIcon = ContextCompat.getDrawable(context, R.drawable.ic_lock_white_36dp);
        setAlpha(0xd2);
        lockIcon.setAlpha(0xd2);
    }

    @Override
    protected void drawContent(Canvas canvas, Rect bounds, Paint paint) {
        paint.setColor(Color.GRAY);
        // Color.GRAY is opaque, so the alpha is applied after the color to keep the overlay
        // translucent.
        paint.setAlpha(getAlpha());
        drawBackground(canvas, bounds, paint);
        lockIcon.draw(canvas);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Each offset is half the spare room; a 100 by 100 box with a 36-pixel icon gives x = y =
        // 32.
        int x = (right - left - lockIcon.getIntrinsicWidth()) / 2;
        int y = (bottom - top - lockIcon.getIntrinsicHeight()) / 2;
        lockIcon.setBounds(x, y, x + lockIcon.getIntrinsicWidth(), y + lockIcon.getIntrinsicHeight());
    }
}
