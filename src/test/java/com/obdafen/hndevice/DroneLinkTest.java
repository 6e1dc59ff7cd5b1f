/*
 * Checks the TCP link of the HnDevice singleton against a local DroneStandIn that reports a TF
 * card. Before each test the drone starts; after each, the device's listener is cleared and both
 * sides shut down. waitFor and recordCalls are public static so that HnTcpTest can use them as
 * well.
 */
package com.obdafen.hndevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    private final DroneStandIn drone = new DroneStandIn(false, null);
    private final HnDevice device = HnDevice.getInstance();

    @Before
    public void setUp() throws Exception {
        // Set before start so the status the drone sends reports a card, which the test checks
        // through isTfCard.
        drone.tfCard = true;
        drone.start();
    }

    @After
    public void tearDown() {
        // The singleton outlives the test, so its listener is cleared before shutdown and nothing
        // from this test reaches the next one.
        device.setHnDeviceInterface(null);
        device.onDestroy();
        drone.stop();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), then asserts, so a condition that never
        // holds fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Hands the device a listener that records each call, with its arguments. */
    public static List<String> recordCalls(HnDevice device) {
        // A CopyOnWriteArrayList lets the test read the list while another thread appends to it.
        List<String> calls = new CopyOnWriteArrayList<>();
        device.setHnDeviceInterface((HnDeviceInterface) Proxy.newProxyInstance(DroneLinkTest.class.getClassLoader(),
                new Class<?>[]{HnDeviceInterface.class}, (proxy, m, args) -> {
                    // Each entry is the method name followed by Arrays.toString of its arguments,
                    // for example powerAndWifiPowerCallback[80, 12]. A call with no arguments
                    // gives just the name, as with deviceTypeCallBack.
                    calls.add(m.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                    return null;
                }));
        return calls;
    }

    @Test
    public void tcpLinkSendsTimeAndLearnsStatus() throws Exception {
        List<String> calls = recordCalls(device);
        device.initTcp();
        // The drone logs each text message it gets, so this waits until the device has sent its
        // TIME message.
        waitFor(() -> drone.tcpLog().contains("TCP text: TIME 20"));
        assertTrue(calls.toString(), calls.contains("deviceTypeCallBack"));
        assertTrue(calls.contains("powerAndWifiPowerCallback[80, 12]"));
        assertEquals(DeviceTypeEnum.M_JPEG, device.getDeviceType());
        assertTrue(device.isTfCard());
        assertTrue(device.isConnect());
    }
}
