/*
 * Recycler adapter that lists tracks as DouYingDate items. A tap records the row in
 * DouYingActivity.isDouYingFlag and calls playMusic. playMusic tears down the previous
 * AudioDecoder, writes the tapped raw resource to one fixed file and starts a new decoder on it.
 */
package com.privavio.fyd.defpv.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdafen.hndevice.AudioDecoder;
import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.data.AppData;
import com.privavio.fyd.defpv.data.DouYingDate;
import com.privavio.fyd.defpv.ui.activity.DouYingActivity;
import com.privavio.fyd.defpv.utils.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The tracks, name and seconds. A tap chooses the track and plays it as a preview.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private Context context;
    private List<DouYingDate> list;

    public AudioDecoder audioDecoder;

    /**
     * list is a raw List; its items must be DouYingDate, or onBindViewHolder throws a
     * ClassCastException.
     */
    public RecyclerViewAdapter(Context context, List list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_douying, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DouYingDate date = list.get(position);
        holder.tv_music_name.setText(date.musicName);
        holder.tv_music_time.setText(context.getString(R.string.music_seconds, date.musicTime));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, since items can
                // move after the row was bound.
                DouYingActivity.isDouYingFlag = holder.getAdapterPosition();
                playMusic(list.get(DouYingActivity.isDouYingFlag).rawResrc);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Stops the playing preview and plays the raw track, copied to a file because the decoder takes a path.
     */
    private void playMusic(int raw) {
        // The old listener is cleared first so the replaced decoder reports nothing more; then its
        // worker is released and playback is stopped.
        if (audioDecoder != null) {
            audioDecoder.audioListener = null;
            audioDecoder.mWorker.release();
            audioDecoder.stop();
            audioDecoder = null;
        }
        // Every preview reuses this one file name, so the previous file is deleted before the new
        // bytes are written.
        String path = AppData.Path_H264_Save + "/previewMusic.aac";
        try (InputStream ins = context.getResources().openRawResource(raw)) {
            // The buffer is sized by available() and filled by a single read.
            byte[] bytes = new byte[ins.available()];
            ins.read(bytes);
            UIUtils.deleteFile(path);
            UIUtils.write(path, bytes, 0, bytes.length);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure no decoder starts, and the old one has already been stopped, so nothing
            // plays.
            return;
        }
        audioDecoder = new AudioDecoder(path);
        audioDecoder.start();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_music_name;
        TextView tv_music_time;

        ViewHolder(View itemView) {
            super(itemView);
            tv_music_name = itemView.findViewById(R.id.tv_music_name);
            tv_music_time = itemView.findViewById(R.id.tv_music_time);
        }
    }
}
