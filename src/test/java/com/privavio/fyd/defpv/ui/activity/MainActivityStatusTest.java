package com.privavio.fyd.defpv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.obdafen.hndevice.HnDevice;
import com.privavio.fyd.defpv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStatusTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static int background(MainActivity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void droneStatusShowsIconsAndCardDialogAndFlipsTheImage() throws Exception {
        DroneStandIn drone = new DroneStandIn(false, null);
        drone.start();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        HnDevice.getInstance().initTcp();
        try {
            // The stand-in reports 80 % power and signal 150, which is level 12.
            waitFor(() -> background(a, R.id.iv_wifi_state) == R.mipmap.uav_signal_4);
            assertEquals(R.mipmap.uav_dianchi_4, background(a, R.id.iv_dianchi));

            drone.sendEvent(0x17, 1);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.sdcardfull), shadowOf(dialog).getMessage().toString());

            a.findViewById(R.id.recbtn).performClick();
            waitFor(() -> drone.tcpLog().contains("image flip"));
        } finally {
            HnDevice.getInstance().onDestroy();
            c.pause().stop().destroy();
            drone.stop();
        }
    }
}
