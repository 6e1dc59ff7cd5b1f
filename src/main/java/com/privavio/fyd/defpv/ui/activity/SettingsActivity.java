/*
 * Each switch writes its state to the preferences as soon as it changes, and the isRight state is
 * also copied into a static field.
 */
package com.privavio.fyd.defpv.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.utils.SharedPreferencesUtil;

/**
 * Left-hand layout ("isRight") and saving of speed and trims ("isSave"), both kept in the
 * preferences; the flight screen reads them on resume.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Static copy of the isRight preference, set in onCreate and on each toggle, so other screens
     * can read it without going to the preferences.
     */
    public static boolean isRight = false;

    private LinearLayout ll_back;
    private Switch sw_right;
    private Switch sw_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ll_back = findViewById(R.id.ll_back);
        sw_right = findViewById(R.id.sw_right);
        sw_save = findViewById(R.id.sw_save);

        // The stored value is cast to boolean, so it must have been saved as a Boolean; false is
        // passed as the default.
        isRight = (boolean) SharedPreferencesUtil.getData("isRight", false);
        sw_right.setChecked(isRight);
        sw_save.setChecked((boolean) SharedPreferencesUtil.getData("isSave", false));

        ll_back.setOnClickListener(this);
        // The listeners are attached after setChecked, so restoring the saved states does not
        // write them back.
        sw_right.setOnCheckedChangeListener(this);
        sw_save.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == ll_back) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == sw_right) {
            isRight = isChecked;
            SharedPreferencesUtil.putData("isRight", isChecked);
        } else if (buttonView == sw_save) {
            SharedPreferencesUtil.putData("isSave", isChecked);
        }
    }
}
