/*
 * Checks that clicking dinggao and then tvConfirm saves the current video frame as exactly one
 * .jpg. Native graphics are used so a real JPEG can be encoded. A local ServerSocket bound at
 * HnTcp's device address lets HnDevice connect. A red frame is fed straight into the video view,
 * and then the photo folder is polled.
 */
package com.privavio.fyd.defpv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obdafen.hndevice.AppData;
import com.obdafen.hndevice.HnDevice;
import com.obdafen.hndevice.opengles.view.BaseHnGlSurfaceView;
import com.obdafen.hndevice.socket.HnTcp;
import com.privavio.fyd.defpv.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityGestureTest {

    /**
     * Depth-first search of the view tree that returns the first BaseHnGlSurfaceView found, or
     * null. Starting at the decor view avoids needing the view's id.
     */
    private static BaseHnGlSurfaceView videoView(View v) {
        if (v instanceof BaseHnGlSurfaceView) return (BaseHnGlSurfaceView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            BaseHnGlSurfaceView found = videoView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void photoGestureFrameSavesAPhoto() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Connected only now: the plain socket sends no heartbeats, and HnDevice reconnects after 15 s.
        HnDevice device = HnDevice.getInstance();
        // Listens with a backlog of 5. Nothing reads from or writes to this socket; it only has to
        // accept initTcp's connection attempt.
        ServerSocket drone = new ServerSocket(HnTcp.TCP_PORT, 5, InetAddress.getByName(HnTcp.DEVICE_HOST));
        device.initTcp();
        try {
            // Waits up to 5 s for the connection without asserting it.
            for (int i = 0; i < 100 && !device.isConnect(); i++) Thread.sleep(50);
            // A 64 by 48 red bitmap, compressed at JPEG quality 90, becomes the view's current
            // frame.
            Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            videoView(activity.getWindow().getDecorView()).onFrame(jpeg.toByteArray());

            activity.findViewById(R.id.dinggao).performClick();
            activity.findViewById(R.id.tvConfirm).performClick();
            File dir = new File(AppData.Path_Photo_Video_Save);
            dir.mkdirs();
            // Polls up to 200 times at 50 ms, about 10 s, draining the main looper each time so
            // posted work runs.
            String[] photos = {};
            for (int i = 0; i < 200 && photos.length == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                photos = dir.list((d, name) -> name.endsWith(".jpg"));
            }
            assertEquals(1, photos.length);
            controller.pause().stop().destroy();
        } finally {
            // Releases HnDevice's link before closing the socket, even when an assertion has
            // failed.
            device.onDestroy();
            drone.close();
        }
    }
}
