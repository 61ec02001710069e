/*
 * Shows the driver's trip and earnings counts from AppConfig and, while open, keeps a Bluetooth LE
 * link to one fixed device through a bound BluetoothLeService. onCreate binds the service, and
 * once onServiceConnected hands it back, it is initialized and asked to connect. gattReceiver,
 * registered from onResume to onPause, records the link state in connected and asks for a
 * reconnect on each disconnect. onDestroy unbinds the service.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evremex.tutaxi.tutaxista.R;
import com.evremex.tutaxi.tutaxista.Servicios.BluetoothLeService;

import constants.AppConfig;

import ble.BleUuids;

import java.util.UUID;

public class Statistics extends AppCompatActivity {

    public static final UUID SERVICE_UUID = UUID.fromString(BleUuids.serviceUuid);

    String deviceName;
    String deviceAddress;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so each use has to
     * check it.
     */
    BluetoothLeService bleService;

    /**
     * Set only by gattReceiver: true after a connected broadcast, false after a disconnected one.
     */
    boolean connected = false;

    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // getService on the binder gives direct access to the service object.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            // If initialization fails the activity is finished.
            if (!bleService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
            bleService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    /**
     * Each span starts right after its fixed label: "Fecha de Pago:  " is 16 characters and "Fecha
     * de Ingreso:  " is 19, so only the appended value is bold italic. For a promoText of 8
     * characters the span runs from 16 to 24. promoText and pointsBalance must be non-null, since
     * their length is read, and changing a label's text requires changing its offset too.
     */
    private void populateStats() {
        String fechaPers = "Fecha de Pago:  " + AppConfig.promoText;
        Spannable fecha_pers_justificado = Editable.Factory.getInstance().newEditable(fechaPers);
        fecha_pers_justificado.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 16, AppConfig.promoText.length() + 16, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.txtFechaPago)).setText(fecha_pers_justificado);

        String fecha_ingreso = "Fecha de Ingreso:  " + AppConfig.pointsBalance;
        Spannable fecha_ingreso_justificado = Editable.Factory.getInstance().newEditable(fecha_ingreso);
        fecha_ingreso_justificado.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 19, AppConfig.pointsBalance.length() + 19, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.txtFechaIngreso)).setText(fecha_ingreso_justificado);

        ((Button) findViewById(R.id.btnDia)).setText(AppConfig.weeklyTrips);
        ((Button) findViewById(R.id.btnMes)).setText(AppConfig.monthlyTrips);
        ((Button) findViewById(R.id.btnAño )).setText(AppConfig.yearlyTrips);

        ((TextView) findViewById(R.id.txtHoy)).setText("Aceptados: " + AppConfig.weeklyEarnings);
        ((TextView) findViewById(R.id.txtMesHoy)).setText("Aceptados:  " + AppConfig.monthlyEarnings);
        ((TextView) findViewById(R.id.txtAñoHoy)).setText("Aceptados:  " + AppConfig.yearlyEarnings);
        ((TextView) findViewById(R.id.txtTotalAcept)).setText("Rechazados:  " + AppConfig.lifetimeTrips);
        ((TextView) findViewById(R.id.txtTotalNoAcept)).setText("Rechazados:  " + AppConfig.lifetimeEarnings);
        ((TextView) findViewById(R.id.txtTotalPagos)).setText("Rechazados:  " + AppConfig.lifetimePoints);
    }

    /**
     * The action strings here must match those in gattIntentFilter, or a broadcast is either never
     * delivered or delivered and ignored.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                connected = true;
                Log.e("BroadcastReceiver", "mConnected Bluetooth");

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                connected = false;
                // Reintentar la conexión con el dispositivo. Before onServiceConnected, or after
                // onServiceDisconnected, there is no service to ask.
                if (bleService != null) {
                    bleService.connect(deviceAddress);
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

            }
        }
    };

    /**
     * Built fresh for each registration; lists the four actions that gattReceiver compares
     * against.
     */
    private static IntentFilter gattIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The target device is fixed here rather than passed in, and bleService.connect uses this
        // value both for the first connection and for each reconnect.
        deviceAddress = "FF:FF:11:65:5B:73";
        deviceName = "iTAG            ";

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the binding completes later on
        // the main thread, so bleService is still null when onCreate returns.
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("%%%%%","se oprimio boton atras");
                onBackPressed();
            }
        });
        // Needs setContentView first, since it looks up views by id.
        populateStats();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume, paired with the unregistration in onPause.
        registerGattReceiver();
    }

    /**
     * Below API 33 the platform call is used. From 33 on, registration goes through ContextCompat.registerReceiver.
     */
    private void registerGattReceiver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gattReceiver,gattIntentFilter());
        } else {
            ContextCompat.registerReceiver(this,gattReceiver,gattIntentFilter(),2);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with registerGattReceiver in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(gattReceiver);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate; onServiceDisconnected is not called for a normal
        // unbind, so bleService keeps its last value.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
