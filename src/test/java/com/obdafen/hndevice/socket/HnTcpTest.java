/*
 * Tests the HnTcp singleton against a ServerSocket on HnTcp.TCP_PORT that takes the drone's side.
 * One test checks that every message queued before releaseResource is written before the link
 * closes. The other sends status frames cut into pieces and checks that HnDevice joins them back
 * together. Both tests use DroneLinkTest's waitFor and recordCalls.
 */
package com.obdafen.hndevice.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdafen.hndevice.DeviceTypeEnum;
import com.obdafen.hndevice.DroneLinkTest;
import com.obdafen.hndevice.HnDevice;

import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HnTcpTest {
    /** The drone's port, once a stand-in stopped by an earlier test has let go of it. */
    private static ServerSocket listen() throws Exception {
        // Tries to bind up to 101 times, 20 ms apart (about 2 s), then rethrows the BindException.
        for (int i = 0; ; i++) {
            try {
                return new ServerSocket(HnTcp.TCP_PORT);
            } catch (BindException e) {
                if (i == 100) throw e;
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void sendsQueuedBeforeReleaseStillGoOut() throws Exception {
        HnTcp tcp = HnTcp.getInstance();
        // The singleton may still hold a listener from another test, so it is cleared here.
        tcp.setOnHnTcpListener(null);
        try (ServerSocket server = listen()) {
            tcp.init();
            Socket link = server.accept();
            DroneLinkTest.waitFor(tcp::isConnect);
            // 500 messages of 4 bytes each make the 2000 bytes expected below.
            for (int i = 0; i < 500; i++) tcp.sendMessage(new byte[]{0x0B, 1, (byte) 0xC0, (byte) 0xB0});
            tcp.releaseResource();
            // readAllBytes returns only at end of stream, so this waits for the link to close and
            // then counts every byte sent.
            assertEquals(2000, link.getInputStream().readAllBytes().length);
        }
    }

    @Test
    public void framesSplitAcrossReadsAreJoined() throws Exception {
        HnDevice device = HnDevice.getInstance();
        List<String> calls = DroneLinkTest.recordCalls(device);
        try (ServerSocket server = listen()) {
            device.initTcp();
            Socket link = server.accept();
            // Turning off Nagle's algorithm lets each piece leave as soon as it is written.
            link.setTcpNoDelay(true);
            StringBuilder got = new StringBuilder(); // the link reads once its first messages, up to the time, are out
            while (got.indexOf("TIME") < 0) got.append((char) link.getInputStream().read());
            OutputStream out = link.getOutputStream();
            // power and signal, then "H.264 video", cut after 1 and 7 bytes
            byte[] frames = {0x1C, 80, (byte) 150, (byte) 0xC1, 0x32, 2, (byte) 0xC0, 0x23};
            // Each pair is {offset, length}: byte 0, then bytes 1–6, then byte 7, so both frames
            // arrive in parts. The 200 ms sleeps keep the parts in separate reads.
            int[][] pieces = {{0, 1}, {1, 6}, {7, 1}};
            for (int[] piece : pieces) {
                out.write(frames, piece[0], piece[1]);
                out.flush();
                Thread.sleep(200);
            }
            DroneLinkTest.waitFor(() -> device.getDeviceType() == DeviceTypeEnum.H264);
            // The power and signal callback must still arrive, even though its frame came in two
            // reads.
            assertTrue(calls.toString(), calls.contains("powerAndWifiPowerCallback[80, 12]"));
        } finally {
            device.setHnDeviceInterface(null);
            device.onDestroy();
        }
    }
}
