/*
 * Pager adapter that shows the help images in array order, one stretched ImageView per page.
 */
package com.privavio.fyd.defpv.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privavio.fyd.defpv.R;

/**
 * One full-page image per help page.
 */
public class HelpViewPagerAdapter extends PagerAdapter {

    private Context context;

    /**
     * The page count and order come from this array.
     */
    public int[] images = {R.mipmap.help_1, R.mipmap.help_2, R.mipmap.help_3, R.mipmap.help_4, R.mipmap.help_5};

    public HelpViewPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(images[position]);
        container.addView(imageView);
        // The view itself is returned as the page key, which is why isViewFromObject compares by
        // identity.
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are not cached here; a page scrolled back into range gets a new ImageView.
        container.removeView((View) object);
    }
}
