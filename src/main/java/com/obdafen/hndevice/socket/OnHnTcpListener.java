/*
 * Callbacks that HnTcp makes on its read thread: onCreate once the socket is open, then onReceive
 * for each chunk.
 */
package com.obdafen.hndevice.socket;

public interface OnHnTcpListener {
    void onCreate();
    void onReceive(byte[] buffer, int length);
}
