/*
 * Start screen that reads saved flags, requests runtime permissions and creates the media folders.
 * It also sets up the UDP manager and HnDevice connections, and routes its buttons to help,
 * settings, support chat and MainActivity. The isDinggao switch is stored both in a static field
 * and in preferences, and its image is redrawn in onResume and on the first window focus.
 * onDestroy shuts the network setup down, so those connections last as long as this activity. A
 * warranty prompt appears on the first three creations.
 */
package com.privavio.fyd.defpv.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdafen.hndevice.HnDevice;
import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.ble.BleHelper;
import com.privavio.fyd.defpv.data.AppData;
import com.privavio.fyd.defpv.udp.UDPManger;
import com.privavio.fyd.defpv.utils.SharedPreferencesUtil;

import java.io.File;
import java.util.Locale;

public class LauncherActivity extends AppCompatActivity {
    private static final String TAG = "CC_LauncherActivity";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * verifyStoragePermissions requests all of these as a single batch whenever any one of them is
     * missing.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Static, so other screens read the same value. It is persisted under AppData.SP_SAVE_DINGGAO.
     */
    public static boolean isDinggao = false;
    Handler handler = new Handler();
    RelativeLayout mRedinggao;
    /**
     * Makes onWindowFocusChanged draw the switch image on the first focus gain only.
     */
    boolean isfirst = true;
    private HnDevice hnDevice;
    private BleHelper bleHelper;
    private Locale locale;
    private ImageView iv_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        mRedinggao = findViewById(R.id.swtichbtn);
        // The default is true, so with nothing stored the switch starts on.
        isDinggao = (boolean) SharedPreferencesUtil.getData(AppData.SP_SAVE_DINGGAO, true);

        // Loaded here into SettingsActivity's static field so it holds the saved value before that
        // screen opens. The default is false.
        SettingsActivity.isRight = (boolean) SharedPreferencesUtil.getData("isRight", false);

        TextView verso_name = findViewById(R.id.verso_name);
        verso_name.setText("V " + getVerName());
        // The permission request is asynchronous, so the setup below runs without waiting for the
        // user's answer.
        verifyStoragePermissions(LauncherActivity.this);

