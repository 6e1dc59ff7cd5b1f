/*
 * Menu screen with three rows: back closes it, and each of the other two opens another screen on
 * top of it.
 */
package com.privavio.fyd.defpv.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.mvp.view.FreeGiftsActivity;

/**
 * The launcher's settings menu: tutorials and the free gifts.
 */
public class WebsiteSelectActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_back;
    private LinearLayout ll_learn;
    private LinearLayout ll_free_gifts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website_select);

        ll_back = findViewById(R.id.ll_back);
        ll_learn = findViewById(R.id.ll_learn);
        ll_free_gifts = findViewById(R.id.ll_free_gifts);

        // All three rows share this activity as their listener; onClick tells them apart by
        // comparing the clicked view with the stored fields.
        ll_back.setOnClickListener(this);
        ll_learn.setOnClickListener(this);
        ll_free_gifts.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A view that matches no branch does nothing, so a new row needs its own field and its own
        // branch here.
        if (v == ll_back) {
            finish();
        } else if (v == ll_learn) {
            startActivity(new Intent(this, LearnSelectActivity.class));
        } else if (v == ll_free_gifts) {
            startActivity(new Intent(this, FreeGiftsActivity.class));
        }
    }
}
