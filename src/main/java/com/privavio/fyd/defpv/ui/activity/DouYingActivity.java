/*
 * Shows a horizontal list of fifteen bundled music clips under a two-tab header that switches
 * between that list and a placeholder for local music. onCreate combines three parallel static
 * arrays into DouYingDate items for RecyclerViewAdapter. When the screen leaves the foreground,
 * onPause tears down any audio decoder the adapter currently holds.
 */
package com.privavio.fyd.defpv.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.data.DouYingDate;
import com.privavio.fyd.defpv.ui.adapter.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class DouYingActivity extends BaseActivity implements View.OnClickListener {
    private Handler handler = new Handler();

    private LinearLayout ll_back;
    private RecyclerView recyclerview;

    private LinearLayout ll_music_choose;
    private TextView tv_musicsystem;
    private TextView tv_musiclocal;
    private TextView tv_comingsoon;

    private RecyclerViewAdapter adapter;

    public static int isDouYingFlag = -1;
    /**
     * Raw resource ids, matched by index with musicTime and musicName. Entry i of each of the
     * three arrays describes the same clip.
     */
    public static final int[] musicRaw = {
            R.raw.hsn1,
            R.raw.hsn2,
            R.raw.hsn3,
            R.raw.hsn4,
            R.raw.hsn5,
            R.raw.hsn6,
            R.raw.hsn7,
            R.raw.hsn8,
            R.raw.hsn9,
            R.raw.hsn10,
            R.raw.hsn11,
            R.raw.hsn12,
            R.raw.hsn13,
            R.raw.hsn14,
            R.raw.hsn15,
    };
    /**
     * One value per clip, copied into DouYingDate.musicTime. For example, index 0 pairs 27 with
     * the first raw id and the first name.
     */
    public static final int[] musicTime = {27, 20, 33, 28, 13, 45, 20, 19, 20, 33, 19, 20, 20, 19, 24};

    public static final String[] musicName = {"我们不一样", "天空之城", "远走高飞", "Always Online",
            "生僻字", "体面", "曾经的你", "优美的小调", "大海", "Friendships", "Honor", "Just One Last Dance",
            "Song Cry Girlz", "The Day You Went Away", "Yellow"};
    /**
     * Raw List that holds the DouYingDate items in array order. It is handed to the adapter, so
     * each item's position equals its array index.
     */
    List recyclerList = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_dou_ying2);
        ll_back = findViewById(R.id.ll_back);
        recyclerview = findViewById(R.id.recyclerview);

        ll_music_choose = findViewById(R.id.ll_music_choose);
        tv_musicsystem = findViewById(R.id.tv_musicsystem);
        tv_musiclocal = findViewById(R.id.tv_musiclocal);
        tv_comingsoon = findViewById(R.id.tv_comingsoon);

        ll_back.setOnClickListener(this);
        tv_musicsystem.setOnClickListener(this);
        tv_musiclocal.setOnClickListener(this);

        // The loop bound comes from musicName, so musicTime and musicRaw must be at least as long
        // or indexing throws. All three arrays hold 15 entries.
        for (int i = 0; i < musicName.length; i++) {
            DouYingDate date = new DouYingDate();
            date.musicName = musicName[i];
            date.musicTime = musicTime[i];
            date.rawResrc = musicRaw[i];
            recyclerList.add(date);
        }

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerview.setLayoutManager(manager);

        adapter = new RecyclerViewAdapter(this, recyclerList);
        recyclerview.setAdapter(adapter);
    }

    /**
     * 按钮事件
     */
    @Override
    public void onClick(View v) {
        if (v == ll_back) {
            finish();
        } else if (v == tv_musicsystem) {
            // Each tab swaps the header background to mark itself as selected. The system tab
            // shows the list and removes the placeholder with GONE.
            ll_music_choose.setBackgroundResource(R.mipmap.uav_music_title_1);
            recyclerview.setVisibility(View.VISIBLE);
            tv_comingsoon.setVisibility(View.GONE);
        } else if (v == tv_musiclocal) {
            ll_music_choose.setBackgroundResource(R.mipmap.uav_music_title_2);
            tv_comingsoon.setVisibility(View.VISIBLE);
            // INVISIBLE hides the list but keeps its layout space, unlike GONE on the placeholder
            // in the other tab.
            recyclerview.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        //释放资源
        if (adapter.audioDecoder != null) {
            adapter.audioDecoder.audioListener = null;
            adapter.audioDecoder.mWorker.release();
            adapter.audioDecoder.stop();
            adapter.audioDecoder = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
