package com.obdafen.hndevice.opengles.view.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdafen.hndevice.opengles.view.BaseHnGlSurfaceView;

/**
 * The MJPEG picture: each frame is a whole JPEG, decoded to a bitmap and recorded as it came.
 */
public class HnMjView extends BaseHnGlSurfaceView {

    public HnMjView(Context context) {
        super(context, "MJPG");
    }

    @Override
    public void onFrame(byte[] frame) {
        Bitmap b = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        if (b == null) return;
        record(frame, true);
        showFrame(b);
    }

    public void setIsVR(boolean isVR) {
        chRender.SplitScreen = isVR ? 2 : 1;
        requestRender();
    }
}
