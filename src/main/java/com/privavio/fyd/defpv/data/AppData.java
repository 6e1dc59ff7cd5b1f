/*
 * Holds global save paths, an image resource list and SharedPreferences key names as static
 * fields.
 */
package com.privavio.fyd.defpv.data;

import android.os.Environment;

import com.privavio.fyd.defpv.R;

public class AppData {
    public static String DIR_SD = Environment.getExternalStorageDirectory() + "";
    /**
     * These defaults under external storage are replaced at startup by MyApplication with
     * app-specific directories.
     */
    public static String Path_Photo_Video_Save = DIR_SD + "/" + "DE FPV" + "/" + "PhotoVideo";
    public static String Path_H264_Save = DIR_SD + "/" + "DE FPV" + "/" + "H264/";

    public static final int[] datoutieList = {
            R.mipmap.datoutie_1, R.mipmap.datoutie_2, R.mipmap.datoutie_3, R.mipmap.datoutie_4,
    };
    public static final String SP_SAVE_NAME="SP_SAVE_NAME";
    public static final String SP_SAVE_DINGGAO ="SP_SAVE_DINGGAO";

}
