/*
 * Runs the main flight screen: it plays the device's live video and every 60 ms turns on-screen
 * sticks, trim bars, tilt, voice commands and drawn paths into CarProtocol fields sent over UDP
 * while control is on. HnDevice callbacks for device type, power, SD card errors and remote
 * shutter presses move onto the UI thread. Click handlers, the send timer and the sensor listener
 * share fields: isOff gates sending, isRight swaps stick roles, speed scales travel, and
 * mCarprotocol pulse fields are set to 1 and cleared by delayed posts. onCreate builds views and
 * video, onResume starts the send timer and places the rockers.
 */
package com.privavio.fyd.defpv.ui.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hsn.hn_photovideo_ftp.base.PhotoVideoChooseActivity;
import com.obdafen.hndevice.DeviceTypeEnum;
import com.obdafen.hndevice.DroneTypeEnum;
import com.obdafen.hndevice.HnDevice;
import com.obdafen.hndevice.HnDeviceInterface;
import com.obdafen.hndevice.ai.AiThread;
import com.obdafen.hndevice.opengles.view.BaseHnGlSurfaceView;
import com.obdafen.hndevice.opengles.view.h264.HnH264View;
import com.obdafen.hndevice.opengles.view.mjpeg.HnMjView;
import com.privavio.fyd.defpv.R;
import com.privavio.fyd.defpv.data.AppData;
import com.privavio.fyd.defpv.spekers.PocketSphinxPlugin;
import com.privavio.fyd.defpv.udp.CarProtocol;
import com.privavio.fyd.defpv.udp.UDPManger;
import com.privavio.fyd.defpv.ui.adapter.DaTouTieAdapter;
import com.privavio.fyd.defpv.ui.adapter.HueAdapter;
import com.privavio.fyd.defpv.ui.view.DarwView;
import com.privavio.fyd.defpv.ui.view.Myctrlbar;
import com.privavio.fyd.defpv.ui.view.RockerButton;
import com.privavio.fyd.defpv.ui.view.VerticalSeekBar;
import com.privavio.fyd.defpv.utils.SharedPreferencesUtil;
import com.privavio.fyd.defpv.utils.UIUtils;

