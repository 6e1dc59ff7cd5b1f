/*
 * Runs at process start. It records itself as a static singleton, stores the screen width and
 * height in pixels, and initializes the shared preferences helper. It also points the photo/video,
 * H264 and FTP save paths of several modules at app-specific external directories. Code elsewhere
 * reads these static fields, so they only hold the app directories after onCreate has run.
 */
package com.privavio.fyd.defpv.data;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.view.WindowManager;

import com.privavio.fyd.defpv.utils.SharedPreferencesUtil;

public class MyApplication extends Application {

    String TAG = "MyApplication";

    public int Swidth;
    public int Sheight;

    public static Handler handler = new Handler();

    private static MyApplication myApplication;


    @Override
    public void onCreate() {
        super.onCreate();

        myApplication = this;
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Measured once at start in pixels; the fields are not updated afterwards, for example on
        // rotation.
        Swidth = windowManager.getDefaultDisplay().getWidth(); // 屏幕宽（像素，如：480px）
        Sheight = windowManager.getDefaultDisplay().getHeight(); // 屏幕高（像素，如：800p）
        // Creates the helper instance here with the application context under
        // AppData.SP_SAVE_NAME.
        SharedPreferencesUtil.getInstance(this, AppData.SP_SAVE_NAME);

        String Path_Photo_Video_Save = getExternalFilesDir("PhotoVideo").getAbsolutePath();
        String Path_H264_Save = getExternalFilesDir("H264").getAbsolutePath();
        String Path_FTP_Photo_Video_Save = getExternalFilesDir("FtpPhotoVideo").getAbsolutePath();

        // Overwrites the static defaults in this app's AppData and in the other modules' AppData
        // classes, so all of them save into the same app-specific folders.
        com.privavio.fyd.defpv.data.AppData.Path_Photo_Video_Save = Path_Photo_Video_Save;
        com.privavio.fyd.defpv.data.AppData.Path_H264_Save = Path_H264_Save;
        com.obdafen.hndevice.AppData.Path_Photo_Video_Save = Path_Photo_Video_Save;
        com.hsn.hn_photovideo_ftp.data.AppData.Path_Photo_Video_Save = Path_Photo_Video_Save;
        com.hsn.hn_photovideo_ftp.data.AppData.Path_FTP_Photo_Video_Save = Path_FTP_Photo_Video_Save;

        // On API 24 and above, a VM policy built from a fresh builder is installed in place of the
        // current one.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {//android 7.0+
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

    }

    /**
     * Null until onCreate has run.
     */
    public static MyApplication getMyApplication() {
        return myApplication;
    }
}
