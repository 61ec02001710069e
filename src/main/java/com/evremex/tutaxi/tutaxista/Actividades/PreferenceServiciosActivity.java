/*
 * Lets the user toggle fourteen service options and mirrors each one in a flag on AppConfig, then
 * submits the whole set to a background worker. On create, the current AppConfig flags are written
 * into the default preferences so the checkboxes open showing them. While resumed, each checkbox
 * change updates its flag and enqueues one WorkManager request carrying all fourteen values;
 * without a network only a toast is shown. A receiver, also active only while resumed, plays a
 * tone and shows AppConfig.serverMessage when a "preference" broadcast arrives with postResult set
 * to OK or ERROR.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import constants.AppConfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.work.Data;

import com.evremex.tutaxi.tutaxista.R;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class PreferenceServiciosActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Obtained in onCreate; saveStatusPreferences and the listener registration both use it, so it
     * must be set before either runs.
     */
    SharedPreferences preferences;

    /**
     * Reacts only to the "preference" action. postResult must be non-null, because equals is
     * called on it.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("preference".equals(action)) {
                if (AppConfig.postResult.equals("OK")) {
                    // A short 80 ms tone marks success, and the release is posted after the same
                    // delay so the generator is freed once the tone ends.
                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 1000);
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_0,80);
                    // new Handler() binds to the calling thread's looper; a receiver registered
                    // without a handler runs onReceive on the main thread, so the release runs
                    // there too.
                    new Handler().postDelayed(toneGenerator::release, 80);
                } else if (AppConfig.postResult.equals("ERROR")) {
                    // Failure gets a longer 3000 ms tone at maximum volume, released after the
                    // same 3000 ms.
                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                    toneGenerator.startTone(ToneGenerator.TONE_SUP_PIP,3000);
                    new Handler().postDelayed(toneGenerator::release, 3000);
                } else {
                    // Any other postResult value, including an empty one, ends here with no tone
                    // and no toast.
                    return;
                }
                Toast.makeText(context, AppConfig.serverMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Reassigned to a fresh editor on each save; it carries no state between calls.
     */
    SharedPreferences.Editor editor;


    /**
     * Each key is paired with a flag whose name differs from the key, for example status_aire with
     * showPricesFlag. The same pairs must be kept in onSharedPreferenceChanged, or a checkbox
     * would show one flag and update another. apply writes to disk later, but the in-memory values
     * are visible at once to addPreferencesFromResource.
     */
    private void saveStatusPreferences() {
        this.editor = this.preferences.edit();
        this.editor.putBoolean("status_aire", AppConfig.showPricesFlag);
        this.editor.putBoolean("status_baul", AppConfig.notifyPromosFlag);
        this.editor.putBoolean("status_bike", AppConfig.showMapFlag);
        this.editor.putBoolean("status_cables", AppConfig.rememberMeFlag);
        this.editor.putBoolean("status_camioneta", AppConfig.notifySoundFlag);
        this.editor.putBoolean("status_domicilio", AppConfig.notifyVibrateFlag);
        this.editor.putBoolean("status_lujo", AppConfig.allowCashFlag);
        this.editor.putBoolean("status_mascota", AppConfig.autoLoginFlag);
        this.editor.putBoolean("status_normal", AppConfig.notifyMessagesFlag);
        this.editor.putBoolean("status_sillaruedas", AppConfig.notifyLightFlag);
        this.editor.putBoolean("status_vale", AppConfig.allowCardFlag);
        this.editor.putBoolean("status_sinrecargo", AppConfig.shareLocationFlag);
        this.editor.putBoolean("status_transferencia", AppConfig.offlineModeFlag);
        this.editor.putBoolean("status_protector", AppConfig.betaFeaturesFlag);
        this.editor.apply();
    }

    /**
     * Returns true only when there is an active network whose capabilities include Wi-Fi, cellular
     * or Ethernet transport. Only the transport is checked, so a connected network with no route
     * to the server still counts as available, and a network with only some other transport counts
     * as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false; // No hay red activa
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        );
    }


    /**
     * The fifteen values travel as strings in the worker's input Data: TipoPos under the key
     * TipoPost and each option under a key prefixed with sv. The call in onSharedPreferenceChanged
     * passes them as "true" or "false". This method only enqueues; it neither waits for nor reads
     * the worker's result.
     */
    public void sendPreferences(String TipoPos,String normal, String baul, String camnt, String domic,String sillar,String masct,String cables, String bici, String aire, String lujo, String vale, String sinrec,String pagovir,String protector) {

        if (isNetworkAvailable()) {
            Data.Builder builder = new Data.Builder();
            builder.putString("TipoPost",TipoPos);
            builder.putString("svnormal",normal);
            builder.putString("svbaul",baul);
            builder.putString("svcamnt",camnt);
            builder.putString("svdomic",domic);
            builder.putString("svsillar",sillar);
            builder.putString("svmasct",masct);
            builder.putString("svcables",cables);
            builder.putString("svbici",bici);
            builder.putString("svaire",aire);
            builder.putString("svlujo",lujo);
            builder.putString("svvale",vale);
            builder.putString("svsinrec",sinrec);
            builder.putString("svpagovir",pagovir);
            builder.putString("svprotector",protector);
            Data webserviceData = builder.build();

            // WebServicePostWM is the worker class that WorkManager runs with this input.
            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(WebServicePostWM.class);
            requestBuilder.setInputData(webserviceData);

            OneTimeWorkRequest updateWorkRequest = (OneTimeWorkRequest) requestBuilder.build();

            WorkManager workManager = WorkManager.getInstance(this);
            // enqueue returns at once and WorkManager runs the request later; each call adds a
            // separate request, so rapid toggles enqueue one request per change.
            workManager.enqueue(updateWorkRequest);

        } else {
            // Si no hay red, muestra un mensaje
            Toast.makeText(getApplicationContext(), "Por favor revise su conexión a INTERNET", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This write happens before onResume registers the listener, so it does not trigger
        // onSharedPreferenceChanged and sends nothing. It must also precede
        // addPreferencesFromResource so the checkboxes read the AppConfig values.
        saveStatusPreferences();

        addPreferencesFromResource(R.xml.preferencesservicios);

        // Cambiar color de la barra de navegación
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavigationBar));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // onPause already unregisters this receiver, so this call normally finds it
            // unregistered; unregisterReceiver then throws IllegalArgumentException, which the
            // empty catch absorbs.
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {

        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        try {
            // The try keeps a failed unregistration from stopping the pause.
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps changes from being sent while the
        // screen is not in front.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Only broadcasts whose action is exactly "preference" reach statusReceiver.
        IntentFilter filter = new IntentFilter("preference");
        // Below API 33 the platform registerReceiver is used. From 33 on, registration goes
        // through ContextCompat.registerReceiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter);
        } else {
            ContextCompat.registerReceiver(this,statusReceiver,filter,2);
        }
    }

    /**
     * Runs for each key change while resumed. The switch copies the changed value into its flag,
     * defaulting to false if the key is absent; a key not listed leaves every flag as it was but
     * still reaches sendPreferences. key must be non-null, because switching on a String calls
     * hashCode on it.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Manejar cambios en preferencias


                switch (key) {
                    case "status_aire":
                        AppConfig.showPricesFlag = sharedPreferences.getBoolean("status_aire", false);
                        break;
                    case "status_baul":
                        AppConfig.notifyPromosFlag = sharedPreferences.getBoolean("status_baul", false);
                        break;
                    case "status_bike":
                        AppConfig.showMapFlag = sharedPreferences.getBoolean("status_bike", false);
                        break;
                    case "status_cables":
                        AppConfig.rememberMeFlag= sharedPreferences.getBoolean("status_cables", false);
                        break;
                    case "status_camioneta":
                        AppConfig.notifySoundFlag= sharedPreferences.getBoolean("status_camioneta", false);
                        break;
                    case "status_domicilio":
                        AppConfig.notifyVibrateFlag= sharedPreferences.getBoolean("status_domicilio", false);
                        break;
                    case "status_lujo":
                        AppConfig.allowCashFlag= sharedPreferences.getBoolean("status_lujo", false);
                        break;
                    case "status_mascota":
                        AppConfig.autoLoginFlag= sharedPreferences.getBoolean("status_mascota", false);
                        break;
                    case "status_normal":
                        AppConfig.notifyMessagesFlag= sharedPreferences.getBoolean("status_normal", false);
                        break;
                    case "status_sillaruedas":
                        AppConfig.notifyLightFlag= sharedPreferences.getBoolean("status_sillaruedas", false);
                        break;
                    case "status_vale":
                        AppConfig.allowCardFlag= sharedPreferences.getBoolean("status_vale", false);
                        break;
                    case "status_sinrecargo":
                        AppConfig.shareLocationFlag= sharedPreferences.getBoolean("status_sinrecargo", false);
                        break;
                    case "status_transferencia":
                        AppConfig.offlineModeFlag= sharedPreferences.getBoolean("status_transferencia", false);
                        break;
                    case "status_protector":
                        AppConfig.betaFeaturesFlag= sharedPreferences.getBoolean("status_protector", false);
                        break;
                }

                // All fourteen flags are sent on every change, not only the one that changed.
                // Example: turning on status_baul sets notifyPromosFlag to true, and the request
                // carries svbaul as "true" alongside the current values of the other thirteen. The
                // argument order follows the parameter list of sendPreferences, so
                // status_transferencia's flag, offlineModeFlag, lands in svpagovir.
                sendPreferences(
                        "preferenciassrv",
                        String.valueOf(AppConfig.notifyMessagesFlag),
                        String.valueOf(AppConfig.notifyPromosFlag),
                        String.valueOf(AppConfig.notifySoundFlag),
                        String.valueOf(AppConfig.notifyVibrateFlag),
                        String.valueOf(AppConfig.notifyLightFlag),
                        String.valueOf(AppConfig.autoLoginFlag),
                        String.valueOf(AppConfig.rememberMeFlag),
                        String.valueOf(AppConfig.showMapFlag),
                        String.valueOf(AppConfig.showPricesFlag),
                        String.valueOf(AppConfig.allowCashFlag),
                        String.valueOf(AppConfig.allowCardFlag),
                        String.valueOf(AppConfig.shareLocationFlag),
                        String.valueOf(AppConfig.offlineModeFlag),
                        String.valueOf(AppConfig.betaFeaturesFlag));


    }
}
