package com.privavio.fyd.defpv.ble;

import java.util.UUID;

/**
 * BLE/BTLE descriptor uuids, that are most frequently used
 */
public class BluetoothDescriptorUUID {
	/**
	 * 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration
	 * Used to configure the client's Characteristic Configuration Descriptor for
	 * notifications and indications.
	 */
	public static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Short assigned numbers placed in the Bluetooth base UUID, the same form as the entry above.
	 */
	public static UUID BATTERY_LEVEL_SERVICE = UUID
			.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static UUID BATTERY_LEVEL_CHARACTERISTIC = UUID
			.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}
