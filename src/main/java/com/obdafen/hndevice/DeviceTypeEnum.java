package com.obdafen.hndevice;

public enum DeviceTypeEnum {
    /**
     * 默认。
     */
    DEFAULT,
    /**
     * M-JPEG 流。
     */
    M_JPEG,
    /**
     * H.264 流。
     */
    H264
}
