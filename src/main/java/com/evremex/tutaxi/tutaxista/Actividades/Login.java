/*
 * Runs the driver login screen. It walks the user through the permission prompts, loads the push
 * token from the "FCM" preferences, pulls Firebase Remote Config values into static AppConfig
 * fields, and sends the login through a WorkManager job. onResume drives the flow by calling
 * checkPermissions, which prompts only for the first missing permission; each grant reaches
 * onRequestPermissionsResult, which moves on to the next step. The login button starts disabled in
 * onCreate and is enabled once a token is stored or, below Android 10, once the device info is
 * read. sendPostRequest validates the typed document and calls enqueueLogin; observeWork waits for
 * a finished state, and handleWorkResult reads AppConfig.postResult, saves the configuration to
 * the user preferences and opens MainActivityPrincipal. State moves between these steps through
 * AppConfig fields, not through intent extras.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import com.google.android.gms.tasks.Task;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import dialogs.LoadingDialog;

import constants.AppConfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import com.evremex.tutaxi.tutaxista.R;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.UUID;

/**
 * Must be the root of its task: onCreate finishes any other instance before it binds views. Most
 * fields below are filled in onCreate, so every other method assumes onCreate has completed.
 */
public class Login extends AppCompatActivity {

    private ProgressBar progressBar;
    /**
     * Refreshed from the "FCM" preferences whenever checkFcmToken or the receiver runs;
     * fetchRemoteConfig reads it after a successful fetch.
     */
    private boolean sentTokenToServer = false;
    /**
     * Set by registerTokenReceiver and cleared in onPause, so Context.unregisterReceiver runs only
     * for a receiver that is registered. Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered;
    /**
     * Built in onCreate with three actions. registerTokenReceiver depends on it, which is safe
     * because it is reached only from onResume, after onCreate.
     */
    IntentFilter receiverFilter;
    /**
     * Receives the three actions in receiverFilter. It is registered as not exported, so
     * broadcasts from other apps cannot reach it.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent may carry no action, so the null check keeps the equals calls below from
            // throwing.
            if (intent.getAction() != null) {
                if (intent.getAction().equals("registrationComplete")
                        || intent.getAction().equals("bcsentTokenToServer")) {

                    // Re-reads the stored token and flag from the same file and keys as
                    // checkFcmToken. No value is taken from the intent's extras.
                    SharedPreferences sharedPref = getSharedPreferences("FCM", MODE_PRIVATE);
                    sentTokenToServer = sharedPref.getBoolean("sentTokenToServer", false);
                    AppConfig.fcmToken = sharedPref.getString("FCMToken", "");
                    // The remote config fetch starts only once a non-empty token is stored. As in
                    // checkFcmToken, the login button is then enabled.
                    if (!AppConfig.fcmToken.isEmpty()) {
                        progressBar.setVisibility(View.GONE);
                        fetchRemoteConfig();
                        enableLoginButton();
                    }

                } else if (intent.getAction().equals("errorcomunicacion")) {

                    // An error broadcast only shows AppConfig.communicationError. The login button
                    // and progress bar stay as they are.
                    Toast.makeText(context, AppConfig.communicationError, Toast.LENGTH_LONG).show();
                }

            }
        }
    };

    /**
     * The dialog cannot be cancelled, so the user must pick a button. "PROBAR CONEXIÓN" calls
     * enqueueLogin again, which re-checks the network and shows this dialog again if the device is
     * still offline.
     */
    public void showNoConnectionDialog() {
        // Creamos el AlertDialog, le indicamos título y mensaje, y conectamos los botones a métodos que se ejecutarán después
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Sin Conexión de Datos");
        alertDialog.setMessage("Por favor revisar su conexión a internet , no es posible la comunicación con la central");

        alertDialog.setPositiveButton("PROBAR CONEXIÓN", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The retry sends request type "reporte", not "login". handleWorkResult then
                // branches on whatever AppConfig.postEvent holds when the work finishes.
                enqueueLogin("reporte");

            }
        });
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Cancel only closes the dialog. Nothing retries until the user taps login again.
                dialog.cancel();

            }
        });
        alertDialog.show();
    }


    /**
     * Holds this activity. The ACEPTAR handler in showResultDialog uses it to start the store
     * intent.
     */
    Context context = this;
    /**
     * Created in onCreate with action "judge". It is broadcast after a successful login has
     * started the main screen.
     */
    private Intent judgeIntent;
    /**
     * handleWorkResult calls this with AppConfig.serverMessage when postResult is "ERROR". The
     * same serverMessage comparison chooses both the title and the text. For example, postEvent
     * "login" with a server text "Usuario no existe" shows "Ups..Algo salio mal" over that text
     * unchanged.
     */
    public void showResultDialog(String msg) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Login.this);

        switch (AppConfig.postEvent) {
            case "login":
                // The serverMessage "VERSION NO VALIDA" switches this to the update prompt, and
                // ACEPTAR then opens the Play Store listing. A postEvent other than the two
                // cases leaves the dialog with no title or message.
                builder.setTitle(!AppConfig.serverMessage.equals("VERSION NO VALIDA") ? "Ups..Algo salio mal" : "NUEVA VERSIÓN");
                msg = !AppConfig.serverMessage.equals("VERSION NO VALIDA") ? msg : "Gracias a tus comentarios y sugerencias tenemos una versión mejorada. Por favor actualiza la aplicación ahora mismo";
                builder.setMessage(msg);
                break;

            case "inscripcion":
                // For a registration the title is fixed, and the message is the caller's text as
                // given.
                builder.setTitle("Registro Exitoso");
                builder.setMessage(msg);
                break;
        }


        // Without a cancel option, the dialog closes only through ACEPTAR, so the update redirect
        // cannot be skipped by tapping outside.
        builder.setCancelable(false);
        builder.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Acts on AppConfig.postEvent as it is when the button is pressed, not as it was
                // when the dialog was built.
                if (AppConfig.postEvent.equals("inscripcion")) {
                    ((Registrarse) context).finish();
                } else if (AppConfig.postEvent.equals("login")) {
                    if (AppConfig.serverMessage.equals("VERSION NO VALIDA")) {

                        // An ACTION_VIEW on the https listing lets the device pick the store app
                        // or a browser to open it.
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.evremex.tutaxi.tutaxista");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                    }
                }
            }
        });

        builder.show();

    }

    /**
     * Static so that the delayed runnable in sendPostRequest can re-enable the view it captured
     * without other state from this activity.
     */
    private static void enableView(final View view) {
        view.setEnabled(true);
    }

    /**
     * Both views are bound in onCreate. fetchRemoteConfig, applyRemoteConfig and loadDeviceInfo
     * write to them, so they must not run before onCreate.
     */
    public TextView welcomeText, deviceIdText;

    /*
     * Obtener el Token FireBase de este dispositivo
     */
    private void checkFcmToken() {
        // Obtener el Token FireBase de las SharedPreferences
        SharedPreferences sharedPref = getSharedPreferences("FCM", MODE_PRIVATE);
        // A missing key yields false and "", which keeps the button disabled below.
        sentTokenToServer = sharedPref.getBoolean("sentTokenToServer", false);
        AppConfig.fcmToken = sharedPref.getString("FCMToken", "");

        // The login button is enabled only when a token is already stored. With an empty token the
        // button keeps the state set in onCreate until the token's broadcast or a later resume.
        if (!AppConfig.fcmToken.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            fetchRemoteConfig(); // Obtener configuración remota
            enableLoginButton(); // Habilitar botón de login si tenemos el Token
        }
    }
    /**
     * Changes only clickability and colour. The view's enabled state is separate and is toggled by
     * sendPostRequest on the view passed to it. If the layout has no idlogin view, nothing
     * changes.
     */
    private void enableLoginButton() {
        Button loginButton = findViewById(R.id.idlogin);
        if (loginButton != null) {
            loginButton.setClickable(true);
            loginButton.setBackgroundColor(Color.parseColor("#d32f2f"));
        }
    }

    /**
     * Called from onCreate, after a failed config fetch, and on every denied permission. The dark
     * colour marks the unclickable state for the user.
     */
    private void disableLoginButton() {
        Button loginButton = findViewById(R.id.idlogin);
        if (loginButton != null) {
            loginButton.setClickable(false);
            // Cambiar a un color apagado/gris
            loginButton.setBackgroundColor(Color.parseColor("#303030"));
        }
    }

    /**
     * Copies the activated Remote Config values into static AppConfig fields, which
     * handleWorkResult later writes to the user preferences after a successful login. Keys that
     * are missing from both the server and the defaults file read as "".
     */
    private void applyRemoteConfig() {
        String message = remoteConfig.getString("welcome_message_key"); // Obtener mensaje remoto
        AppConfig.domain = remoteConfig.getString("dominio"); // Obtener dominio
        AppConfig.protocol = remoteConfig.getString("protocolo"); // Obtener protocolo
        AppConfig.developerDomain = remoteConfig.getString("dominiodebug");
        AppConfig.selectedCity = remoteConfig.getString("msg_up");
        String scarlett = remoteConfig.getString("time_pressure_scarlett");
        // An empty value leaves minGpsAccuracy as it was. A value such as "30" sets it to 30, and
        // non-numeric text throws NumberFormatException from parseInt.
        if (!scarlett.equals("")) {
            AppConfig.minGpsAccuracy = Integer.parseInt(scarlett);
        }
        String timeOut = remoteConfig.getString("time_out");
        String timeOutSec = remoteConfig.getString("time_out_r");
        String tt = remoteConfig.getString("time_out2");
        String ti = remoteConfig.getString("time_out_r2");
        // When all four timing keys are empty, connectTimeout, readTimeout, pingInterval and
        // locationInterval keep their prior values.
        if (!timeOut.equals("") || !timeOutSec.equals("") || !tt.equals("") || !ti.equals("")) {
            AppConfig.connectTimeout = Integer.parseInt(timeOut);
            AppConfig.readTimeout = Integer.parseInt(timeOutSec);
            AppConfig.pingInterval = Integer.parseInt(tt);
            AppConfig.locationInterval = Integer.parseInt(ti);
        }

        // Configurar texto de bienvenida con mayúsculas si es necesario
        welcomeText.setAllCaps(remoteConfig.getBoolean("welcome_message_caps"));
        welcomeText.setText(message);
    }
    /**
     * Obtained in onCreate before the first fetchRemoteConfig call. Each method that reads it
     * depends on that order.
     */
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    /**
     * Called once from onCreate and again each time a token is found, so one resume can start
     * several fetches. Each completion applies the config again.
     */
    private void fetchRemoteConfig() {
        welcomeText.setText(remoteConfig.getString("")); // Mostrar mensaje remoto
        // The listener is tied to this activity, so it is removed when the activity stops and
        // onComplete never runs on a stopped screen.
        remoteConfig.fetchAndActivate() // Obtener parámetros remotos
                .addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) { // Cuando los parámetros son actualizados
                        if (task.isSuccessful()) { // Si la actualización fue exitosa
                            // The result is true when newly fetched values were activated and
                            // false when the active set was already current. Both cases still
                            // apply the config.
                            boolean updated = task.getResult(); // Obtener estado de actualización
                            Log.d("LoginActivity", "Config params updated: " + updated);
                            applyRemoteConfig(); // Aplicar configuración remota
                            if (sentTokenToServer) {
                            }
                        } else {
                            // checkFcmToken enables the button right after starting the fetch, so
                            // a failure that arrives later turns it back off until the next token
                            // check or broadcast.
                            disableLoginButton();
                            Toast.makeText(Login.this, "Intentar nuevamente", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Only reached for finished work, because observeWork filters on isFinished. The outcome is
     * read from AppConfig.postResult, not from the WorkInfo output data: "OK" persists and
     * navigates, "ERROR" shows AppConfig.serverMessage as the message.
     */
    private void handleWorkResult(WorkInfo workInfo) {
        // Also resets userPrefs to the same file opened in onCreate. An editor is created for
        // every finished result, but it is applied only on the successful login path.
        SharedPreferences.Editor editor = (userPrefs = getSharedPreferences("com.evremex.tutaxi.tutaxista.Preference_User", MODE_PRIVATE)).edit();
        if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
            // The loading dialog shown by enqueueLogin is dismissed in both the SUCCEEDED and the
            // FAILED branch.
            loadingDialog.dismiss();

            if (AppConfig.postResult.equals("OK")) {

                // Branches on AppConfig.postEvent as it stands after the work, not on the request
                // type passed to enqueueLogin.
                switch (AppConfig.postEvent) {
                    case "login":
                        // Actualizo valores de Preferencia de Usuario
                        editor.putString("dominio", AppConfig.domain);
                        editor.putString("dominiodeveloper", AppConfig.developerDomain);
                        editor.putString("protocolo", AppConfig.protocol);
                        editor.putInt("time_pressure_scarlett", AppConfig.minGpsAccuracy);
                        editor.putInt("time_out", AppConfig.connectTimeout);
                        editor.putInt("time_out_r", AppConfig.readTimeout);
                        editor.putInt("time_out2", AppConfig.pingInterval);
                        editor.putInt("time_out_r2", AppConfig.locationInterval);
                        editor.putInt("sesion", AppConfig.sessionNumber);
                        editor.putString("cedula", AppConfig.driverPhone);
                        editor.putString("imei", AppConfig.dispatchStatus);
                        editor.putString("iccid", AppConfig.driverName);
                        editor.putString("movil", AppConfig.lastPaymentId);
                        editor.putString("placa", AppConfig.lastRatingComment);
                        editor.putString("numerointerno", AppConfig.paymentToken);
                        editor.putString("nombres", AppConfig.lastSmsText);
                        editor.putInt("periodo", AppConfig.maxCredit);
                        editor.putInt("tservice", AppConfig.minDistance);
                        editor.putInt("preclimite", AppConfig.maxSpeed);
                        editor.putInt("tsefue", AppConfig.maxDistance);
                        editor.putInt("distvalpas", AppConfig.retryDelay);
                        editor.putInt("distvalapp", AppConfig.appDistanceLimit);
                        editor.putInt("tcancelar", AppConfig.requestTimeout);
                        editor.putInt("distvalofer", AppConfig.bufferSize);

                        // Each key is stored with the type of its put call: tracker settings as
                        // strings, flags as booleans. Reading a key back with a getter of another
                        // type throws ClassCastException, so a type changed here must also change
                        // wherever the key is read.
                        editor.putString("address",  AppConfig.trackerHost);
                        editor.putString("angle",  AppConfig.trackerMaxAge);
                        editor.putString("id",  AppConfig.loginKey);
                        editor.putString("distance",  AppConfig.trackerMinAccuracy);
                        editor.putString("interval",  AppConfig.trackerInterval);
                        editor.putString("port",  AppConfig.trackerPort);
                        editor.putString("provider",  AppConfig.locationSource);
                        editor.putString("secure",  AppConfig.trackerSecure);
                        editor.putBoolean("status", AppConfig.notifyTripsFlag);
                        editor.putBoolean("status_normal", AppConfig.notifyMessagesFlag);
                        editor.putBoolean("status_baul", AppConfig.notifyPromosFlag);
                        editor.putBoolean("status_camioneta", AppConfig.notifySoundFlag);
                        editor.putBoolean("status_domicilio", AppConfig.notifyVibrateFlag);
                        editor.putBoolean("status_sillaruedas", AppConfig.notifyLightFlag);
                        editor.putBoolean("status_mascota", AppConfig.autoLoginFlag);
                        editor.putBoolean("status_cables", AppConfig.rememberMeFlag);
                        editor.putBoolean("status_bike", AppConfig.showMapFlag);
                        editor.putBoolean("status_aire", AppConfig.showPricesFlag);
                        editor.putBoolean("status_lujo", AppConfig.allowCashFlag);
                        editor.putBoolean("status_vale", AppConfig.allowCardFlag);
                        editor.putBoolean("status_sinrecargo", AppConfig.shareLocationFlag);
                        editor.putBoolean("status_transferencia", AppConfig.offlineModeFlag);
                        editor.putBoolean("status_protector", AppConfig.betaFeaturesFlag);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the activity started next already sees these values.
                        editor.apply();

                        // When AppConfig.locationSent is true, this result does not navigate and
                        // only resets the flag, so the next successful login opens the main
                        // screen.
                        if (!AppConfig.locationSent) {
                            Intent mainActivityPrincipal =
                                    new Intent(this, MainActivityPrincipal.class);
                            // CLEAR_TOP removes any activities above an existing
                            // MainActivityPrincipal instead of stacking a second copy.
                            mainActivityPrincipal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainActivityPrincipal);
                            // AppConfig.connected is set before the "judge" broadcast goes out, so
                            // anything reacting to the broadcast sees it as true.
                            AppConfig.connected = true;
                            sendBroadcast(judgeIntent);
                        } else
                            AppConfig.locationSent = false;
                    case "inscripcion":

                }
            } else if (AppConfig.postResult.equals("ERROR")) {
                // Any postResult other than "OK" or "ERROR" only dismisses the loading dialog and
                // shows nothing.
                showResultDialog(AppConfig.serverMessage);
            }
        } else if (workInfo.getState() == WorkInfo.State.FAILED) {
            loadingDialog.dismiss();
            // The toast appends AppConfig.postEvent, for example "Conexción Debil:  login".
            Toast.makeText(this, "Conexción Debil: " + " " + AppConfig.postEvent, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Reached only below Android 10, from loadDeviceInfo. Without READ_PHONE_STATE it returns and
     * leaves the previous AppConfig values, although checkPermissions requires that permission
     * before it gets here.
     */
    private void readDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        /*
         * Si el permiso es concedido, cargar el IMEI y el ICCID
         */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The chained assignment gives loginKey and dispatchStatus the same identifier. The SIM
        // serial goes to driverName.
        AppConfig.loginKey = AppConfig.dispatchStatus = telephonyManager.getDeviceId();
        AppConfig.driverName = telephonyManager.getSimSerialNumber();
        deviceIdText.setText(AppConfig.dispatchStatus);
    }

    /*
     * Mostrar el dialogo de que se necesitan permisos. Determinar que permisos
     * son necesarios basado en la versión del SDK
     */
    private void checkPermissions() {
        // Runs on every resume and prompts only for the first missing permission, in this order:
        // fine location, background location (Android 10+), notifications (13+), phone state. For
        // example, on Android 12 with fine location and phone state granted, only the background
        // dialog appears.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showLocationPermissionDialog(); // Permiso de ubicación primer plano
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showBackgroundLocationDialog(); // Permiso de ubicación segundo plano (Android 10 o superior)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            showNotificationPermissionDialog(); // Permiso de notificaciones (Android 13 o superior)
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            showPhonePermissionDialog(); // Permiso de estado del teléfono
        } else {
            // Once every permission is granted, the token check, receiver registration and device
            // info run on each resume. onPause undoes the registration, so each resume registers
            // the receiver once. The overlay prompt is separate and does not block login.
            checkFcmToken(); // Obtener el Token FCM
            registerTokenReceiver(); // Registrar receptor para tokens
            loadDeviceInfo(); // Cargar información del dispositivo
            if (!Settings.canDrawOverlays(this)) {
                showOverlayPermissionDialog(); // Permiso para dibujar sobre otras apps
            }
        }
    }

    // Registrar el receptor para recibir tokens
    private void registerTokenReceiver() {
        // Requires receiverFilter from onCreate. RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        ContextCompat.registerReceiver(this, receiver, receiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
    }

    // Cargar información del dispositivo, manejando permisos en versiones más nuevas de Android
    private void loadDeviceInfo() {
        int sdkVersion = Build.VERSION.SDK_INT;

        // From Android 10 on, ordinary apps cannot read the IMEI, so ANDROID_ID fills both
        // identifiers and driverName gets a description such as "SDK33 maker/model". This branch
        // does not enable the login button; on these versions only the token path does.
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            // Si no tenemos permisos para leer el IMEI, obtener información alternativa
            String androidId = Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID);

            AppConfig.loginKey = androidId;
            AppConfig.dispatchStatus = androidId;
            AppConfig.driverName = "SDK" + sdkVersion + " " + Build.MANUFACTURER + "/" + Build.MODEL;

            deviceIdText.setText(AppConfig.dispatchStatus);
        } else {
            // Below Android 10 the button is enabled here even when no push token is stored yet.
            readDeviceId(); // Leer ID del dispositivo
            enableLoginButton(); // Habilitar botón de login
        }
    }

    /**
     * Copies the idcedula text into AppConfig.driverPhone and clears the field, so after a failed
     * validation the field is empty and shows the error. If the view is missing, driverPhone keeps
     * its prior value.
     */
    private void readDriverPhone() {
        TextView driverPhoneEditText;
        driverPhoneEditText = findViewById(R.id.idcedula);
        if (driverPhoneEditText != null) {
            AppConfig.driverPhone = driverPhoneEditText.getText().toString();
            driverPhoneEditText.setText("");
        }
    }
    /**
     * Holds only the dialog from the latest enqueueLogin. handleWorkResult dismisses whatever
     * dialog it holds when a result arrives.
     */
    private LoadingDialog loadingDialog;
    /**
     * Each call creates a new LoadingDialog and a new work request. The work receives the request
     * type under the input key "TipoPost", which is also what AppConfig.postEvent is compared
     * against.
     */
    public void enqueueLogin(String requestType) {
        if (isNetworkAvailable()) {
            // A new dialog is created for each call, and the earlier reference is overwritten.
            loadingDialog = LoadingDialog.newInstance();
            loadingDialog.show(getSupportFragmentManager(), "progress");

            Data postData = new Data.Builder()
                    .putString("TipoPost", requestType)
                    .build();
            OneTimeWorkRequest sendPostRequest =
                    new OneTimeWorkRequest.Builder(WebServicePostWM.class)
                            .setInputData(postData)
                            .build();
            WorkManager.getInstance(this).enqueue(sendPostRequest);
            // Observing after enqueue cannot miss the result, because LiveData delivers its
            // current value to a new observer.
            observeWork(sendPostRequest.getId());
        } else {
            showNoConnectionDialog();
            Toast.makeText(getApplicationContext(), "Por favor revise su conexión a INTERNET", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when the active network has a Wi-Fi, cellular or Ethernet transport. No
     * active network or null capabilities give false. The internet capability and network
     * validation are not checked, so a connected network without internet still counts as
     * available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return isAvailable;
        } else {
            NetworkCapabilities connection = connectivityManager.getNetworkCapabilities(network);
            if (connection == null) {
                return isAvailable;
            }

            isAvailable = connection.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    connection.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    connection.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);

            return isAvailable;
        }
    }
    /**
     * The observer is bound to this activity's lifecycle. Changes that arrive while the activity
     * is stopped are delivered when it starts again, and the observer is removed on destroy.
     */
    public void observeWork(UUID workId) {
        WorkManager.getInstance(this)
                .getWorkInfoByIdLiveData(workId)
                .observe(this, new Observer<WorkInfo>() {

                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        onWorkChanged(workInfo);
                    }

                    public void onWorkChanged(WorkInfo workInfo) {
                        // The LiveData emits null for an id WorkManager no longer knows.
                        // isFinished is true for SUCCEEDED, FAILED and CANCELLED.
                        if (workInfo != null && workInfo.getState().isFinished()) {
                            handleWorkResult(workInfo);
                        }
                    }
                });
    }

    /**
     * "Cerrar" finishes the activity, so notifications are required before the user can continue.
     * The grant arrives as request code 102.
     */
    public void showNotificationPermissionDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        // Setting Dialog Title
        alertDialog.setTitle("Permiso Notificaciones");
        // Setting Dialog Message
        alertDialog.setMessage("Se requiere el permiso de notificaciones para poder aceptar carreras de taxi.\n\n¿Dar Permisos?");
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Re-checks at click time, so the request is skipped if the permission was granted
                // while the dialog was open.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 102);
                }

            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });

