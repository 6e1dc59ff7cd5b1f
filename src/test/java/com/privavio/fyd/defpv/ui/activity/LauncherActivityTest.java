/*
 * Drives LauncherActivity under Robolectric against a DroneStandIn that each test starts and
 * stops. The tests cover start-up effects, the TCP link through HnDevice, the tip banner, the
 * warranty dialog count, the altitude-hold switch and the chat dialog. launch() destroys any
 * earlier activity before building a new one. Tests that call it twice can therefore see what
 * carries over between instances through SharedPreferences and static fields.
 */
package com.privavio.fyd.defpv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.obdafen.hndevice.HnDevice;
import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.data.AppData;
import com.privavio.fyd.defpv.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final DroneStandIn drone = new DroneStandIn(false, null);
    private ActivityController<LauncherActivity> controller;

    @Before
    public void setUp() throws Exception {
        drone.start();
    }

    @After
    public void tearDown() {
        // Destroys the activity before stopping the drone. controller is null when a test has
        // already destroyed the activity itself, as the first test does.
        if (controller != null) controller.pause().stop().destroy();
        drone.stop();
    }

    /**
     * Takes the new activity through create, start and resume, after destroying the previous one
     * so that at most one instance is alive.
     */
    private LauncherActivity launch() {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        return controller.get();
    }

    @Test
    public void startOpensLauncherAndLinksThenClosesThem() throws Exception {
        LauncherActivity activity = launch();
        assertEquals("V 1.0", ((TextView) activity.findViewById(R.id.verso_name)).getText().toString());
        // Only the most recent permission request is inspected, and RECORD_AUDIO must be among its
        // permissions.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        assertTrue(new File(AppData.Path_Photo_Video_Save).isDirectory());
        assertTrue(new File(AppData.Path_H264_Save).isDirectory());
        // A dialog is already showing right after launch; the chat test treats it as the warranty
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Polls for up to 5 s in 50 ms steps until a line containing TIME has reached the
        // DroneStandIn's TCP log.
        long end = System.currentTimeMillis() + 5000;
        while (!drone.tcpLog().contains("TIME") && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(drone.tcpLog().contains("TIME"));
        assertTrue(HnDevice.getInstance().isConnect());

        View tip = activity.findViewById(R.id.rl_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        activity.findViewById(R.id.iv_tip_close).performClick();
        assertEquals(View.GONE, tip.getVisibility());
        // Closing the tip is remembered, so a newly launched activity starts with rl_tip gone.
        assertEquals(View.GONE, launch().findViewById(R.id.rl_tip).getVisibility());

        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity drops the HnDevice connection.
        assertFalse(HnDevice.getInstance().isConnect());
    }

    @Test
    public void warrantyDialogShowsAtMostThreeTimes() {
        // Seeding the count at 2 makes this launch show the third dialog. The second launch finds
        // the count spent and shows none.
        RuntimeEnvironment.getApplication().getSharedPreferences("Warranty", Context.MODE_PRIVATE)
                .edit().putInt("num_of_warranty_dialog", 2).commit();
        launch();
        Dialog third = ShadowDialog.getLatestDialog();
        assertTrue(third.isShowing());
        launch();
        // assertSame works here because any newly shown dialog would replace the latest one.
        assertSame(third, ShadowDialog.getLatestDialog());
    }

    @Test
    public void altitudeHoldSwitchTogglesAndIsRemembered() {
        LauncherActivity activity = launch();
        View swtich = activity.findViewById(R.id.swtichbtn);
        // With fresh preferences the flag starts on.
        assertTrue(LauncherActivity.isDinggao);
        swtich.performClick();
        assertFalse(LauncherActivity.isDinggao);
        assertEquals(R.mipmap.aiswtichoclose, shadowOf(swtich.getBackground()).getCreatedFromResId());
        // The switch stores its state under SP_SAVE_DINGGAO. The next launch reads it back to
        // restore both the static flag and the closed icon.
        assertEquals(false, SharedPreferencesUtil.getData("SP_SAVE_DINGGAO", true));
        View again = launch().findViewById(R.id.swtichbtn);
        assertFalse(LauncherActivity.isDinggao);
        assertEquals(R.mipmap.aiswtichoclose, shadowOf(again.getBackground()).getCreatedFromResId());
    }

    @Test
    public void chatDialogOkOpensTheChatPage() {
        LauncherActivity activity = launch();
        Dialog warranty = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.iv_chat).performClick();
        AlertDialog chat = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chat button opens a second dialog rather than reusing the warranty one.
        assertNotSame(warranty, chat);
        chat.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drains the main looper so work posted by the click runs before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("wapchat.html"));
    }
}
