package com.privavio.fyd.defpv.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlightViewsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void stickMapsToBytesAndStaysOnItsRing() {
        RockerButton rb = new RockerButton(ctx, null);
        rb.layout(0, 0, 300, 300); // ring radius 100
        assertEquals(128, rb.getmOffsetx());
        rb.setmOffsetx(-1);
        rb.setmOffsety(5);
        assertEquals(0, rb.getmOffsetx());
        assertEquals(255, rb.getmOffsety());
        assertEquals(1f, rb.getyflaotvalue(), 0);
        rb.setXY(300, 150); // past the ring to the right
        assertEquals(255, rb.getmOffsetx());
        assertEquals(128, rb.getmOffsety());
        rb.setXY(300, 300); // diagonal: pulled back onto the ring
        assertEquals(0.7071f, rb.getxflaotvalue(), 1e-3);
        assertEquals(218, rb.getmOffsety());
        rb.setXY(150, 100); // inside the ring: half way up
        assertEquals(64, rb.getmOffsety());
        rb.setange(Math.PI / 2);
        assertEquals(128, rb.getmOffsetx());
        assertEquals(255, rb.getmOffsety());
        rb.sertype(true);
        rb.setrelayoffsety(0);
        assertEquals(0, rb.getmOffsety());
        rb.sertype(false);
        assertEquals(128, rb.getmOffsety());
    }

    @Test
    public void trimStepsStayWithin0To20() {
        Myctrlbar bar = new Myctrlbar(ctx, null);
        assertEquals(10, bar.getcutnum());
        bar.setLeftorRight(true);
        assertEquals(11, bar.getcutnum());
        for (int i = 0; i < 15; i++) bar.setUporDown(true);
        assertEquals(20, bar.getcutnum());
        for (int i = 0; i < 25; i++) bar.setLeftorRight(false);
        assertEquals(0, bar.getcutnum());
    }

    @Test
    public void drawnPathIsWalkedSegmentBySegment() throws Exception {
        DarwView dv = new DarwView(ctx, null);
        List<Double> angles = new ArrayList<>();
        int[] stops = {0};
        dv.setListener(new DarwView.Listener() {
            public void onSelected(double angle) {
                angles.add(angle);
            }

            public void onmyStop() {
                stops[0]++;
            }
        });
        float[][] path = {{0, 0}, {10, 0}, {100, 0}, {100, 100}, {0, 0}};
        for (int i = 0; i < path.length; i++) {
            int a = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            dv.onTouchEvent(MotionEvent.obtain(0, 0, a, path[i][0], path[i][1], 0));
        }
        assertEquals(3, dv.mMypointList.size()); // the 10 px step is too short to count
        for (int i = 0; i < 100 && stops[0] == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(0.0, Math.PI / 2), angles);
        assertEquals(1, stops[0]);

        dv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        dv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -50, 0));
        dv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, -50, 0));
        dv.clancsendtimerTask();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, angles.size());
        assertEquals(1, stops[0]);
        assertEquals(2, dv.mMypointList.size());
    }
}
