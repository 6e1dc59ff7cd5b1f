/*
 * Robolectric tests of two custom flight controls, built directly with the application context and
 * no attributes: the joystick's mapping of touches, setter values and an angle to 0–255 bytes and
 * -1..1 floats, and the trim bar's step count, which stays within 0..20.
 */
package com.privavio.fyd.defpv.ui.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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
        // Centred, each axis reads 128.
        assertEquals(128, rb.getmOffsetx());
        // Setter values past the ends are held there: -1 gives x byte 0, and 5 gives y byte 255
        // with a float of 1.
        rb.setmOffsetx(-1);
        rb.setmOffsety(5);
        assertEquals(0, rb.getmOffsetx());
        assertEquals(255, rb.getmOffsety());
        assertEquals(1f, rb.getyflaotvalue(), 0);
        rb.setXY(300, 150); // past the ring to the right
        assertEquals(255, rb.getmOffsetx());
        assertEquals(128, rb.getmOffsety());
        // Worked case: the point is 150 px right and 150 px down from the centre (150,150), so
        // about 212 px out. It is pulled back to radius 100, leaving 0.7071 on each axis, and y =
        // 128 + 0.7071 × 127 ≈ 218.
        rb.setXY(300, 300); // diagonal: pulled back onto the ring
        assertEquals(0.7071f, rb.getxflaotvalue(), 1e-3);
        assertEquals(218, rb.getmOffsety());
        rb.setXY(150, 100); // inside the ring: half way up
        // 50 px above the centre is half the radius, and up lowers the byte: 128 − 64 = 64.
        assertEquals(64, rb.getmOffsety());
        rb.setange(Math.PI / 2);
        assertEquals(128, rb.getmOffsetx());
        assertEquals(255, rb.getmOffsety());
        rb.sertype(true);
        rb.setrelayoffsety(0);
        assertEquals(0, rb.getmOffsety());
        rb.sertype(false);
        assertEquals(128, rb.getmOffsety());
        rb.setEnabled(false); // tilt drives it: touches are ignored
        rb.setXY(0, 150);
        assertEquals(128, rb.getmOffsetx());
    }

    @Test
    public void trimStepsStayWithin0To20() {
        Myctrlbar bar = new Myctrlbar(ctx, null);
        // Starts at the middle, 10. Both setters step the same count by one, held at 20 above and
        // at 0 below.
        assertEquals(10, bar.getcutnum());
        bar.setLeftorRight(true);
        assertEquals(11, bar.getcutnum());
        for (int i = 0; i < 15; i++) bar.setUporDown(true);
        assertEquals(20, bar.getcutnum());
        for (int i = 0; i < 25; i++) bar.setLeftorRight(false);
        assertEquals(0, bar.getcutnum());
    }
}
