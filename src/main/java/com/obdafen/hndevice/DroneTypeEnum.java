/*
 * Drone kinds; HnDevice sets one from byte 1 of reply 0x26.
 */
package com.obdafen.hndevice;

public enum DroneTypeEnum {
    /**
     * 普通的单个摄像机飞机。
     */
    DRONE_TYPE_DEFAULT,
    /**
     * 环绕型飞机。
     */
    DRONE_TYPE_SURROUND
}
