/*
 * Lists the events a Peripheral can report: connection changes, characteristic read, write and
 * change, descriptor write, service discovery and RSSI, each with an empty default body.
 * Subclasses override only the events they need.
 */
package com.privavio.fyd.defpv.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * It has no abstract methods, so an empty anonymous subclass works as a no-op listener.
 */
public abstract class PeripheralCallback {

    public void onConnected(Peripheral peripheral) {};

    public void onConnecting(Peripheral peripheral) {};

    public void onDisconnected(Peripheral peripheral) {};

    public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {};

    public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {};

    public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {};

    public void onDescriptorWrite(Peripheral peripheral, BluetoothGattDescriptor descriptor, int status) {};

    public void onServicesDiscovered(Peripheral peripheral, int status) {};

    public void onReadRemoteRssi(Peripheral peripheral, int rssi, int status) {};
}
