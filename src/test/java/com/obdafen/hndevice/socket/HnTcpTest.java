package com.obdafen.hndevice.socket;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HnTcpTest {
    @Test
    public void sendsQueuedBeforeReleaseStillGoOut() throws Exception {
        HnTcp tcp = HnTcp.getInstance();
        tcp.setOnHnTcpListener(null);
        try (ServerSocket server = new ServerSocket(HnTcp.TCP_PORT)) {
            tcp.init();
            Socket link = server.accept();
            for (int i = 0; i < 100 && !tcp.isConnect(); i++) Thread.sleep(20);
            for (int i = 0; i < 500; i++) tcp.sendMessage(new byte[]{0x0B, 1, (byte) 0xC0, (byte) 0xB0});
            tcp.releaseResource();
            assertEquals(2000, link.getInputStream().readAllBytes().length);
        }
    }
}
