/*
 * Sends control packets by UDP to the device host on a fixed port. initUDP must run first; until
 * then, and after stop, SendData drops its data. lock makes each call see socket and sendExecutor
 * as a pair, so stop cannot close them between the check and the queuing in SendData.
 */
package com.privavio.fyd.defpv.udp;

import android.content.Context;
import android.util.Log;

import com.obdafen.hndevice.socket.HnTcp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the control packets by UDP to the drone's control port, one at a time on a send thread.
 */
public class UDPManger {
    private static final String TAG = "UDPManger";
    public static final int CONTROL_PORT = 8090;
    private static final UDPManger udpManger = new UDPManger();
    private DatagramSocket socket;
    private ExecutorService sendExecutor;
    private final Object lock = new Object();

    private UDPManger() {}

    public static UDPManger getUdpManger() {
        return udpManger;
    }

    public void initUDP(Context context) {
        synchronized (lock) {
            try {
                socket = new DatagramSocket();
                sendExecutor = Executors.newSingleThreadExecutor();
            } catch (IOException e) {
                Log.e(TAG, "initUDP: " + e);
            }
        }
    }

    public void SendData(byte[] data) {
        synchronized (lock) {
            if (sendExecutor == null) {
                return;
            }
            // The task keeps this socket, so a later initUDP that replaces the field does not
            // redirect packets already queued.
            DatagramSocket s = socket;
            sendExecutor.execute(() -> {
                try {
                    // The host name is looked up inside the task, on the send thread rather than
                    // on the caller's.
                    s.send(new DatagramPacket(data, data.length, InetAddress.getByName(HnTcp.DEVICE_HOST), CONTROL_PORT));
                } catch (IOException e) {
                    Log.e(TAG, "SendData: " + e);
                }
            });
        }
    }

    public void stop() {
        synchronized (lock) {
            if (sendExecutor != null) {
                // shutdown still runs the tasks already queued but accepts no new ones.
                sendExecutor.shutdown();
                sendExecutor = null;
                socket.close();
            }
        }
    }
}
