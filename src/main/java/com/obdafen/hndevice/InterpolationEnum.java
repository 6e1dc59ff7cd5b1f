package com.obdafen.hndevice;

/**
 * 画面尺寸。
 */
public enum InterpolationEnum {

    /**
     * 默认。
     */
    DEFAULT,
    /**
     * 480P
     */
    P480,
    /**
     * 720P
     */
    P720,
    /**
     * 1080P
     */
    P1080,
    /**
     * 4K
     */
    P4K,
}
