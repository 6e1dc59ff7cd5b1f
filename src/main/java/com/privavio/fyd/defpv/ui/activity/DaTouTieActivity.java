/*
 * Shows a list whose rows come from DaTouTieAdapter, which is given only this activity as its
 * context. A tap on the back row closes the screen.
 */
package com.privavio.fyd.defpv.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.ui.adapter.DaTouTieAdapter;

public class DaTouTieActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout ll_back;

    private ListView lv_datoutie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_da_tou_tie);

        ll_back = findViewById(R.id.ll_back);
        lv_datoutie = findViewById(R.id.lv_datoutie);

        ll_back.setOnClickListener(this);

        // No data list is passed in here; the adapter receives nothing but this context.
        DaTouTieAdapter adapter = new DaTouTieAdapter(this);
        lv_datoutie.setAdapter(adapter);


    }

    @Override
    public void onClick(View v) {
        if (v == ll_back){
            finish();
        }
    }
}
