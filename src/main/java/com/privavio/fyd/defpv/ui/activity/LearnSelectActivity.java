/*
 * Full-screen menu with two actions: the back row closes it, and the ll_D10 row opens
 * CaoZuoJiaoChengActivity, which plays the tutorial video. Because this screen is not finished
 * when the video opens, leaving the video returns here.
 */
package com.privavio.fyd.defpv.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.privavio.fyd.defpv.R;

public class LearnSelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_study_select);
        // Same window handling as the video screen: a transparent status bar over the layout on
        // Lollipop and later, and a hidden status bar before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        findViewById(R.id.ll_back_photo_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.ll_D10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the video screen on top, while this activity stays in the back stack.
                startActivity(new Intent(LearnSelectActivity.this, CaoZuoJiaoChengActivity.class));
            }
        });
    }
}
