/*
 * Displays the device's network link and location fix, redrawn on each "intentgps" broadcast
 * received between onResume and onPause. The receiver reads location figures and the server
 * address from static AppConfig fields. When AppConfig.pendingCount is 1 it also starts a
 * background geocoding job through WorkManager. observeWork watches that job, and handleWorkInfo
 * writes the results back into AppConfig and the address label, so a later broadcast shows the
 * city from the previous job.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evremex.tutaxi.tutaxista.R;
import com.evremex.tutaxi.tutaxista.Tracker.LoadGeocoderWorker;

import constants.AppConfig;

import java.text.DecimalFormat;
import java.util.UUID;

public class EstadoConexion extends AppCompatActivity {
    /**
     * Registered in onResume and removed in onPause, so views are only redrawn while the screen is
     * in the foreground; each broadcast looks the views up again instead of caching them.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Button btnGps = (Button) findViewById(R.id.button7);
            Button btnInternet = (Button) findViewById(R.id.button8);
            TextView txtGeocoder = (TextView) findViewById(R.id.textUso);
            TextView txtEnUso = (TextView) findViewById(R.id.textEnUso);
            TextView txtEnMapa = (TextView) findViewById(R.id.textMapa);
            TextView txtEnAltura = (TextView) findViewById(R.id.textAltura);
            TextView txtEnVelocidad = (TextView) findViewById(R.id.txtVel);
            TextView txtEnProvedor = (TextView) findViewById(R.id.textproveedor);
            TextView txtNetwork = (TextView) findViewById(R.id.textInternet);
            TextView txtAPN = (TextView) findViewById(R.id.txtApn);

            TextView txtModoTrabajo = (TextView) findViewById(R.id.MuestraModo);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The developer-mode preference is written back into the shared static flag, so other
            // code reading AppConfig.debugMode sees the value last read here; the label then shows
            // either the development address or the normal one.
            AppConfig.debugMode = prefs.getBoolean("mode_developer", false);
            if (AppConfig.debugMode) {
                txtModoTrabajo.setText(AppConfig.protocol + AppConfig.developerDomain);
            } else {
                txtModoTrabajo.setText(AppConfig.protocol + AppConfig.domain);
            }

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // The && short-circuit keeps getTypeName and getExtraInfo from being called when there
            // is no active network.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (isConnected) {
                btnInternet.setBackgroundResource(R.drawable.online);

                txtNetwork.setText("Red: " + activeNetwork.getTypeName());
                txtAPN.setText("APN: " + activeNetwork.getExtraInfo());
            } else {

                btnInternet.setBackgroundResource(R.drawable.conapn);
                txtNetwork.setText("SIN CONEXIÓN");
                txtAPN.setText("A INTERNET");
            }

            // Only the exact value 1 counts as a GPS fix; any other count, such as 0 or 2, takes
            // the disconnected branch, which skips the speed label and geocoding.
            if (AppConfig.pendingCount == 1) {
                btnGps.setBackgroundResource(R.drawable.gpsconnect);
                // The "0" pattern prints whole numbers rounded half-even, so an accuracy of 12.6
                // shows "13" and 12.5 shows "12".
                DecimalFormat formatter = new DecimalFormat("0");
                txtGeocoder.setText("Precision(m): " + formatter.format(AppConfig.accuracy));
                txtEnUso.setText("En Uso: " + formatter.format(AppConfig.satellitesInUse));
                txtEnMapa.setText("En Vista: " + formatter.format(AppConfig.satellitesInView));
                txtEnAltura.setText("Altura: " + formatter.format(AppConfig.altitude));
                String data = formatter.format(AppConfig.speedKmh);
                txtEnVelocidad.setText(Editable.Factory.getInstance().newEditable(data + " Km/h"));

                // The city comes from AppConfig.paymentLabel, which handleWorkInfo fills from the
                // previous geocoding result, so it trails one job behind. A new geocoding request
                // is queued on every broadcast that reaches this branch.
                txtEnProvedor.setText("Provedor: " + AppConfig.locationProvider + "  Ciudad: " + AppConfig.paymentLabel);
                //---obtiene los datos del calculo de geocoder, funcion enqueu que corre en background
                enqueueGeocoding(context, AppConfig.originLatitude, AppConfig.originLongitude, AppConfig.officeAddress);
            } else {
                // Without a fix, speed and geocoding are skipped, but accuracy, satellites and
                // altitude still show whatever AppConfig last held.
                btnGps.setBackgroundResource(R.drawable.gpsdisc);
                DecimalFormat formatter = new DecimalFormat("0");
                txtGeocoder.setText("Precision(m): " + formatter.format(AppConfig.accuracy));
                txtEnUso.setText("En Uso: " + formatter.format(AppConfig.satellitesInUse));
                txtEnMapa.setText("En Vista: " + formatter.format(AppConfig.satellitesInView));
                txtEnAltura.setText("Altura: " + formatter.format(AppConfig.altitude));

                txtEnProvedor.setText("Provedor: " + AppConfig.locationProvider);
            }
        }
    };
    /**
     * Built in onCreate with the single action "intentgps" and reused by every registration in
     * onResume.
     */
    private IntentFilter filter;

    /**
     * Receives only finished work from observeWork. On success it copies the worker's output
     * strings into AppConfig, where the receiver and other code read them; a missing key stores
     * null. A cancelled job reaches here but matches neither branch.
     */
    private void handleWorkInfo(WorkInfo w) {
        TextView showAddress = (TextView) findViewById(R.id.textoprincipalgeocoder);
        if (w.getState() == WorkInfo.State.SUCCEEDED) {
            String direccionGeocoder;
            Data output = w.getOutputData();
            direccionGeocoder = output.getString("direccionobtenidacordenadas");
            AppConfig.vehicleYear = output.getString("direccionobtenida");
            AppConfig.averageRating = output.getString("longitudobtenida");
            AppConfig.totalRating = output.getString("latitudobtenida");
            AppConfig.paymentLabel = output.getString("cityobtenida");
            AppConfig.cashLabel = output.getString("stateobtenida");
            AppConfig.cardLabel = output.getString("zipcodeobtenida");
            output.getString("city");
            output.getString("state");
            output.getString("country");
            output.getString("postalCode");

            // Skipping null keeps the previous address on screen instead of clearing it.
            if (direccionGeocoder != null) {
                showAddress.setText(direccionGeocoder);
            }

            if (!AppConfig.postResult.equals("OK")) {
                if (AppConfig.postResult.equals("ERROR")) {
                }
            }
        } else if (w.getState() == WorkInfo.State.FAILED) {
            // On failure only a toast carrying AppConfig.postEvent appears; AppConfig and the
            // address label keep their earlier values.
            Toast.makeText(this, "Check Worker:  " + AppConfig.postEvent, Toast.LENGTH_LONG).show();
        }
    }

    //chequea si hay conexion a internet para proceder a llamar al geocoding
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetwork needs API 23 or later; null means there is no default network.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        } else {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
            // Only Wi-Fi, cellular or Ethernet transports count; a network whose only transport is
            // another kind, such as Bluetooth, returns false and geocoding is not queued.
            return caps != null &&
                    (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }
    }

    /**
     * Builds a one-time LoadGeocoderWorker request with the coordinates and a fallback address,
     * enqueues it and starts observing it; without a usable network it only shows a toast.
     * putDouble unboxes both Double arguments, so a null latitude or longitude throws
     * NullPointerException. No unique-work name is used, so each call queues a separate request.
     */
    public void enqueueGeocoding(Context context, Double originLatitude, Double originLongitude, String officeAddress) {
        //chequeo si hay internet , si no hay no sigo
        if (isNetworkAvailable()) {

            //envio como parametro la latitud y longitud sin cordenadas o reintento tomar la direccion sin coordenadas
            Data input = new Data.Builder()
                    .putDouble("Latitud", originLatitude)
                    .putDouble("Longitud", originLongitude)
                    .putString("Dirsincoordenadas", officeAddress)
                    .build();

            OneTimeWorkRequest geocodingWork = new OneTimeWorkRequest.Builder(LoadGeocoderWorker.class)
                    .setInputData(input)
                    .build();

            WorkManager workManager = WorkManager.getInstance(context);
            workManager.enqueue(geocodingWork);
            // Observation starts after enqueue, but LiveData hands the latest state to a new
            // observer, so an early state change is not missed.
            observeWork(geocodingWork.getId());
        } else {
            //envio mensaje que revise conexion internet

            Toast.makeText(getApplicationContext(), "Por favor revise su conexión a INTERNET", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The LiveData is tied to this activity's lifecycle and stops delivering once it is destroyed.
     * Only finished states (succeeded, failed or cancelled) are passed on, so enqueued and running
     * updates are ignored.
     */
    public void observeWork(UUID workId) {
        WorkManager.getInstance(this)
                .getWorkInfoByIdLiveData(workId)
                .observe(this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        if (workInfo != null && workInfo.getState().isFinished()) {
                            handleWorkInfo(workInfo);
                        }
                    }
                });
    }

    public void BottonClickCentral(View view) {
    }

    public void BottonClickSatelites(View view) {
    }

    public void BottonClickInternet(View view) {
    }

    /**
     * Reads the coordinates last stored in AppConfig instead of asking for a new location; string
     * concatenation prints a null Double as "null".
     */
    public void MostrarCoordenadas(View view) {
        Toast.makeText(getApplicationContext(), "Tus Coordenadas son: " + "\n" + "Lat: " + AppConfig.originLatitude + "\n" + "Long: " + AppConfig.originLongitude, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation follows the static terms flag: portrait when it is set, landscape otherwise.
        if (AppConfig.termsAcceptedFlag) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.activity_informacion);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_greeting);
        setSupportActionBar(mToolbar);

        filter = new IntentFilter();
        filter.addAction("intentgps");

        Button btnGps = (Button) findViewById(R.id.buttonGeocoder);
        btnGps.setBackgroundResource(R.drawable.blaplanet);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("%%%%%", "se oprimio boton atras");
                onBackPressed();
            }
        });


        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; each pause undoes the last resume, so
        // broadcasts never update a paused screen.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Below Android 13 the plain call is used. From 13 on, ContextCompat passes an explicit
        // export flag, and RECEIVER_EXPORTED also lets broadcasts sent by other apps reach this
        // receiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter);
        } else {
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
