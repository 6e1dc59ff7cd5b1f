package com.privavio.fyd.defpv.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Trim bar of 21 steps (0..20, 10 at the centre). It is drawn vertical when taller than wide,
 * step 20 at the top; otherwise horizontal, step 20 at the right. A finger on it sets the step
 * under it.
 */
public class Myctrlbar extends View {
    private int cutnum = 10;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Myctrlbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getcutnum() {
        return cutnum;
    }

    public void setcutnum(int num) {
        cutnum = num;
        invalidate();
    }

    /** One step: true up to 20, false down to 0. */
    public void setLeftorRight(boolean up) {
        if (up && cutnum < 20) cutnum++;
        if (!up && cutnum > 0) cutnum--;
        invalidate();
    }

    public void setUporDown(boolean up) {
        setLeftorRight(up);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean vertical = getHeight() > getWidth();
        float len = vertical ? getHeight() : getWidth();
        float p = vertical ? len - event.getY() : event.getX();
        setcutnum(Math.max(0, Math.min(20, Math.round(p * 22 / len) - 1)));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean vertical = getHeight() > getWidth();
        float len = vertical ? getHeight() : getWidth(), thick = vertical ? getWidth() : getHeight();
        float step = len / 22;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(thick / 12);
        for (int i = 0; i <= 20; i++) {
            float p = step * (i + 1), t = i == 10 ? 0 : thick / 3;
            if (vertical) canvas.drawLine(t, len - p, thick - t, len - p, paint);
            else canvas.drawLine(p, t, p, thick - t, paint);
        }
        paint.setColor(0xFF43A047);
        float p = step * (cutnum + 1);
        if (vertical) canvas.drawCircle(thick / 2, len - p, thick / 3, paint);
        else canvas.drawCircle(p, thick / 2, thick / 3, paint);
    }
}
