/*
 * Base view for the live stream: it registers with HnRtUdp as frame listener, and subclasses
 * decode each frame and call showFrame and record. The newest decoded bitmap is shared with
 * ChRender and with takePhoto. takePhoto saves it as a timestamped JPEG, optionally with a sticker
 * stretched over it, or hands it to the AI callback. startRecording opens an AviWriter with the
 * subclass's fourcc and, with voice on, routes the AAC decoder's PCM into it. stopRecording
 * detaches both and closes the file with the current frame's size.
 */
package com.obdafen.hndevice.opengles.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.obdafen.hndevice.AppData;
import com.obdafen.hndevice.AudioDecoder;
import com.obdafen.hndevice.opengles.ChRender;
import com.obdafen.hndevice.record.AviWriter;
import com.obdafen.hndevice.socket.HnRtUdp;
import com.obdafen.hndevice.utils.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The live picture: frames from HnRtUdp are decoded by the subclass and shown through ChRender;
 * the current frame is kept for photos, and the encoded frames go into a recording while one runs.
 * Recording is forbidden until the first frame has been shown.
 */
public abstract class BaseHnGlSurfaceView extends GLSurfaceView implements HnRtUdp.OnFrameListener {
    private static final String TAG = "CCC-BaseHnGlSurfaceView";
    public boolean isRecording;
    /**
     * Starts true; showFrame clears it on the first frame, and nothing here sets it again.
     */
    public boolean isForBidRecording = true;
    public boolean isVoice;
    protected final ChRender chRender = new ChRender();
    /**
     * takePhoto and stopRecording read it once into a local, so a frame swapped in during the call
     * is not mixed in.
     */
    protected volatile Bitmap bitmap;
    private final String fourcc;
    private AiInterface aiInterface;
    /**
     * record runs on the receive thread while start and stop run on the caller's; null means not
     * recording.
     */
    private volatile AviWriter aviWriter;
    private AudioDecoder audioDecoder;

    public interface AiInterface {
        void onBitmap(Bitmap bitmap);
    }

    public BaseHnGlSurfaceView(Context context, String fourcc) {
        super(context);
        this.fourcc = fourcc;
        setEGLContextClientVersion(2);
        setRenderer(chRender);
        // Draws only on requestRender, which showFrame calls once per frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public ChRender getChRender() {
        return chRender;
    }

    public void startPlay() {
        // Frames flow only after this registration; stopPlay clears it.
        HnRtUdp.getInstance().setOnFrameListener(this);
    }

    public void stopPlay() {
        HnRtUdp.getInstance().setOnFrameListener(null);
    }

    /** Shows one decoded frame; called on the receive thread. */
    protected void showFrame(Bitmap frame) {
        bitmap = frame;
        chRender.bitmap = frame;
        isForBidRecording = false;
        requestRender();
    }

    /** Adds one encoded picture to the running recording. */
    protected void record(byte[] data, boolean keyFrame) {
        AviWriter writer = aviWriter;
        // A local copy, so a concurrent stopRecording nulling the field cannot cause a call on
        // null; frames reaching a closed writer are ignored by it.
        if (writer != null) writer.addVideo(data, keyFrame);
    }

    public void setAiInterface(AiInterface aiInterface) {
        this.aiInterface = aiInterface;
    }

    public void takePhoto(boolean isAi, Bitmap sticker) {
        Bitmap frame = bitmap;
        if (frame == null) return;
        if (isAi) {
            if (aiInterface != null) aiInterface.onBitmap(frame);
            return;
        }
        if (sticker != null) {
            // Draws on a mutable copy so the displayed frame stays untouched; the sticker is
            // scaled to cover the whole frame.
            frame = frame.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(frame).drawBitmap(sticker, null, new Rect(0, 0, frame.getWidth(), frame.getHeight()), null);
        }
        File dir = new File(AppData.Path_Photo_Video_Save);
        dir.mkdirs();
        // Named by the current time down to milliseconds, so names sort by time and differ unless
        // taken in the same millisecond.
        try (FileOutputStream out = new FileOutputStream(new File(dir, DateUtils.getCurDate("yyyyMMddHHmmssSSS") + ".jpg"))) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "takePhoto: " + e);
        }
    }

    public void startRecording() {
        File dir = new File(AppData.Path_Photo_Video_Save);
        dir.mkdirs();
        try {
            AviWriter writer = new AviWriter(new File(dir, DateUtils.getCurDate("yyyyMMddHHmmssSSS") + ".avi"), fourcc);
            // Audio joins the recording only when voice is on and an AAC decoder already exists; a
            // decoder started later is not attached.
            if (isVoice && audioDecoder != null) audioDecoder.audioListener = writer::addAudio;
            // Published last, after the audio hook, so record only sees a fully set-up writer.
            aviWriter = writer;
        } catch (IOException e) {
            Log.e(TAG, "startRecording: " + e);
        }
    }

    public void stopRecording() {
        AviWriter writer = aviWriter;
        // Cleared before close so record stops handing frames to a writer being closed.
        aviWriter = null;
        if (audioDecoder != null) audioDecoder.audioListener = null;
        Bitmap frame = bitmap;
        // The header needs the picture size; with no frame shown, 0 by 0 is written.
        if (writer != null) writer.close(frame == null ? 0 : frame.getWidth(), frame == null ? 0 : frame.getHeight());
    }

    public void decodePlayAudioAAC(String path) {
        // Any previous decoder is stopped first, so only one plays at a time.
        releaseDecodeAudioAAC();
        audioDecoder = new AudioDecoder(path);
        audioDecoder.start();
    }

    public void releaseDecodeAudioAAC() {
        if (audioDecoder == null) return;
        // Detached before stopping so no further PCM reaches a recording.
        audioDecoder.audioListener = null;
        audioDecoder.mWorker.release();
        audioDecoder.stop();
        audioDecoder = null;
    }
}
