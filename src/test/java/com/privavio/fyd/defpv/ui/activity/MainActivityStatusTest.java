/*
 * Checks how MainActivity reflects status from a DroneStandIn: battery and signal icons, an
 * SD-card alert, and the image-flip requests sent over TCP. LauncherActivity and MainActivity are
 * both set up and kept alive for the whole test. Both are destroyed, and the drone stopped, in
 * finally.
 */
package com.privavio.fyd.defpv.ui.activity;

import static com.privavio.fyd.defpv.ui.activity.MainActivityFlightTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.privavio.fyd.defpv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStatusTest {

    /**
     * Returns the resource id that the view's background drawable was created from, so icons can
     * be compared by id.
     */
    private static int background(MainActivity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void droneStatusShowsIconsAndCardDialogAndFlipsTheImage() throws Exception {
        DroneStandIn drone = new DroneStandIn(false, null);
        drone.start();
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        try {
            // The stand-in reports 80 % power and signal 150 (level 12) with each heartbeat.
            waitFor(() -> background(a, R.id.iv_wifi_state) == R.mipmap.uav_signal_4);
            assertEquals(R.mipmap.uav_dianchi_4, background(a, R.id.iv_dianchi));
            // Lower readings must move both icons down: battery 20 picks uav_dianchi_1 and signal
            // 40 picks uav_signal_3.
            drone.battery = 20;
            drone.signal = 40;
            waitFor(() -> background(a, R.id.iv_dianchi) == R.mipmap.uav_dianchi_1);
            assertEquals(R.mipmap.uav_signal_3, background(a, R.id.iv_wifi_state));

            // An event with these arguments must raise an alert whose message is
            // R.string.sdcardfull.
            drone.sendEvent(0x17, 1);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && a.getString(R.string.sdcardfull).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

            // The app asks for the state it wants and learns the new one from the drone's answer.
            a.findViewById(R.id.recbtn).performClick();
            waitFor(() -> drone.tcpLog().contains("image flip value 180"));
            // Gives the drone's answer to the first request time to arrive, since the second
            // request is built from the state learned from that answer.
            Thread.sleep(200);
            a.findViewById(R.id.recbtn).performClick();
            // The trailing newline keeps this from matching the earlier 180 line, which also
            // begins with a 1.
            waitFor(() -> drone.tcpLog().contains("image flip value 1\n"));
        } finally {
            c.pause().stop().destroy();
            launcher.pause().stop().destroy();
            drone.stop();
        }
    }
}
