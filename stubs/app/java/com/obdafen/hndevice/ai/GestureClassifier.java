package com.obdafen.hndevice.ai;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the trained hand-gesture model (none is served here). It labels a frame by its
 * pixels: at least half of the sampled pixels red (R>160, G<90, B<90) is the photo gesture, blue
 * (B>160, R<90, G<90) the video gesture, anything else none.
 */
public class GestureClassifier {
    public static final String PHOTO = "photo";
    public static final String VIDEO = "video";
    private static final int STEP = 8;

    /** Returns PHOTO, VIDEO or null. */
    public String classify(Bitmap bitmap) {
        int red = 0, blue = 0, count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += STEP) {
            for (int x = 0; x < bitmap.getWidth(); x += STEP) {
                int c = bitmap.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                if (r > 160 && g < 90 && b < 90) red++;
                if (b > 160 && r < 90 && g < 90) blue++;
                count++;
            }
        }
        if (red * 2 >= count) return PHOTO;
        if (blue * 2 >= count) return VIDEO;
        return null;
    }
}
