/*
 * Tests MainActivity's video view with native graphics. It covers frames arriving over UDP, the VR
 * split buttons, photos with a sticker drawn over them, recording to AVI with a chosen audio
 * track, and refusals when not connected or when stopping too soon. connect() binds a listening
 * ServerSocket at HnTcp's device address and waits for HnDevice, and open() builds the activity
 * and finds its video view. tearDown undoes both and resets the static sticker choice.
 */
package com.privavio.fyd.defpv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;

import com.obdafen.hndevice.AppData;
import com.obdafen.hndevice.HnDevice;
import com.obdafen.hndevice.opengles.view.BaseHnGlSurfaceView;
import com.obdafen.hndevice.opengles.view.VideoViewTest;
import com.obdafen.hndevice.socket.HnRtUdp;
import com.obdafen.hndevice.socket.HnTcp;
import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.ui.adapter.DaTouTieAdapter;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityVideoTest {
    /**
     * HnDevice is a singleton, so its connection outlives the activity unless tearDown calls
     * onDestroy.
     */
    private final HnDevice device = HnDevice.getInstance();
    private ServerSocket drone;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BaseHnGlSurfaceView view;

    private void open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        FrameLayout frame = activity.findViewById(R.id.frameLayout);
        // Keeps the last BaseHnGlSurfaceView child of frameLayout, or leaves view null if there is
        // none.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof BaseHnGlSurfaceView) view = (BaseHnGlSurfaceView) frame.getChildAt(i);
        }
    }

    private void connect() throws Exception {
        drone = new ServerSocket(HnTcp.TCP_PORT, 5, InetAddress.getByName(HnTcp.DEVICE_HOST));
        device.initTcp();
        // Up to 5 s of 50 ms polls; the result is not asserted here.
        for (int i = 0; i < 100 && !device.isConnect(); i++) Thread.sleep(50);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private File[] album(String ext) {
        File[] files = new File(AppData.Path_Photo_Video_Save).listFiles((d, n) -> n.endsWith(ext));
        // listFiles returns null when the folder does not exist yet, and this turns that into an
        // empty array.
        return files == null ? new File[0] : files;
    }

    @After
    public void tearDown() throws Exception {
        // chooseNum is static, so a sticker chosen in one test would otherwise carry into the
        // next. drone is set only when connect() ran.
        DaTouTieAdapter.chooseNum = -1;
        if (controller != null) controller.pause().stop().destroy();
        if (drone != null) {
            device.onDestroy();
            drone.close();
        }
    }

    @Test
    public void framesFromTheLinkAreShownAndSplitForVr() throws Exception {
        open();
        // Only the UDP video receiver is started; this test opens no TCP link.
        device.initRtUdp(activity);
        byte[] jpeg = VideoViewTest.jpeg(Color.GREEN);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(jpeg, jpeg.length, InetAddress.getByName(HnTcp.DEVICE_HOST), HnRtUdp.VIDEO_PORT));
            // Waits up to 5 s for the renderer to decode the packet into a bitmap.
            for (int i = 0; i < 100 && view.getChRender().bitmap == null; i++) Thread.sleep(50);
        } finally {
            HnRtUdp.getInstance().releaseResource();
        }
        // The pixel at 32, 24 must be strongly green, which shows the received frame reached the
        // renderer.
        assertTrue(Color.green(view.getChRender().bitmap.getPixel(32, 24)) > 200);
        click(R.id.vr_btn);
        // vr_btn splits the render into two; vr_btn1 returns it to one.
        assertEquals(2, view.getChRender().SplitScreen);
        click(R.id.vr_btn1);
        assertEquals(1, view.getChRender().SplitScreen);
    }

    @Test
    public void photoButtonSavesTheFrameWithTheStickerOver() throws Exception {
        connect();
        open();
        view.onFrame(VideoViewTest.jpeg(Color.GREEN));
        DaTouTieAdapter.chooseNum = 0; // the heart at the top left
        click(R.id.picture_btn);
        byte[] data = Files.readAllBytes(album(".jpg")[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The pixel at 32, 24 keeps the green frame, while the pixel at 5, 7 is red from the heart
        // sticker.
        assertTrue(Color.green(photo.getPixel(32, 24)) > 200 && Color.red(photo.getPixel(32, 24)) < 50);
        assertTrue(Color.red(photo.getPixel(5, 7)) > 200 && Color.green(photo.getPixel(5, 7)) < 50);
    }

    @Test
    public void recordButtonRecordsTheFramesAndTheChosenTrack() throws Exception {
        // Registers an audio decoder that consumes each input buffer whole and outputs 2048 zero
        // bytes, so the chosen track plays as silence of a known length.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 4096, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[2048]);
        }));
        AtomicInteger played = new AtomicInteger();
        // Counts the PCM bytes handed to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
        connect();
        open();
        view.onFrame(VideoViewTest.jpeg(Color.RED));
        // Selects track 0. Stopping the recording resets the flag to -1, as asserted below.
        DouYingActivity.isDouYingFlag = 0;
        click(R.id.voide_btn);
        // Feeds four green frames 800 ms of virtual time apart. The red frame shown before
        // recording must not appear in the file.
        for (int i = 0; i < 4; i++) {
            view.onFrame(VideoViewTest.jpeg(Color.GREEN));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        }
        // Waits up to 5 s for 40 decoder outputs of 2048 bytes to have played, so the file has
        // audio.
        for (int i = 0; i < 100 && played.get() < 40 * 2048; i++) Thread.sleep(50);
        click(R.id.voide_btn);
        assertFalse(view.isRecording);
        assertEquals(-1, DouYingActivity.isDouYingFlag);
        String probe = VideoViewTest.probe(album(".avi")[0], "nb_read_frames");
        // The probe must report exactly 4 MJPEG video frames and some 16-bit little-endian PCM
        // audio frames.
        assertTrue(probe, probe.matches("mjpeg,video,4\npcm_s16le,audio,\\d+"));
    }

    @Test
    public void photoAndRecordingRefusedWhenNotConnectedAndStopRefusedWithin3s() throws Exception {
        open();
        view.onFrame(VideoViewTest.jpeg(Color.RED));
        click(R.id.picture_btn);
        click(R.id.voide_btn);
        // Both clicks are refused with a toast, the latest one asking for a connection, and no
        // file is saved.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.connectinformation), ShadowToast.getTextOfLatestToast());
        assertFalse(view.isRecording);
        assertEquals(0, album(".jpg").length);
        connect();
        click(R.id.voide_btn);
        // After 2 s of virtual time the stop click is refused with stopvideo2 and recording
        // continues. After 4 s in all, the stop is accepted and leaves one AVI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(R.id.voide_btn);
        assertEquals(activity.getString(R.string.stopvideo2), ShadowToast.getTextOfLatestToast());
        assertTrue(view.isRecording);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(R.id.voide_btn);
        assertEquals(1, album(".avi").length);
    }
}
