/*
 * Android service that owns the app's BLE GATT connections, keeping one Peripheral per device
 * address. connect opens a GATT with the shared mBluetoothGattCallback. That callback handles
 * every GATT event: it finds the Peripheral by device address, updates its state and the
 * connected-GATT list, and forwards the event to the Peripheral's callback. After a connection,
 * service discovery is posted automatically. init runs lazily on the first bind or start command,
 * and scans and connects do nothing until it has succeeded.
 */
package com.privavio.fyd.defpv.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothLEService extends Service {

	private final static String TAG = BluetoothLEService.class.getSimpleName();
	private BluetoothManager     			mBluetoothManager;
	private BluetoothAdapter     			mBluetoothAdapter;
	/**
	 * If init fails, it is tried again on the next bind or start command.
	 */
	private boolean              			mInited = false;

	/**
	 * Added on a connected event and removed on a disconnect, on status 133 or by closeGatt;
	 * findGattWithAddress searches only this list.
	 */
	private List<BluetoothGatt> 			mConnectedGattList = new CopyOnWriteArrayList<BluetoothGatt>();
	/**
	 * Created on the thread that builds the service. The onConnected calls and discoverServices
	 * are posted here, while the other events are forwarded on the GATT callback thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One entry per address, never removed; connect() reuses an existing entry for its address.
	 * Copy-on-write, as GATT callbacks read it on the Bluetooth thread while connect() adds to it.
	 */
	private List<Peripheral> mPeripheralList = new CopyOnWriteArrayList<Peripheral>();
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);

			Log.d(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);

			// Looked up by address; the branches below dereference it without a null check.
			final Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());

			// A drop with any status but 133 counts as a disconnect. Other statuses only log, if
			// anything; peripheral state and callbacks stay unchanged.
			if(status == BluetoothGatt.GATT_FAILURE){
				Log.e(TAG,"连接失败");
			}
			// Traced cases: status 0 with newState connected takes the connected branch. Status 8
			// with disconnected takes the disconnect branch, and status 8 with connected is
			// treated as connected. Status 133 retries whatever the state. GATT_FAILURE with
			// newState connected matches neither branch and only logs.
			if (status == BluetoothGatt.GATT_SUCCESS ||
					status == 8
					|| status == 19
					|| status != 133 && newState == BluetoothProfile.STATE_DISCONNECTED) {

				if (newState == BluetoothProfile.STATE_CONNECTED) {

					// State becomes connected before onConnected is posted, so the listener already
					// sees this peripheral in getConnectedPeripherals.
					peripheral.setState(Peripheral.STATE_CONNECTED);
					mConnectedGattList.add(gatt);
					if (peripheral.getCallback() != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								peripheral.getCallback().onConnected(peripheral);
							}
						});
					}

					try {
						// Sleeps on the GATT callback thread for 500 ms; the posted onConnected
						// can run on the handler thread meanwhile, before discovery is posted.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The result comes back through onServicesDiscovered below.
							gatt.discoverServices();
						}
					});
				} else {
					// Any other new state with an accepted status counts as disconnected.
					// Listeners are told first, then the GATT is closed. The end of a GATT that
					// connect() has since replaced leaves the peripheral's state alone.
					mConnectedGattList.remove(gatt);
					if (peripheral.getBluetoothGatt() == gatt) {
						peripheral.setState(Peripheral.STATE_DISCONNECTED);
						if (peripheral.getCallback() != null) {
							Log.d(TAG, "onDisconnected perpheral");
							peripheral.getCallback().onDisconnected(peripheral);
						}
					}

					// Closed after the listener returns; after close this GATT object delivers no
					// further callbacks.
					gatt.close();
				}

			}else if (status == 133) {
				Log.d(TAG,"status = 133, unknown state, try to reconnect");
				mConnectedGattList.remove(gatt);
				gatt.close();
				// The retry goes through Peripheral.connect; each further 133 repeats this path,
				// and no attempt count is kept here.
				peripheral.connect();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
			if (peripheral != null && peripheral.getCallback() != null) {
				// The flag is set whatever the discovery status, and only for a peripheral that
				// has a callback attached.
				peripheral.setServiceDiscovered(true);
				peripheral.getCallback().onServicesDiscovered(peripheral, status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
			if (peripheral != null && peripheral.getCallback() != null) {
				peripheral.getCallback().onCharacteristicRead(peripheral, characteristic, status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
			if (peripheral != null && peripheral.getCallback() != null) {
				peripheral.getCallback().onCharacteristicWrite(peripheral, characteristic, status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
			peripheral.getCallback().onCharacteristicChanged(peripheral, characteristic);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
			if (peripheral != null && peripheral.getCallback() != null) {
				peripheral.getCallback().onReadRemoteRssi(peripheral, rssi, status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
			if (peripheral != null && peripheral.getCallback() != null) {
				peripheral.getCallback().onDescriptorWrite(peripheral, descriptor, status);
			}
		}

	};
	
	public BluetoothLEService() {
	}

	/**
	 * Returns the service object itself, which only clients in the same process can use.
	 */
	public class LocalBinder extends Binder{
		public BluetoothLEService getService() {
			return BluetoothLEService.this;
		}
	}
	
	public LocalBinder mLocalBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		if (mInited == false) {
			mInited = init();
		}
		return mLocalBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mInited == false) {
			mInited = init();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Every stored peripheral is closed, but the entries stay in the list.
		closeAllPeripheral();
	}
	
	/**
	 * The manager is cached once found; the adapter is fetched again on each successful call.
	 */
	private boolean init() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManger");
				return false;
			}
		}
		
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter");
			return false;
		}
		Log.d(TAG, "init: sev");
		return true;
	}

	/**
	 * Returns false without scanning until init has succeeded; otherwise it returns what the
	 * adapter's legacy LE scan call returns.
	 */
	public boolean startScan(BluetoothAdapter.LeScanCallback leScanCallback) {
		if (mInited == true) {
			return mBluetoothAdapter.startLeScan(leScanCallback);
		}
		return false;
	}
	public void stopScan(BluetoothAdapter.LeScanCallback leScanCallback) {
		if (mInited == true) {
			mBluetoothAdapter.stopLeScan(leScanCallback);
		}
	}
	
	/**
	 * Checks the connected-GATT list, not peripheral state, so a GATT removed by closeGatt counts
	 * as not connected at once.
	 */
	public boolean isConnectedToAddress(String address) {
		return findGattWithAddress(address) != null;
	}
	
	public BluetoothGatt findGattWithAddress(String address) {
		for (BluetoothGatt eachGatt : mConnectedGattList) {
			if (eachGatt.getDevice().getAddress().equals(address)) {
				return eachGatt;
			}
		}
		return null;
	}
	
	/**
	 * Removed from the list first; after close no state-change callback reaches the shared
	 * callback, so the caller must update the peripheral's state, as DisconnectFromDevice does.
	 */
	public void closeGatt(BluetoothGatt gatt) {
		if (gatt != null) {
			mConnectedGattList.remove(gatt);
			gatt.disconnect();
			gatt.close();
		}
	}
	
	/**
	 * Returns null when not initialised. A connected peripheral at this address is closed first
	 * and a new GATT opened without autoConnect. An existing entry is reused as connecting, so
	 * callers holding it see the new GATT.
	 */
	public Peripheral connect(String address) {
		if (mInited == false) return null;
		
		Peripheral peripheral = findPeripheralWithAddress(address);
		// A connected entry is closed before its replacement GATT opens.
		if (peripheral != null && peripheral.getState() == Peripheral.STATE_CONNECTED) {
			peripheral.close();
		} else if (peripheral != null && peripheral.getState() == Peripheral.STATE_CONNECTING) {
			// A pending attempt is given up: its GATT client is released before a new one opens.
			peripheral.getBluetoothGatt().close();
		}
		
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// autoConnect is false, so this is a direct attempt. All its events go to the shared
		// callback.
		BluetoothGatt gatt = device.connectGatt(this, false, mBluetoothGattCallback);
		
		// A new address gets a new entry; a known address keeps its entry, so callers that hold it
		// see the new GATT.
		if (peripheral == null) {
			peripheral = new Peripheral(gatt, this);
			peripheral.setAddress(address);
			peripheral.setState(Peripheral.STATE_CONNECTING);
			peripheral.setServiceDiscovered(false);
			peripheral.setClose(false);

			mPeripheralList.add(peripheral);

		} else {
			peripheral.setState(Peripheral.STATE_CONNECTING);
			peripheral.setBluetoothGatt(gatt);
			peripheral.setAddress(address);
			peripheral.setServiceDiscovered(false);
			peripheral.setClose(false);
		}
		
		return peripheral;
	}
	
	/**
	 * Only connected peripherals are disconnected; ones still connecting are left alone.
	 */
	public void disconnectAllPeripheral() {
		for (Peripheral peripheral : mPeripheralList) {
			if (peripheral.getState() == Peripheral.STATE_CONNECTED ) {
				peripheral.disconnect();
			}
		}
	}
	
	/**
	 * Closes each entry whatever its state.
	 */
	public void closeAllPeripheral() {
		for (Peripheral peripheral : mPeripheralList) {
			peripheral.close();
		}
	}
	
	/**
	 * Linear scan that returns the first entry whose address equals the argument exactly
	 * (case-sensitive String.equals), logging each address it checks.
	 */
	public Peripheral findPeripheralWithAddress(String address) {
		for (Peripheral peripheral : mPeripheralList) {
			Log.d(TAG,"findPeripheralWithAddress "+peripheral.getAddress());
			if (peripheral.getAddress().equals(address)) {
				return peripheral;
			}
		}
		return null;
	}
	
	/**
	 * Compares GATT objects by identity, so an entry whose GATT was replaced by connect no longer
	 * matches the old one.
	 */
	public Peripheral findPeripheralWithGatt(BluetoothGatt gatt) {
		for (Peripheral peripheral : mPeripheralList) {
			if (peripheral.getBluetoothGatt() == gatt) {
				return peripheral;
			}
		}
		return null;
	}
	
	/**
	 * A fresh list of connected peripherals only; empty rather than null when none are connected.
	 */
	public List<Peripheral> getConnectedPeripherals() {
		List<Peripheral> peripherals = new ArrayList<Peripheral>();
		for (Peripheral peripheral : mPeripheralList) {
			if (peripheral.getState() == Peripheral.STATE_CONNECTED) {
				peripherals.add(peripheral);
			}
		}
		return peripherals;
	}
}
