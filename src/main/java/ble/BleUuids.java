package ble;

/**
 * UUIDs of the BLE tag that BluetoothLeService and Statistics talk to.
 */
public final class BleUuids {
    /** The iTAG service. */
    public static final String serviceUuid = "0000FFE0-0000-1000-8000-00805F9B34FB";
    /** The standard heart-rate measurement characteristic. */
    public static final String HEART_RATE = "00002A37-0000-1000-8000-00805F9B34FB";
}
