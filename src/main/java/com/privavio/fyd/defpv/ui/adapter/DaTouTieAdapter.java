/*
 * List adapter that shows one image per entry of AppData.datoutieList, with a mark on the chosen
 * one. chooseNum is static, so the choice is shared by every instance and outlives the adapter.
 */
package com.privavio.fyd.defpv.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.data.AppData;

/**
 * The stickers of AppData.datoutieList. chooseNum is the chosen index, -1 for none.
 */
public class DaTouTieAdapter extends BaseAdapter {

    public static int chooseNum = -1;

    private Context context;

    public DaTouTieAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return AppData.datoutieList.length;
    }

    @Override
    public Object getItem(int position) {
        return AppData.datoutieList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled, so the image, the mark and the click listener are all set again
            // below for the row's current position.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_datoutie, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.iv_datoutie)).setImageResource(AppData.datoutieList[position]);
        convertView.findViewById(R.id.iv_choose).setVisibility(position == chooseNum ? View.VISIBLE : View.INVISIBLE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the chosen sticker again clears the choice.
                chooseNum = chooseNum == position ? -1 : position;
                // Rebinds the visible rows, so the previously chosen row loses its mark as the new
                // one gains it.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
