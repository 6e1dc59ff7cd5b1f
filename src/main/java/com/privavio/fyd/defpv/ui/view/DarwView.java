/*
 * onTouchEvent builds mMypointList, onDraw draws the path with a dot at mIndex, and timersendTask
 * replays it. The Timer's ticks are posted to the main thread, so the list, mIndex and the
 * listener are touched only there, alongside the touch handling. A new touch-down or a call to
 * clancsendtimerTask ends a replay without calling onmyStop.
 */
package com.privavio.fyd.defpv.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Draw surface for a flight path. The finger adds a point every 20 dp to mMypointList; when it
 * lifts, a timer walks the path one segment per 100 ms and reports each segment's direction
 * (radians, screen axes) through onSelected, then onmyStop.
 */
public class DarwView extends View {
    public interface Listener {
        void onSelected(double angle);

        void onmyStop();
    }

    public List<PointF> mMypointList = new ArrayList<>();
    private Listener mListener;
    private Timer mSendTimer;
    private int mIndex;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DarwView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            clancsendtimerTask();
            mMypointList.clear();
            mMypointList.add(new PointF(x, y));
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            PointF last = mMypointList.get(mMypointList.size() - 1);
            // The spacing is 20 dp converted to pixels, for example 60 px at density 3; closer
            // moves are skipped, so every segment is at least that long.
            if (Math.hypot(x - last.x, y - last.y) >= 20 * getResources().getDisplayMetrics().density) {
                mMypointList.add(new PointF(x, y));
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            timersendTask();
        }
        invalidate();
        return true;
    }

    private void timersendTask() {
        clancsendtimerTask();
        mIndex = 0;
        Timer timer = new Timer();
        // The field is set to this timer so that each posted step can check it still belongs to
        // the current run.
        mSendTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(() -> {
                    // Steps still queued after a cancel are dropped.
                    if (timer != mSendTimer) return;
                    if (mIndex + 1 < mMypointList.size()) {
                        PointF a = mMypointList.get(mIndex), b = mMypointList.get(mIndex + 1);
                        mIndex++;
                        invalidate();
                        // Screen y grows downwards: a segment straight down gives PI/2, and one
                        // straight left gives PI.
                        if (mListener != null) mListener.onSelected(Math.atan2(b.y - a.y, b.x - a.x));
                    } else {
                        // With n points, the first n-1 ticks report angles and the next tick
                        // stops. A tap with no move leaves one point, so the first tick, 100 ms
                        // after the lift, stops at once.
                        clancsendtimerTask();
                        if (mListener != null) mListener.onmyStop();
                    }
                });
            }
        }, 100, 100);
    }

    public void clancsendtimerTask() {
        if (mSendTimer != null) {
            mSendTimer.cancel();
            mSendTimer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        paint.setColor(0xFFFFEB3B);
        paint.setStrokeWidth(4 * d);
        for (int i = 1; i < mMypointList.size(); i++) {
            PointF a = mMypointList.get(i - 1), b = mMypointList.get(i);
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        }
        // Only a lift resets mIndex, so after a new touch-down it can lie past the shortened list;
        // the dot is then skipped.
        if (mIndex < mMypointList.size()) {
            PointF p = mMypointList.get(mIndex);
            paint.setColor(0xFFE53935);
            canvas.drawCircle(p.x, p.y, 8 * d, paint);
        }
    }
}
