/*
 * init binds the socket and starts a thread that passes each datagram to onData, choosing H.264 or
 * JPEG per datagram from the device type. frame, inFrame, prev and zeros persist between calls, so
 * one frame may span several datagrams. releaseResource closes the socket, which makes the
 * blocking receive throw and so ends the thread.
 */
package com.obdafen.hndevice.socket;

import android.content.Context;
import android.util.Log;

import com.obdafen.hndevice.DeviceTypeEnum;
import com.obdafen.hndevice.HnDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/**
 * Receives the live stream on VIDEO_PORT and rebuilds whole frames from the datagrams: a JPEG from
 * FFD8 to FFD9, or for H.264 one Annex-B NAL unit with its start code.
 */
public class HnRtUdp {
    private static final String TAG = "CCC-HnRtUdp";
    public static final int VIDEO_PORT = 8091;
    private static final HnRtUdp hnRtUdp = new HnRtUdp();
    private DatagramSocket socket;
    private volatile OnFrameListener mOnFrameListener;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    /**
     * Previous byte, kept across datagrams so that an FF ending one datagram still pairs with a D8
     * or D9 opening the next.
     */
    private byte prev;
    /**
     * Run of 0x00 bytes just before the current byte in H.264 mode; two or more followed by 0x01
     * form a start code.
     */
    private int zeros;

    public interface OnFrameListener {
        void onFrame(byte[] frame);
    }

    HnRtUdp() {}

    public static HnRtUdp getInstance() {
        return hnRtUdp;
    }

    public void init(Context context) {
        frame.reset();
        inFrame = false;
        try {
            DatagramSocket s = new DatagramSocket(VIDEO_PORT);
            socket = s;
            // The thread is given the local socket rather than the field, so it keeps reading the
            // socket it was started with.
            new Thread(() -> receive(s)).start();
        } catch (IOException e) {
            Log.e(TAG, "init: " + e);
        }
    }

    private void receive(DatagramSocket s) {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        try {
            while (true) {
                s.receive(packet);
                onData(packet.getData(), packet.getLength(),
                        HnDevice.getInstance().getDeviceType() == DeviceTypeEnum.H264);
            }
        } catch (IOException e) {
            Log.d(TAG, "receive: end " + e);
        }
    }

    /** Adds one datagram to the stream and hands over every frame it completes. */
    void onData(byte[] data, int len, boolean h264) {
        for (int i = 0; i < len; i++) {
            byte b = data[i];
            if (h264) {
                frame.write(b);
                if (b == 1 && zeros >= 2) {
                    int start = zeros >= 3 ? 4 : 3;
                    byte[] all = frame.toByteArray();
                    // Trace: in 00 00 00 01 67 AA 00 00 01, the first start code has four bytes
                    // and nothing before it, so nothing is delivered. The second start code has
                    // three bytes and delivers 00 00 00 01 67 AA, leaving 00 00 01 as the start of
                    // the next unit. A unit is held until the next start code arrives.
                    if (inFrame && all.length > start) {
                        deliver(Arrays.copyOf(all, all.length - start));
                    }
                    frame.reset();
                    frame.write(all, all.length - start, start);
                    inFrame = true;
                }
                zeros = b == 0 ? zeros + 1 : 0;
            } else if (prev == (byte) 0xFF && b == (byte) 0xD8) {
                // A new FFD8 restarts the frame even in the middle of one, dropping the partial
                // frame; bytes before any FFD8 are ignored.
                frame.reset();
                frame.write(0xFF);
                frame.write(b);
                inFrame = true;
            } else if (inFrame) {
                frame.write(b);
                if (prev == (byte) 0xFF && b == (byte) 0xD9) {
                    deliver(frame.toByteArray());
                    frame.reset();
                    inFrame = false;
                }
            }
            prev = b;
        }
    }

    private void deliver(byte[] data) {
        // Read once so that the null check and the call see the same listener if
        // setOnFrameListener runs meanwhile.
        OnFrameListener listener = mOnFrameListener;
        if (listener != null) {
            listener.onFrame(data);
        }
    }

    /** Frames are handed over on the receive thread; null stops the hand-over. */
    public void setOnFrameListener(OnFrameListener listener) {
        mOnFrameListener = listener;
    }

    public void releaseResource() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