        mRedinggao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first, then the image is drawn and the new state saved, so
                // the field, the image and the stored value agree.
                isDinggao = !isDinggao;
                if (isDinggao) {
                    mRedinggao.setBackgroundResource(R.mipmap.aiswtichopen);
                    SharedPreferencesUtil.putData(AppData.SP_SAVE_DINGGAO, true);

                } else {
                    mRedinggao.setBackgroundResource(R.mipmap.aiswtichoclose);
                    SharedPreferencesUtil.putData(AppData.SP_SAVE_DINGGAO, false);
                }
            }
        });

        TextView jc_help = findViewById(R.id.jc_help);
        ImageView jc_start = findViewById(R.id.jc_start);

        jc_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(intent);
            }
        });
        jc_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isStart is true only after onResume and is cleared by the first tap. Repeated
                // taps therefore open one MainActivity until this screen resumes again.
                if (isStart) {
                    isStart = false;
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                }
            }
        });

        TextView jc_settings = findViewById(R.id.jc_setttings);
        jc_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebsiteSelectActivity.class);
                startActivity(intent);
            }
        });

        createPath();

        // On Android N and later the first entry of the user's locale list decides; earlier
        // versions use the default locale. Only the language code is compared.
        String language = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? LocaleList.getDefault().get(0) : Locale.getDefault()).getLanguage();

        iv_tip = findViewById(R.id.iv_tip);
        // Languages not listed fall through to default and keep the image set by the layout.
        switch (language) {
            case "de":
                iv_tip.setImageResource(R.mipmap.tip_window_de);
                break;
            case "zh":
                iv_tip.setImageResource(R.mipmap.tip_window_zh);
                break;
            case "ja":
                iv_tip.setImageResource(R.mipmap.tip_window_ja);
                break;
            default:

                break;
        }

        findViewById(R.id.iv_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String textMessage = "";
                String webAddress = "";
                String negetiveString = "";
                String positiveString = "";
                // German gets its own strings; every other language gets the English ones.
                if (!language.equals("de")) {
                    // Html.fromHtml below renders this markup as black text with a bold first
                    // line.
                    textMessage = "<font color='#000000'><b>You are connecting with our customer support agent.<br/></b></font>" +
                            "<font color='#000000'>In order to save your time, please call us or contact us via Live Chat during our working hours." +
                            "<br/>US＆CA 4:30 PM to 12:00 PM(PST)" + "<br/>DE＆UK 6:00 AM to 3:00 PM(GMT)" +
                            "<br/>You can also send an email at any time, we will reply to you within 24hours.</font>";

                    webAddress = "https://webchat.7moor.com/wapchat.html?accessId=YOUR_ACCESS_ID&fromUrl=http://app-en.example&urlTitle=App EN AS&language=EN&otherParams={\"peerId\":\"YOUR_PEER_ID\"}";
                    negetiveString = "OK";
                    positiveString = "CANCEL";
                } else if (language.equals("de")) {
                    textMessage = "<font color='#000000'><b>Sie haben unseren Kundenberater verbunden.<br/></b></font>" +
                            "<font color='#000000'>Um Ihre Zeit zu sparen, kontaktieren Sie uns während unserer Geschäftszeiten per Live-Chat." +
                            "<br/>USA＆CA 16:30 Uhr bis 12:00 Uhr (PST)" + "<br/>DE＆UK 6:00 bis 15:00 Uhr (GMT)" +
                            "<br/>Sie können auch jederzeit eine E-Mail senden, wir werden Ihnen innerhalb von 24 Stunden antworten.</font>";

                    webAddress = "https://webchat.7moor.com/wapchat.html?accessId=YOUR_ACCESS_ID&fromUrl=http://app-de.example&urlTitle=App DE AS&language=EN&otherParams={\"peerId\":\"YOUR_PEER_ID\"}";
                    negetiveString = "OK";
                    positiveString = "STORNIEREN";
                }
                // A separate copy is needed because the lambda may capture only effectively final
                // locals, and webAddress is reassigned above.
                String finalWebAddress = webAddress;
                // The negative button, labelled OK, opens the chat address through ACTION_VIEW.
                // The positive button, labelled CANCEL or STORNIEREN, has no listener and only
                // dismisses the dialog.
                new AlertDialog.Builder(LauncherActivity.this)
                        .setMessage(Html.fromHtml(textMessage))
                        .setNegativeButton(negetiveString, (dialog, which) -> jumpToTheWeb(finalWebAddress)).setPositiveButton(positiveString, null).show();
            }
        });

        findViewById(R.id.iv_tip_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.rl_tip).setVisibility(View.GONE);
                // Saved as false, so later launches read false and start with the tip hidden.
                SharedPreferencesUtil.putData("isShowTip", false);
            }
        });

        // The default is true, so the tip appears on every launch until the user closes it once.
        boolean isShowTip = (boolean) SharedPreferencesUtil.getData("isShowTip", true);
        if (isShowTip) {
            findViewById(R.id.rl_tip).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_tip).setVisibility(View.GONE);
        }

        // 初始化UDPManger
        UDPManger.getUdpManger().initUDP(this);
        // 初始化设备
        hnDevice = HnDevice.getInstance();
        // TCP
        hnDevice.initTcp();
        // rtudp初始化
        hnDevice.initRtUdp(this);

        // Runs on every creation; the method itself decides whether the prompt is still due.
        showWarrantyDialog();
    }

    /**
     * Counts how often the prompt was shown, in the private "Warranty" preferences. With 0, 1 or 2
     * stored it shows the prompt and saves the count plus one; with 3 stored it returns at once.
     * The count goes up when the prompt is shown, not when the user answers it, and apply writes
     * it asynchronously.
     */
    private void showWarrantyDialog() {
        SharedPreferences start_state_sharedPreferences = getSharedPreferences("Warranty", MODE_PRIVATE);
        int num_of_dialog = start_state_sharedPreferences.getInt("num_of_warranty_dialog", 0);
        if (num_of_dialog >= 3) return;
        new AlertDialog.Builder(this)
                .setMessage("EXTEND PRODUCT WARRANTY TO 90 DAYS!")
                .setNegativeButton("OK", (dialog, which) -> jumpToTheWeb()).setPositiveButton("CANCEL", null).show();
        SharedPreferences.Editor edit = start_state_sharedPreferences.edit();
        edit.putInt("num_of_warranty_dialog", ++num_of_dialog);
        edit.apply();
    }

    /**
     * Fixed-address variant used by the warranty prompt; the overload below opens an address the
     * caller passes. Both pass the URI to an app that handles ACTION_VIEW, and startActivity
     * throws if no such app exists.
     */
    private void jumpToTheWeb() {
        Uri uri = Uri.parse("https://webchat.7moor.com/pcwebchat.html?accessId=YOUR_ACCESS_ID&urlTitle=Shop&fromUrl=http%3A%2F%2Fwww.shop.example%2F&language=en&otherParams=%7B%7");
        startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }

    private void jumpToTheWeb(String webAddress) {
        Uri uri = Uri.parse(webAddress);
        startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }


    /**
     * Set again in every onResume and cleared by the start tap and by onDestroy.
     */
    public boolean isStart = false;

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        isStart = true;

        // Redraws the switch in case isDinggao, a static field, changed while this screen was in
        // the background.
        if (isDinggao) {
            mRedinggao.setBackgroundResource(R.mipmap.aiswtichopen);
        } else {
            mRedinggao.setBackgroundResource(R.mipmap.aiswtichoclose);
        }
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        isStart = false;
        super.onDestroy();
        // The device and the UDP manager are shut down only here, matching their setup at the end
        // of onCreate.
        hnDevice.onDestroy();
        UDPManger.getUdpManger().stop();
    }

    /**
     * 是否定高
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // onResume also draws the switch; this draws it once more on the first focus gain.
        if (isfirst) {
            isfirst = false;
            if (isDinggao) {
                mRedinggao.setBackgroundResource(R.mipmap.aiswtichopen);
            } else {
                mRedinggao.setBackgroundResource(R.mipmap.aiswtichoclose);
            }
        }
    }

    /**
     * 获取版本名
     */
    public String getVerName() {
        // Returns an empty string when the package info is not found, so the label then reads "V "
        // alone.
        String verName = "";
        try {
            verName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Checks permissions in order until it finds one not granted, then requests the whole array
     * once and stops, so each call makes at most one request. If all are granted nothing happens.
     * Any exception is printed and swallowed.
     */
    public static void verifyStoragePermissions(Activity activity) {
        try {
            for (String permission : PERMISSIONS_STORAGE) {
                if (ActivityCompat.checkSelfPermission(activity, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                            REQUEST_EXTERNAL_STORAGE);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 文件申请回调接口
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The results are only passed on to the superclass; nothing here reacts to a grant or a
        // denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 创建相册和H264文件夹
    private void createPath() {
        // mkdirs also creates missing parent folders. Its result is not checked, and folders that
        // already exist are left as they are.
        File file_photo = new File(AppData.Path_Photo_Video_Save);
        if (!file_photo.exists()) {
            file_photo.mkdirs();
        }

        File file_h264 = new File(AppData.Path_H264_Save);
        if (!file_h264.exists()) {
            file_h264.mkdirs();
        }
    }

}
