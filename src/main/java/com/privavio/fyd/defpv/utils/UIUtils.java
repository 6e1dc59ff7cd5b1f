package com.privavio.fyd.defpv.utils;

import android.content.Context;
import android.media.MediaActionSound;
import android.media.Ringtone;
import android.media.RingtoneManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UIUtils {

    /**
     * The camera shutter sound of a photo.
     */
    public static void shootSound(Context context) {
        new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * The default notification sound, played when a recording starts.
     */
    public static void startAlarm(Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * Writes len bytes of data from offset into a new file at path, creating its folder.
     */
    public static void write(String path, byte[] data, int offset, int len) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, offset, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
