package com.obdafen.hndevice.ai;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Classifies the newest frame in {@link #bitmap} on a background thread and reports the photo
 * and video gestures on the main thread. start() may follow stopRunning() again: each start runs
 * a new thread, and a thread ends once it is no longer the current one.
 */
public class AiThread {
    public volatile Bitmap bitmap;
    public volatile OnAiThreadListener mOnAiThreadListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GestureClassifier classifier;
    private volatile Thread thread;
    private Bitmap lastBitmap;

    public AiThread(Context context) {
    }

    public void initClassifier() {
        classifier = new GestureClassifier();
    }

    public void start() {
        thread = new Thread(this::loop, "AiThread");
        thread.start();
    }

    public void stopRunning() {
        thread = null;
    }

    private void loop() {
        while (thread == Thread.currentThread()) {
            Bitmap frame = bitmap;
            // Each frame is classified once; until a new one arrives the thread waits.
            if (frame == null || frame == lastBitmap) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            lastBitmap = frame;
            String gesture = classifier.classify(frame);
            if (gesture != null) {
                handler.post(() -> {
                    OnAiThreadListener listener = mOnAiThreadListener;
                    if (listener == null) return;
                    if (GestureClassifier.PHOTO.equals(gesture)) listener.aiPhoto();
                    else listener.aiVideo();
                });
            }
        }
    }

    public interface OnAiThreadListener {
        void aiPhoto();

        void aiVideo();
    }
}
