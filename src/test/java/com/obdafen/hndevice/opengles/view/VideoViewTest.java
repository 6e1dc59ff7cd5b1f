package com.obdafen.hndevice.opengles.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.obdafen.hndevice.AppData;
import com.obdafen.hndevice.opengles.view.h264.HnH264View;
import com.obdafen.hndevice.opengles.view.mjpeg.HnMjView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        AppData.Path_Photo_Video_Save = tmp.getRoot().getPath();
    }

    public static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** ffprobe's "codec_type,codec_name,frames" lines for each stream of a file. */
    public static String probe(File file, String frames) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_type,codec_name," + frames, "-of", "csv=p=0", file.getPath()).start();
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test
    public void photoGoesToAiOrIsSavedWithStickerOver() throws Exception {
        HnMjView view = new HnMjView(RuntimeEnvironment.getApplication());
        Bitmap[] ai = new Bitmap[1];
        view.setAiInterface(b -> ai[0] = b);
        view.takePhoto(false, null);
        assertEquals(0, tmp.getRoot().list().length);
        view.onFrame(jpeg(Color.RED));
        assertEquals(view.bitmap, view.getChRender().bitmap);
        view.takePhoto(true, null);
        assertEquals(view.bitmap, ai[0]);
        assertEquals(0, tmp.getRoot().list().length);
        Bitmap sticker = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        sticker.setPixel(0, 0, Color.BLUE);
        view.takePhoto(false, sticker);
        File[] files = tmp.getRoot().listFiles();
        assertTrue(files[0].getName().endsWith(".jpg"));
        byte[] data = Files.readAllBytes(files[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(64, photo.getWidth());
        assertTrue(Color.blue(photo.getPixel(8, 24)) > 200 && Color.red(photo.getPixel(8, 24)) < 50);
        assertTrue(Color.red(photo.getPixel(56, 24)) > 200 && Color.blue(photo.getPixel(56, 24)) < 50);
    }

    @Test
    public void h264RecordingHoldsOnePictureChunkPerSlice() throws Exception {
        HnH264View view = new HnH264View(RuntimeEnvironment.getApplication());
        view.onFrame(new byte[]{0, 0, 0, 1, 0x41, 9});
        view.startRecording();
        byte[][] nals = {{0, 0, 0, 1, 0x67, 1}, {0, 0, 0, 1, 0x68, 2}, {0, 0, 0, 1, 0x65, 3}, {0, 0, 1, 0x41, 4}};
        for (byte[] nal : nals) view.onFrame(nal);
        view.stopRecording();
        view.stopPlay();
        File avi = tmp.getRoot().listFiles()[0];
        assertEquals("h264,video,2", probe(avi, "nb_frames"));
    }
}
