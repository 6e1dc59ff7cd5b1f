/*
 * Keeps one shared link to a drone over TCP and UDP. initTcp registers a listener on the HnTcp
 * singleton, starts it, and runs two one-second timers: one sends heartbeats, the other counts
 * seconds since the last heartbeat reply and restarts TCP after fifteen. Incoming bytes go through
 * receiveTcpData, which cuts them into 4-byte frames, keeps leftovers in list, and hands each
 * frame to parsingData. parsingData updates the cached device state and calls the registered
 * HnDeviceInterface. Each new connection sends a fixed setup sequence through sendEncapsulateData,
 * and onDestroy cancels the timers and releases UDP, then TCP.
 */
package com.obdafen.hndevice;

import android.content.Context;
import android.util.Log;

import com.obdafen.hndevice.socket.HnRtUdp;
import com.obdafen.hndevice.socket.HnTcp;
import com.obdafen.hndevice.socket.OnHnTcpListener;
import com.obdafen.hndevice.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HnDevice {

    private static final String TAG = "CC_HnDevice";
    // 是否使用无贴图包。
    private final boolean isUseNoStickerPackage = false;
    /**
     * Eagerly created singleton; the private constructor makes getInstance the only way in, so
     * every caller shares the same state, buffer and timers.
     */
    private static HnDevice hnDevice = new HnDevice();
    private final HnTcp hnTcp;
    private final HnRtUdp hnRtUdp;
    // 飞机状态。
    private DeviceTypeEnum deviceType = DeviceTypeEnum.M_JPEG;
    private DroneTypeEnum droneType = DroneTypeEnum.DRONE_TYPE_DEFAULT;
    private boolean isTfCard;
    private boolean isDualCameraLens;
    private boolean isWifiOccupy;
    private int power;
    private int wifiPower;
    /**
     * The three size modes are set separately by replies 0x0D, 0x21 and 0x31, and stay P720 until
     * the matching reply arrives.
     */
    private InterpolationEnum sizeMode = InterpolationEnum.P720;
    private InterpolationEnum photoSizeMode = InterpolationEnum.P720;
    private InterpolationEnum videoSizeMode = InterpolationEnum.P720;
    // 上下翻转。 true：翻转。
    private boolean isFlip;

    private HnDeviceInterface hnDeviceInterface;

    /**
     * Timer ticks since the last 0x0E reply; the check timer raises it each second and a 0x0E
     * frame sets it back to 0.
     */
    private int hnTcpOfflineTime;
    private Timer hnTcpSendHeartbeatTimer;
    private Timer hnTcpCheckHeartbeatTimer;

    /**
     * Bytes from earlier reads that did not fill a whole 4-byte frame; receiveTcpData puts them in
     * front of the next read.
     */
    private List<Byte> list = new ArrayList<>();

    private HnDevice() {
        hnTcp = HnTcp.getInstance();
        hnRtUdp = HnRtUdp.getInstance();
    }

    public static HnDevice getInstance() {
        return hnDevice;
    }

    /**
     * Call once per onDestroy: each call creates a new pair of timers, and onDestroy cancels only
     * the pair stored last. The listener is set before hnTcp.init so the first connection's
     * onCreate reaches it.
     */
    public void initTcp() {

        hnTcp.setOnHnTcpListener(new OnHnTcpListener() {
            @Override
            public void onCreate() {
                // A new connection starts on a frame boundary: bytes left from the last one go.
                list.clear();
                // The sleeps in the setup sequence block the thread that delivers onCreate for
                // about 360 ms.
                sendTcpFirstConnect();
            }

            @Override
            public void onReceive(byte[] data, int len) {
                receiveTcpData(data, len);
            }
        });

        hnTcp.init();

        // 发送心跳包
        hnTcpSendHeartbeatTimer = new Timer();
        // Delay 0 and period 1000 ms: the first heartbeat goes out at once, then one per second.
        hnTcpSendHeartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, 0, 1000);

        // 检查心跳包
        hnTcpCheckHeartbeatTimer = new Timer();
        hnTcpCheckHeartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // With no replies, the ticks at 0 to 14 seconds raise the counter to 15, and the
                // tick at 15 seconds restarts TCP. The counter is then set to 0 and incremented to
                // 1 below, so the next restart needs another fifteen silent seconds.
                Log.d(TAG, "hnTcpOfflineTime: " + hnTcpOfflineTime);
                // 十五秒没有收到设备返回的心跳包。
                if (hnTcpOfflineTime >= 15) {
                    hnTcpOfflineTime = 0;
                    // 释放资源
                    hnTcp.releaseResource();
                    try {
                        // A Timer runs its tasks one at a time, so this 300 ms pause delays the
                        // next check tick instead of overlapping it.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 重新初始化
                    hnTcp.init();
                }
                // 记录从收到心跳包开始算起到当前的时长。
                hnTcpOfflineTime++;
            }
        }, 0, 1000);

    }

    /**
     * 接收 Tcp 数据的处理方法。
     * 长度大于 4 且首字节不是 0x14 的数据按每 4 字节一帧拆分后解析。
     * Frames may straddle reads: bytes short of a whole frame wait in list for the next read.
     */
    private void receiveTcpData(byte[] data, int len) {
        // Held bytes are joined in front of the new read. For example, 2 held bytes plus a 10-byte
        // read give 12 bytes, which is three whole frames.
        if (!list.isEmpty()) {
            byte[] joined = new byte[list.size() + len];
            for (int i = 0; i < list.size(); i++) joined[i] = list.get(i);
            System.arraycopy(data, 0, joined, list.size(), len);
            list.clear();
            data = joined;
            len = joined.length;
        }
        // Reads longer than 4 bytes that do not start with 0x14 are cut into frames. For example,
        // len 10 gives zhen 2: frames are bytes 0–3 and 4–7, and bytes 8–9 wait in list.
        if (len > 4 && data[0] != 0x14) {
            int zhen = len / 4;
            for (int i = 0; i < zhen; i++) {
                byte[] chaiFenData = new byte[4];

                chaiFenData[0] = data[i * 4];
                chaiFenData[1] = data[i * 4 + 1];
                chaiFenData[2] = data[i * 4 + 2];
                chaiFenData[3] = data[i * 4 + 3];

                parsingData(chaiFenData);
            }
            for (int i = zhen * 4; i < len; i++) list.add(data[i]);
        } else if (len < 4) {
            // Fewer than 4 bytes cannot form a frame, so they all wait for the next read; a read
            // of length 0 adds nothing.
            for (int i = 0; i < len; i++) list.add(data[i]);
        } else {
            // Exactly 4 bytes, or a longer read starting with 0x14, go to parsingData whole.
            // parsingData reads only indexes 0 to 2, so later bytes have no effect.
            parsingData(data);
        }
    }

    /**
     * 解析数据然后根据业务需要调整相关业务数据或者回调。
     */
    private void parsingData(byte[] data) {
        // Byte 0 selects the command and byte 1 holds its value; masking with 0xFF makes both read
        // 0–255 instead of negative.
        int cmd = data[0] & 0xFF;
        int data1 = data[1] & 0xFF;
        switch (cmd) {
            case 0x1C:
                power = data1;
                // Byte 2 is scaled to 0–20 with integer math. For example, 200 gives 800 / 50 =
                // 16, and 255 gives 1020 / 50 = 20.
                wifiPower = (data[2] & 0xFF) * 4 / 50;
                if (hnDeviceInterface != null)
                    hnDeviceInterface.powerAndWifiPowerCallback(power, wifiPower);
                break;
            case 0x21:
                // Codes 1–4 map to 480P, 720P, 1080P and 4K; any other code sets DEFAULT and does
                // not keep the previous mode.
                switch (data1) {
                    case 1:
                        photoSizeMode = InterpolationEnum.P480;
                        break;
                    case 2:
                        photoSizeMode = InterpolationEnum.P720;
                        break;
                    case 3:
                        photoSizeMode = InterpolationEnum.P1080;
                        break;
                    case 4:
                        photoSizeMode = InterpolationEnum.P4K;
                        break;
                    default:
                        photoSizeMode = InterpolationEnum.DEFAULT;
                        break;
                }
                break;
            case 0x10:
                // Only 1 counts as occupied, and the callback fires each time a 1 arrives; any
                // other value clears the flag without a callback.
                isWifiOccupy = data1 == 1;
                if (isWifiOccupy && hnDeviceInterface != null)
                    hnDeviceInterface.wifiOccupy();
                break;
            case 0x0D: // 相机尺寸回复
                // Same 1–4 mapping as reply 0x21, stored in sizeMode.
                switch (data1) {
                    case 1:
                        sizeMode = InterpolationEnum.P480;
                        break;
                    case 2:
                        sizeMode = InterpolationEnum.P720;
                        break;
                    case 3:
                        sizeMode = InterpolationEnum.P1080;
                        break;
                    case 4:
                        sizeMode = InterpolationEnum.P4K;
                        break;
                    default:
                        sizeMode = InterpolationEnum.DEFAULT;
                        break;
                }
                break;
            case 0x31: // 设备回复视频模式
                // Same 1–4 mapping again, stored in videoSizeMode.
                switch (data1) {
                    case 1:
                        videoSizeMode = InterpolationEnum.P480;
                        break;
                    case 2:
                        videoSizeMode = InterpolationEnum.P720;
                        break;
                    case 3:
                        videoSizeMode = InterpolationEnum.P1080;
                        break;
                    case 4:
                        videoSizeMode = InterpolationEnum.P4K;
                        break;
                    default:
                        videoSizeMode = InterpolationEnum.DEFAULT;
                        break;
                }
                break;
            case 0x32:
                switch (data1) {
                    case 1:
                        deviceType = DeviceTypeEnum.M_JPEG;
                        break;
                    case 2:
                        deviceType = DeviceTypeEnum.H264;
                        break;
                    default:
                        deviceType = DeviceTypeEnum.DEFAULT;
                        break;
                }
                // Unlike the size replies, this reply always calls deviceTypeCallBack, including
                // for unknown codes that set DEFAULT.
                if (hnDeviceInterface != null)
                    hnDeviceInterface.deviceTypeCallBack();
                break;
            case 0x26:
                if (data1 == 1) {
                    // Only 1 selects the surround type; every other value falls back to the
                    // default type.
                    droneType = DroneTypeEnum.DRONE_TYPE_SURROUND;
                } else {
                    droneType = DroneTypeEnum.DRONE_TYPE_DEFAULT;
                }
                break;
            case 0x28:
                isDualCameraLens = data1 == 1;
                break;
            case 0x0B:
                // Flip is on only when byte 1 is 180; sendImageFlip reads this flag to choose the
                // value it sends.
                isFlip = data1 == 180;
                break;
            case 0x06:
                isTfCard = data1 == 1;
                break;
            case 0x17:
                // Callbacks are skipped while no listener is set, so events that arrive before
                // setHnDeviceInterface are not delivered.
                if (hnDeviceInterface != null)
                    hnDeviceInterface.sdCardIsFull();
                break;
            case 0x0E:
                // Heartbeat reply: resetting the counter here keeps the check timer from
                // restarting TCP.
                hnTcpOfflineTime = 0;
                break;
            case 0x16:
                if (hnDeviceInterface != null)
                    hnDeviceInterface.sdCardFormatError();
                break;
            case 0x18:
                if (hnDeviceInterface != null)
                    hnDeviceInterface.remoteControlTakePhoto();
                break;
            case 0x19:
                if (hnDeviceInterface != null)
                    hnDeviceInterface.remoteControlRecording();
                break;
            default:
                break;
        }
    }

    public void initRtUdp(Context context) {
        // Independent of initTcp, but onDestroy releases this UDP stream together with TCP.
        hnRtUdp.init(context);
    }

    /**
     * TCP 连接建立后依次发送初始化命令。
     */
    private void sendTcpFirstConnect() {
        // Seven commands go out 60 ms apart. An interrupt during any sleep jumps to the catch, so
        // none of the later commands is sent.
        try {
            Log.d(TAG, "sendTcpFirstConnect: ");
            sendOpenConnect();
            Thread.sleep(60);
            sendGetSdCardState();
            Thread.sleep(60);
            sendGetOccupy();
            Thread.sleep(60);
            sendGetSizeMode();
            Thread.sleep(60);
            // Each new connection sends flight control with a value of 0x00.
            sendOpenFlightControl(false);
            Thread.sleep(60);
            sendStartPlay();
            Thread.sleep(60);
            sendSynchronizationTime();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送打开连接命令。
     */
    public void sendOpenConnect() {
        byte[] data = new byte[]{};
        sendEncapsulateData(data);
    }

    /**
     * 发送关闭连接命令。
     */
    private void sendCloseConnect() {
        byte[] data = new byte[]{};
        sendEncapsulateData(data);
    }

    /**
     * 发送开始播放命令。
     */
    public void sendStartPlay() {
        Log.d(TAG, "sendStartPlay: 请求开启设备实时流");
        byte[] data = new byte[]{};
        sendEncapsulateData(data);
    }

    /**
     * 发送停止播放。
     */
    public void sendStopPlay() {
        byte[] data = new byte[]{};
        sendEncapsulateData(data);
    }

    /**
     * 发送新的时间以同步到设备。 格式为 TIME yyyy-MM-dd HH:mm:ss
     */
    public void sendSynchronizationTime() {
        StringBuilder body = new StringBuilder();
        body.append("TIME ");
        // The body is "TIME " plus a 19-character local timestamp, 24 characters in all.
        String curDate = DateUtils.getCurDate("yyyy-MM-dd HH:mm:ss");
        body.append(curDate);
        byte[] data = body.toString().getBytes();
        sendEncapsulateData(data);
    }

    /**
     * 发送获取 SD 卡状态。
     */
    public void sendGetSdCardState() {
        byte[] data = new byte[]{};
        sendEncapsulateData(data);
    }

    /**
     * 发送获取 WiFi 占用状态。
     */
    public void sendGetOccupy() {
        byte[] data = new byte[]{};
        sendEncapsulateData(data);
    }

    /**
     * 发送获取拍摄尺寸。
     */
    public void sendGetSizeMode() {
        byte[] data = new byte[]{};
        sendEncapsulateData(data);
    }

    /**
     * 消息体长度固定为 4 byte 。
     **/
    public void sendOpenFlightControl(boolean enable) {
        // Outgoing frames use the same 4-byte layout as incoming ones: command, value, then two
        // fixed bytes.
        byte[] data = new byte[4];
        data[0] = 0x1B;
        if (enable) {
            data[1] = 0x01;
        } else {
            data[1] = 0x00;
        }
        data[2] = (byte) 0xC0;
        data[3] = (byte) 0xB1;
        sendEncapsulateData(data);
    }

    /**
     * 发送心跳包，每一秒一次。
     */
    private void sendHeartbeat() {
        byte[] data = new byte[]{};
        sendEncapsulateData(data);
    }

    /**
     * 发送画面上下翻转命令。
     */
    public void sendImageFlip() {
        byte[] data = new byte[4];
        data[0] = 0x0B;
        // When isFlip is set, value 0x01 is sent; otherwise 0xB4 (180) is sent. The flag itself
        // changes only when the device answers with 0x0B.
        if (isFlip) {
            data[1] = 0x01;
        } else {
            data[1] = (byte) 0xB4;
        }
        data[2] = (byte) 0xC0;
        data[3] = (byte) 0xB0;
        sendEncapsulateData(data);
    }

    /**
     * 发送 SD 卡录像。
     */
    public void sendTfCardStartRecording(boolean isSend) {
        byte[] data = new byte[4];
        data[0] = 0x08;
        // true sends value 0x01, false sends 0x00.
        if (isSend) {
            data[1] = 0x01;
        } else {
            data[1] = 0x00;
        }
        data[2] = (byte) 0xC0;
        data[3] = (byte) 0x80;
        sendEncapsulateData(data);
    }

    /**
     * 将数据交给 HnTcp 发送。
     */
    private synchronized void sendEncapsulateData(byte[] data) {
        // The method is synchronized on this instance, so sends from the heartbeat timer and from
        // other callers reach sendMessage one at a time.
        hnTcp.sendMessage(data);
    }

    /**
     * 计算数据的异或 checkSum 。
     */
    private byte getCheckSum(byte[] data) {
        // XOR of all bytes after masking to 0–255; an empty array gives 0. For example, 0x1B ^
        // 0x01 ^ 0xC0 ^ 0xB1 = 0x6B.
        int sum = 0x00;
        for (byte b : data) {
            sum ^= b & 0xFF;
        }
        return (byte) sum;
    }

    /**
     * 设备监听回调类。
     */
    public void setHnDeviceInterface(HnDeviceInterface hnDeviceInterface) {
        // Holds one listener; a later call replaces the earlier one, and null turns every callback
        // off.
        this.hnDeviceInterface = hnDeviceInterface;
    }

    public DeviceTypeEnum getDeviceType() {
        return deviceType;
    }

    public boolean isTfCard() {
        return isTfCard;
    }

    public boolean isWifiOccupy() {
        return isWifiOccupy;
    }

    public InterpolationEnum getSizeMode() {
        return sizeMode;
    }

    public InterpolationEnum getPhotoSizeMode() {
        return photoSizeMode;
    }

    public InterpolationEnum getVideoSizeMode() {
        return videoSizeMode;
    }

    /**
     * 当前设备是否连接。
     */
    public boolean isConnect() {
        // Delegates to HnTcp, so the result follows the socket state, not the heartbeat counter.
        return hnTcp.isConnect();
    }

    public DroneTypeEnum getDroneType() {
        return droneType;
    }

    /**
     * 关闭心跳包定时器。
     * 发送关闭连接命令。
     * 释放实时流 UDP 和 TCP 通信相关对象。
     */
    public void onDestroy() {
        // 取消心跳包定时器的发送。
        hnTcpSendHeartbeatTimer.cancel();
        // Needs initTcp to have run, or the timers are null. Cancelling first stops heartbeats and
        // reconnects while resources are released. The close command then goes out while TCP is
        // still open, and TCP is released last.
        hnTcpCheckHeartbeatTimer.cancel();
        hnTcpOfflineTime = 0;
        // Only deviceType and the counter are reset; the sizes, flags and drone type keep their
        // last values.
        deviceType = DeviceTypeEnum.DEFAULT;
        // 停止接收设备推流。
        hnRtUdp.releaseResource();
        // 通知设备关闭连接。
        sendCloseConnect();
        // 释放 TCP 通信持有的资源。
        hnTcp.releaseResource();
    }

}
