/*
 * Records H.264 NAL units through HnH264View into an AVI file and checks it with the external
 * ffprobe tool, which must be on the PATH. setUp points AppData.Path_Photo_Video_Save at a
 * temporary folder, so the recording lands there as the only file. jpeg and probe are public
 * static helpers.
 */
package com.obdafen.hndevice.opengles.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obdafen.hndevice.AppData;
import com.obdafen.hndevice.opengles.view.h264.HnH264View;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
        // Each test gets a fresh folder, so listFiles finds only what that test recorded.
        AppData.Path_Photo_Video_Save = tmp.getRoot().getPath();
    }

    public static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes the solid-color frame as JPEG at quality 95.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** ffprobe's "codec_type,codec_name,frames" lines for each stream of a file. */
    public static String probe(File file, String frames) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_type,codec_name," + frames, "-of", "csv=p=0", file.getPath()).start();
        // The \A delimiter makes the Scanner return the whole output as one token.
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
        // A non-zero exit from ffprobe fails the test.
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test
    public void h264RecordingHoldsOnePictureChunkPerSlice() throws Exception {
        HnH264View view = new HnH264View(RuntimeEnvironment.getApplication());
        // This frame arrives before recording starts, so it must not end up in the file.
        view.onFrame(new byte[]{0, 0, 0, 1, 0x41, 9});
        view.startRecording();
        // NAL types 0x67 (SPS), 0x68 (PPS), 0x65 (IDR slice) and 0x41 (non-IDR slice), the last
        // with a 3-byte start code. Only the two slices count as pictures, so ffprobe should
        // report 2 frames.
        byte[][] nals = {{0, 0, 0, 1, 0x67, 1}, {0, 0, 0, 1, 0x68, 2}, {0, 0, 0, 1, 0x65, 3}, {0, 0, 1, 0x41, 4}};
        for (byte[] nal : nals) view.onFrame(nal);
        view.stopRecording();
        view.stopPlay();
        File avi = tmp.getRoot().listFiles()[0];
        assertEquals("h264,video,2", probe(avi, "nb_frames"));
    }
}
