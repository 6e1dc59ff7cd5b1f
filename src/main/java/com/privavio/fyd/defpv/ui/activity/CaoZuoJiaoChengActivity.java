/*
 * Plays a tutorial video that ships as a raw resource, in a full-screen window, with a back
 * control that closes the screen. onCreate sets up the window, finds the views and then calls
 * initIJK, which depends on videoview having been found first.
 */
package com.privavio.fyd.defpv.ui.activity;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.ui.view.MyVideoView;

public class CaoZuoJiaoChengActivity extends AppCompatActivity implements View.OnClickListener {

    private Handler handler = new Handler();

    private LinearLayout ll_back;
    private MyVideoView videoview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cao_zuo_jiao_cheng);
        // On Lollipop and later the layout draws under a transparent status bar. Older versions
        // hide the status bar with the full-screen window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        ll_back = findViewById(R.id.ll_back);
        videoview = findViewById(R.id.videoview);

        ll_back.setOnClickListener(this);

        initIJK();
    }

    @Override
    public void onClick(View v) {
        if (v == ll_back) {
            finish();
        }
    }


    /**
     * 播放
     */
    public void initIJK() {
        MediaController controller = new MediaController(this);
        // The android.resource URI is built from the package name and the raw resource id, so the
        // view reads the packaged video straight from the app.
        videoview.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.jiaocheng));
        videoview.setMediaController(controller);//设置控制器
        // The view and the controller are linked in both directions, so the controller's play,
        // pause and seek act on this view.
        controller.setMediaPlayer(videoview);//视频和控制器关联
        videoview.requestFocus();//得到焦点
        videoview.start();
    }


}
