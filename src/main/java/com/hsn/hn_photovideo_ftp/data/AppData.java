package com.hsn.hn_photovideo_ftp.data;

import android.os.Environment;

public class AppData {
    /**
     * Defaults only: MyApplication.onCreate sets both to the app's own external folders.
     */
    public static String DIR_SD = Environment.getExternalStorageDirectory() + "";
    public static String Path_Photo_Video_Save = DIR_SD + "/DE FPV/PhotoVideo";
    public static String Path_FTP_Photo_Video_Save = DIR_SD + "/DE FPV/FtpPhotoVideo";
}
