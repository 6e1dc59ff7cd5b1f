/*
 * Holds the external storage root and the photo and video save folder beneath it.
 */
package com.obdafen.hndevice;

import android.os.Environment;

public class AppData {
    public static String DIR_SD = Environment.getExternalStorageDirectory() + "";
    public static String Path_Photo_Video_Save = DIR_SD + "/DE FPV/PhotoVideo";
}
