package com.privavio.fyd.defpv.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * On-screen stick. The offsets are kept in -1..1 (x right, y down) and reported as 0..255 with
 * 128 at rest. Touches are handled by the screen, which calls setXY.
 */
public class RockerButton extends View {
    private float mOffsetx = 0, mOffsety = 0;
    private boolean isThrottle = false;
    private int relayoffsety = 128;
    private boolean isDrawable = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RockerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static float clamp(float v) {
        return v > 1 ? 1 : v < -1 ? -1 : v;
    }

    private static int toByte(float v) {
        int i = (int) (128 + v * 128);
        return i > 255 ? 255 : i < 0 ? 0 : i;
    }

    public int getmOffsetx() {
        return toByte(mOffsetx);
    }

    public int getmOffsety() {
        return toByte(mOffsety);
    }

    public float getxflaotvalue() {
        return mOffsetx;
    }

    public float getyflaotvalue() {
        return mOffsety;
    }

    public void setmOffsetx(float x) {
        mOffsetx = clamp(x);
        invalidate();
    }

    public void setmOffsety(float y) {
        mOffsety = clamp(y);
        invalidate();
    }

    /** Ring radius in pixels: the knob's centre travels within it. */
    private float ring() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    /**
     * Moves the knob to (x, y) in this view's pixels, pulled back onto the ring when outside it.
     * A disabled stick (driven by tilt) ignores it.
     */
    public void setXY(float x, float y) {
        float r = ring();
        if (r <= 0 || !isEnabled()) return;
        float dx = (x - getWidth() / 2f) / r, dy = (y - getHeight() / 2f) / r;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d > 1) {
            dx /= d;
            dy /= d;
        }
        mOffsetx = dx;
        mOffsety = dy;
        invalidate();
    }

    /** Pushes the stick fully along angle (radians, screen axes: 0 right, PI/2 down). */
    public void setange(double angle) {
        mOffsetx = (float) Math.cos(angle);
        mOffsety = (float) Math.sin(angle);
        invalidate();
    }

    public void sertype(boolean throttle) {
        isThrottle = throttle;
        mOffsety = throttle ? (relayoffsety - 128) / 128f : 0;
        invalidate();
    }

    /** The height (0..255) a throttle stick keeps. */
    public void setrelayoffsety(int y) {
        relayoffsety = y;
        if (isThrottle) setmOffsety((y - 128) / 128f);
    }

    public void setDrawable(boolean throttleLook) {
        isDrawable = throttleLook;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = ring();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isDrawable ? 0x6033AAFF : 0x60FFAA33);
        canvas.drawCircle(cx, cy, r + r / 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 15);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        if (isDrawable) canvas.drawLine(cx, cy - r, cx, cy + r, paint);
        else canvas.drawLine(cx - r, cy, cx + r, cy, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isDrawable ? 0xFF1E88E5 : 0xFFFB8C00);
        canvas.drawCircle(cx + mOffsetx * r, cy + mOffsety * r, r / 2, paint);
    }
}
