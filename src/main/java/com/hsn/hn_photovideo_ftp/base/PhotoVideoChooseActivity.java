/*
 * Lists the album's photos or videos, from the phone folder or from the drone's TF card over FTP,
 * and opens the one tapped in a viewer. The two radio groups set isVideo and isCard, and each
 * change reloads. load fills the shared names list, which backs the adapter, through show. show
 * filters by extension and sorts newest first by the collected timestamps. Card listing and
 * downloading run on new threads that each open their own FTP connection via connect, then return
 * to the UI thread to update the list, open the file or show the error toast.
 */
package com.hsn.hn_photovideo_ftp.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.hsn.hn_photovideo_ftp.data.AppData;
import com.obdafen.hndevice.socket.HnTcp;
import com.privavio.fyd.defpv.R;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The album: photos and videos (two tabs) in the phone's album folder, newest first; with the extra
 * isTF also those on the drone's TF card, listed over FTP and downloaded into the FTP folder when chosen.
 */
public class PhotoVideoChooseActivity extends AppCompatActivity {
    /** The drone's FTP port: system property drone.ftp.port, default 21. */
    public static final int FTP_PORT = Integer.getInteger("drone.ftp.port", 21);

    /**
     * Backs the adapter directly, so it is changed only on the UI thread and each change is
     * followed by notifyDataSetChanged.
     */
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * isVideo selects the video tab and isCard the TF-card source; both start false, so the first
     * load shows phone photos.
     */
    private boolean isVideo, isCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_video_choose);
        // The TF-card choice only appears when the caller passed isTF true.
        findViewById(R.id.rb_tf).setVisibility(getIntent().getBooleanExtra("isTF", false) ? View.VISIBLE : View.GONE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        ListView lvFiles = findViewById(R.id.lv_files);
        lvFiles.setAdapter(adapter);
        // The position indexes the same list the adapter shows, so the tapped row and the chosen
        // name match.
        lvFiles.setOnItemClickListener((parent, view, position, id) -> choose(names.get(position)));
        ((RadioGroup) findViewById(R.id.rg_type)).setOnCheckedChangeListener((group, id) -> {
            isVideo = id == R.id.rb_video;
            load();
        });
        ((RadioGroup) findViewById(R.id.rg_source)).setOnCheckedChangeListener((group, id) -> {
            isCard = id == R.id.rb_tf;
            load();
        });
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        load();
    }

    /**
     * Phone files are read synchronously; the card is listed on a worker thread, so the list is
     * emptied first and old entries are not shown while it loads.
     */
    private void load() {
        if (!isCard) {
            Map<String, Long> found = new HashMap<>();
            File[] files = new File(AppData.Path_Photo_Video_Save).listFiles();
            if (files != null) {
                // Name to last-modified time in milliseconds, the sort key used by show.
                for (File f : files) found.put(f.getName(), f.lastModified());
            }
            show(found);
            return;
        }
        names.clear();
        adapter.notifyDataSetChanged();
        new Thread(() -> {
            try {
                FTPClient ftp = connect();
                Map<String, Long> found = new HashMap<>();
                for (FTPFile f : ftp.listFiles()) {
                    if (f.isFile()) found.put(f.getName(), f.getTimestamp().getTimeInMillis());
                }
                ftp.disconnect();
                runOnUiThread(() -> {
                    // The source may have been switched back to the phone while listing ran; then
                    // the card result is dropped rather than replacing the phone list.
                    if (isCard) show(found);
                });
            } catch (IOException e) {
                // Any connect, login or listing failure ends in the error toast, and the list
                // stays empty.
                failed();
            }
        }).start();
    }

    /** Shows the files of the current tab, newest first. */
    private void show(Map<String, Long> found) {
        names.clear();
        for (String name : found.keySet()) {
            // Photos are names ending .jpg, .jpeg or .png in any case; e.g. "IMG.JPG" lowercases
            // to "img.jpg" and matches, while "clip.mp4" only appears on the video tab.
            if (isVideo ? isVideo(name) : name.toLowerCase().matches(".*\\.(jpg|jpeg|png)")) names.add(name);
        }
        // Descending by timestamp: b sorts before a when b is newer, so times 100 and 200 are
        // shown as 200, 100.
        names.sort((a, b) -> Long.compare(found.get(b), found.get(a)));
        adapter.notifyDataSetChanged();
    }

    private void choose(String name) {
        // Phone files are opened in place; card files are first copied into the FTP folder and
        // opened from there.
        if (!isCard) {
            open(new File(AppData.Path_Photo_Video_Save, name));
            return;
        }
        new Thread(() -> {
            File file = new File(AppData.Path_FTP_Photo_Video_Save, name);
            // Creates the download folder on first use; mkdirs does nothing when it already
            // exists.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                FTPClient ftp = connect();
                // Binary mode keeps photo and video bytes unchanged, where FTP's default ASCII
                // type may rewrite line endings.
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                boolean done = ftp.retrieveFile(name, out);
                ftp.disconnect();
                // retrieveFile reports a server refusal by returning false rather than throwing;
                // this sends it down the same failure path, with the server's reply as the
                // message.
                if (!done) throw new IOException(ftp.getReplyString());
                runOnUiThread(() -> open(file));
            } catch (IOException e) {
                // Removes the partial or empty local copy so no incomplete file stays in the
                // download folder.
                file.delete();
                failed();
            }
        }).start();
    }

    private void open(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the extension via isVideo, so a video or an image viewer is
        // offered.
        intent.setDataAndType(Uri.fromFile(file), isVideo(file.getName()) ? "video/*" : "image/*");
        startActivity(intent);
    }

    private void failed() {
        runOnUiThread(() -> Toast.makeText(this, R.string.album_tf_error, Toast.LENGTH_SHORT).show());
    }

    /**
     * Extension test shared by the tab filter and open: mp4, avi, mov or 3gp, case-insensitive.
     */
    private static boolean isVideo(String name) {
        return name.toLowerCase().matches(".*\\.(mp4|avi|mov|3gp)");
    }

    private static FTPClient connect() throws IOException {
        FTPClient ftp = new FTPClient();
        // Five seconds for the TCP connect, so an absent drone fails into the error toast instead
        // of hanging.
        ftp.setConnectTimeout(5000);
        ftp.connect(HnTcp.DEVICE_HOST, FTP_PORT);
        // Anonymous login with an empty password; on refusal the connection is closed before
        // throwing, so callers only disconnect after a successful connect.
        if (!ftp.login("anonymous", "")) {
            ftp.disconnect();
            throw new IOException(ftp.getReplyString());
        }
        // Passive mode has the client open the data connections to the server, for both listing
        // and retrieving.
        ftp.enterLocalPassiveMode();
        return ftp;
    }
}
