/*
 * Connects an app to BLE devices through BluetoothLEService. InitializeBluetooth starts and binds
 * the service. Once it is bound, one shared peripheral callback is attached to every peripheral
 * that is already connected, and initBleSevice is reported. Scans pass named devices to
 * GetDevices, and ConnectToDevice opens a GATT connection with the same callback. After service
 * discovery, that callback turns on notifications, and later value changes reach DidRecvData.
 * SendData and DisconnectFromDevice act on the first connected peripheral. Scan, connect and
 * disconnect calls need the bound service, so they belong after initBleSevice.
 */
package com.privavio.fyd.defpv.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

public class BleHelper {
    public BluetoothManager mBluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;
    public BleCallbacks bleCallbacks;
    public BluetoothLEService mBluetoothLEService;
    String TAG="BleHelper";
    /**
     * Only the characteristic and notify strings feed the UUID fields; the service UUID parses its
     * own literal, and setUUID changes none of these strings.
     */
    public String TRANSFER_SERVICE_UUID_STR = "0000AE00-0000-1000-8000-00805f9b34fb";
    public String TRANSFER_CHARACTERISTIC_UUID_STR = "0000AE01-0000-1000-8000-00805f9b34fb";
    public String TRANSFER_NOTITY_STR = "0000AE02-0000-1000-8000-00805f9b34fb";

    public UUID TRANSFER_SERVICE_UUID = UUID
            .fromString("0000AE00-0000-1000-8000-00805f9b34fb");
    public UUID TRANSFER_CHARACTERISTIC_UUID = UUID
            .fromString(TRANSFER_CHARACTERISTIC_UUID_STR);
    public UUID TRANSFER_NOTITY_UUID = UUID
            .fromString(TRANSFER_NOTITY_STR);

    /**
     * Bound to the looper of the thread that builds this helper, so that thread needs a Looper;
     * the delayed scan stop and notify setup run on it.
     */
    public Handler handler = new Handler();

    public interface BleCallbacks {
        public void DidRecvData(byte[] content);
        public void GetDevices(BluetoothDevice device);
        public void Disconnected();
        public void ConnectionFailed();
        public void DisconnectionFailed();
        public void Connected();
        public void initBleSevice();
    }

