package com.obdafen.hndevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdafen.hndevice.socket.HnRtUdp;
import com.privavio.fyd.defpv.udp.CarProtocol;
import com.privavio.fyd.defpv.udp.UDPManger;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        HnRtUdp.getInstance().setOnFrameListener(null);
        device.setHnDeviceInterface(null);
        device.onDestroy();
        UDPManger.getUdpManger().stop();
        drone.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void tcpLinkSendsTimeAndLearnsStatus() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        device.setHnDeviceInterface((HnDeviceInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HnDeviceInterface.class}, (proxy, m, args) -> {
                    calls.add(m.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                    return null;
                }));
        device.initTcp();
        waitFor(() -> drone.tcpLog().contains("TCP text: TIME 20"));
        assertTrue(calls.toString(), calls.contains("deviceTypeCallBack"));
        assertTrue(calls.contains("powerAndWifiPowerCallback[80, 12]"));
        assertEquals(DeviceTypeEnum.M_JPEG, device.getDeviceType());
        assertTrue(device.isTfCard());
        assertTrue(device.isConnect());
    }

    @Test
    public void standInFramesReachTheFrameListener() throws Exception {
        LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        device.initTcp();
        device.initRtUdp(RuntimeEnvironment.getApplication());
        HnRtUdp.getInstance().setOnFrameListener(frames::add);
        byte[] frame = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(320, ImageIO.read(new ByteArrayInputStream(frame)).getWidth());
    }

    @Test
    public void controlPacketArrivesAtTheDrone() throws Exception {
        UDPManger.getUdpManger().initUDP(RuntimeEnvironment.getApplication());
        device.initTcp();
        CarProtocol p = new CarProtocol();
        p.thr = (byte) 200;
        p.b0 = 1;
        UDPManger.getUdpManger().SendData(p.Getdata(1));
        waitFor(() -> drone.lastControlPacket() != null);
        assertArrayEquals(p.Getdata(1), drone.lastControlPacket());
    }
}
