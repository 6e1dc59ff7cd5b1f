/*
 * Decodes an H.264 stream for BaseHnGlSurfaceView. Each onFrame call carries one Annex-B NAL unit,
 * appended to a pending buffer; non-slice units wait there, and the next slice completes a
 * picture. That picture goes to the recording, as a key frame when it is an IDR slice, and into a
 * MediaCodec decoder created lazily. All ready outputs are then drained, converted by toBitmap and
 * shown. onFrame and the codec teardown in stopPlay share the view's lock, so the codec is not
 * released mid-decode.
 */
package com.obdafen.hndevice.opengles.view.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.obdafen.hndevice.opengles.view.BaseHnGlSurfaceView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The H.264 picture: NAL units arrive one by one; SPS, PPS, SEI and delimiters are kept and sent
 * with the next slice as one picture, which is recorded and decoded by MediaCodec. Each decoded
 * YUV image is turned into a bitmap.
 */
public class HnH264View extends BaseHnGlSurfaceView {
    private static final String TAG = "CCC-HnH264View";
    private static final String MIME = "video/avc";
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;

    public HnH264View(Context context) {
        super(context, "H264");
    }

    @Override
    public synchronized void onFrame(byte[] frame) {
        // The NAL header follows a 3-byte (00 00 01) or 4-byte (00 00 00 01) start code, told
        // apart by frame[2] == 1; its low five bits are the type, e.g. 0x65 gives 5 (IDR) and 0x67
        // gives 7 (SPS).
        int type = frame[frame[2] == 1 ? 3 : 4] & 0x1F;
        pending.write(frame, 0, frame.length);
        // Types 1 to 5 are coded slices; any other type, such as SEI 6, SPS 7, PPS 8 or delimiter
        // 9, stays pending for the next slice.
        if (type < 1 || type > 5) return;
        byte[] picture = pending.toByteArray();
        pending.reset();
        record(picture, type == 5);
        try {
            if (codec == null) {
                codec = MediaCodec.createDecoderByType(MIME);
                // 1280x720 is only the configuration size; the stream's own SPS arrives in-band
                // with the first picture.
                codec.configure(MediaFormat.createVideoFormat(MIME, 1280, 720), null, null, 0);
                codec.start();
            }
            // Waits at most 10 ms for an input buffer; if none frees up, this picture is recorded
            // but not decoded.
            int in = codec.dequeueInputBuffer(10000);
            if (in >= 0) {
                codec.getInputBuffer(in).put(picture);
                // The timestamp is the arrival time in microseconds; outputs are shown as soon as
                // drained, not by this time.
                codec.queueInputBuffer(in, 0, picture.length, System.nanoTime() / 1000, 0);
            }
            int out;
            // Drains without waiting until the codec has nothing more; format-change and other
            // negative codes are passed over.
            while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (out >= 0) {
                    Image image = codec.getOutputImage(out);
                    Bitmap b = toBitmap(image);
                    // Image and buffer go back to the codec before showing, since the bitmap holds
                    // its own pixel array.
                    image.close();
                    codec.releaseOutputBuffer(out, false);
                    showFrame(b);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "decode: " + e);
        }
    }

    /** YUV 4:2:0 (any plane layout) to ARGB, BT.601. */
    private static Bitmap toBitmap(Image image) {
        Rect crop = image.getCropRect();
        Image.Plane[] p = image.getPlanes();
        ByteBuffer yb = p[0].getBuffer(), ub = p[1].getBuffer(), vb = p[2].getBuffer();
        int w = crop.width(), h = crop.height();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            int cy = crop.top + y;
            for (int x = 0; x < w; x++) {
                int cx = crop.left + x;
                // Integer BT.601 with 8 fraction bits, +128 for rounding; e.g. Y = 235 with U = V
                // = 128 gives c = 298*219+128 = 65390, and every channel 65390>>8 = 255, white.
                int c = 298 * ((yb.get(cy * p[0].getRowStride() + cx) & 0xff) - 16) + 128;
                // Chroma has half resolution both ways, so pixel (x, y) reads sample (x/2, y/2);
                // row and pixel strides cover planar and interleaved layouts alike.
                int u = (ub.get(cy / 2 * p[1].getRowStride() + cx / 2 * p[1].getPixelStride()) & 0xff) - 128;
                int v = (vb.get(cy / 2 * p[2].getRowStride() + cx / 2 * p[2].getPixelStride()) & 0xff) - 128;
                argb[y * w + x] = 0xff000000 | clamp(c + 409 * v) << 16 | clamp(c - 100 * u - 208 * v) << 8 | clamp(c + 516 * u);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        // Drops the 8 fraction bits and limits the result to 0..255.
        return Math.max(0, Math.min(255, value >> 8));
    }

    @Override
    public void stopPlay() {
        super.stopPlay();
        // Released under the lock onFrame holds, so a frame in progress finishes first; the next
        // frame afterwards creates a new codec.
        synchronized (this) {
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
    }
}