import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener, DarwView.Listener {
    private static final String TAG = "CCC-MainActivity";
    /**
     * Screen-density factor written by getWindDisplay on every resume: 0.8 below 300 dpi,
     * otherwise 1. It is public and static, so it holds whatever value the last resume set.
     */
    public static float scale = 1;
    ImageButton mPictruebtn;
    ImageButton mVoidebtn;
    ImageView mPictrueorvoidebtn;
    ImageView mleftbtn1;
    ImageView mleftbtn2;
    ImageView mrightbtn1;
    ImageView mrightbtn2;
    ImageView mtopbtn1;
    ImageView mtopbtn2;
    TextView mSpeedbtn;
    TextView mOnorOff;
    ImageButton mupbtn;
    ImageButton mDownbtn;
    ImageButton mBackbtn;
    ImageButton mListstart;
    ImageView mVRbtn;
    ImageButton mvrbtn;
    ImageButton mvrbtn2;
    ImageView mrevbtn;
    ImageButton mroolbtn;
    ImageButton mdinggao;
    ImageView mNoheadbtn;
    ImageView mTuoluobtn;
    ImageView mRollbtn;
    ImageButton mStopbtn;
    LinearLayout mLineear;
    TextView connectext;
    LinearLayout mToplayout;
    LinearLayout mMidlayout;
    LinearLayout mFootlayout;
    LinearLayout mMainRelayout;
    RelativeLayout mRelayout1;
    RelativeLayout mRelayout2;
    /**
     * Floating sticks whose offsets, centred on 128, are read by the frame loop; whether each one
     * is visible decides if stick values or centred values are sent.
     */
    RockerButton mLeftRockerBtn;
    RockerButton mRightRockerBtn;
    ImageView mBg;
    TextView mtitle;
    TextView titleTip;
    ImageButton uav_hue;
    /**
     * Created on the main thread, so its posts run there; the send timer posts each frame build
     * through it, and the one-second resets of pulsed mCarprotocol fields are scheduled on it.
     */
    Handler mHandler = new Handler();
    private TextView tv_zoom;
    private ImageButton settings;
    /**
     * Posts the once-per-second recording counter and the 4-second timeout that disarms a roll.
     */
    Handler mHandler2 = new Handler();
    TextView textViewlog;
    /**
     * Trim bars read through getcutnum, where 10 is centre: mleftctrl1 trims rudder (aileron when
     * swapped), mRighttctrl1 elevator, and mRightctrl2 aileron (rudder when swapped).
     */
    Myctrlbar mleftctrl1;
    Myctrlbar mRighttctrl1;
    Myctrlbar mRightctrl2;
    /**
     * Starts true, so nothing is sent and most controls ignore input until onOrOffBtn or the
     * filter panel switches control on; frames are still built each tick but only sent while this
     * is false.
     */
    boolean isOff = true;
    /**
     * True while the mLineear panel opened by list_btn is showing; while it is, the toolbar is not
     * brought back by the on/off paths.
     */
    boolean isstart = false;
    /**
     * Whether the trim bars and their arrow buttons are shown; toggled by iv_duoji_kaiguan and
     * checked before leftbtn is shown again.
     */
    boolean isDuoJiShow = true;
    /**
     * Holds the state for the next press, so the first ai_nohead press sets b4 to 1 and the second
     * sets it back to 0.
     */
    boolean isnohead = true;
    /**
     * True while tilt input is active: the orientation listener is registered, the right rocker is
     * disabled, and frames take aileron and elevator from sensorX and sensorY when that rocker is
     * hidden.
     */
    boolean isgivter = false;
    /**
     * Index 0 to 2 into the stick scaling used by the send timer: 0.3, 0.6 and 1.0 of full travel
     * for aileron and elevator.
     */
    int speed = 0;
    Sensor mOrientation;
    MySensorEventListener mySensorEventListener;
    PocketSphinxPlugin mpockets;
    ImageView iv_duoji_kaiguan;
    DarwView mydarw;
    private SensorManager mSensorManager;
    /**
     * A second main-thread handler for the AI photo loop, hiding the voice title, the rocker
     * layout pass in onResume and the recording stop delay.
     */
    private final Handler handler = new Handler();
    //小车协议
    CarProtocol mCarprotocol = new CarProtocol();
    /**
     * One-shot guard so onWindowFocusChanged applies saved trims and stick types only on the first
     * focus gain.
     */
    boolean misfrist = true;
    //绘制按钮 可以绘制控制飞机的飞行路线
    boolean misdarwmodel = false;
    //语音指令按钮 可以语音说出飞行指令
    boolean misspker = false;
    /**
     * Set by roolcbtn; while true, the next frame in which the visible right stick passes ±0.75 on
     * an axis starts a roll. Cleared when a roll starts or after 4 seconds.
     */
    boolean mBegainTrun = false;
    /**
     * True for the 300 ms of a roll; each frame then forces aileron or elevator to a full end
     * value chosen by forword.
     */
    boolean mstartTrun = false;
    /**
     * Roll direction taken from the right stick: 0 none, 1 and 2 from x past +0.75 and -0.75, 3
     * and 4 from y past +0.75 and -0.75.
     */
    int forword = 0;
    /**
     * mCountTimeTask drives the recording counter and mSendTimer the frame loop; each is cancelled
     * and replaced rather than reused, since a cancelled java.util.Timer cannot be scheduled
     * again.
     */
    public Timer mCountTimeTask;
    public Timer mSendTimer;
    private RelativeLayout ll_rockerbutton_left;
    private RelativeLayout ll_rockerbutton_right;
    private RelativeLayout ll_rockerbutton_left2;
    private RelativeLayout ll_rockerbutton_right2;
    private LinearLayout leftbtn;
    /**
     * This bar sets the duoji byte in every frame.
     */
    private Myctrlbar mtrl_left;
    /**
     * Both are reread from preferences on every resume. isRight swaps which rocker drives which
     * axes and where the rocker panels sit; isSave enables storing speed and trim positions.
     */
    boolean isRight = false, isSave = false;
    ImageView iv_dianchi;
    ImageView iv_wifi_state;
    private ImageButton mBtnImageDarwBtn;
    private ImageButton mBtnImageVoiceBtn;
    LinearLayout dialog_gesture;
    private TextView tvCancel;
    private TextView tvConfirm;
    ImageView iv_photo_datoutie;
    public ImageView iv_photo;
    private ImageButton uav_datoutie;
    private ImageButton uav_douying;
    private TextView tv_douying;
    LinearLayout ll_douying;
    TextView btn_ll_top_2;
    LinearLayout ll_top_2;
    /**
     * Tracks up_btn presses only: false means the next press pulses b0, true means it pulses b1.
     * down_btn does not change it.
     */
    boolean isqifei = false;
    private RecyclerView recyclerview_hue;
    private HueAdapter hueAdapter;
    LinearLayout ll_hue;
    /**
     * True while the gesture AI thread and its 3-second photo loop run.
     */
    private boolean isAi = false;
    /**
     * Whether the second top row ll_top_2 is open.
     */
    private boolean isTop_2 = false;
    LinearLayout ll_left;
    LinearLayout ll_right;
    private FrameLayout frameLayout;
    /**
     * The video renderer, HnH264View or HnMjView; it also takes photos, records, and forwards
     * frames to the AI thread.
     */
    private BaseHnGlSurfaceView baseHnGlSurfaceView;
    ImageButton ib_surround;
    ImageButton ib_rotate;
    private RelativeLayout rl_zoom;
    ImageView iv_zoom_point;
    private VerticalSeekBar vertical_Seekbar;

    private HnDevice hnDevice;
    private ImageView iVPhotoTip;
    private ImageView ivVideoTip;
    private AiThread aiThread;
    private Toast mToastShort;
    private TextView modesize;
    private TextView mCountdown;
    /**
     * Makes the double onOrOffBtn call in onResume happen once per activity instance.
     */
    private boolean hideTheRocker = true;

    /**
     * Order matters: views are bound before the voice setup and device callbacks that use them,
     * and aiThread exists before initRtView because the surface's AI callback writes into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        initView();
        setupPocketSphinx();
        initHnDevice();
        aiThread = new AiThread(this);
        aiThread.initClassifier();
        initRtView();

        // Shows the same dialog as the wifiOccupy callback, checked here once at startup.
        if (hnDevice.isWifiOccupy()) {
            showWifiOccupyDialog();
        }

    }

    /**
     * Picks the renderer from the device type known now: H264 gets HnH264View and anything else
     * HnMjView, sized to fill frameLayout. If the type changes later, deviceTypeCallBack rebuilds
     * the view through this method.
     */
    private void initRtView() {
        Log.d(TAG, "DeviceTypeEnum: " + hnDevice.getDeviceType().toString());
        if (hnDevice.getDeviceType() == DeviceTypeEnum.H264) {
            baseHnGlSurfaceView = new HnH264View(this);
        } else {
            baseHnGlSurfaceView = new HnMjView(this);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        baseHnGlSurfaceView.setLayoutParams(layoutParams);
        frameLayout.addView(baseHnGlSurfaceView, layoutParams);
        iv_photo.setVisibility(View.GONE);
        // Each frame bitmap replaces aiThread.bitmap, so the AI thread only sees the latest frame;
        // nothing is queued.
        baseHnGlSurfaceView.setAiInterface(bitmap -> {
            aiThread.bitmap = bitmap;
        });


    }

    /**
     * Registers one callback object on the HnDevice singleton. Every callback wraps its work in
     * runOnUiThread, which runs it at once on the UI thread or posts it there otherwise, because
     * each one touches views or the surface.
     */
    private void initHnDevice() {
        hnDevice = HnDevice.getInstance();
        hnDevice.setHnDeviceInterface(new HnDeviceInterface() {
            @Override
            public void deviceTypeCallBack() {
                runOnUiThread(() -> {
                    // Only the MJPEG-to-H264 case rebuilds: the old view is removed and a new
                    // HnH264View made before playback starts. In every other case playback just
                    // starts on the current view.
                    if (hnDevice.getDeviceType() == DeviceTypeEnum.H264 && baseHnGlSurfaceView instanceof HnMjView) {
                        frameLayout.removeView(baseHnGlSurfaceView);
                        baseHnGlSurfaceView = null;
                        initRtView();
                    }
                    baseHnGlSurfaceView.startPlay();
                });

            }

            @Override
            public void wifiOccupy() { //wifi被占用,显示占用dialog
                runOnUiThread(() -> showWifiOccupyDialog());
            }

            @Override
            public void sdCardFormatError() {
                runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.sdcarderror)
                        .setPositiveButton(R.string.ok, null)
                        .show()
                );
            }

            @Override
            public void sdCardIsFull() {
                runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.sdcardfull)
                        .setPositiveButton(R.string.ok, null)
                        .show()
                );
            }

            @Override
            public void remoteControlTakePhoto() {
                // Remote shutter and record buttons go through the same paths as the on-screen
                // ones, so the connection check and the 3-second stop delay apply to them too.
                runOnUiThread(() -> takePhoto(false));
            }

            @Override
            public void remoteControlRecording() {
                runOnUiThread(() -> isRecoding());
            }

            @Override
            public void powerAndWifiPowerCallback(int power, int wifiPower) {
                runOnUiThread(() -> {
                    setPowerAndWifiPower(power, wifiPower);
                });
            }

        });

    }

    /**
     * The only button closes every activity in the task, asks ActivityManager to restart the
     * package and ends the process, so the app cannot continue past this dialog.
     */
    private void showWifiOccupyDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(R.string.zhanyong)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    finishAffinity();
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    am.restartPackage(getPackageName());
                    System.exit(0);
                }).show();
    }


    /**
     * Binds every view, routes clicks to onClick, the two rocker panels to OnTouch, and the voice
     * and draw buttons to their own listeners, then restores speed and reads
     * LauncherActivity.isDinggao from preferences.
     */
    private void initView() {
        tvCancel = findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(this);
        tvConfirm = findViewById(R.id.tvConfirm);
        tvConfirm.setOnClickListener(this);
        dialog_gesture = findViewById(R.id.dialog_gesture);

        iVPhotoTip = findViewById(R.id.iVPhotoTip);
        ivVideoTip = findViewById(R.id.ivVideoTip);

        ll_left = findViewById(R.id.ll_left);
        // Returning true consumes every touch on these side panels so it does not reach views
        // beneath them.
        ll_left.setOnTouchListener((view, motionEvent) -> true);
        ll_right = findViewById(R.id.ll_right);
        ll_right.setOnTouchListener((view, motionEvent) -> true);
        frameLayout = findViewById(R.id.frameLayout);
        iv_photo = findViewById(R.id.iv_photo);
        ib_surround = findViewById(R.id.ib_surround);
        ib_surround.setOnClickListener(this);
        ib_rotate = findViewById(R.id.ib_rotate);
        ib_rotate.setOnClickListener(this);

        //绘制按钮 绘制飞机路线控制飞机的图形
        mBtnImageDarwBtn = findViewById(R.id.darwline);
        //语音按钮 绘制控制飞机语音识别的图形
        mBtnImageVoiceBtn = findViewById(R.id.voicebtn);
        mydarw = findViewById(R.id.Darwbg);
        mydarw.setListener(this);
        //标题 用于显示语音识别的标题文字
        mtitle = findViewById(R.id.title);
        titleTip = findViewById(R.id.titleTip);
        //背景 用于控制图形的背景图片
        mBg = findViewById(R.id.iv_beijing);
        mtopbtn1 = findViewById(R.id.up_c);
        mtopbtn2 = findViewById(R.id.down_c);
        mleftbtn1 = findViewById(R.id.left_c);
        mleftbtn2 = findViewById(R.id.leftd_c);
        mrightbtn1 = findViewById(R.id.right_c);
        mrightbtn2 = findViewById(R.id.rightd_c);
        mySensorEventListener = new MySensorEventListener();
        mroolbtn = findViewById(R.id.roolcbtn);
        mdinggao = findViewById(R.id.dinggao);
        mrevbtn = findViewById(R.id.recbtn);
        mLineear = findViewById(R.id.btnvir);
        mRelayout1 = findViewById(R.id.layoutsrv1);
        mRelayout2 = findViewById(R.id.layoutsrv2);
        mMainRelayout = findViewById(R.id.mainlayout);
        mMidlayout = findViewById(R.id.mid_layout);
        mFootlayout = findViewById(R.id.foot_layout);
        mLeftRockerBtn = findViewById(R.id.m_leftrockerbutton);
        mRightRockerBtn = findViewById(R.id.m_rightrockerbutton);
        mToplayout = findViewById(R.id.topbtn);
        mToplayout.setOnTouchListener((v, event) -> true);
        mBackbtn = findViewById(R.id.back_btn);
        mPictruebtn = findViewById(R.id.picture_btn);
        mVoidebtn = findViewById(R.id.voide_btn);
        mPictrueorvoidebtn = findViewById(R.id.voidepictrue_btn);
        mSpeedbtn = findViewById(R.id.farm);
        mOnorOff = findViewById(R.id.onoroff_btn);
        mListstart = findViewById(R.id.list_btn);
        mupbtn = findViewById(R.id.up_btn);
        mVRbtn = findViewById(R.id.vr_btn);
        mNoheadbtn = findViewById(R.id.ai_nohead);
        mStopbtn = findViewById(R.id.ai_stop);
        mTuoluobtn = findViewById(R.id.gurty2);
        mRollbtn = findViewById(R.id.tuoluo1);
        mDownbtn = findViewById(R.id.down_btn);
        mvrbtn = findViewById(R.id.vr_btn1);
        mvrbtn2 = findViewById(R.id.vr_btn2);
        uav_hue = findViewById(R.id.uav_hue);
        textViewlog = findViewById(R.id.logtext);
        mleftctrl1 = findViewById(R.id.mtrl2);
        mRighttctrl1 = findViewById(R.id.mtrl);
        mRightctrl2 = findViewById(R.id.mtrl3);
        mCountdown = findViewById(R.id.countdown);
        modesize = findViewById(R.id.modesize);
        ll_rockerbutton_left = findViewById(R.id.ll_rockerbutton_left);
        ll_rockerbutton_right = findViewById(R.id.ll_rockerbutton_right);
        ll_rockerbutton_left2 = findViewById(R.id.ll_rockerbutton_left2);
        ll_rockerbutton_right2 = findViewById(R.id.ll_rockerbutton_right2);
        iv_dianchi = findViewById(R.id.iv_dianchi);
        iv_wifi_state = findViewById(R.id.iv_wifi_state);
        iv_duoji_kaiguan = findViewById(R.id.iv_duoji_kaiguan);
        leftbtn = findViewById(R.id.leftbtn);
        mtrl_left = findViewById(R.id.mtrl_left);
        uav_datoutie = findViewById(R.id.uav_datoutie);
        uav_douying = findViewById(R.id.uav_douying);
        iv_photo_datoutie = findViewById(R.id.iv_photo_datoutie);
        tv_douying = findViewById(R.id.tv_douying);
        ll_douying = findViewById(R.id.ll_douying);
        ll_top_2 = findViewById(R.id.ll_top_2);
        btn_ll_top_2 = findViewById(R.id.btn_ll_top_2);

        recyclerview_hue = findViewById(R.id.recyclerview_hue);
        ll_hue = findViewById(R.id.ll_hue);
        rl_zoom = findViewById(R.id.rl_zoom);
        iv_zoom_point = findViewById(R.id.iv_zoom_point);
        vertical_Seekbar = findViewById(R.id.vertical_Seekbar);

        tv_zoom = findViewById(R.id.tv_zoom);
        settings = findViewById(R.id.settings);

        mBackbtn.setOnClickListener(this);
        mPictruebtn.setOnClickListener(this);
        mVoidebtn.setOnClickListener(this);
        mPictrueorvoidebtn.setOnClickListener(this);
        mSpeedbtn.setOnClickListener(this);
        mOnorOff.setOnClickListener(this);
        mListstart.setOnClickListener(this);
        mupbtn.setOnClickListener(this);
        mVRbtn.setOnClickListener(this);
        mNoheadbtn.setOnClickListener(this);
        mStopbtn.setOnClickListener(this);
        mTuoluobtn.setOnClickListener(this);
        mRollbtn.setOnClickListener(this);
        mDownbtn.setOnClickListener(this);
        mvrbtn.setOnClickListener(this);
        mvrbtn2.setOnClickListener(this);
        mrevbtn.setOnClickListener(this);
        mroolbtn.setOnClickListener(this);
        mdinggao.setOnClickListener(this);
        mtopbtn1.setOnClickListener(this);
        mtopbtn2.setOnClickListener(this);
        mleftbtn1.setOnClickListener(this);
        mleftbtn2.setOnClickListener(this);
        mrightbtn1.setOnClickListener(this);
        mrightbtn2.setOnClickListener(this);
        modesize.setOnClickListener(this);
        iv_duoji_kaiguan.setOnClickListener(this);
        uav_douying.setOnClickListener(this);
        uav_datoutie.setOnClickListener(this);
        ll_douying.setOnClickListener(this);
        btn_ll_top_2.setOnClickListener(this);
        uav_hue.setOnClickListener(this);
        ll_hue.setOnClickListener(this);
        tv_zoom.setOnClickListener(this);
        settings.setOnClickListener(this);

        // Each rocker panel gets its own OnTouch instance; the listener tells them apart by
        // comparing the view it receives.
        ll_rockerbutton_left.setOnTouchListener(new OnTouch());
        ll_rockerbutton_right.setOnTouchListener(new OnTouch());

        // Speed is read only when saving is on, with 2 as default; otherwise it stays 0. A value
        // outside 0 to 2 leaves the layout's own background.
        isSave = (boolean) SharedPreferencesUtil.getData("isSave", false);
        if (isSave) {
            speed = (int) SharedPreferencesUtil.getData("speed", 2);
        }
        if (speed == 0) {
            mSpeedbtn.setBackgroundResource(R.mipmap.defpv_sudu_1);
        } else if (speed == 1) {
            mSpeedbtn.setBackgroundResource(R.mipmap.defpv_sudu_2);
        } else if (speed == 2) {
            mSpeedbtn.setBackgroundResource(R.mipmap.defpv_sudu_3);
        }
        // Read with true as default; it later decides rocker types, which take-off buttons show,
        // whether the left stick recentres on release and whether thrust is sent with the left
        // rocker hidden.
        LauncherActivity.isDinggao = (boolean) SharedPreferencesUtil.getData(AppData.SP_SAVE_DINGGAO, true);
        // Ignored while control is off. Turning voice on shows the title and tip, restarts the
        // 3-second hide of the title and starts listening; turning it off hides both and stops
        // listening.
        mBtnImageVoiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isOff) {
                    misspker = !misspker;
                    if (misspker == true) {
                        mtitle.setVisibility(View.VISIBLE);
                        titleTip.setVisibility(View.VISIBLE);
                        // Removing first means repeated toggles restart the 3-second window
                        // instead of stacking several hides.
                        handler.removeCallbacks(runnableOnSphinxShow);
                        handler.postDelayed(runnableOnSphinxShow, 3000);
                        start();
                        mtitle.setText("");
                        mBtnImageVoiceBtn.setBackgroundResource(R.mipmap.mic2);
                    } else {
                        mtitle.setVisibility(View.GONE);
                        titleTip.setVisibility(View.GONE);
                        stop();
                        mBtnImageVoiceBtn.setBackgroundResource(R.mipmap.mic);
                    }
                }
            }
        });

        // Ignored while control is off. Draw mode shows the draw view with an empty point list and
        // makes the right rocker invisible through alpha 0 while leaving it in place, since the
        // draw view steers it through onSelected and onmyStop. Leaving draw mode cancels the draw
        // view's own timer and recentres the rocker.
        mBtnImageDarwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isOff) {
                    misdarwmodel = !misdarwmodel;
                    if (misdarwmodel == true) {
                        mydarw.setVisibility(View.VISIBLE);
                        mydarw.mMypointList.clear();
                        mRightRockerBtn.setAlpha(0.0f);
                        mBtnImageDarwBtn.setBackgroundResource(R.mipmap.darw2);
                    } else {
                        mydarw.setVisibility(View.INVISIBLE);
                        mydarw.clancsendtimerTask();
                        mRightRockerBtn.setAlpha(1.0f);
                        mRightRockerBtn.setmOffsetx(0);
                        mRightRockerBtn.setmOffsety(0);
                        mBtnImageDarwBtn.setBackgroundResource(R.mipmap.draw1);
                    }
                }
            }
        });

    }

    /**
     * Dispatches every click registered with this activity by view id. Command buttons pulse
     * mCarprotocol fields, toggles flip a boolean and swap an icon, and screen launches are
     * refused while the surface is recording.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The icon and b4 are set from isnohead before it flips, so each press changes both
            // together.
            case R.id.ai_nohead:
                if (isnohead) {
                    mNoheadbtn.setBackgroundResource(R.mipmap.nohead2);
                    mCarprotocol.b4 = 1;
                } else {
                    mNoheadbtn.setBackgroundResource(R.mipmap.nohead1);
                    mCarprotocol.b4 = 0;
                }
                isnohead = !isnohead;
                break;
            case R.id.ai_stop:
                // Pulse: held at 1 for 1000 ms, so the 60 ms send loop carries it in about 16
                // frames before the delayed post clears it.
                mCarprotocol.b2 = 1;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCarprotocol.b2 = 0;
                    }
                }, 1000);
                break;
            case R.id.back_btn:
                // Leaving while recording is refused with a toast; otherwise the activity
                // finishes.
                if (baseHnGlSurfaceView != null && baseHnGlSurfaceView.isRecording) {
                    showToast(getString(R.string.stopvideo));
                    break;
                }
                finish();
                break;
            // Arrow views step the three trim bars: the left-right arrows act on mleftctrl1 and
            // mRightctrl2, the up-down arrows on mRighttctrl1.
            case R.id.leftd_c:
                mleftctrl1.setLeftorRight(false);
                break;
            case R.id.down_c:
                mRighttctrl1.setUporDown(false);
                break;
            case R.id.left_c:
                mleftctrl1.setLeftorRight(true);
                break;
            case R.id.right_c:
                mRightctrl2.setLeftorRight(true);
                break;
            case R.id.rightd_c:
                mRightctrl2.setLeftorRight(false);
                break;
            case R.id.up_c:
                mRighttctrl1.setUporDown(true);
                break;
            case R.id.farm:
                // Cycles 0, 1, 2 and back: from 2, speed becomes 3, which is reset to 0. The new
                // value is stored only while saving is on.
                speed++;
                if (speed > 2) {
                    speed = 0;
                }
                if (speed == 0) {
                    mSpeedbtn.setBackgroundResource(R.mipmap.defpv_sudu_1);
                } else if (speed == 1) {
                    mSpeedbtn.setBackgroundResource(R.mipmap.defpv_sudu_2);
                } else if (speed == 2) {
                    mSpeedbtn.setBackgroundResource(R.mipmap.defpv_sudu_3);
                }

                if (isSave) {
                    SharedPreferencesUtil.putData("speed", speed);
                }

                break;
            case R.id.gurty2:
                // Leaving tilt mode unregisters the listener, re-enables the right rocker and
                // recentres it; entering registers at game rate and disables the rocker so only
                // the sensor moves it. mSensorManager and mOrientation are set in onResume, which
                // has run before any click.
                if (isgivter) {
                    mSensorManager.unregisterListener(mySensorEventListener);
                    mRightRockerBtn.setEnabled(true);
                    mTuoluobtn.setBackgroundResource(R.mipmap.gurty2);
                    mRightRockerBtn.setmOffsetx(0);
                    mRightRockerBtn.setmOffsety(0);
                } else {
                    mSensorManager.registerListener(mySensorEventListener, mOrientation,
                            SensorManager.SENSOR_DELAY_GAME);
                    mRightRockerBtn.setEnabled(false);
                    mTuoluobtn.setBackgroundResource(R.mipmap.girty1);
                }
                isgivter = !isgivter;
                break;
            case R.id.picture_btn:
                takePhoto(false);
                break;
            case R.id.voide_btn:
                isRecoding();
                break;
            case R.id.voidepictrue_btn:
                if (baseHnGlSurfaceView != null && baseHnGlSurfaceView.isRecording) {
                    showToast(getString(R.string.stopvideo));
                    break;
                }
                Intent intent = new Intent(this, PhotoVideoChooseActivity.class);
                // The media browser is told whether the device has a TF card.
                intent.putExtra("isTF", hnDevice.isTfCard());
                startActivity(intent);
                break;
            case R.id.list_btn:
                Log.d("ccc", "onClick: list_btn");
                // Closing the mLineear panel brings back leftbtn in the swapped layout, only when
                // trims are shown and control is on, or the top toolbar in the normal layout, only
                // when control is on. Opening it hides whichever of the two belongs to the current
                // layout.
                if (isstart) {
                    mLineear.setVisibility(View.GONE);
                    if (isRight) {
                        if (isDuoJiShow && !isOff) {
                            leftbtn.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!isOff) {
                            mToplayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    mLineear.setVisibility(View.VISIBLE);
                    if (isRight) {
                        leftbtn.setVisibility(View.GONE);
                    } else {
                        mToplayout.setVisibility(View.GONE);
                    }
                }
                isstart = !isstart;
                break;
            case R.id.up_btn:
                // Alternates per press: the first pulses b0 for one second, the next pulses b1,
                // then b0 again.
                if (isqifei == false) {
                    isqifei = true;
                    mCarprotocol.b0 = 1;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCarprotocol.b0 = 0;
                        }
                    }, 1000);
                } else {
                    isqifei = false;
                    mCarprotocol.b1 = 1;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCarprotocol.b1 = 0;
                        }
                    }, 1000);
                }

                break;
            case R.id.down_btn:
                mCarprotocol.b1 = 1;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCarprotocol.b1 = 0;
                    }
                }, 1000);
                break;
            case R.id.vr_btn:
                // Enters split view: the bottom and main panels and the roll button are hidden
                // first, then the MJPEG view is switched by setIsVR(true) or the H264 renderer by
                // SplitScreen 2, and the two exit buttons appear.
                mFootlayout.setVisibility(View.INVISIBLE);
                mMainRelayout.setVisibility(View.GONE);
                mroolbtn.setVisibility(View.INVISIBLE);
                if (baseHnGlSurfaceView == null) {
                    return;
                }
                if (baseHnGlSurfaceView instanceof HnMjView) {
                    ((HnMjView) baseHnGlSurfaceView).setIsVR(true);
                } else if (baseHnGlSurfaceView instanceof HnH264View) {
                    ((HnH264View) baseHnGlSurfaceView).getChRender().SplitScreen = 2;
                }

                mvrbtn.setVisibility(View.VISIBLE);
                mvrbtn2.setVisibility(View.VISIBLE);

                break;
            // Either exit button returns to one picture through setIsVR(false) or SplitScreen 1
            // and brings back the main panel; the flight controls return only if control is on.
            case R.id.vr_btn1:
            case R.id.vr_btn2:
                if (baseHnGlSurfaceView == null) {
                    return;
                }
                if (baseHnGlSurfaceView instanceof HnMjView) {
                    ((HnMjView) baseHnGlSurfaceView).setIsVR(false);
                } else if (baseHnGlSurfaceView instanceof HnH264View) {
                    ((HnH264View) baseHnGlSurfaceView).getChRender().SplitScreen = 1;
                }
                mMainRelayout.setVisibility(View.VISIBLE);
                mvrbtn.setVisibility(View.GONE);
                mvrbtn2.setVisibility(View.GONE);
                if (!isOff) {
                    mroolbtn.setVisibility(View.VISIBLE);
                    mBtnImageVoiceBtn.setVisibility(View.VISIBLE);
                    mBtnImageDarwBtn.setVisibility(View.VISIBLE);
                    mFootlayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.roolcbtn:
                // Only while control is on. Arming posts a 4000 ms task that disarms, resets the
                // icon and clears forword; disarming by hand does the same at once.
                if (!isOff) {
                    mBegainTrun = !mBegainTrun;
                    if (mBegainTrun == true) {
                        mroolbtn.setBackgroundResource(R.mipmap.roolc1);
                        mHandler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBegainTrun = false;
                                mroolbtn.setBackgroundResource(R.mipmap.roolc2);
                                forword = 0;
                            }
                        }, 4000);
                    } else {
                        mroolbtn.setBackgroundResource(R.mipmap.roolc2);
                        forword = 0;
                    }
                }
                break;
            case R.id.dinggao:
                // With AI off the confirmation panel dialog_gesture is shown, and its tvConfirm
                // button starts the AI; with AI on this stops the thread and removes the pending
                // photo loop.
                if (isAi == false) {
                    dialog_gesture.setVisibility(View.VISIBLE);
                } else {
                    isAi = false;
                    mdinggao.setBackgroundResource(R.mipmap.uav_shoushi_f);
                    aiThread.stopRunning();
                    handler.removeCallbacks(runnableAi);
                }
                break;
            case R.id.recbtn:
                hnDevice.sendImageFlip();
                break;
            case R.id.iv_duoji_kaiguan:
                // Only while control is on; hides or shows the three trim bars and their six arrow
                // buttons together.
                if (!isOff) {
                    if (isDuoJiShow) {
                        isDuoJiShow = false;
                        iv_duoji_kaiguan.setBackgroundResource(R.mipmap.uav_duoji_f);
                        mleftctrl1.setVisibility(View.GONE);
                        mRightctrl2.setVisibility(View.GONE);
                        mrightbtn1.setVisibility(View.GONE);
                        mrightbtn2.setVisibility(View.GONE);
                        mleftbtn1.setVisibility(View.GONE);
                        mleftbtn2.setVisibility(View.GONE);
                        mRighttctrl1.setVisibility(View.GONE);
                        mtopbtn1.setVisibility(View.GONE);
                        mtopbtn2.setVisibility(View.GONE);
                    } else {
                        isDuoJiShow = true;
                        iv_duoji_kaiguan.setBackgroundResource(R.mipmap.uav_duoji_n);
                        mleftctrl1.setVisibility(View.VISIBLE);
                        mRightctrl2.setVisibility(View.VISIBLE);
                        mrightbtn1.setVisibility(View.VISIBLE);
                        mrightbtn2.setVisibility(View.VISIBLE);
                        mleftbtn1.setVisibility(View.VISIBLE);
                        mleftbtn2.setVisibility(View.VISIBLE);
                        mRighttctrl1.setVisibility(View.VISIBLE);
                        mtopbtn1.setVisibility(View.VISIBLE);
                        mtopbtn2.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.onoroff_btn:
                onOrOffBtn();
                break;
            case R.id.uav_datoutie:
                if (baseHnGlSurfaceView != null && baseHnGlSurfaceView.isRecording) {
                    showToast(getString(R.string.stopvideo));
                    break;
                }
                startActivity(new Intent(this, DaTouTieActivity.class));

                break;
            case R.id.uav_douying:
                if (baseHnGlSurfaceView != null && baseHnGlSurfaceView.isRecording) {
                    showToast(getString(R.string.stopvideo));
                    break;
                }
                startActivity(new Intent(this, DouYingActivity.class));

                break;
            case R.id.ll_douying:
                // Ignored while recording; otherwise clears the chosen soundtrack by setting
                // isDouYingFlag to -1, which stops onResume from showing it and recording from
                // playing it.
                if (baseHnGlSurfaceView != null && baseHnGlSurfaceView.isRecording) {
                    break;
                }
                ll_douying.setVisibility(View.INVISIBLE);
                DouYingActivity.isDouYingFlag = -1;
                break;

            case R.id.btn_ll_top_2:
                // Opening the second row also decides, from the drone type, whether the surround
                // and rotate buttons appear.
                if (isTop_2) {
                    isTop_2 = false;
                    ll_top_2.setVisibility(View.GONE);
                    btn_ll_top_2.setBackgroundResource(R.mipmap.ctrlbtn_f);
                } else {
                    isTop_2 = true;
                    ll_top_2.setVisibility(View.VISIBLE);
                    btn_ll_top_2.setBackgroundResource(R.mipmap.ctrlbtn_n);
                    showOrHideIcon();    //只有绕圈和旋转,只有绕核心飞机才有
                }
                break;
            case R.id.uav_hue:
                // Toggles the filter panel and in both cases switches control off: rockers, trim
                // bars, status icons, voice and draw modes are shut down as in onOrOffBtn, the off
                // command is sent and isOff is set to true directly.
                if (ll_hue.getVisibility() == View.VISIBLE) {
                    ll_hue.setVisibility(View.GONE);
                } else {
                    ll_hue.setVisibility(View.VISIBLE);
                    uav_hue.setBackgroundResource(R.mipmap.uav_lvjing_n);
                }
                mOnorOff.setText("OFF");
                mLeftRockerBtn.setVisibility(View.GONE);
                mRightRockerBtn.setVisibility(View.GONE);
                mFootlayout.setVisibility(View.INVISIBLE);
                mleftctrl1.setVisibility(View.GONE);
                mRightctrl2.setVisibility(View.GONE);
                mtopbtn1.setVisibility(View.GONE);
                mtopbtn2.setVisibility(View.GONE);
                mrightbtn1.setVisibility(View.GONE);
                mrightbtn2.setVisibility(View.GONE);
                mleftbtn1.setVisibility(View.GONE);
                mleftbtn2.setVisibility(View.GONE);
                iv_dianchi.setVisibility(View.GONE);
                iv_wifi_state.setVisibility(View.GONE);
                if (leftbtn.getVisibility() == View.VISIBLE) {
                    leftbtn.setVisibility(View.GONE);
                }
                mtitle.setVisibility(View.GONE);
                titleTip.setVisibility(View.GONE);
                stop();
                mBtnImageVoiceBtn.setBackgroundResource(R.mipmap.mic);
                mydarw.setVisibility(View.INVISIBLE);
                mydarw.clancsendtimerTask();
                mRightRockerBtn.setAlpha(1.0f);
                mRightRockerBtn.setmOffsetx(0);
                mRightRockerBtn.setmOffsety(0);
                mBtnImageDarwBtn.setBackgroundResource(R.mipmap.draw1);
                if (!isstart) {
                    mToplayout.setVisibility(View.INVISIBLE);
                }

                hnDevice.sendOpenFlightControl(false);
                isOff = true;
                break;
            case R.id.ll_hue:
                // A tap on the open filter panel closes it and switches control on as onOrOffBtn
                // does, sending the on command; a tap while it is hidden does nothing.
                if (ll_hue.getVisibility() == View.VISIBLE) {
                    ll_hue.setVisibility(View.GONE);
                    uav_hue.setBackgroundResource(R.mipmap.uav_lvjing_f);
                    isOff = false;
                    mOnorOff.setText("ON");
                    mLeftRockerBtn.setVisibility(View.VISIBLE);
                    mRightRockerBtn.setVisibility(View.VISIBLE);
                    mFootlayout.setVisibility(View.VISIBLE);
                    mleftctrl1.setVisibility(View.VISIBLE);
                    mRighttctrl1.setVisibility(View.VISIBLE);
                    mRightctrl2.setVisibility(View.VISIBLE);
                    mtopbtn1.setVisibility(View.VISIBLE);
                    mtopbtn2.setVisibility(View.VISIBLE);
                    mrightbtn1.setVisibility(View.VISIBLE);
                    mrightbtn2.setVisibility(View.VISIBLE);
                    mleftbtn1.setVisibility(View.VISIBLE);
                    mleftbtn2.setVisibility(View.VISIBLE);
                    mroolbtn.setVisibility(View.VISIBLE);
                    iv_dianchi.setVisibility(View.VISIBLE);
                    iv_wifi_state.setVisibility(View.VISIBLE);
                    mBtnImageVoiceBtn.setVisibility(View.VISIBLE);
                    mBtnImageDarwBtn.setVisibility(View.VISIBLE);
                    if (!isstart) {
                        mToplayout.setVisibility(View.VISIBLE);
                    }

                    if (isDuoJiShow) {
                        leftbtn.setVisibility(View.VISIBLE);
                    }

                    hnDevice.sendOpenFlightControl(true);
                }
                break;
            case R.id.ib_surround:
                surround();
                break;
            case R.id.ib_rotate:
                rotate();
                break;
            case R.id.settings:
                if (baseHnGlSurfaceView != null && baseHnGlSurfaceView.isRecording) {
                    showToast(getString(R.string.stopvideo));
                    break;
                }
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.tvCancel:
                dialog_gesture.setVisibility(View.GONE);
                break;
            case R.id.tvConfirm:
                // Starts the AI thread and the photo loop, which runs at once and then every 3
                // seconds.
                isAi = true;
                mdinggao.setBackgroundResource(R.mipmap.uav_shoushi_n);
                aiThread.start();
                handler.post(runnableAi);
                dialog_gesture.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Pulses b6 for one second with the pressed icon shown, then clears it and restores the icon.
     * A roll also raises b6, and whichever reset runs first clears it.
     */
    private void surround() {
        mCarprotocol.b6 = 1;
        ib_surround.setBackground(getResources().getDrawable(R.mipmap.surround_n));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCarprotocol.b6 = 0;
                ib_surround.setBackground(getResources().getDrawable(R.mipmap.surround_f));
            }
        }, 1000);
    }

    /**
     * Same one-second pulse pattern as surround, on b5.
     */
    private void rotate() {
        mCarprotocol.b5 = 1;
        ib_rotate.setBackground(getResources().getDrawable(R.mipmap.rotate_n));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCarprotocol.b5 = 0;
                ib_rotate.setBackground(getResources().getDrawable(R.mipmap.rotate_f));
            }
        }, 1000);
    }


    /**
     * Refuses with a toast while the device is not connected. When an overlay has been chosen
     * (chooseNum 0 or more), its drawable from AppData.datoutieList is decoded and passed with the
     * shot. Photos from the AI loop skip the toast and shutter sound.
     */
    private void takePhoto(boolean isAi) {
        if (!hnDevice.isConnect()) {
            Toast.makeText(this, R.string.connectinformation, Toast.LENGTH_SHORT).show();
            return;
        }

        Bitmap bitmapDaTouTie = null;
        if (DaTouTieAdapter.chooseNum > -1) {
            bitmapDaTouTie = BitmapFactory.decodeResource(getResources(), AppData.datoutieList[DaTouTieAdapter.chooseNum]);
        }
        baseHnGlSurfaceView.takePhoto(isAi, bitmapDaTouTie);
        if (!isAi) {
            Toast.makeText(this, R.string.takephoto, Toast.LENGTH_SHORT).show();
            UIUtils.shootSound(this);
        }
    }

    /**
     * Flips control on or off. Turning on shows the rockers, trims, status icons and voice and
     * draw buttons and sends the on command; turning off hides them, stops recognition and draw
     * mode, recentres the right rocker and sends the off command. isOff flips only at the end, so
     * both branches read the old value.
     */
    private void onOrOffBtn() {
        Log.d("ccc", "onClick: onoroff_btn");
        if (isOff) {
            mOnorOff.setBackgroundResource(R.mipmap.ison_n);
            mLeftRockerBtn.setVisibility(View.VISIBLE);
            mRightRockerBtn.setVisibility(View.VISIBLE);
            mFootlayout.setVisibility(View.VISIBLE);
            mleftctrl1.setVisibility(View.VISIBLE);
            mRighttctrl1.setVisibility(View.VISIBLE);
            mRightctrl2.setVisibility(View.VISIBLE);
            mtopbtn1.setVisibility(View.VISIBLE);
            mtopbtn2.setVisibility(View.VISIBLE);
            mrightbtn1.setVisibility(View.VISIBLE);
            mrightbtn2.setVisibility(View.VISIBLE);
            mleftbtn1.setVisibility(View.VISIBLE);
            mleftbtn2.setVisibility(View.VISIBLE);
            mroolbtn.setVisibility(View.VISIBLE);
            iv_dianchi.setVisibility(View.VISIBLE);
            iv_wifi_state.setVisibility(View.VISIBLE);
            mBtnImageVoiceBtn.setVisibility(View.VISIBLE);
            mBtnImageDarwBtn.setVisibility(View.VISIBLE);
            // The toolbar returns only when the mLineear panel is closed.
            if (!isstart) {
                mToplayout.setVisibility(View.VISIBLE);
            }

            hnDevice.sendOpenFlightControl(true);
        } else {
            mOnorOff.setBackgroundResource(R.mipmap.ison_f);
            mLeftRockerBtn.setVisibility(View.GONE);
            mRightRockerBtn.setVisibility(View.GONE);
            mleftctrl1.setVisibility(View.GONE);
            mRighttctrl1.setVisibility(View.GONE);
            mRightctrl2.setVisibility(View.GONE);
            mtopbtn1.setVisibility(View.GONE);
            mtopbtn2.setVisibility(View.GONE);
            mrightbtn1.setVisibility(View.GONE);
            mrightbtn2.setVisibility(View.GONE);
            mleftbtn1.setVisibility(View.GONE);
            mleftbtn2.setVisibility(View.GONE);
            iv_dianchi.setVisibility(View.GONE);
            iv_wifi_state.setVisibility(View.GONE);
            if (leftbtn.getVisibility() == View.VISIBLE) {
                leftbtn.setVisibility(View.GONE);
            }
            mtitle.setVisibility(View.GONE);
            titleTip.setVisibility(View.GONE);
            stop();
            mBtnImageVoiceBtn.setBackgroundResource(R.mipmap.mic);
            mydarw.setVisibility(View.INVISIBLE);
            mydarw.clancsendtimerTask();
            mRightRockerBtn.setAlpha(1.0f);
            mRightRockerBtn.setmOffsetx(0);
            mRightRockerBtn.setmOffsety(0);
            mBtnImageDarwBtn.setBackgroundResource(R.mipmap.draw1);
            if (!isstart) {
                mToplayout.setVisibility(View.INVISIBLE);
            }
            hnDevice.sendOpenFlightControl(false);
        }
        isOff = !isOff;
    }

    /**
     * Starts the frame loop: after 500 ms and then every 60 ms the Timer thread posts one build to
     * mHandler, so all view reads and mCarprotocol writes happen on the main thread. Any earlier
     * timer is cancelled first so only one loop feeds the protocol. Each build stores trims, turns
     * trims and sticks into 0–255 axis values, applies a pending roll, sets the bar angle and
     * sends the frame when control is on.
     */
    public void timersendTask() {
        clancsendtimerTask();
        mSendTimer = new Timer();
        mSendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With saving on, the three trim positions are written every frame, about
                        // 16 times a second.
                        if (isSave) {
                            SharedPreferencesUtil.putData("left1", mleftctrl1.getcutnum());
                            SharedPreferencesUtil.putData("right1", mRighttctrl1.getcutnum());
                            SharedPreferencesUtil.putData("right2", mRightctrl2.getcutnum());

                        }
                        // 微调档位换算为摇杆偏移量
                        int leftTrim=0,elevatorTrim=0,rightTrim=0;
                        // Trim steps are counted from 10, which gives 0. One step either way moves
                        // 5, and each further step moves 4 more: 11 gives 5, 12 gives 9, 13 gives
                        // 13, and 8 gives -9. leftTrim feeds rudder in the normal layout and
                        // aileron when the sticks are swapped.
                        if(mleftctrl1.getcutnum()!=9&&mleftctrl1.getcutnum()!=11){
                            // Bar 10 lands here and gives 0; below centre, bar 7 gives -3*4-1 =
                            // -13.
                            if(mleftctrl1.getcutnum()==10){
                                leftTrim=(mleftctrl1.getcutnum() - 10)*4;
                            }
                            else if(mleftctrl1.getcutnum() - 10>0){
                                leftTrim=(mleftctrl1.getcutnum() - 10)*4+1;
                            }
                            else leftTrim=(mleftctrl1.getcutnum() - 10)*4-1;
                        }else {
                            leftTrim=(mleftctrl1.getcutnum() - 10)*5;
                        }
                        // Inverted sign: elevatorTrim is 10 minus the step, so bar 11 gives -5,
                        // bar 12 gives -2*4-1 = -9 and bar 8 gives 9.
                        if(mRighttctrl1.getcutnum()!=9&&mRighttctrl1.getcutnum()!=11){
                            if(mRighttctrl1.getcutnum()==10){
                                elevatorTrim=(10-mRighttctrl1.getcutnum())*4;
                            }
                            else if(mRighttctrl1.getcutnum() - 10>0){
                                elevatorTrim=(10-mRighttctrl1.getcutnum())*4-1;
                            }
                            else elevatorTrim=(10-mRighttctrl1.getcutnum())*4+1;
                        }
                        else {
                            elevatorTrim=(10-mRighttctrl1.getcutnum())*5;
                        }
                        // This uses the same scale as the first bar. rightTrim feeds aileron in
                        // the normal layout and rudder when the sticks are swapped.
                        if(mRightctrl2.getcutnum()!=9&&mRightctrl2.getcutnum()!=11){
                            if(mRightctrl2.getcutnum()==10){
                                rightTrim=(mRightctrl2.getcutnum() - 10)*4;
                            }
                            else if(mRightctrl2.getcutnum() - 10>0){
                                rightTrim=(mRightctrl2.getcutnum() - 10)*4+1;
                            }
                            else rightTrim=(mRightctrl2.getcutnum() - 10)*4-1;
                        }
                        else {
                            rightTrim=(mRightctrl2.getcutnum() - 10)*5;
                        }
                        // speedrate stays 1 for any speed outside 0 to 2.
                        int rudder =0, aileron =0, thrust =0, elevator=0;
                        float speedrate=1f;
                        if (speed == 0) {
                            speedrate=0.3f;
                        } else if (speed == 1) {
                            speedrate=0.6f;
                        } else if (speed == 2) {
                            speedrate=1f;
                        }
                        // Swapped layout: thrust still comes from the left rocker's y, aileron
                        // from its x scaled by speed, and rudder from the right rocker's x. Thrust
                        // uses 0.9 of travel around 128, so offsets 0 and 255 give 12 and 242.
                        if (isRight) {
                            thrust = (int) ((mLeftRockerBtn.getmOffsety() - 128) * 0.9f + 128);
                            rudder = mRightRockerBtn.getmOffsetx();

                            // Dead zone: a rudder within 29 of centre snaps to 128 before scaling,
                            // so 150 becomes 128 while 160 stays and scales to 32*0.9+128 = 156.8,
                            // truncated to 156 plus trim.
                            if(Math.abs(rudder-128)<30){
                                rudder=128;
                            }
                            rudder = (int) ((rudder - 128) * 0.9f + 128 + rightTrim);
                            // At speed 0 an offset of 255 gives 127*0.3+128 = 166.1, so 166 plus
                            // trim, about 30 percent of travel.
                            aileron = (int) ((mLeftRockerBtn.getmOffsetx() - 128) * speedrate + 128 + leftTrim);
                        } else {
                            // Normal layout: the left rocker gives rudder from x, with the same
                            // dead zone, and thrust from y; the right rocker's x gives aileron
                            // scaled by speed. Left x 200 with bar 11 gives 72*0.9+128+5 = 197.8,
                            // truncated to 197.
                            rudder = mLeftRockerBtn.getmOffsetx();
                            if(Math.abs(rudder-128)<30){
                                rudder=128;
                            }
                            thrust = (int) ((mLeftRockerBtn.getmOffsety() - 128) * 0.9f + 128);
                            aileron = (int) ((mRightRockerBtn.getmOffsetx() - 128) * speedrate + 128 + rightTrim);
                            rudder = (int) ((rudder - 128) * 0.9f + 128 + leftTrim);
                        }
                        // Elevator comes from the right rocker's y in both layouts; at speed 2 an
                        // offset of 0 with bar 12 gives 0-128+128-9 = -9 before the clamp.
                        elevator = (int) ((mRightRockerBtn.getmOffsety() - 128) * speedrate + 128 + elevatorTrim);
                        // Rudder, aileron and elevator are clamped to 0–255 so each fits one
                        // unsigned byte as read back with & 0xff; -9 becomes 0.
                        if (rudder > 255) {
                            rudder = 255;
                        }
                        if (rudder < 0) {
                            rudder = 0;
                        }

                        if (aileron > 255) {
                            aileron = 255;
                        }
                        if (aileron < 0) {
                            aileron = 0;
                        }

                        if (elevator > 255) {
                            elevator = 255;
                        }
                        if (elevator < 0) {
                            elevator = 0;
                        }
                        // Roll detection runs only while armed and the right rocker is visible.
                        // The four checks run in order and later ones win, so a diagonal of x 0.8
                        // and y -0.8 first sets forword 1 and then 4.
                        if (mBegainTrun && mRightRockerBtn.getVisibility() == View.VISIBLE) {
                            Log.d("mainactivity", "mBegainTrun=" + mBegainTrun + " x=" + mRightRockerBtn.getxflaotvalue() + " y=" + mRightRockerBtn.getyflaotvalue());

                            if (mRightRockerBtn.getxflaotvalue() >= 0.75f) {
                                //向右
                                forword = 1;
                                mstartTrun = true;
                            }
                            if (mRightRockerBtn.getxflaotvalue() <= -0.75f) {
                                //向左
                                forword = 2;
                                mstartTrun = true;
                            }

                            if (mRightRockerBtn.getyflaotvalue() >= 0.75f) {
                                //向下
                                forword = 3;
                                mstartTrun = true;
                            }
                            if (mRightRockerBtn.getyflaotvalue() <= -0.75f) {
                                //向上
                                forword = 4;
                                mstartTrun = true;
                            }


                            // Starting a roll disarms at once so the next frame cannot restart it,
                            // raises b3 and b6 for 300 ms, about 5 frames, and the delayed post
                            // ends the roll, clears the direction and restores the icon.
                            if (mstartTrun) {
                                Log.d("mainactivity", "开始翻滚");

                                mBegainTrun = false;
                                mCarprotocol.b3 = 1;
                                mCarprotocol.b6 = 1;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("mainactivity", "结束翻滚");
                                        mCarprotocol.b3 = 0;
                                        mCarprotocol.b6 = 0;
                                        mstartTrun = false;
                                        forword = 0;
                                        mroolbtn.setBackgroundResource(R.mipmap.roolc2);
                                    }
                                }, 300);
                            }
                        }

                        // During a roll the direction replaces the stick with a full end value on
                        // one axis, while thrust and rudder still follow the left rocker or sit at
                        // 128 when it is hidden. The second trim pass below is skipped.
                        if (mstartTrun) {
                            if (forword == 1)
                                aileron = 255;    //向右
                            if (forword == 2)
                                aileron = 0;    //向左
                            if (forword == 3)
                                elevator = 255; //向下
                            if (forword == 4)
                                elevator = 0;   //向上
                            if (mLeftRockerBtn.getVisibility() == View.VISIBLE) {
                                mCarprotocol.thr = (byte) thrust;
                                mCarprotocol.rudd = (byte) rudder;
                            } else {
                                // (byte) 128 is sent as 0x80, which reads back as 128 with & 0xff.
                                // So a centred stick is sent for any rocker that is hidden.
                                mCarprotocol.thr = (byte) 128;
                                mCarprotocol.rudd = (byte) 128;
                            }

                            mCarprotocol.ail = (byte) aileron;
                            mCarprotocol.ele = (byte) elevator;

                        } else {
                            if (mLeftRockerBtn.getVisibility() == View.VISIBLE) {
                                mCarprotocol.thr = (byte) thrust;
                                mCarprotocol.rudd = (byte) rudder;
                            } else {
                                mCarprotocol.thr = (byte) 128;
                                mCarprotocol.rudd = (byte) 128;
                            }
                            // When LauncherActivity.isDinggao is false the stick thrust is sent
                            // even with the left rocker hidden.
                            if (!LauncherActivity.isDinggao) {
                                mCarprotocol.thr = (byte) thrust;
                            }
                            // Aileron and elevator come from the first available source: the
                            // visible right rocker, then tilt when active, else centre 128.
                            if (mRightRockerBtn.getVisibility() == View.VISIBLE) {
                                mCarprotocol.ail = (byte) aileron;  //是横着
                                mCarprotocol.ele = (byte) elevator;  //是竖着

                            } else if (isgivter == true) {
                                // Tilt maps -1..1 onto 1..255: sensorY 0.5 gives 191.5, stored as
                                // 191 after truncation. Full negative tilt gives 1, which the next
                                // lines turn into 0 so tilt reaches the low end.
                                mCarprotocol.ail = (byte) (128 + sensorY * 127);
                                mCarprotocol.ele = (byte) (128 - sensorX * 127);
                                mCarprotocol.ail = mCarprotocol.ail == 1 ? 0 : mCarprotocol.ail;
                                mCarprotocol.ele = mCarprotocol.ele == 1 ? 0 : mCarprotocol.ele;

                            } else {

                                mCarprotocol.ail = (byte) 128;  //是横着
                                mCarprotocol.ele = (byte) 128;  //是竖着

                            }
                            // A second trim of 4 per bar step is added to the byte, read unsigned
                            // through & 0xff and clamped: rudder 250 with bar 12 would be 258, so
                            // 255 is stored, while 197 with bar 11 becomes 201. Only the in-range
                            // branch adds, so the byte cannot wrap.
                            if ((mCarprotocol.rudd & 0xff) + (mleftctrl1.getcutnum() - 10) * 4 > 255) {
                                mCarprotocol.rudd = (byte) 255;
                            } else if ((mCarprotocol.rudd & 0xff) + (mleftctrl1.getcutnum() - 10) * 4 < 0) {
                                mCarprotocol.rudd = (byte) 0;
                            } else {
                                mCarprotocol.rudd += (mleftctrl1.getcutnum() - 10) * 4;
                            }

                            // Same step and clamp for aileron with mRightctrl2.
                            if ((mCarprotocol.ail & 0xff) + (mRightctrl2.getcutnum() - 10) * 4 > 255) {
                                mCarprotocol.ail = (byte) 255;
                            } else if ((mCarprotocol.ail & 0xff) + (mRightctrl2.getcutnum() - 10) * 4 < 0) {
                                mCarprotocol.ail = (byte) 0;
                            } else {
                                mCarprotocol.ail += (mRightctrl2.getcutnum() - 10) * 4;
                            }

                            // Elevator trim is subtracted, matching the inverted sign this bar has
                            // in elevatorTrim.
                            if ((mCarprotocol.ele & 0xff) - (mRighttctrl1.getcutnum() - 10) * 4 > 255) {
                                mCarprotocol.ele = (byte) 255;
                            } else if ((mCarprotocol.ele & 0xff) - (mRighttctrl1.getcutnum() - 10) * 4 < 0) {
                                mCarprotocol.ele = (byte) 0;
                            } else {
                                mCarprotocol.ele -= (mRighttctrl1.getcutnum() - 10) * 4;
                            }

                        }

                        // 舵机角度
                        int duoji = (20 - mtrl_left.getcutnum()) * 5;
                        // Bar position to angle value: bar 0 gives 100, bar 10 gives 50 and bar 20
                        // gives 0.
                        mCarprotocol.duoji = (byte) duoji;

                        // Readout of the four axes as unsigned values, refreshed every frame
                        // whether or not control is on.
                        textViewlog.setText(
                                "油门：" + (mCarprotocol.thr & 0xff
                                ) + " 方向：" + (mCarprotocol.rudd & 0xff)
                                        + " 前进：" + (mCarprotocol.ele & 0xff)
                                        + " 左右：" + (mCarprotocol.ail & 0xff)
                        );
                        // The frame is built every tick but only sent while control is on.
                        if (!isOff) {
                            sendData();
                        }

                    }
                });
            }
        }, 500, 60);  //启动时间500  间隔时间60
    }


    /**
     * 停止发送任务
     */
    public void clancsendtimerTask() {
        // Does nothing before the first timer exists.
        if (mSendTimer != null) {
            mSendTimer.cancel();
        }
    }

    /**
     * 开启录像计时任务
     */
    public void timercountTask() {
        // Replaces any earlier counter, then every second on mHandler2 adds one to recordTimeCount
        // and shows it. With a soundtrack chosen, recording stops by itself once the count reaches
        // that track's musicTime entry; isRecoding then cancels this timer.
        clanccounttimerTask();
        mCountTimeTask = new Timer();
        mCountTimeTask.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler2.post(new Runnable() {
                    @Override
                    public void run() {
                        recordTimeCount++;
                        mCountdown.setText(formatTime(recordTimeCount));
                        if (DouYingActivity.isDouYingFlag >= 0) {
                            int max = DouYingActivity.musicTime[DouYingActivity.isDouYingFlag];
                            if (recordTimeCount >= max) {
                                isRecoding();
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);  //延时1s启动，之后每1s执行一次
    }

    /**
     * 停止录像计时任务
     */
    public void clanccounttimerTask() {
        if (mCountTimeTask != null) {
            mCountTimeTask.cancel();
        }
    }


    /**
     * udp发送控制数据
     */
    public void sendData() {
        // Sends the bytes mCarprotocol.Getdata(1) builds from the current fields through the
        // UDPManger singleton; called from the frame loop on the main thread.
        UDPManger.getUdpManger().SendData(mCarprotocol.Getdata(1));
    }

    /**
     * 设置语言
     *
     * @param locale 语言
     */
    private void setLanguage(Locale locale) {
        // Sets the locale on the resources' current configuration and applies it with
        // updateConfiguration, so later resource lookups use it; views already showing text keep
        // it.
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, metrics);
    }

    /**
     * Runs on every return to the screen: choices made in other screens (overlay, soundtrack) are
     * shown again, playback restarts, the sensor service is fetched, the frame loop restarts, AI
     * callbacks are attached, layout preferences are reread and, after 200 ms, the rocker panels
     * are placed for the current layout.
     */
    @Override
    protected void onResume() {
        getWindDisplay();

        // An overlay index of 0 or more shows that picture over the video; -1 hides it.
        if (DaTouTieAdapter.chooseNum > -1) {
            iv_photo_datoutie.setVisibility(View.VISIBLE);
            iv_photo_datoutie.setBackgroundResource(AppData.datoutieList[DaTouTieAdapter.chooseNum]);
        } else {
            iv_photo_datoutie.setVisibility(View.GONE);
        }
        // A chosen soundtrack is shown by name; clearing it elsewhere hides ll_douying.
        if (DouYingActivity.isDouYingFlag >= 0) {
            ll_douying.setVisibility(View.VISIBLE);
            tv_douying.setText(DouYingActivity.musicName[DouYingActivity.isDouYingFlag]);
        }
        if (baseHnGlSurfaceView != null)
            baseHnGlSurfaceView.startPlay();
        super.onResume();
        // mSensorManager is first set here, so onPause and the tilt toggle rely on onResume having
        // run.
        mSensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
        mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // onPause unregisters tilt input; with gravity mode still on, it is registered again.
        if (isgivter) {
            mSensorManager.registerListener(mySensorEventListener, mOrientation,
                    SensorManager.SENSOR_DELAY_GAME);
        }
        // timersendTask cancels the previous loop, so a resume does not add a second one.
        timersendTask();
        // Attached on every resume and cleared in onDestroy; AI gestures trigger the same photo
        // and record paths as the buttons.
        aiThread.mOnAiThreadListener = new AiThread.OnAiThreadListener() {
            @Override
            public void aiPhoto() {
                takePhoto(false);
            }

            @Override
            public void aiVideo() {
                isRecoding();

            }
        };

        isRight = (boolean) SharedPreferencesUtil.getData("isRight", false);
        isSave = (boolean) SharedPreferencesUtil.getData("isSave", false);

        // The 200 ms delay lets layout run so getX and getY return placed positions.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first run records the original positions of the four rocker panels and the
                // toolbar's x; later runs reuse them, so switching layouts can be undone.
                if (!isRightFirst) {
                    isRightFirst = true;
                    x1 = (int) ll_rockerbutton_left.getX();
                    y1 = (int) ll_rockerbutton_left.getY();
                    x2 = (int) ll_rockerbutton_right.getX();
                    y2 = (int) ll_rockerbutton_right.getY();
                    x4 = (int) ll_rockerbutton_left2.getX();
                    y4 = (int) ll_rockerbutton_left2.getY();
                    x5 = (int) ll_rockerbutton_right2.getX();
                    y5 = (int) ll_rockerbutton_right2.getY();

                    x3 = (int) mToplayout.getX();
                }
                // Swapped layout: left and right panels trade places, the toolbar moves to x 70,
                // and each rocker is centred in its home panel. The centring offset is half the
                // panel minus half the rocker, so a 300-wide panel and 200-wide rocker give 50,
                // plus the panel's top and, for the left rocker, the right2 panel's layout left.
                if (isRight) {
                    ll_rockerbutton_left.setX(x2);
                    ll_rockerbutton_left.setY(y2);
                    ll_rockerbutton_right.setX(x1);
                    ll_rockerbutton_right.setY(y1);
                    ll_rockerbutton_left2.setX(x5);
                    ll_rockerbutton_left2.setY(y5);
                    ll_rockerbutton_right2.setX(x4);
                    ll_rockerbutton_right2.setY(y4);

                    mToplayout.setX(70);
                    Log.d("mToplayout", "run: x1=" + x1 + " x2=" + x2 + " x4=" + x4 + " x5=" + x5);

                    int left = ll_rockerbutton_left2.getWidth() / 2 - mLeftRockerBtn.getWidth() / 2;
                    int top = ll_rockerbutton_left2.getHeight() / 2 - mLeftRockerBtn.getHeight() / 2;
                    RelativeLayout.LayoutParams layoutParamsLeft = (RelativeLayout.LayoutParams) mLeftRockerBtn.getLayoutParams();
                    layoutParamsLeft.leftMargin = left + ll_rockerbutton_right2.getLeft();
                    layoutParamsLeft.topMargin = top + ll_rockerbutton_left2.getTop();
                    mLeftRockerBtn.setLayoutParams(layoutParamsLeft);

                    int left1 = ll_rockerbutton_right2.getWidth() / 2 - mRightRockerBtn.getWidth() / 2;
                    int top1 = ll_rockerbutton_right2.getHeight() / 2 - mRightRockerBtn.getHeight() / 2;
                    RelativeLayout.LayoutParams layoutParamsRight = (RelativeLayout.LayoutParams) mRightRockerBtn.getLayoutParams();
                    layoutParamsRight.leftMargin = left1;
                    layoutParamsRight.topMargin = top1 + ll_rockerbutton_right2.getTop();
                    mRightRockerBtn.setLayoutParams(layoutParamsRight);

                    // setDrawable gets false for one rocker and true for the other, and the pair
                    // is reversed in the normal layout.
                    mLeftRockerBtn.setDrawable(false);
                    mRightRockerBtn.setDrawable(true);

                } else {
                    // Normal layout restores the recorded positions, with the right rocker offset
                    // by the right2 panel's layout left.
                    ll_rockerbutton_left.setX(x1);
                    ll_rockerbutton_left.setY(y1);
                    ll_rockerbutton_right.setX(x2);
                    ll_rockerbutton_right.setY(y2);
                    ll_rockerbutton_left2.setX(x4);
                    ll_rockerbutton_left2.setY(y4);
                    ll_rockerbutton_right2.setX(x5);
                    ll_rockerbutton_right2.setY(y5);
                    mToplayout.setX(x3);

                    Log.d("mToplayout", "run: x1=" + x1 + " x2=" + x2);

                    int left = ll_rockerbutton_left2.getWidth() / 2 - mLeftRockerBtn.getWidth() / 2;
                    int top = ll_rockerbutton_left2.getHeight() / 2 - mLeftRockerBtn.getHeight() / 2;
                    RelativeLayout.LayoutParams layoutParamsLeft = (RelativeLayout.LayoutParams) mLeftRockerBtn.getLayoutParams();
                    layoutParamsLeft.leftMargin = left;
                    layoutParamsLeft.topMargin = top + ll_rockerbutton_left2.getTop();
                    mLeftRockerBtn.setLayoutParams(layoutParamsLeft);

                    int left1 = ll_rockerbutton_right2.getWidth() / 2 - mRightRockerBtn.getWidth() / 2;
                    int top1 = ll_rockerbutton_right2.getHeight() / 2 - mRightRockerBtn.getHeight() / 2;
                    RelativeLayout.LayoutParams layoutParamsRight = (RelativeLayout.LayoutParams) mRightRockerBtn.getLayoutParams();
                    layoutParamsRight.leftMargin = left1 + ll_rockerbutton_right2.getLeft();
                    layoutParamsRight.topMargin = top1 + ll_rockerbutton_right2.getTop();
                    mRightRockerBtn.setLayoutParams(layoutParamsRight);

                    mLeftRockerBtn.setDrawable(true);
                    mRightRockerBtn.setDrawable(false);

                }

                // Once per instance, 500 ms later, onOrOffBtn runs twice: both branches' view
                // updates and commands run, and isOff ends at the value it had before.
                if (hideTheRocker) {
                    hideTheRocker = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onOrOffBtn();
                                    onOrOffBtn();
                                }
                            });
                        }
                    }, 500);
                }
            }
        }, 200);


    }

    @Override
    protected void onPause() {
        // Playback stops before super.onPause; tilt input and speech recognition stop after it.
        if (baseHnGlSurfaceView != null) baseHnGlSurfaceView.stopPlay();
        super.onPause();
        mSensorManager.unregisterListener(mySensorEventListener);
        if (null != mpockets) mpockets.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both timers are cancelled and the AI loop stopped before super.onDestroy; the AI
        // listener is cleared and recognition stopped after it.
        clancsendtimerTask();
        clanccounttimerTask();
        if (aiThread != null) {
            aiThread.stopRunning();
            handler.removeCallbacks(runnableAi);
        }
        super.onDestroy();
        aiThread.mOnAiThreadListener = null;

        stop();

    }

    /**
     * 根据屏幕密度设置缩放比例
     */
    public void getWindDisplay() {
        // Densities 300 to 499 and 500 and above both give 1, so only screens below 300 dpi are
        // scaled to 0.8.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityDpi = metrics.densityDpi;// 屏幕密度
        if (densityDpi < 300) {// 屏幕密度过低
            scale = 0.8f;
        } else if (densityDpi < 500 && densityDpi >= 300) {
            scale = 1f;
        } else {
            scale = 1f;
        }
    }

    /**
     * Runs its body only on the first focus gain, once views have sizes. Saved trim positions are
     * restored when saving is on, defaulting to 0. sertype gets false when
     * LauncherActivity.isDinggao is set and true otherwise, and in the second case the up, down
     * and stop buttons are hidden.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("ccc", "onWindowFocusChanged: ");
        if (misfrist == true) {
            misfrist = false;
            if (!LauncherActivity.isDinggao) {
                mLeftRockerBtn.sertype(true);
                mLeftRockerBtn.setrelayoffsety(0);
            }

            if (isSave) {
                mleftctrl1.setcutnum((int) SharedPreferencesUtil.getData("left1", 0));
                mRighttctrl1.setcutnum((int) SharedPreferencesUtil.getData("right1", 0));
                mRightctrl2.setcutnum((int) SharedPreferencesUtil.getData("right2", 0));
            }

            if (LauncherActivity.isDinggao) {
                mupbtn.setVisibility(View.VISIBLE);
                mStopbtn.setVisibility(View.VISIBLE);

                mLeftRockerBtn.sertype(false);
            } else {
                mupbtn.setVisibility(View.GONE);
                mDownbtn.setVisibility(View.GONE);
                mStopbtn.setVisibility(View.GONE);
                mLeftRockerBtn.sertype(true);
            }

        }

    }

    /**
     * Reuses one Toast, so a repeated message replaces the text on screen instead of queueing
     * another toast.
     */
    public void showToast(String message) {
        if (null != mToastShort) {
            mToastShort.setText(message);
        } else {
            mToastShort = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        }
        mToastShort.show();
    }

    /**
     * Resets the count and shows the counter; the 1-second timer fills it.
     */
    private void showRecordingUI() {
        recordTimeCount = 0;
        mCountdown.setVisibility(View.VISIBLE);
    }

    private void HideRecordingUI() {
        recordTimeCount = 0;
        mCountdown.setText("00:00");
        mCountdown.setVisibility(View.INVISIBLE);
    }


    /**
     * Static seconds counter shared by the record timer, formatTime and the auto-stop check; the
     * show and hide methods reset it to 0.
     */
    private static int recordTimeCount;

    /**
     * 格式化时间
     */
    private String formatTime(int second) {
        // Above 3600 seconds the hour is shown: 3725 gives 01:02:05. Up to and including 3600 only
        // minutes and seconds: 125 gives 02:05 and 3600 gives 60:00.
        if (second > 3600) {//如果大于一小时，显示时分秒
            int hour = second / 3600;
            int minute = (second % 3600) / 60;
            int sec = (second % 3600) % 60;
            return String.format("%02d:%02d:%02d", hour, minute, sec);
        } else {
            int minute = second / 60;
            int sec = second % 60;
            return String.format("%02d:%02d", minute, sec);
        }
    }

    /**
     * Turns orientation sensor readings into stick offsets. The values are degrees, index 1 pitch
     * and index 2 roll, and readings are ignored once pitch reaches ±85.
     */
    class MySensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            if (y > -85 && y < 85) {
                // Dividing by 90 and then 0.75 makes 67.5 degrees full deflection: roll 30 gives
                // 0.44 and pitch -45 gives sensorY 0.67. Values above 0.9 snap to 1 and -0.9 or
                // below to -1, so both stay within -1..1.
                sensorX = z / 90.0f / 0.75f;
                sensorY = -y / 90.0f / 0.75f;
                if (sensorY > 0.9) {
                    sensorY = 1;
                }
                if (sensorY <= -0.9) {
                    sensorY = -1;
                }
                if (sensorX > 0.9) {
                    sensorX = 1;
                }
                if (sensorX <= -0.9) {
                    sensorX = -1;
                }
                // sensorX drives the right rocker's y; sensorY goes to the right rocker's x in the
                // normal layout and the left rocker's x when swapped.
                mRightRockerBtn.setmOffsety(sensorX);
                if (isRight)
                    mLeftRockerBtn.setmOffsetx(sensorY);
                else
                    mRightRockerBtn.setmOffsetx(sensorY);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    }

    /**
     * Latest tilt in -1..1, read by the frame loop when the right rocker is hidden and tilt mode
     * is on.
     */
    float sensorX = 0;
    float sensorY = 0;

    /**
     * Set by the first delayed layout pass so the original panel positions are captured once.
     */
    boolean isRightFirst;
    /**
     * x1/y1 left panel, x2/y2 right panel, x4/y4 left2 panel, x5/y5 right2 panel, x3 toolbar x.
     */
    int x1, x2, x3, y1, y2, y3;
    int x4, y4, x5, y5;


    /**
     * Drives the two floating rockers while control is on: a press moves the rocker to the finger,
     * moves feed it a position inside its bounds, and release sends it back to its home panel.
     * Every event is consumed, also while control is off.
     */
    class OnTouch implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!isOff) {
                // Returning true on ACTION_DOWN keeps the later move and up events coming. The
                // margins are the touch point minus half the rocker size: a touch at 400, 300 on a
                // 200 by 200 rocker gives margins 300 and 200.
                if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
                    if (view == ll_rockerbutton_left) {
                        mLeftRockerBtn.setVisibility(View.VISIBLE);
                        int left = (int) (event.getX() - mLeftRockerBtn.getWidth() / 2);
                        int top = (int) (event.getY() - mLeftRockerBtn.getHeight() / 2);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLeftRockerBtn.getLayoutParams();
                        layoutParams.leftMargin = left;
                        layoutParams.topMargin = top;
                        mLeftRockerBtn.setLayoutParams(layoutParams);
                    } else if (view == ll_rockerbutton_right) {
                        mRightRockerBtn.setVisibility(View.VISIBLE);
                        int left = (int) (event.getX() - mRightRockerBtn.getWidth() / 2);
                        int top = (int) (event.getY() - mRightRockerBtn.getHeight() / 2);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRightRockerBtn.getLayoutParams();
                        layoutParams.leftMargin = left;
                        layoutParams.topMargin = top;
                        mRightRockerBtn.setLayoutParams(layoutParams);
                    }
                    return true;
                } else if (event.getAction() == (MotionEvent.ACTION_MOVE)) {
                    float x = event.getX();
                    float y = event.getY();

                    if (view == ll_rockerbutton_left) {
                        // The touch is clamped to the rocker's bounds and made relative: with left
                        // 100 and right 300, x 50 gives 0, x 180 gives 80 and x 350 gives 200.
                        float mX = ((x <= mLeftRockerBtn.getLeft()) ? 0 : (x >= mLeftRockerBtn.getRight()) ? mLeftRockerBtn.getWidth() : (x - mLeftRockerBtn.getLeft()));
                        float mY = (y <= mLeftRockerBtn.getTop()) ? 0 : (y >= mLeftRockerBtn.getBottom()) ? mLeftRockerBtn.getHeight() : (y - mLeftRockerBtn.getTop());
                        mLeftRockerBtn.setXY(mX, mY);
                    } else if (view == ll_rockerbutton_right) {
                        float mX = ((x <= mRightRockerBtn.getLeft()) ? 0 : (x >= mRightRockerBtn.getRight()) ? mRightRockerBtn.getWidth() : (x - mRightRockerBtn.getLeft()));
                        float mY = (y <= mRightRockerBtn.getTop()) ? 0 : (y >= mRightRockerBtn.getBottom()) ? mRightRockerBtn.getHeight() : (y - mRightRockerBtn.getTop());
                        mRightRockerBtn.setXY(mX, mY);
                    }
                } else if (event.getAction() == (MotionEvent.ACTION_UP)) {
                    if (view == ll_rockerbutton_left) {
                        // The left rocker's offsets are reset only when LauncherActivity.isDinggao
                        // is set; otherwise they stay where released, so thrust holds its last
                        // value.
                        if (LauncherActivity.isDinggao) {
                            mLeftRockerBtn.setmOffsetx(0);
                            mLeftRockerBtn.setmOffsety(0);
                        }
                        int left = ll_rockerbutton_left2.getWidth() / 2 - mLeftRockerBtn.getWidth() / 2;
                        int top = ll_rockerbutton_left2.getHeight() / 2 - mLeftRockerBtn.getHeight() / 2;

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLeftRockerBtn.getLayoutParams();
                        // Back to the centre of left2, shifted by the right2 panel's layout left
                        // in the swapped layout.
                        layoutParams.leftMargin = left + (isRight ? ll_rockerbutton_right2.getLeft() : 0);
                        layoutParams.topMargin = top + ll_rockerbutton_left2.getTop();
                        mLeftRockerBtn.setLayoutParams(layoutParams);

                    } else if (view == ll_rockerbutton_right) {
                        // On release the right rocker's offsets and knob are recentred in both
                        // modes.
                        mRightRockerBtn.setmOffsetx(0);
                        mRightRockerBtn.setmOffsety(0);
                        mRightRockerBtn.setXY(mRightRockerBtn.getWidth() / 2, mRightRockerBtn.getHeight() / 2);

                        int left = ll_rockerbutton_right2.getWidth() / 2 - mRightRockerBtn.getWidth() / 2;
                        int top = ll_rockerbutton_right2.getHeight() / 2 - mRightRockerBtn.getHeight() / 2;

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRightRockerBtn.getLayoutParams();
                        layoutParams.leftMargin = left + (!isRight ? ll_rockerbutton_right2.getLeft() : 0);
                        layoutParams.topMargin = top + ll_rockerbutton_right2.getTop();
                        mRightRockerBtn.setLayoutParams(layoutParams);
                    }
                }
            }
            return true;
        }
    }

    /**
     * The draw view reports a path direction as an angle, handed to the right rocker; onmyStop
     * recentres it.
     */
    @Override
    public void onSelected(double angle) {
        mRightRockerBtn.setange(angle);
    }

    @Override
    public void onmyStop() {
        mRightRockerBtn.setmOffsetx(0);
        mRightRockerBtn.setmOffsety(0);
    }

    /**
     * 设置电量和信号
     *
     * @param power     电量
     * @param wifiPower 信号
     */
    private void setPowerAndWifiPower(int power, int wifiPower) {
        //电量
        if (power == 0) {
            // Power buckets are 0, 1–24, 25–49, 50–74 and 75–100, so 60 shows uav_dianchi_3;
            // negative values fall in the 1–24 bucket and values above 100 leave the icon
            // unchanged. WiFi 0 to 3 each have an icon, 4 and above the full one, and negative
            // values leave it unchanged.
            iv_dianchi.setBackgroundResource(R.mipmap.uav_dianchi_0);
        } else if (power < 25) {
            iv_dianchi.setBackgroundResource(R.mipmap.uav_dianchi_1);
        } else if (power < 50) {
            iv_dianchi.setBackgroundResource(R.mipmap.uav_dianchi_2);
        } else if (power < 75) {
            iv_dianchi.setBackgroundResource(R.mipmap.uav_dianchi_3);
        } else if (power <= 100) {
            iv_dianchi.setBackgroundResource(R.mipmap.uav_dianchi_4);
        }
        //wifi信号
        if (wifiPower == 0) {
            iv_wifi_state.setBackgroundResource(R.mipmap.uav_signal_0);
        } else if (wifiPower == 1) {
            iv_wifi_state.setBackgroundResource(R.mipmap.uav_signal_1);
        } else if (wifiPower == 2) {
            iv_wifi_state.setBackgroundResource(R.mipmap.uav_signal_2);
        } else if (wifiPower == 3) {
            iv_wifi_state.setBackgroundResource(R.mipmap.uav_signal_3);
        } else if (wifiPower >= 4) {
            iv_wifi_state.setBackgroundResource(R.mipmap.uav_signal_4);
        }
    }

    /**
     * Only the surround drone type shows the surround and rotate buttons.
     */
    private void showOrHideIcon() {
        if (hnDevice.getDroneType() == DroneTypeEnum.DRONE_TYPE_SURROUND) {
            ib_surround.setVisibility(View.VISIBLE);
            ib_rotate.setVisibility(View.VISIBLE);
        } else {
            ib_surround.setVisibility(View.GONE);
            ib_rotate.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles recording. Stopping is refused for 3 seconds after a start; afterwards it stops any
     * soundtrack and clears its choice, stops the surface, resets icon, counter and timer, and
     * tells the device to stop TF recording. Starting needs a connection and a surface without
     * isForBidRecording; a chosen soundtrack is played and isVoice set, then the surface, alarm,
     * counter and TF recording start.
     */
    private void isRecoding() {
        if (baseHnGlSurfaceView != null && baseHnGlSurfaceView.isRecording) {
            if (!isRecordingDelay) {
                Toast.makeText(MainActivity.this, R.string.stopvideo2, Toast.LENGTH_SHORT).show();
            } else {
                if (DouYingActivity.isDouYingFlag >= 0) {
                    stopMusic();
                    ll_douying.setVisibility(View.INVISIBLE);
                    DouYingActivity.isDouYingFlag = -1;
                }
                baseHnGlSurfaceView.stopRecording();
                mVoidebtn.setImageResource(R.mipmap.voide_ic);
                baseHnGlSurfaceView.isRecording = false;
                HideRecordingUI();
                clanccounttimerTask();
                isRecordingDelay = false;
                hnDevice.sendTfCardStartRecording(false);
            }
        } else {
            if (!hnDevice.isConnect()) {
                Toast.makeText(MainActivity.this, R.string.connectinformation, Toast.LENGTH_SHORT).show();
                return;
            }

            if (baseHnGlSurfaceView.isForBidRecording) return;

            if (DouYingActivity.isDouYingFlag >= 0) {
                playMusic(DouYingActivity.isDouYingFlag);
                baseHnGlSurfaceView.isVoice = true;
            } else {
                baseHnGlSurfaceView.isVoice = false;
            }

            baseHnGlSurfaceView.startRecording();
            mVoidebtn.setImageResource(R.mipmap.voide_ic2);
            baseHnGlSurfaceView.isRecording = true;
            UIUtils.startAlarm(this);
            showRecordingUI();
            timercountTask();
            hnDevice.sendTfCardStartRecording(true);
            // isRecordingDelay becomes true 3000 ms after a start; until then a stop request only
            // shows a toast.
            handler.postDelayed(() -> isRecordingDelay = true, 3000);
        }
    }

    /**
     * Cleared on each stop, so every recording gets its own 3-second delay.
     */
    private boolean isRecordingDelay = false;

    /**
     * Reads the track's whole raw resource, replaces palyMusic.aac under AppData.Path_H264_Save
     * with it, and has the surface decode and play that file.
     */
    private void playMusic(int musicName) {
        byte[] bytes = getFromRaw(DouYingActivity.musicRaw[musicName], 1);
        UIUtils.deleteFile(AppData.Path_H264_Save + "palyMusic.aac");
        UIUtils.write(AppData.Path_H264_Save + "palyMusic.aac", bytes, 0, bytes.length);
        Log.d("ccc", "playMusic: bytes.length=" + bytes.length);
        baseHnGlSurfaceView.decodePlayAudioAAC(AppData.Path_H264_Save + "palyMusic.aac");
    }

    private void stopMusic() {
        baseHnGlSurfaceView.releaseDecodeAudioAAC();
    }

    /**
     * Reads a raw resource in one go, sizing the buffer from available(). A percent of 1 or more
     * returns the whole buffer; a smaller one returns a prefix, so 4000 bytes at 0.5 give the
     * first 2000. Any exception is printed and null returned.
     */
    public byte[] getFromRaw(int raw, float percent) {
        try {
            InputStream ins = getResources().openRawResource(raw);
            int size = ins.available();
            byte[] buffer = new byte[size];
            ins.read(buffer);
            ins.close();
            if (percent >= 1) return buffer;
            int size2 = (int) (size * percent);
            byte[] buffer2 = new byte[size2];
            System.arraycopy(buffer, 0, buffer2, 0, size2);
            return buffer2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Takes an AI photo and reposts itself every 3 seconds until removeCallbacks in the dinggao
     * toggle or onDestroy stops it.
     */
    Runnable runnableAi = new Runnable() {
        @Override
        public void run() {
            takePhoto(true);
            handler.postDelayed(runnableAi, 3 * 1000);
        }
    };


    /**
     * Hides only the title; the tip stays until voice mode is turned off.
     */
    Runnable runnableOnSphinxShow = new Runnable() {
        @Override
        public void run() {
            mtitle.setVisibility(View.GONE);
        }
    };

    /**
     * 开启语音服务拿来识别
     */
    void setupPocketSphinx() {
        // Gets the recognizer singleton and picks its model from the default locale's language: zh
        // loads "zh-ptm", any other loads "en". cuntry and loca only appear in the log, and
        // exceptions are printed.
        try {
            mpockets = PocketSphinxPlugin.getInstance();
            mpockets.setmCon(this);
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = getResources().getConfiguration().locale;
            }
            String cuntry = locale.getLanguage() + "-" + locale.getCountry();

            String loca = getResources().getConfiguration().locale.getCountry();
            Locale currentLocale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currentLocale = LocaleList.getDefault().get(0);
            } else {
                currentLocale = Locale.getDefault();
            }
            String language = currentLocale.getLanguage();
            Log.d("tag", "SetupPocketSphinx: " + loca + " lang:" + cuntry + " " + language);

            if (language.equals("zh")) {
                Log.d("tag", "使用中文语音识别");
                mpockets.runRecognizerSetup("zh-ptm"); // 参数语言
            } else {
                mpockets.runRecognizerSetup("en"); // 参数语言
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始识别
     */
    public void start() {
        // Expects setupPocketSphinx to have set mpockets.
        mpockets.startListening();
    }

    /**
     * 停止识别
     */
    public void stop() {
        if (null != mpockets)
            mpockets.stop();
    }

    /**
     * Receives recognised text and handles it on the main thread. Take-off phrases pulse b0 and
     * landing phrases b1 for one second, as the buttons do; direction phrases push the right
     * rocker to 0.4 of travel for 2 seconds, then recentre it, with forward and left negative.
     */
    public void OnSphinxResult(String result) {
        Log.d("ccc", "OnSphinxResult: " + result);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result.equals("起飞") || result.equals("一键起飞") || result.equals("take off") || result.equals("TAKE OFF")) {
                    {
                        mCarprotocol.b0 = 1;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mCarprotocol.b0 = 0;
                            }
                        }, 1000);

                    }
                } else if (result.equals("降落") || result.equals("一键降落") || result.equals("landing") || result.equals("LANDING")) {
                    {
                        mCarprotocol.b1 = 1;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mCarprotocol.b1 = 0;

                            }
                        }, 1000);
                    }
                } else if (result.equals("停止") || result.equals("紧急停止") || result.equals("stop")) {

                } else if (result.equals("高一点") || result.equals("equals")) {

                } else if (result.equals("低一点") || result.equals("lower")) {

                } else if (result.equals("向前") || result.equals("forward") || result.equals("FORWARD")) {
                    {
                        mRightRockerBtn.setmOffsety(-0.4f);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mRightRockerBtn.setmOffsety(0f);
                            }
                        }, 2000);
                    }
                } else if (result.equals("向左") || result.equals("left") || result.equals("LEFT")) {
                    {
                        mRightRockerBtn.setmOffsetx(-0.4f);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mRightRockerBtn.setmOffsetx(0f);
                            }
                        }, 2000);
                    }
                } else if (result.equals("向后") || result.equals("backward") || result.equals("BACKWARD")) {

                    {
                        mRightRockerBtn.setmOffsety(0.4f);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mRightRockerBtn.setmOffsety(0f);
                            }
                        }, 2000);
                    }
                } else if (result.equals("向右") || result.equals("right") || result.equals("RIGHT")) {
                    {
                        mRightRockerBtn.setmOffsetx(0.4f);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mRightRockerBtn.setmOffsetx(0f);
                            }
                        }, 2000);
                    }
                }

                // Any recognised text is shown, and the hide is rescheduled so the latest result
                // stays for 3 seconds.
                mtitle.setVisibility(View.VISIBLE);
                mtitle.setText(result);
                handler.removeCallbacks(runnableOnSphinxShow);
                handler.postDelayed(runnableOnSphinxShow, 3000);
            }
        });

    }


}