// Showing Alert Message
        alertDialog.show();
    }
    /**
     * Unlike the other prompts, "Cerrar" only closes the dialog and keeps the activity open. The
     * settings screen result comes back through onActivityResult with code 1234.
     */
    public void showOverlayPermissionDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        // Setting Dialog Title
        alertDialog.setTitle("Permiso Superposición");
        // Setting Dialog Message
        alertDialog.setMessage("Se requiere el permiso de superposición para poder aceptar carreras de taxi.\n\n¿Dar Permisos?");
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!Settings.canDrawOverlays(Login.this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent,1234);
                }
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

// Showing Alert Message
        alertDialog.show();
    }
    /**
     * Request code 0 is handled in onRequestPermissionsResult. "Cerrar" finishes the activity.
     */
    public void showPhonePermissionDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        // Setting Dialog Title
        alertDialog.setTitle("Permiso de Teléfono");
        // Setting Dialog Message
        alertDialog.setMessage("Se requiere el permiso de estado del teléfono para poder continuar.\n\n¿Dar Permisos?");
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(Login.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });

// Showing Alert Message
        alertDialog.show();

    }


    /**
     * The request codes map to prompts: 100 fine location, 101 background location, 102
     * notifications, 0 phone state. An empty grantResults, as in an interrupted request, counts as
     * a denial. Each denial disables the login button and shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // A background location grant on Android 13+ chains straight to the notification
            // dialog instead of going back through checkPermissions.
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        showNotificationPermissionDialog();
                } else {
                    disableLoginButton();
                    Toast.makeText(this, "Permiso de ubicación en segundo plano denegado", Toast.LENGTH_SHORT).show();
                }
                break;

            // A granted notification or phone permission goes straight to checkFcmToken. The
            // receiver and device info wait for the next checkPermissions pass.
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkFcmToken();
                } else {
                    disableLoginButton();
                    Toast.makeText(this, "Permiso de notificaciones denegado", Toast.LENGTH_SHORT).show();
                }
                break;

            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkFcmToken();
                } else {
                    disableLoginButton();
                    Toast.makeText(this, "Permiso de teléfono denegado", Toast.LENGTH_SHORT).show();
                }
                break;
            case 100:
                // Only grantResults[0], fine location, is checked; the coarse result is not read.
                // On Android 10+ a grant chains to the background dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        showBackgroundLocationDialog();
                } else {
                    disableLoginButton();
                    Toast.makeText(this, "Permiso de ubicación en primer plano denegado", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // Solicitar los permisos de ubicación en primer plano desde una hoja inferior
    public void showLocationPermissionDialog() {

        // The centred sheet cannot be cancelled and its item click does nothing. "btnallow"
        // requests both location permissions with code 100, and "btnclose" finishes the activity.
        DialogPlus.newDialog(this).setContentHolder(new ViewHolder(R.layout.layout_bottomsheetdialog_request)).setGravity(Gravity.CENTER).setExpanded(true, ViewGroup.LayoutParams.WRAP_CONTENT).setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus sheet, Object data, View v, int position) {

            }
        }).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(DialogPlus sheet, View v) {
                int id = v.getId();
                if (id == R.id.btnallow) {
                    ActivityCompat.requestPermissions(Login.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                    sheet.dismiss();
                } else if (id == R.id.btnclose) {
                    sheet.dismiss();
                    finish();
                }
            }
        }).setExpanded(true).setCancelable(false).create().show();

    }

    public void showBackgroundLocationDialog() {

        // "btnclose" finishes the activity without dismissing the sheet first. Taps on any other
        // view return early and keep the sheet open. "btnrequest" asks for background location
        // with code 101 and then dismisses.
        DialogPlus.newDialog(this).setContentHolder(new ViewHolder(R.layout.layout_bottomsheetdialog_request_bg)).setGravity(Gravity.CENTER).setExpanded(true, ViewGroup.LayoutParams.WRAP_CONTENT).setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus sheet, Object data, View v, int position) {

            }
        }).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(DialogPlus sheet, View v) {
                int id = v.getId();
                if (id == R.id.btnclose) {
                    finish();
                } else if (id == R.id.btnrequest) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 101);
                } else {
                    return;
                }
                sheet.dismiss();
            }
        }).setExpanded(true).setCancelable(false).create().show();

    }

    /**
     * Public with a single View parameter, the signature an XML onClick handler needs.
     */
    public void PascuaDeveloperL(View view) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final View dialogLayout = (getLayoutInflater().inflate(R.layout.layout_dialog_login, null));
        builder.setView(dialogLayout);

        final EditText edittext = (EditText) dialogLayout.findViewById(R.id.idmensajeresponder);
        edittext.setHint("Escribe el mensaje de respuesta");
        // Input is limited to 140 characters. The PascuaEvremex screen opens only when the text
        // equals the fixed code compared below. Anything else does nothing.
        edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        edittext.setText("Welcome Developer");
        // Puts the cursor after the prefilled text, so typing appends to it. The text must be
        // replaced to match the code below.
        edittext.setSelection(edittext.getText().length(), edittext.getText().length());

        builder.setTitle("");
        builder.setMessage("");
        builder.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (edittext.getText().toString().equals("040713HM")) {
                            Intent pascuasoft =
                                    new Intent(Login.this, PascuaEvremex.class);
                            pascuasoft.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(pascuasoft);
                        }
                    }
                });
        // The empty handler still closes the dialog, because AlertDialog buttons dismiss it by
        // default.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not used. The overlay permission is read again from
        // Settings.canDrawOverlays.
        if (requestCode == 1234) {
            AppConfig.overlayAllowed = Settings.canDrawOverlays(this);
        }
    }
    /**
     * Disables the tapped view and validates the document read by readDriverPhone. For example,
     * "1234" (four characters) sets the field error and sends nothing, while "12345" calls
     * enqueueLogin.
     */
    public void sendPostRequest(View ignoredView) {
        ignoredView.setEnabled(false);
        readDriverPhone();

        if (TextUtils.isEmpty(AppConfig.driverPhone) || AppConfig.driverPhone.length()<5) {

            TextView driverPhoneEditText = findViewById(R.id.idcedula);
            if (driverPhoneEditText != null) {
                driverPhoneEditText.setError(getString(R.string.registro_documento_requerido) );
            }

        } else {
            enqueueLogin("login");
        }

        // The view is re-enabled after 3000 ms whatever the outcome. The Handler uses the current
        // thread's looper, which here is the main thread.
        new Handler().postDelayed(() -> enableView(ignoredView), 3000);
    }
    /**
     * Opened in onCreate and reassigned by handleWorkResult, both times on the same preference
     * file.
     */
    private SharedPreferences userPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        // Created before the task-root check, so the field is set even when this instance finishes
        // at once.
        judgeIntent = new Intent("judge");

        // Verificar si esta Activity es la raíz de la tarea
        if (!isTaskRoot()) {
            // An activity that calls finish in onCreate goes straight to onDestroy, so onResume
            // and checkPermissions never run for this instance.
            finish();
            return;
        }

        // Deshabilitar el botón de login hasta que se cumplan ciertas condiciones
        disableLoginButton();

        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary)); // Color de barra de navegación
        welcomeText = findViewById(R.id.welcome_text); // Texto de bienvenida
        deviceIdText = findViewById(R.id.deviceIdLBL); // Texto de ID del dispositivo
        // Reset to "75" on every create, before any remote value is read.
        AppConfig.versionCode = String.valueOf(75); // Valor predeterminado
        progressBar = findViewById(R.id.progressBar); // Barra de progreso
        receiverFilter = new IntentFilter(); // Filtro para recibir intents
        receiverFilter.addAction("registrationComplete"); // Acción para registro completo
        receiverFilter.addAction("errorcomunicacion"); // Acción para error de comunicación
        receiverFilter.addAction("bcsentTokenToServer"); // Acción para token enviado al servidor


        // Configurar el toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundResource(R.color.colorPrimary);
            toolbar.setTitle("Bienvenido a TU TAXI");
            setSupportActionBar(toolbar);
        }


        // Configurar el tema de pantalla completa
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Configurar Firebase Remote Config
        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        // Real fetches are limited to one per 3600 seconds. Calls made sooner complete with the
        // cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // The defaults file supplies values until a fetch activates server values.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults); // Cargar valores por defecto de la configuración remota
        fetchRemoteConfig(); // Obtener la configuración remota

        userPrefs = getSharedPreferences("com.evremex.tutaxi.tutaxista.Preference_User", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();

        // Determinar la orientación de la pantalla y actualizar las preferencias
        String orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                "ORIENTATION_PORTRAIT" : "ORIENTATION_LANDSCAPE";

        // Stores true for portrait and false for every other orientation, so landscape and an
        // undefined orientation both save false.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            editor.putBoolean("status_rotation_screen", true);

            editor.apply();
        } else {
            editor.putBoolean("status_rotation_screen", false);

            editor.apply();
        }

        // Imprimir la orientación en el log de depuración
        Log.d("Daiya", orientation);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // "menu_800" opens the registration screen. Other items go to the superclass.
        if (id == R.id.menu_800) {
            final Intent intent = new Intent(this, Registrarse.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        // LocalBroadcastManager ignores a receiver it does not hold, so this call is harmless
        // whether or not it was registered there.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs checkPermissions on every resume, so returning from a permission or settings screen
        // checks everything again.
        checkPermissions();
    }
}
