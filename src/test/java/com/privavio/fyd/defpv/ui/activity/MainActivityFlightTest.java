/*
 * Exercises MainActivity's flight controls in an 800 by 400 dp landscape configuration. The tests
 * cover the start button on LauncherActivity, stick drags turned into control packets, tilt
 * steering, drawn-path steering, panel toggles and the back button while recording. The click and
 * touch helpers advance the main looper's virtual clock after each action so posted UI updates
 * land before the checks. waitFor also sleeps in real time, for work that reaches the DroneStandIn
 * or other threads.
 */
package com.privavio.fyd.defpv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdafen.hndevice.opengles.view.BaseHnGlSurfaceView;
import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.udp.UDPManger;
import com.privavio.fyd.defpv.ui.view.DarwView;
import com.privavio.fyd.defpv.ui.view.RockerButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import drone.DroneStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class MainActivityFlightTest {
    private ActivityController<MainActivity> c;
    private MainActivity a;

    /**
     * Each test calls this at most once. The helpers below read a, and close() destroys it after
     * the test.
     */
    private void open() {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        idle(1000); // home positions, then the on/off pass that leaves the controls off
    }

    @After
    public void close() {
        if (c != null) c.pause().stop().destroy();
    }

    /**
     * Runs main-looper tasks that fall due within ms of virtual time, so delayed posts fire
     * without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Tries up to 250 times, sleeping 20 ms and then draining the main looper each time, about 5 s
     * in all. It fails the test if done is still false. It is package-private so
     * MainActivityStatusTest can reuse it.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle(50);
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Sends one event at view-local x and y with down and event times of 0; the same call is used
     * for DOWN, MOVE and UP.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle(50);
    }

    @Test
    public void startOpensTheFlightScreenOncePerResume() {
        // The start button lives on LauncherActivity, and the intent it starts must name
        // MainActivity.
        ActivityController<LauncherActivity> lc = Robolectric.buildActivity(LauncherActivity.class).setup();
        View start = lc.get().findViewById(R.id.jc_start);
        while (shadowOf(lc.get()).getNextStartedActivity() != null) ; // the permission request
        start.performClick();
        Intent next = shadowOf(lc.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        start.performClick();
        // A second click before resuming is ignored; pause and resume re-arm the button.
        assertNull(shadowOf(lc.get()).getNextStartedActivity());
        lc.pause().resume();
        start.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(lc.get()).getNextStartedActivity().getComponent().getClassName());
        lc.pause().stop().destroy();
    }

    @Test
    public void rightStickDragIsSentInTheControlPacket() throws Exception {
        DroneStandIn drone = new DroneStandIn(false, null);
        drone.start();
        // UDP sending is set up before the screen opens so stick changes go out as packets. It is
        // stopped in finally along with the drone.
        UDPManger.getUdpManger().initUDP(null);
        try {
            open();
            click(R.id.onoroff_btn);
            assertEquals(View.VISIBLE, shown(R.id.m_rightrockerbutton));
            assertEquals(View.VISIBLE, shown(R.id.iv_dianchi));
            assertEquals(View.VISIBLE, shown(R.id.iv_wifi_state));
            View area = a.findViewById(R.id.ll_rockerbutton_right);
            touch(area, MotionEvent.ACTION_DOWN, 100, 100);
            touch(area, MotionEvent.ACTION_MOVE, 400, 100); // full right; speed 0 gives 30 %
            // In the packet layout CarProtocolTest checks, index 4 is ail, 5 is ele and 6 is the
            // servo. 128 plus 30 % of the 127 steps up to 255 is about 166.
            waitFor(() -> drone.lastControlPacket() != null && drone.lastControlPacket()[4] == (byte) 166);
            // A purely horizontal drag leaves the forward axis at its centre, 128.
            assertEquals(128, drone.lastControlPacket()[5] & 0xff);
            assertEquals(166, a.mCarprotocol.ail & 0xff);
            assertTrue(((TextView) a.findViewById(R.id.logtext)).getText().toString().endsWith("左右：166"));
            touch(area, MotionEvent.ACTION_UP, 400, 100);
            // Releasing the stick sends ail back to centre.
            waitFor(() -> drone.lastControlPacket()[4] == (byte) 128);

            click(R.id.uav_hue);
            click(R.id.ll_hue); // closing the hue panel shows the servo bar
            touch(a.findViewById(R.id.mtrl_left), MotionEvent.ACTION_DOWN, 10, 0); // top: servo 0
            // Touching the top of the servo bar sends servo value 0 at packet index 6.
            waitFor(() -> drone.lastControlPacket()[6] == 0);
        } finally {
            UDPManger.getUdpManger().stop();
            drone.stop();
        }
    }

    @Test
    public void tiltStillSteersAfterPauseAndResume() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is added to the SensorManager before the activity opens, so the
        // activity has a sensor to listen to.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        open();
        click(R.id.onoroff_btn);
        click(R.id.gurty2);
        c.pause().resume(); // e.g. back from settings
        // The listener must still be registered after pause and resume. A pitch of -80 drives the
        // right stick's x offset to its maximum, 255.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{0, -80, 0}).build());
        assertEquals(255, ((RockerButton) a.findViewById(R.id.m_rightrockerbutton)).getmOffsetx()); // pitched fully forward
    }

    @Test
    public void drawnPathSteersTheRightStickThenCentresIt() throws Exception {
        open();
        click(R.id.onoroff_btn);
        click(R.id.darwline);
        DarwView path = a.findViewById(R.id.Darwbg);
        RockerButton stick = a.findViewById(R.id.m_rightrockerbutton);
        assertEquals(View.VISIBLE, path.getVisibility());
        List<String> seen = new ArrayList<>();
        // Wraps the activity's own callbacks so the right stick's offsets are recorded right after
        // each one, in order.
        path.setListener(new DarwView.Listener() {
            public void onSelected(double angle) {
                a.onSelected(angle);
                seen.add(stick.getmOffsetx() + "," + stick.getmOffsety());
            }

            public void onmyStop() {
                a.onmyStop();
                seen.add("stop " + stick.getmOffsetx() + "," + stick.getmOffsety());
            }
        });
        touch(path, MotionEvent.ACTION_DOWN, 300, 300);
        touch(path, MotionEvent.ACTION_MOVE, 300, 200); // up: forward
        touch(path, MotionEvent.ACTION_MOVE, 400, 200); // then right
        touch(path, MotionEvent.ACTION_UP, 400, 200);
        // Waits, with real sleeps, until three callbacks have been recorded.
        waitFor(() -> seen.size() == 3);
        // Moving forward gives y 0 with x centred, and moving right gives x 255 with y centred.
        // The stop callback returns both axes to 128.
        assertEquals(List.of("128,0", "255,128", "stop 128,128"), seen);
    }

    @Test
    public void panelsTogglesAndBackWhileRecording() {
        open();
        click(R.id.onoroff_btn);
        // While the hue panel is open the left stick is hidden. Clicking the panel closes it and
        // brings the stick back.
        click(R.id.uav_hue);
        assertEquals(View.VISIBLE, shown(R.id.ll_hue));
        assertEquals(View.GONE, shown(R.id.m_leftrockerbutton));
        click(R.id.ll_hue);
        assertEquals(View.GONE, shown(R.id.ll_hue));
        assertEquals(View.VISIBLE, shown(R.id.m_leftrockerbutton));

        // The second top bar hides ib_surround. list_btn swaps topbtn for btnvir and back again,
        // and iv_duoji_kaiguan toggles the servo bar mtrl2.
        click(R.id.btn_ll_top_2);
        assertEquals(View.VISIBLE, shown(R.id.ll_top_2));
        assertEquals(View.GONE, shown(R.id.ib_surround));
        click(R.id.list_btn);
        assertEquals(View.VISIBLE, shown(R.id.btnvir));
        assertEquals(View.GONE, shown(R.id.topbtn));
        click(R.id.list_btn);
        assertEquals(View.VISIBLE, shown(R.id.topbtn));
        click(R.id.iv_duoji_kaiguan);
        assertEquals(View.GONE, shown(R.id.mtrl2));
        click(R.id.iv_duoji_kaiguan);
        assertEquals(View.VISIBLE, shown(R.id.mtrl2));

        BaseHnGlSurfaceView video = (BaseHnGlSurfaceView) ((FrameLayout) a.findViewById(R.id.frameLayout)).getChildAt(0);
        // Recording is forced on through the view's public flag. Back is then refused with the
        // stopvideo toast and the activity keeps running; with the flag off, back finishes it.
        video.isRecording = true;
        click(R.id.back_btn);
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.stopvideo), ShadowToast.getTextOfLatestToast());
        video.isRecording = false;
        click(R.id.back_btn);
        assertTrue(a.isFinishing());
    }
}
