/*
 * Connects to one Bluetooth LE device as a GATT client from a bound service and turns its events
 * into broadcasts or an activity launch. A client binds, gets the instance through LocalBinder,
 * calls initialize() and then connect(address); a successful connection starts service discovery,
 * whose callback enables notifications on one fixed characteristic. Each notification from that
 * characteristic starts MainActivityPrincipal with the action "PANICO", while connection changes
 * and successful reads go out as broadcasts. The single bluetoothGatt field is shared by the
 * methods; connect() replaces it, and close(), which also runs on unbind, releases it.
 */
package com.evremex.tutaxi.tutaxista.Servicios;

import ble.BleUuids;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evremex.tutaxi.tutaxista.Actividades.MainActivityPrincipal;

import java.util.UUID;

public class BluetoothLeService extends Service {
    private static final String LOG_TAG = BluetoothLeService.class.getSimpleName();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String bluetoothDeviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set to CONNECTING by connect() and to CONNECTED or DISCONNECTED by the GATT callback.
     */
    private int connectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    public static final UUID SERVICE_UUID = UUID.fromString(BleUuids.serviceUuid);
    public static final UUID HEART_RATE_UUID = UUID.fromString(BleUuids.HEART_RATE);
    /**
     * Descriptor that setCharacteristicNotification writes so the device starts or stops sending
     * notifications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * The system calls these methods with the results of operations started through bluetoothGatt;
     * they return nothing to callers, so outcomes reach the app only through broadcasts, an
     * activity launch or the notification setup below.
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    String intentAction;
                    // Only the connected and disconnected states are handled; other states fall
                    // through, and status is not consulted. After connecting, discovery is started
                    // here and its result arrives later in onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        intentAction = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
                        connectionState = STATE_CONNECTED;
                        broadcastAction(intentAction);
                        Log.i(LOG_TAG, "Connected to GATT server.");
                        Log.i(LOG_TAG, "Attempting to start service discovery:" +
                                bluetoothGatt.discoverServices());

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        intentAction = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
                        connectionState = STATE_DISCONNECTED;
                        Log.i(LOG_TAG, "Disconnected from GATT server.");
                        broadcastAction(intentAction);

                    }
                }

                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The service and characteristic are looked up by fixed UUIDs; if either
                        // is absent, notifications are never enabled and onCharacteristicChanged
                        // gets nothing.
                        BluetoothGattService service =
                                gatt.getService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"));
                        if (service != null) {
                            BluetoothGattCharacteristic characteristic =
                                    service.getCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"));

                            if(characteristic != null){
                                setCharacteristicNotification(characteristic,true);

                            }
                        }
                    } else {
                        Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                // Result of a characteristic read operation
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    // A failed read is dropped without a broadcast.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastCharacteristic("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic){

                    String TAG = "DIENTE AZULLLL";
                    String IDD = "0000FFE1-0000-1000-8000-00805F9B34FB";
                    // Only changes on that one characteristic act; the payload is logged as text
                    // in the platform default charset and not otherwise used.
                    if(characteristic.getUuid().equals(UUID.fromString(IDD))) {
                        final byte[] data = characteristic.getValue();
                        Log.e(TAG, new String(data));

                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                        // service context; every notification launches it again with the "PANICO"
                        // action.
                        Intent i = new Intent(getApplicationContext(), MainActivityPrincipal.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setAction("PANICO");
                        startActivity(i);
                    }
                }
            };

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Sends the given action with the characteristic value in the extra
     * "com.example.bluetooth.le.EXTRA_DATA": heart-rate values become a number string, other
     * values become text plus hex.
     */
    private void broadcastCharacteristic(final String action,
                                         final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // Heart rate special parsing
        if (HEART_RATE_UUID.equals(characteristic.getUuid())) {
            int format;
            final int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // Bit 0 of the value's flags byte picks a 16-bit or an 8-bit reading. Either way it is
            // read at offset 1.
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d(LOG_TAG, "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d(LOG_TAG, "Heart rate format UINT8.");
            }
            // Example: bytes 0x01 0x48 0x00 have bit 0 set, so a little-endian UINT16 at offset 1
            // gives 72; bytes 0x00 0x50 give a UINT8 of 80.
            final int heartRate = characteristic.getIntValue(format, 1);
            Log.d(LOG_TAG, String.format("Received heart rate: %d", heartRate));
            String value = String.valueOf(heartRate);
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", value);
        } else {
            // For all other profiles, writes the data as text followed by its HEX form.
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // Example: bytes 0x48 0x69 give the extra "Hi\n48 69 " with a trailing space. Null
                // or empty data adds no extra, but the broadcast below is still sent.
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                String value = new String(data);
                value += "\n" + stringBuilder.toString();
                intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", value);
            }
        }

        sendBroadcast(intent);
    }

    /**
     * A second call finds the field null and returns, so it can run repeatedly, for example after
     * connect() has already closed the old client.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Requires initialize() to have succeeded, since it returns false while bluetoothAdapter is
     * null. True means only that an attempt started; the outcome arrives in
     * onConnectionStateChange.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // reconnect
        if (bluetoothGatt != null) {
            // The earlier connection is torn down first so the field never holds more than one
            // client.
            Log.d(LOG_TAG, "Closing previous GATT connection before reconnecting.");
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(LOG_TAG, "Device not found. Unable to connect.");
            return false;
        }

        // autoConnect false makes this a direct connection attempt; the address and state are
        // recorded only once connectGatt returns a client.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        if (bluetoothGatt != null) {
            Log.d(LOG_TAG, "Trying to create a new connection.");
            bluetoothDeviceAddress = address;
            connectionState = STATE_CONNECTING;
            return true;
        } else {
            Log.e(LOG_TAG, "Failed to create a new GATT connection.");
            return false;
        }
    }

    /**
     * Caches the BluetoothManager across calls but fetches the adapter each time; false means no
     * manager or no adapter was obtained, and connect() will keep refusing.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(LOG_TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Needs an open connection; with no bluetoothGatt it logs and does nothing. The local flag
     * routes notifications to onCharacteristicChanged, and a characteristic without the descriptor
     * gets only that local step.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // The device sends notifications only once its client configuration descriptor says so.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * LocalBinder hands in-process clients this service object itself, which is how they reach
     * connect() and the other public methods.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
