/*
 * Takes BleHelper through a whole Bluetooth LE session using Robolectric shadows. It binds
 * BluetoothLEService, scans, connects and discovers the transfer service with notifications on. It
 * then sends and receives data, moves writes to another characteristic with setUUID, drops the
 * link and connects again, and finally disconnects. The test plays the remote device by calling
 * the GATT callback itself. It idles the main looper wherever BleHelper posts work. events records
 * the callbacks in order, and most checks read its last entry.
 */
package com.privavio.fyd.defpv.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleHelperTest {

    private final List<String> events = new ArrayList<>();

    /**
     * Each characteristic supports write and notify and carries the client configuration
     * descriptor, where enabling notifications is recorded.
     */
    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG, 0));
        service.addCharacteristic(c);
        return c;
    }

    @Test
    public void scanConnectNotifySendReceiveChangeUuidsDisconnect() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        // Binding to BluetoothLEService returns this service's binder, so BleHelper talks to the
        // instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLEService.class), service.onBind(null));
        BleHelper ble = new BleHelper();
        ble.InitializeBluetooth(app, new BleHelper.BleCallbacks() {
            public void DidRecvData(byte[] content) { events.add("recv " + new String(content)); }
            public void GetDevices(BluetoothDevice device) { events.add("device " + device.getAddress()); }
            public void Disconnected() { events.add("disconnected"); }
            public void ConnectionFailed() { }
            public void DisconnectionFailed() { }
            public void Connected() { events.add("connected"); }
            public void initBleSevice() { events.add("init"); }
        });
        // The init callback is posted to the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[init]", events.toString());

        ble.StartScan();
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("00:11:22:33:44:00");
        BluetoothDevice drone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(drone).setName("FPV");
        BluetoothAdapter.LeScanCallback scan = shadowOf(ble.mBluetoothAdapter).getSingleLeScanCallback();
        scan.onLeScan(unnamed, -40, new byte[0]);
        scan.onLeScan(drone, -40, new byte[0]);
        // The unnamed device produced no event, so entry 1, right after init, is the named one.
        assertEquals("device 00:11:22:33:44:55", events.get(1));

        ble.ConnectToDevice(drone);
        BluetoothGatt gatt = service.findPeripheralWithAddress(drone.getAddress()).getBluetoothGatt();
        BluetoothGattService gattService = new BluetoothGattService(ble.TRANSFER_SERVICE_UUID, 0);
        BluetoothGattCharacteristic write = characteristic(gattService, ble.TRANSFER_CHARACTERISTIC_UUID_STR);
        BluetoothGattCharacteristic notify = characteristic(gattService, ble.TRANSFER_NOTITY_STR);
        // This third characteristic becomes the write target after setUUID below.
        BluetoothGattCharacteristic other = characteristic(gattService, "0000AE03-0000-1000-8000-00805f9b34fb");
        shadowOf(gatt).addDiscoverableService(gattService);
        // Allowing notification on this characteristic lets BleHelper turn notifications on for
        // it.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // Idling 300 ms of looper time runs work that BleHelper delays after service discovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("connected", events.get(events.size() - 1));
        assertTrue(service.isConnectedToAddress(drone.getAddress()));
        // Notifications count as on when the descriptor holds ENABLE_NOTIFICATION_VALUE.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                notify.getDescriptor(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG).getValue());

        ble.SendData("up".getBytes());
        assertArrayEquals("up".getBytes(), write.getValue());
        notify.setValue("ack".getBytes());
        // The test delivers the notification itself by calling the callback with the new value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        assertEquals("recv ack", events.get(events.size() - 1));

        // The arguments are service, write and notify UUIDs in that order, so writes now go to
        // `other`.
        ble.setUUID(ble.TRANSFER_SERVICE_UUID.toString(), other.getUuid().toString(), notify.getUuid().toString());
        ble.SendData("down".getBytes());
        assertArrayEquals("down".getBytes(), other.getValue());

        // the link drops with a failure status, then the user connects again and disconnects
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                BluetoothProfile.STATE_DISCONNECTED);
        // Even a drop with a failure status ends in the Disconnected callback.
        assertEquals("disconnected", events.get(events.size() - 1));
        // The GATT of the dropped link is closed.
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(service.isConnectedToAddress(drone.getAddress()));
        ble.ConnectToDevice(drone);
        // The new connection has a new GATT object, so it is looked up again.
        gatt = service.findPeripheralWithAddress(drone.getAddress()).getBluetoothGatt();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connected", events.get(events.size() - 1));
        ble.DisconnectFromDevice();
        // After DisconnectFromDevice no peripheral is held any more.
        assertNull(ble.getPeripheral());
        assertFalse(service.isConnectedToAddress(drone.getAddress()));
    }
}
