/*
 * Wraps one BluetoothGatt connection with its address, a connection state, and flags for service
 * discovery, closing and OTA update. It offers read, write and notification-setup calls addressed
 * by service and characteristic UUID. Those three calls share one guard: they return false unless
 * the state is STATE_CONNECTED and both UUIDs resolve in the GATT, and otherwise issue one GATT
 * request and return true. Results of those requests are not returned here; the class only holds a
 * PeripheralCallback for other code to invoke. The state and flags change only through the
 * setters, close and disconnect.
 */
package com.privavio.fyd.defpv.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public class Peripheral {

    public static final String TAG = Peripheral.class.getSimpleName();

    public static final int STATE_CONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 2;

    /**
     * Starts disconnected, so write, read and setNotify all return false until
     * setState(STATE_CONNECTED) is called.
     */
    private int mState = STATE_DISCONNECTED;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLEService mBluetoothLEService;
    private String mAddress; // 设备地址
    /**
     * Default is an empty subclass whose methods do nothing, so getCallback returns a usable
     * object until setCallback replaces it.
     */
    private PeripheralCallback mCallback = new PeripheralCallback() {};
    private boolean mServiceDiscovered; // 是否发现服务
    private boolean mClose; // 关闭标志
    private boolean mHasOTAUpdate;// 是否有OTA DFU 升级

    /**
     * Package-private, so instances are created inside the ble package; the address that connect()
     * passes to the service must be set separately with setAddress.
     */
    Peripheral(BluetoothGatt bluetoothGatt, BluetoothLEService bluetoothLEService) {
        mBluetoothGatt = bluetoothGatt;
        mBluetoothLEService = bluetoothLEService;
    }

    /**
     * 向特征值写入数据
     */
    public boolean write(UUID serviceUUID, UUID characteristicUUID, byte[] data, boolean withResponse) {

        if (mState != STATE_CONNECTED) {
            Log.e(TAG, "设备没有连接");
            return false;
        }

        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
            return false;
        }

        // The write request sends whatever value the characteristic object holds, so the data must
        // be stored on it first.
        characteristic.setValue(data);

        // The default write type asks the peripheral to acknowledge the write; no-response sends a
        // write command without acknowledgement.
        if (withResponse) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        mBluetoothGatt.writeCharacteristic(characteristic);
        // True means the characteristic was found and the write was issued; the outcome arrives
        // later through the GATT callbacks, not in this return value.
        return true;
    }

    /**
     * 读取特征值
     */
    public boolean read(UUID serviceUUID, UUID characteristicUUID) {

        if (mState != STATE_CONNECTED) {
            Log.e(TAG, "设备没有连接");
            return false;
        }

        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
            return false;
        }

        // The value is delivered asynchronously to the GATT callback; true only means the read was
        // issued.
        mBluetoothGatt.readCharacteristic(characteristic);
        return true;
    }

    /**
     * 设置特征值的通知
     */
    public boolean setNotify(UUID serviceUUID, UUID characteristicUUID, boolean enable) {

        if (mState != STATE_CONNECTED) {
            Log.e(TAG, "设备没有连接");
            return false;
        }

        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
            return false;
        }

        // This only enables local delivery of change events; the peripheral starts sending
        // notifications after the descriptor below is written.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG);
        // If the characteristic has no such descriptor, false is returned even though local
        // notification was already switched on above.
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
            return true;
        } else {
            Log.e(TAG, "descriptor is null");
            return false;
        }
    }

    /**
     * 断开连接并标记为关闭
     */
    public void  close(){
        // State is set before the null check, so the peripheral reads as disconnected even when
        // there is no GATT; in that case mClose is left unchanged.
        mState=STATE_DISCONNECTED;
        if (mBluetoothGatt == null) {
            return;
        }
        Log.d(TAG, "disconnect");
        mBluetoothGatt.disconnect();
        mClose=true;
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Same steps as close except that mClose is not set, so isClose keeps its previous value.
        mState=STATE_DISCONNECTED;
        if (mBluetoothGatt == null) {
            return;
        }
        Log.d(TAG, "disconnect");
        mBluetoothGatt.disconnect();
    }

    /**
     *  连接
     */
    public void connect() {
        // Connection goes through the service by address; with no prior setAddress the address
        // passed is null.
        mBluetoothLEService.connect(mAddress);
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        mBluetoothGatt = bluetoothGatt;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public PeripheralCallback getCallback() {
        return mCallback;
    }

    public void setCallback(PeripheralCallback callback) {
        mCallback = callback;
    }

    public String getName() {
        // Returns null when there is no GATT; otherwise the name the system has for the device,
        // which may itself be null.
        if (mBluetoothGatt != null) {
            return mBluetoothGatt.getDevice().getName();
        } else {
            return null;
        }
    }

    public boolean isServiceDiscovered() {
        return mServiceDiscovered;
    }

    public void setServiceDiscovered(boolean serviceDiscovered) {
        mServiceDiscovered = serviceDiscovered;
    }

    public boolean isClose() {
        return mClose;
    }

    public void setClose(boolean close) {
        mClose = close;
    }

    /**
     * 是否有指定的特征值存在
     */
    public boolean hasCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        // Unlike read and write, this does not check the connection state; lookups only find
        // services after service discovery has completed on this GATT.
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        if (service == null) {
            Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
            return false;
        }

        return true;
    }

    public boolean hasService(UUID serviceUUID) {
        // Returns false both for a service the device lacks and for one not yet discovered.
        return mBluetoothGatt.getService(serviceUUID) != null;
    }

    public boolean isHasOTAUpdate() {
        return mHasOTAUpdate;
    }

    /**
     * Only stored here; within this class it is read back only through isHasOTAUpdate.
     */
    public void setHasOTAUpdate(boolean mHasOTAUpdate) {
        this.mHasOTAUpdate = mHasOTAUpdate;
    }
}
