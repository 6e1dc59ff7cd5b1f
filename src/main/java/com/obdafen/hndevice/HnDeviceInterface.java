package com.obdafen.hndevice;

/**
 * 飞机状态的监听器。
 */
public interface HnDeviceInterface {

    /**
     * 返回当前飞机电量和 WiFi 强度。
     */
    void powerAndWifiPowerCallback(int power, int wifiPower);

    /**
     * 飞机 WiFi 已被占用。
     */
    void wifiOccupy();

    /**
     * 设备类型回调。
     */
    void deviceTypeCallBack();

    /**
     * 遥控器拍照回调。
     */
    void remoteControlTakePhoto();

    /**
     * 遥控器录像回调。
     */
    void remoteControlRecording();

    /**
     * SD 卡满。
     */
    void sdCardIsFull();

    /**
     * SD 卡格式化错误。
     */
    void sdCardFormatError();

}
