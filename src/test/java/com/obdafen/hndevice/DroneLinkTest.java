package com.obdafen.hndevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.obdafen.hndevice.socket.HnTcp;

import drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    private final DroneStandIn drone = new DroneStandIn(false, null);
    private final HnDevice device = HnDevice.getInstance();

    @Before
    public void setUp() throws Exception {
        drone.tfCard = true;
        drone.start();
    }

    @After
    public void tearDown() {
        device.setHnDeviceInterface(null);
        device.onDestroy();
        drone.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private List<String> recordCalls() {
        List<String> calls = new CopyOnWriteArrayList<>();
        device.setHnDeviceInterface((HnDeviceInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HnDeviceInterface.class}, (proxy, m, args) -> {
                    calls.add(m.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                    return null;
                }));
        return calls;
    }

    @Test
    public void tcpLinkSendsTimeAndLearnsStatus() throws Exception {
        List<String> calls = recordCalls();
        device.initTcp();
        waitFor(() -> drone.tcpLog().contains("TCP text: TIME 20"));
        assertTrue(calls.toString(), calls.contains("deviceTypeCallBack"));
        assertTrue(calls.contains("powerAndWifiPowerCallback[80, 12]"));
        assertEquals(DeviceTypeEnum.M_JPEG, device.getDeviceType());
        assertTrue(device.isTfCard());
        assertTrue(device.isConnect());
    }

    @Test
    public void framesSplitAcrossReadsAreJoined() throws Exception {
        drone.stop();
        List<String> calls = recordCalls();
        try (ServerSocket server = new ServerSocket(HnTcp.TCP_PORT)) {
            device.initTcp();
            Socket link = server.accept();
            link.setTcpNoDelay(true);
            StringBuilder got = new StringBuilder(); // the link reads once its first messages, up to the time, are out
            while (got.indexOf("TIME") < 0) got.append((char) link.getInputStream().read());
            OutputStream out = link.getOutputStream();
            // power and signal, then "H.264 video", cut after 1 and 7 bytes
            byte[] frames = {0x1C, 80, (byte) 150, (byte) 0xC1, 0x32, 2, (byte) 0xC0, 0x23};
            int[][] pieces = {{0, 1}, {1, 6}, {7, 1}};
            for (int[] piece : pieces) {
                out.write(frames, piece[0], piece[1]);
                out.flush();
                Thread.sleep(200);
            }
            waitFor(() -> device.getDeviceType() == DeviceTypeEnum.H264);
            assertTrue(calls.toString(), calls.contains("powerAndWifiPowerCallback[80, 12]"));
        }
    }
}