    /**
     * A missing adapter only shows a toast: the service is still started and bound.
     */
    public void InitializeBluetooth(Context context, BleCallbacks cb) {
        bleCallbacks = cb;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, "make suer you Buletooth more than v4.0!",
                    Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent(context, BluetoothLEService.class);
        context.startService(intent);

        // Binding completes asynchronously; mBluetoothLEService stays null until
        // onServiceConnected runs.
        boolean bound = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "run: bindService "+bound);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG,"进入connection函数");
            // The cast works because the service returns its LocalBinder to clients in this
            // process.
            mBluetoothLEService = ((BluetoothLEService.LocalBinder) iBinder).getService();
            // Peripherals that were connected before binding get this helper's callback as well.
            List<Peripheral> peripherals = mBluetoothLEService.getConnectedPeripherals();
            for (Peripheral peripheral:peripherals) {
                peripheral.setCallback(mPeripheralCallback);
            }
            if (bleCallbacks != null) {
                bleCallbacks.initBleSevice();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service reference is kept after a disconnect, so later calls still use it.
            return ;
        }
    };

    /**
     * Order follows the service's peripheral list, which keeps insertion order. With two connected
     * devices, the one connected through the older entry wins. Returns null before binding or when
     * none is connected.
     */
    public Peripheral getPeripheral() {
        if (mBluetoothLEService == null) {
            return null;
        }

        List<Peripheral> peripherals = mBluetoothLEService.getConnectedPeripherals();
        if (peripherals == null) {
            return null;
        }

        if (peripherals.size() > 0) {
            return peripherals.get(0);
        } else {
            return null;
        }
    }

    /**
     * Connected is reported twice per connection: once on link-up and again after discovery, when
     * notifications are enabled.
     */
    private PeripheralCallback mPeripheralCallback = new PeripheralCallback() {
        private String TAG = PeripheralCallback.class.getSimpleName();
        @Override
        public void onConnected(Peripheral peripheral) {
            super.onConnected(peripheral);
            if (bleCallbacks != null) {
                bleCallbacks.Connected();
            }
        }

        @Override
        public void onDisconnected(Peripheral peripheral) {
            super.onDisconnected(peripheral);
            Log.e(TAG, "onDisconnected");
            if (bleCallbacks != null) {
                bleCallbacks.Disconnected();
            }
            // Clearing the callback stops further events from reaching this helper until
            // ConnectToDevice or a rebind attaches it again.
            peripheral.setCallback(null);
        }

        @Override
        public void onConnecting(Peripheral peripheral) {
            super.onConnecting(peripheral);
        }

        @Override
        public void onServicesDiscovered(final Peripheral peripheral, int status) {
            super.onServicesDiscovered(peripheral, status);
            // Enabling notifications waits 200 ms on the helper's handler, and the second
            // Connected report comes only after that.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    peripheral.setNotify(TRANSFER_SERVICE_UUID,
                            TRANSFER_NOTITY_UUID, true);
                    if (bleCallbacks != null) {
                        bleCallbacks.Connected();
                    }
                }
            }, 200);

        }

        @Override
        public void onCharacteristicChanged(Peripheral peripheral,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(peripheral, characteristic);
            Log.d(TAG, "onCharacteristicChanged current time: "+System.currentTimeMillis());
            // The value is read when the callback runs, so it holds whatever the stack last stored
            // for this characteristic.
            byte[] data = characteristic.getValue();
            if (bleCallbacks != null) {
                bleCallbacks.DidRecvData(data);
            }
        }

        @Override
        public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(peripheral, characteristic, status);
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Nameless devices are skipped. Repeats are not filtered, so one device can reach
            // GetDevices many times in a single scan.
            if (device.getName()!=null) {
                if (bleCallbacks != null) {
                    bleCallbacks.GetDevices(device);
                }
            }
        }
    };

    /**
     * Stopping first keeps the same callback from being registered twice. If StartScan runs at 0 s
     * and again at 3 s, the first timer fires at 5 s and ends the second scan after 2 s.
     */
    public void StartScan() {
        mBluetoothLEService.stopScan(mLeScanCallback);
        mBluetoothLEService.startScan(mLeScanCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothLEService.stopScan(mLeScanCallback);
            }
        }, 5000);
    }

    public void StopScan() {
        mBluetoothLEService.stopScan(mLeScanCallback);
    }

    /**
     * A peripheral already connected at this address is left as it is. Any other state opens a new
     * GATT through the service and attaches the shared callback.
     */
    public void ConnectToDevice(BluetoothDevice device) {
        Peripheral peripheral = mBluetoothLEService
                .findPeripheralWithAddress(device.getAddress());
        if (peripheral == null
                || peripheral
                .getState() != Peripheral.STATE_CONNECTED) {
            peripheral = mBluetoothLEService.connect(device
                    .getAddress());
            peripheral.setCallback(mPeripheralCallback);
        }
    }

    /**
     * The state is set before disconnect, and the GATT is closed by then.
     */
    public void DisconnectFromDevice() {
        Peripheral peripheral = getPeripheral();
        if (peripheral == null) {
            return;
        }
        // State is forced to disconnected before the stack reports anything, so getPeripheral and
        // getConnectedPeripherals stop returning it at once.
        mBluetoothLEService.closeGatt(peripheral.getBluetoothGatt());
        peripheral.setState(Peripheral.STATE_DISCONNECTED);
        peripheral.disconnect();
    }

    /**
     * Uses the UUIDs set at that moment, so setUUID affects the next write. With nothing connected
     * it only logs.
     */
    public void SendData(byte[] data) {
        Peripheral peripheral = getPeripheral();
        if (peripheral != null) {
            peripheral
                    .write(TRANSFER_SERVICE_UUID,
                            TRANSFER_CHARACTERISTIC_UUID,
                            data,
                            false);
        } else {
            Log.d(TAG,"sendData: peripheral = null");
        }

    }
    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string, and in that case the
     * fields before the bad one are already replaced.
     */
    public void setUUID(String serviceUUID, String sendUUID, String recvUUID) {
        TRANSFER_SERVICE_UUID = UUID
                .fromString(serviceUUID);
        TRANSFER_CHARACTERISTIC_UUID = UUID
                .fromString(sendUUID);
        TRANSFER_NOTITY_UUID = UUID
                .fromString(recvUUID);
    }

}
