/*
 * Pages through help images in a ViewPager. Left and right buttons move one page at a time and
 * wrap around at both ends. The page count comes from the adapter's images array, and viewPagerNum
 * holds only the target of the latest button step.
 */
package com.privavio.fyd.defpv.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.ui.adapter.HelpViewPagerAdapter;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rl_back;

    private ViewPager vp_bg_big;
    private LinearLayout ll_left;
    private LinearLayout ll_right;

    private HelpViewPagerAdapter helpViewPagerAdapter;

    int viewPagerNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);


        rl_back = findViewById(R.id.rl_back);
        vp_bg_big = findViewById(R.id.vp_bg_big);
        ll_left = findViewById(R.id.ll_left);
        ll_right = findViewById(R.id.ll_right);


        helpViewPagerAdapter = new HelpViewPagerAdapter(this);
        vp_bg_big.setAdapter(helpViewPagerAdapter);


        rl_back.setOnClickListener(this);
        ll_left.setOnClickListener(this);
        ll_right.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        if (v == rl_back) {
            finish();
        } else if (v == ll_left) {
            // Wrapping example with four images: left on page 0 jumps to page 3. Otherwise the
            // current item goes down by one.
            if (vp_bg_big.getCurrentItem() == 0) {
                viewPagerNum = helpViewPagerAdapter.images.length - 1;
            } else {
                viewPagerNum = vp_bg_big.getCurrentItem() - 1;
            }
            vp_bg_big.setCurrentItem(viewPagerNum);
        } else if (v == ll_right) {
            // With four images, right on page 3 returns to page 0. Otherwise the current item goes
            // up by one.
            if (vp_bg_big.getCurrentItem() == helpViewPagerAdapter.images.length - 1) {
                viewPagerNum = 0;
            } else {
                viewPagerNum = vp_bg_big.getCurrentItem() + 1;
            }
            vp_bg_big.setCurrentItem(viewPagerNum);
        }
    }


}
