/*
 * Runs AiThread's classifier on plain-color 64×48 frames and counts its photo and video callbacks.
 * Frames go in through the public bitmap field. settle gives the thread 400 ms, then idles the
 * main looper so posted listener calls run. Per the expected counts, a gray frame triggers
 * nothing, a red one a photo, and a blue one a video, and a frame already seen is not reported
 * again.
 */
package com.obdafen.hndevice.ai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiThreadTest {
    /**
     * calls[0] counts aiPhoto and calls[1] counts aiVideo.
     */
    private final int[] calls = new int[2];
    private final AiThread ai = new AiThread(RuntimeEnvironment.getApplication());

    private static Bitmap frame(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Lets the thread see the frame, runs its posts and returns {photo, video} counts. */
    private String settle() throws InterruptedException {
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        return calls[0] + "," + calls[1];
    }

    @Test
    public void gestureFramesAreReportedOnceAndOthersIgnored() throws Exception {
        // The classifier is set up before the thread starts.
        ai.initClassifier();
        ai.mOnAiThreadListener = new AiThread.OnAiThreadListener() {
            public void aiPhoto() { calls[0]++; }
            public void aiVideo() { calls[1]++; }
        };
        ai.start();
        ai.bitmap = frame(Color.GRAY);
        assertEquals("0,0", settle());
        ai.bitmap = frame(Color.RED);
        // The red frame gives exactly one photo callback.
        assertEquals("1,0", settle());
        // The same frame is not classified again.
        assertEquals("1,0", settle());
        ai.stopRunning();
        ai.bitmap = frame(Color.BLUE);
        // While stopped, the blue frame is not classified, so the count stays at one photo.
        assertEquals("1,0", settle());
        // A second start runs again and takes the frame that came while stopped.
        ai.start();
        assertEquals("1,1", settle());
        ai.stopRunning();
    }
}
