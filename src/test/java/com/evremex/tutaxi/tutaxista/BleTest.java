/*
 * Checks the app's side of a Bluetooth LE tag against Robolectric's Bluetooth shadows. Opening the
 * main screen makes the app open a GATT connection to the tag. The test then offers one service
 * with a notifying button characteristic and a readable battery characteristic, reports the link
 * as connected, and checks three results: notifications are turned on, a button press starts the
 * main screen as a panic, and a battery read is broadcast as text plus hex.
 */
package com.evremex.tutaxi.tutaxista;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.evremex.tutaxi.tutaxista.Actividades.MainActivityPrincipal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        app = RuntimeEnvironment.getApplication();
        // Granted so the app's connect and GATT calls are not refused for lack of this runtime
        // permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Puts a 16-bit id into the Bluetooth base UUID, so uuid("2902") gives
     * 00002902-0000-1000-8000-00805F9B34FB.
     */
    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805F9B34FB");
    }

    @Test
    public void tagServicesAreSubscribedItsButtonStartsMainWithPanicoAndItsReadsAreBroadcast() {
        Robolectric.buildActivity(MainActivityPrincipal.class).setup();
        BluetoothDevice tag = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("FF:FF:11:65:5B:73");
        // There is a GATT here only if opening the main screen made the app connect to this
        // address; get(0) is the first one it opened.
        BluetoothGatt gatt = shadowOf(tag).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService itag = new BluetoothGattService(uuid("FFE0"), 0);
        BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(uuid("FFE1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(uuid("2A19"), BluetoothGattCharacteristic.PROPERTY_READ, 1);
        button.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        itag.addCharacteristic(button);
        itag.addCharacteristic(battery);
        shadowGatt.addDiscoverableService(itag);

        // Reporting the connection is what leads the app to discover services and subscribe;
        // idling runs the callbacks it posted.
        shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(itag), gatt.getServices());
        // The tag is told to notify: its client configuration descriptor is written.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowGatt.getLatestWrittenBytes());

        shadowOf(app).clearNextStartedActivities();
        button.setValue(new byte[]{1});
        // The press is handed straight to the app's own GATT callback, the way the tag's
        // notification would arrive.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, button, new byte[]{1});
        Intent panic = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivityPrincipal.class.getName(), panic.getComponent().getClassName());
        assertEquals("PANICO", panic.getAction());
        // Android needs this flag whenever an activity is started from a context that is not an
        // activity.
        assertTrue((panic.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        battery.setValue(new byte[]{0x41});
        assertTrue(shadowGatt.readIncomingCharacteristic(battery));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent data = sent.get(sent.size() - 1);
        assertEquals("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", data.getAction());
        // The extra is the bytes as text, a newline, then each byte in hex followed by a space, so
        // 0x41 gives "A\n41 ".
        assertEquals("A\n41 ", data.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
    }
}
