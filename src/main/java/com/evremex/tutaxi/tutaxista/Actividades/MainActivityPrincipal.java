/*
 * This activity is the driver's main screen. It switches the driver between available, occupied,
 * in-service and blocked states. Each switch redraws the toolbar, status bar and ongoing
 * notification, speaks a phrase and reports the status to the server through a queued WorkManager
 * job whose outcome handleWorkResult reads back from AppConfig. A receiver registered in onResume
 * turns app broadcasts (offers, GPS loss and recovery, verdicts, session loss, accept or reject,
 * tag connection) into offer reloads, status changes or posts. onPause saves the status code and
 * onResume reapplies it. onCreate fills AppConfig from stored preferences and remote config,
 * starts the background services and binds the Bluetooth LE service, all through static AppConfig
 * fields that other components share.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import dialogs.LoadingDialog;
import dialogs.ServiceDialog;

import utils.DistanceCalculator;
import geo.GeoSectors;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.work.Data;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evremex.tutaxi.tutaxista.R;
import com.evremex.tutaxi.tutaxista.Servicios.BluetoothLeService;
import com.evremex.tutaxi.tutaxista.Servicios.ServiceGPS;
import com.evremex.tutaxi.tutaxista.Servicios.ServicePOST;

import constants.AppConfig;
import constants.ServiceAdapter;
import constants.ServiceItem;
import constants.SoundPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import com.google.gson.JsonObject;

import pl.droidsonroids.gif.GifImageView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * Implements the speech init listener so onInit runs once the engine is ready, and the drawer
 * listener so menu taps reach onNavigationItemSelected.
 */
public class MainActivityPrincipal extends AppCompatActivity implements TextToSpeech.OnInitListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in onCreate and shut down in onDestroy. Every speak call in this class uses it
     * without a null check, so status methods rely on onCreate having run first.
     */
    private TextToSpeech tts;
    /**
     * judgeIntent is broadcast at the end of onResume when no trip notification is pending, which
     * makes the receiver re-evaluate AppConfig.verdict.
     */
    Intent judgeIntent, sentServiceIntent;
    /**
     * Their actions match the aceptarsrv and rechazarsrv branches of the receiver, which turn them
     * into accept and reject posts.
     */
    Intent acceptIntent, rejectIntent;

    private long lastBackPress = 0;
    /**
     * Time in milliseconds of the last accepted status-button press. ButtonClickEstado ignores
     * presses that come less than 400 ms after it.
     */
    private long lastButtonClick = 0;

    /**
     * The activity itself. It is used for the receiver registration in onResume and for the toasts
     * and service stops in handleWorkResult.
     */
    final Context context = this;

    /**
     * userPrefs is opened from the per-user preference file in loadPreferences. appPrefs is
     * reopened from the package's default-named file on each onResume.
     */
    private SharedPreferences userPrefs, appPrefs;

    /**
     * Both are read from appPrefs on every onResume, with true as the default, and control the
     * push-to-talk button's visibility and whether the music stream is raised to maximum.
     */
    public boolean zelloEnabled, volumeMax;

    TextView sectorNameView;
    ImageView sectorImage, connectionImage;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Filled from the remote-config GeoJSON by loadGeoSectors. updateSectorName queries it with
     * the driver's last coordinates.
     */
    GeoSectors sectorMap = new GeoSectors();
    /**
     * Replaced by a new player each time onNewIntent handles a SERVICIO or PANICO intent, and used
     * to play the service alert sound.
     */
    SoundPlayer serviceDialog;
    /**
     * The status button (fab_hire). Each status method sets its background and re-enables it, and
     * showStatusMessage disables it.
     */
    Button actionButton;
    private ServiceAdapter serviceAdapter;
    private ListView listView;
    /**
     * Kept in a field so a later enqueueWebServicePost or a finished work can dismiss it.
     */
    private LoadingDialog progressDialog;

    /**
     * The Bluetooth LE device address passed to connect. It is set in onCreate before bindService,
     * so it is ready when onServiceConnected runs.
     */
    String serviceName;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so callers must
     * check it before use.
     */
    BluetoothLeService mBluetoothLeService;
    /**
     * Receives the local binder of BluetoothLeService once bindService in onCreate succeeds, and
     * connects it to the address held in serviceName.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If the adapter cannot be initialized, the failure is logged and the activity is
            // finished.
            if (!mBluetoothLeService.initialize())
            {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
            // Conectar con la dirección BLE
            mBluetoothLeService.connect(serviceName);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While this is null, the GATT-disconnected branch of the receiver skips its reconnect
            // attempt.
            mBluetoothLeService = null;
        }
    };

    /**
     * Set true and false by the GATT connected and disconnected broadcasts, alongside the
     * visibility of connectionImage.
     */
    boolean bleConnected = false;

    /**
     * When no sector matches, AppConfig.sectorName is cleared, and the receiver hides the sector
     * image.
     */
    private void updateSectorName(Double originLatitude, Double originLongitude) {
        JsonObject sector;
        // findSector returns the sector object containing the point, or null when no sector does.
        sector = sectorMap.findSector(originLatitude, originLongitude);
        if (sector != null) {
            // The sector's NOMBRE property becomes the text the receiver shows under the sector
            // icon and that SayClickSector speaks.
            AppConfig.sectorName = sector.get("NOMBRE").getAsString();
        }
        else {
            AppConfig.sectorName = "";
        }
    }

    /**
     * statusCode is read by ButtonClickEstado and, through savedStatusCode,
     * by onResume: 1 is available, 0 occupied, 4 in service and 3 loading. busyStatus is set
     * before the report and the notification because showSessionNotification uses it as the title.
     */
    private void setStatusAvailable() {
        AppConfig.statusCode = 1;
        AppConfig.busyStatus = "DISPONIBLE";
        // Clearing serviceRunning means a later onPause no longer treats a service dialog as
        // pending and will not send a reject.
        AppConfig.serviceRunning = false;
        // The report is sent without a loading dialog, since this method also runs from broadcasts
        // and dialog buttons.
        enqueueWebServicePost("reporte", false);
        Toolbar toolbar1 = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar1 != null) {
            toolbar1.setTitle(R.string.estado_libre);
            toolbar1.setBackgroundResource(R.color.lightgreen);
            toolbar1.setSubtitle(R.string.EsperandoServico);
        }
        // Drivers whose city is TUNJA get the disparagreen drawable on the status button, all
        // others the btncircle drawable. The same choice is repeated in every status method and in
        // onCreate.
        if (AppConfig.driverCity.equals("TUNJA")) {
            actionButton.setBackgroundResource(R.drawable.disparagreen);
        }
        else {
            actionButton.setBackgroundResource(R.drawable.btncircle);
        }
        actionButton.setEnabled(true);

        // This local list shadows the listView field. Showing the list and stats and hiding
        // noServiceText undoes what showStatusMessage displayed for a blocked state.
        ListView listView = (ListView) findViewById(R.id.servicelist);
        TextView tv = (TextView) findViewById(R.id.noServiceText);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
        TextView tv2 = (TextView) findViewById(R.id.homeStatsText);
        if (tv2 != null) {
            tv2.setVisibility(View.VISIBLE);
        }
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        // The status bar, toolbar and notification share the lightgreen color, so all three agree
        // on the current state.
        setStatusBarColor(R.color.lightgreen);
        showSessionNotification(AppConfig.busyStatus, R.color.lightgreen);
        // QUEUE_ADD lets "Disponible" play after any speech already in progress, unlike the
        // occupied and blocked messages, which flush the queue.
        tts.speak("Disponible", TextToSpeech.QUEUE_ADD, null, null);
    }

    /**
     * Sets status code 4. busyStatus is the same "OCUPADO" as the occupied state, so the
     * notification title does not tell the two apart. The up argument only decides whether a
     * loading dialog is shown during the report. From code 4, the status button goes to occupied.
     */
    private void setStatusInService(Boolean up) {
        AppConfig.statusCode = 4;
        AppConfig.busyStatus = "OCUPADO";
        // onResume passes false here, so restoring the in-service state on return shows no loading
        // dialog.
        enqueueWebServicePost("reporte", up);
        Toolbar toolbar1 = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar1 != null) {
            toolbar1.setTitle(R.string.estado_servicio);
            toolbar1.setBackgroundResource(R.color.servicio);
            toolbar1.setSubtitle(R.string.PresioneSolicitarTaxi);
        }
        if (AppConfig.driverCity.equals("TUNJA")) {
            actionButton.setBackgroundResource(R.drawable.disparagreen);
        }
        else{
            actionButton.setBackgroundResource(R.drawable.btncircle);
        }
        actionButton.setEnabled(true);

        ListView listView = (ListView) findViewById(R.id.servicelist);
        TextView tv = (TextView) findViewById(R.id.noServiceText);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
        TextView tv2 = (TextView) findViewById(R.id.homeStatsText);
        if (tv2 != null) {
            tv2.setVisibility(View.VISIBLE);
        }
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        setStatusBarColor(R.color.servicio);
        showSessionNotification(AppConfig.busyStatus, R.color.servicio);
        tts.speak("En Servicio!", TextToSpeech.QUEUE_ADD, null, null);
    }

    /**
     * Shows a blocking state such as a penalty or lost GPS. The vehicle text is shown in
     * noServiceText, followed by a line naming AppConfig.cityName as where the driver will be
     * available again.
     */
    private void showStatusMessage(@NonNull String status, String vehicle) {
        // Switching to occupied first sets code 0, sends the report and posts the notification.
        // The toolbar and status bar writes below then override the occupied look with the
        // blocking one.
        setStatusOccupied(false);
        Toolbar toolbar1 = (Toolbar) findViewById(R.id.toolbar);
        // The status button is disabled and greyed so the driver cannot change status by tapping
        // while the banner shows. setStatusAvailable and the other status methods re-enable it.
        Button tv0 = (Button) findViewById(R.id.fab_hire);
        if (tv0 != null) {
            tv0.setBackgroundResource(R.drawable.btncircleoff);
            tv0.setEnabled(false);
        }
        ListView listView = (ListView) findViewById(R.id.servicelist);
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        TextView tv = (TextView) findViewById(R.id.noServiceText);
        // For NOGPS the receiver sets cityName to "Al obtener señal satelital", so the text reads
        // "BUSCANDO SATELITES..." and its hint, a blank line, "Nuevamente Disponible:" and that
        // phrase.
        vehicle = vehicle + "\n\nNuevamente Disponible:\n" + AppConfig.cityName;
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(vehicle);
        }
        TextView tv2 = (TextView) findViewById(R.id.homeStatsText);
        if (tv2 != null) {
            tv2.setVisibility(View.GONE);
        }
        // A status not listed here keeps the occupied toolbar from setStatusOccupied. Each case
        // flushes the speech queue, so its phrase replaces the "Ocupado" that setStatusOccupied
        // just started.
        switch (status)
        {
            case "PROBLEMA":
                if (toolbar1 != null) {
                    toolbar1.setTitle(R.string.estado_problema);
                    toolbar1.setBackgroundResource(R.color.problema);
                    toolbar1.setSubtitle(R.string.NoLlameTaxistaOcupado);
                }
                setStatusBarColor(R.color.problema);
                tts.speak("Problema reportado", TextToSpeech.QUEUE_FLUSH, null, null);
                break;
            case "AUSENTE":
                if (toolbar1 != null) {
                    toolbar1.setTitle(R.string.estado_ausente);
                    toolbar1.setBackgroundResource(R.color.orange);
                    toolbar1.setSubtitle(R.string.ConductorAusente);
                }
                setStatusBarColor(R.color.orange);
                tts.speak("Ausente", TextToSpeech.QUEUE_FLUSH, null, null);
                break;
            case "NOGPS":
                if (toolbar1 != null) {
                    toolbar1.setTitle(R.string.estado_nogps);
                    toolbar1.setBackgroundResource(R.color.naranja);
                    toolbar1.setSubtitle(R.string.SinSenalGps);
                }
                setStatusBarColor(R.color.naranja);
                tts.speak("Buscando satelites", TextToSpeech.QUEUE_FLUSH, null, null);
                break;
            case "PICOYPLACA":
                if (toolbar1 != null) {
                    toolbar1.setTitle(R.string.estado_picoyplaca);
                    toolbar1.setBackgroundResource(R.color.crema);
                    toolbar1.setSubtitle(R.string.LlameOtroTaxi);
                }
                setStatusBarColor(R.color.crema);
                tts.speak("Taxi en Pico y Placa", TextToSpeech.QUEUE_FLUSH, null, null);
                break;
            case "PENALIZADO":
                if (toolbar1 != null) {
                    toolbar1.setTitle(R.string.estado_penalizado);
                    toolbar1.setBackgroundResource(R.color.red);
                    toolbar1.setSubtitle(R.string.InformacionFalse);
                }
                setStatusBarColor(R.color.red);
                tts.speak("Penalizado", TextToSpeech.QUEUE_FLUSH, null, null);
                break;
        }
    }

    /**
     * Sets status code 0 and the dark red look. The up argument only decides whether the report
     * shows a loading dialog. ButtonClickEstado passes true, while onPause, onResume and
     * showStatusMessage pass false.
     */
    private void setStatusOccupied(Boolean up) {
        AppConfig.statusCode = 0;
        AppConfig.busyStatus = "OCUPADO";
        enqueueWebServicePost("reporte", up);
        Toolbar toolbar1 = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar1 != null) {
            toolbar1.setTitle(R.string.estado_ocupado);
            toolbar1.setBackgroundResource(R.color.rojooscuro);
            toolbar1.setSubtitle(R.string.PresioneSolicitarTaxi);
        }
        if (AppConfig.driverCity.equals("TUNJA")) {
            actionButton.setBackgroundResource(R.drawable.disparagreen);
        }
        else {
            actionButton.setBackgroundResource(R.drawable.btncircle);
        }
        actionButton.setEnabled(true);

        ListView listView = (ListView) findViewById(R.id.servicelist);
        TextView tv = (TextView) findViewById(R.id.noServiceText);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
        TextView tv2 = (TextView) findViewById(R.id.homeStatsText);
        if (tv2 != null) {
            tv2.setVisibility(View.VISIBLE);
        }
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        setStatusBarColor(R.color.rojooscuro);
        showSessionNotification(AppConfig.busyStatus, R.color.rojooscuro);
        // QUEUE_FLUSH interrupts any phrase in progress so "Ocupado" is heard at once.
        tts.speak("Ocupado", TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /**
     * The dialog cannot be cancelled, so the driver must pick a button. "No" restores the
     * available state only when no blocking status is in force (statusBlocked false).
     */
    public void showUpdateDialog() {
        speakUpdateAvailable();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Nueva Actualización");
        String bodyText =
                "Gracias a tus comentarios, tenemos una nueva versión disponible. En algunos días esta versión dejara de funcionar.\n\n¿Actualizar a la versión mas reciente?";
        builder.setMessage(bodyText);

        // Opens the app's store listing with an ACTION_VIEW intent on a web URI. The status is not
        // changed on this path.
        builder.setPositiveButton("ACTUALIZAR", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.evremex.tutaxi.tutaxista");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                if (!AppConfig.statusBlocked) {
                    setStatusAvailable();
                }
            }
        });
        builder.show();
    }

    /**
     * Shown when the server reports the session as gone. The only button ends the process, so the
     * driver must start the app and log in again.
     */
    public void showSessionClosedDialog() {
        speakSessionEnded();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Cerrar Sesión");
        builder.setMessage("Otro dispositivo está usando su usuario. Por favor inicie sesión de nuevo!");

        builder.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // sessionClosed is cleared here. While it stays true, onResume reopens this dialog.
                AppConfig.sessionClosed = false;
                // Clearing connected stops later session-closed messages from reopening this
                // dialog, since both places that open it require connected to be true.
                AppConfig.connected = false;
                // The GPS and posting services were started as foreground services in onCreate and
                // run apart from the activity, so they are stopped explicitly before the process
                // ends.
                MainActivityPrincipal.this.stopService(new Intent(MainActivityPrincipal.this, ServiceGPS.class));
                MainActivityPrincipal.this.stopService(new Intent(MainActivityPrincipal.this, ServicePOST.class));
                System.exit(0);
                MainActivityPrincipal.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Returns true only when there is an active network with a Wi-Fi, cellular or Ethernet
     * transport. A network of any other transport counts as no connection. Whether that network
     * actually reaches the server is not tested.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities;
        // getActiveNetwork returns null when no network is up, and that case returns false.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        else {
            capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }
    }

    /**
     * Flushes the queue so this message replaces any speech in progress. The text is lowercased
     * before it is spoken, as in the other speak methods here.
     */
    public void speakSessionEnded() {
        tts.speak("La sesión ha finalizado. Por favor inicie sesión de nuevo".toLowerCase(), TextToSpeech.QUEUE_FLUSH, null);
    }

    public void speakUpdateAvailable() {
        tts.speak("Gracias a tus comentarios, tenemos una nueva actualización. Descárgala Ahora.".toLowerCase(), TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Shown by enqueueWebServicePost whenever isNetworkAvailable fails. The event that triggered
     * it is not queued or retried.
     */
    public void showNoConnectionDialog() {
        speakNoConnection();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Sin Conexión de Datos");
        builder.setMessage("Por favor revisar su conexión a internet , no es posible la comunicación con la central");

        builder.setPositiveButton("PROBAR CONEXIÓN", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Retries with a plain report and a loading dialog. If the network is still
                // missing, enqueueWebServicePost shows this dialog again.
                enqueueWebServicePost("reporte", true);
            }
        });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows the service offer dialog as a fragment tagged "dialogo_servicio". Callers set
     * AppConfig.servicePlace, serviceId, serviceType and serviceTip first.
     */
    public void showServiceDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Committing a DialogFragment after onSaveInstanceState throws IllegalStateException, so
        // the request is dropped and only logged.
        if (fm.isStateSaved()) {
            Log.d("SolicitudServicio", "No se puede mostrar el diálogo porque el estado del FragmentManager está guardado.");
            return;
        }
        if (isFinishing() || isDestroyed()) {
            Log.d("SolicitudServicio", "No se puede mostrar el diálogo porque la actividad está en proceso de destrucción.");
            return;
        }
        // The tag both blocks a second copy here and lets onPause find and dismiss the dialog.
        Fragment fragment = fm.findFragmentByTag("dialogo_servicio");
        if (fragment == null) {
            ServiceDialog serviceDialog = new ServiceDialog();
            // Speaks "Servicio en:" followed by servicePlace, which is why callers must set that
            // field before calling this method.
            speakServiceIn();
            serviceDialog.show(fm, "dialogo_servicio");
        } else {
            Log.d("SolicitudServicio", "Ya hay un diálogo mostrado, no se puede mostrar otro.");
        }
    }

    /**
     * The loading GIF signals an unread message. The newmessage broadcast shows it,
     * Clicknotifynewmessage hides it, and onResume picks a state from AppConfig.alarmActive.
     */
    public void hideLoadingGif() {
        GifImageView gifImageView = (GifImageView) findViewById(R.id.loadingImageView);
        gifImageView.setVisibility(View.GONE);
    }

    public void showLoadingGif() {
        GifImageView gifImageView = (GifImageView) findViewById(R.id.loadingImageView);
        gifImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Id 123 is the one showSessionNotification posts under, so this removes the ongoing session
     * notification.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(123);
    }

    /**
     * Lists every action the receiver handles, so a new branch in the receiver also needs its
     * action added here. onResume registers it as not exported, so broadcasts sent by other apps
     * do not reach the receiver.
     */
    private static IntentFilter buildActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("Ofertas");
        filter.addAction("newmessage");
        filter.addAction("geocoder");
        filter.addAction("judge");
        filter.addAction("nogps");
        filter.addAction("sigps");
        filter.addAction("sesioncerrada");
        filter.addAction("remoteconfig");
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction("errorcomunicacion");
        filter.addAction("sentReportScarlett");
        filter.addAction("aceptarsrv");
        filter.addAction("rechazarsrv");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return filter;
    }

    /**
     * Each branch matches one action from buildActionFilter. Most read their inputs from AppConfig
     * fields that the sender fills before broadcasting, not from intent extras.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("Ofertas")) {
                    // While a blocking status is in force, new offers are not loaded, so the
                    // hidden list stays as it was. A failure while building the list is only
                    // printed.
                    if (!AppConfig.statusBlocked)
                    {
                        try
                        {
                            loadServiceOffers();
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                } else if (action.equals("newmessage")) {
                    showLoadingGif();
                } else if (action.equals("sigps")) {
                    // Satellite signal recovered after a NOGPS state
                    if (AppConfig.waitingForGps && !AppConfig.statusBlocked) {
                        AppConfig.waitingForGps = false;
                        setStatusAvailable();
                    }
                } else if (action.equals("nogps")) {
                    // waitingForGps makes repeated nogps
                    // broadcasts act only once, and sigps clears it and returns to available. A
                    // blocking status (statusBlocked) takes priority in both directions.
                    if (!AppConfig.waitingForGps && !AppConfig.statusBlocked) {
                        AppConfig.waitingForGps = true;
                        // cityName is the text showStatusMessage prints after "Nuevamente
                        // Disponible:", so the banner tells the driver they will be available
                        // again on getting satellite signal.
                        AppConfig.cityName = "Al obtener señal satelital";
                        showStatusMessage("NOGPS", "BUSCANDO SATELITES...\nPara obtener la mejor señal satelital busca un lugar al aire libre");
                    }
                } else if (action.equals("sesioncerrada")) {
                    // These three server messages mean the
                    // session is gone. sessionClosed stays true until the dialog is accepted, so
                    // onResume shows the dialog again if the activity comes back first.
                    if ((AppConfig.serverMessage.equals("SESION CERRADA") ||
                            AppConfig.serverMessage.equals("Sesión no válida. Por favor inicie sesión de nuevo!!!") ||
                            AppConfig.serverMessage.equals("La sesión ha caducado. Por favor inicie sesión de nuevo!!!")) && AppConfig.connected) {
                        AppConfig.sessionClosed = true;
                        showSessionClosedDialog();
                    }
                } else if (intent.getAction().equals("judge")) {
                    // ENABLED lifts a block only if one is
                    // in force. A blocking verdict is applied only when none is in force, so
                    // repeated judge broadcasts do not redraw the banner.
                    if (AppConfig.verdict == null) {
                        // No verdict has arrived yet, so there is nothing to apply.
                        return;
                    }
                    if (AppConfig.verdict.equals("ENABLED") && AppConfig.statusBlocked) {
                        AppConfig.statusBlocked = false;
                        setStatusAvailable();
                    } else if ((AppConfig.verdict.equals("PENALIZADO") && !AppConfig.statusBlocked) ||
                            (AppConfig.verdict.equals("PICOYPLACA") && !AppConfig.statusBlocked) ||
                            (AppConfig.verdict.equals("PROBLEMA") && !AppConfig.statusBlocked) ||
                            (AppConfig.verdict.equals("AUSENTE") && !AppConfig.statusBlocked)) {
                        AppConfig.statusBlocked = true;
                        showStatusMessage(AppConfig.verdict, AppConfig.verdictDetail);
                    }
                } else if (action.equals("remoteconfig")) {
                } else if (action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    // A change in location providers reruns the settings check, which can bring up
                    // the system dialog asking to turn high-accuracy location back on.
                    checkLocationSettings();
                } else if (action.equals("geocoder")) {
                } else if (action.equals("errorcomunicacion")) {
                    // AppConfig.communicationError is read here, so the sender must set it before
                    // broadcasting.
                    Toast.makeText(context, AppConfig.communicationError, Toast.LENGTH_LONG).show();
                } else if (action.equals("sentReportScarlett")) {
                    // After a location report, the sector is recomputed from the last origin
                    // coordinates. An empty name hides the sector icon but leaves the previous
                    // text in sectorNameView.
                    updateSectorName(AppConfig.originLatitude, AppConfig.originLongitude);
                    if (!AppConfig.sectorName.isEmpty()) {
                        sectorNameView.setText(AppConfig.sectorName);
                        sectorImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        sectorImage.setVisibility(View.INVISIBLE);
                    }
                } else if (action.equals("aceptarsrv")) {
                    // onPause unregisters the receiver only when loggedInFlag is false, so
                    // clearing it before the accept post makes the next pause unregister it.
                    AppConfig.loggedInFlag = false;
                    // A successful accept chains to confirmaraceptar in handleWorkResult, and
                    // success there opens AssignedService.
                    enqueueWebServicePost("aceptarsrv", true);
                } else if (action.equals("rechazarsrv")) {
                    AppConfig.loggedInFlag = false;
                    enqueueWebServicePost("rechazarsrv", true);
                }
                else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    // connectionImage is the on-screen sign that the tag is connected, and it is
                    // hidden again on disconnect.
                    bleConnected = true;
                    connectionImage.setVisibility(View.VISIBLE);
                    Log.e("BroadcastReceiver", "mConnected Bluetooth");
                }
                else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    bleConnected = false;
                    // Intentar reconectar si se pierde la conexión. Until the service is connected
                    // there is none to ask.
                    if (mBluetoothLeService != null) {
                        // Each disconnect triggers a new connect to the same address, so the tag
                        // is retried as long as the service stays bound.
                        mBluetoothLeService.connect(serviceName);
                    }
                    connectionImage.setVisibility(View.INVISIBLE);
                }
                else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                }
                else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                }
            }
        }
    };

    /**
     * Rebuilds the offer list from AppConfig on each call, creating a new adapter and click
     * listener. It is called from onResume, from the Ofertas broadcast, and after a failed accept
     * that found the offer gone.
     */
    public void loadServiceOffers() {
        ArrayList serviceItems = loadServiceItems();
        // The list is ordered by IntValueComparator before display, so list positions follow that
        // order, not the order of the AppConfig lists.
        Collections.sort(serviceItems, new IntValueComparator());
        listView = findViewById(R.id.servicelist);
        serviceAdapter = new ServiceAdapter(this, serviceItems);
        listView.setAdapter(serviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Deshabilitar el ListView para evitar múltiples clics
                listView.setEnabled(false);
                ServiceItem serviceItem = (ServiceItem) listView.getItemAtPosition(position);
                // Distance from the driver's last origin to the offer, with the offer's
                // coordinates parsed from strings, so a non-numeric coordinate throws
                // NumberFormatException. With the default bufferSize of 2000, an offer at a
                // calculated 1500 opens the dialog and one at 2500 shows the snackbar.
                double distance = DistanceCalculator.calculateDistance(
                        AppConfig.originLatitude, AppConfig.originLongitude,
                        Double.parseDouble(serviceItem.getLatitude()), Double.parseDouble(serviceItem.getLongitude()));
                if (distance <= AppConfig.bufferSize) {
                    // These must be set before showServiceDialog, which speaks servicePlace.
                    AppConfig.serviceType = serviceItem.getType();
                    AppConfig.servicePlace = serviceItem.getAddress();
                    AppConfig.serviceId = serviceItem.getId();
                    AppConfig.serviceTip = serviceItem.getValue();
                    // A missing tip or a tip of "0" becomes an empty string. For example, "0"
                    // gives "", while "5000" is kept as "5000".
                    if (AppConfig.serviceTip == null || AppConfig.serviceTip.equals("0")) {
                        AppConfig.serviceTip = "";
                    }
                    showServiceDialog();
                } else {
                    // The snackbar uses the dark red background with centered white text. It goes
                    // with the spoken "Debes estar más cerca" prompt.
                    Snackbar snackbar = Snackbar.make(view, getString(R.string.get_closer), Snackbar.LENGTH_LONG);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.rojooscuro));
                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(getResources().getColor(R.color.white));
                    snackbar.show();
                    speakGetCloser();
                }
                // Habilitar el ListView después de un pequeño retraso
                new Handler().postDelayed(() -> listView.setEnabled(true), 2000);
            }
        });
    }

    /**
     * Each drawer item opens its screen with CLEAR_TOP. Mapa opens a geo URI, and Salir shows the
     * logout dialog. The drawer is closed whatever was chosen, and returning true marks the item
     * as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        Intent newActivity;
        if (id == R.id.test) {
            newActivity = new Intent(this, EstadoConexion.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newActivity);
        } else if (id == R.id.Servicios) {
            newActivity = new Intent(this, PreferenceServiciosActivity.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newActivity);
        } else if (id == R.id.Mensajes) {
            newActivity = new Intent(this, Inbox.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newActivity);
        }  else if (id == R.id.Perfil) {
            newActivity = new Intent(this, Perfil.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newActivity);
        } else if (id == R.id.Taxi) {
            newActivity = new Intent(this, Taxi.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newActivity);
        } else if (id == R.id.Mapa) {
            // For example, latitude 4.5 and longitude -74.1 give "geo:4.5,-74.1?z=16", a zoom-16
            // view centred on the driver.
            String geoUriString = "geo:" + AppConfig.originLatitude + "," + AppConfig.originLongitude + "?z=16";
            Uri gmmIntentUri = Uri.parse(geoUriString);
            newActivity = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // The intent is restricted to the maps app package. If that app is not installed,
            // resolveActivity returns null and nothing opens.
            newActivity.setPackage("com.google.android.apps.maps");
            if (newActivity.resolveActivity(getPackageManager()) != null) {
                startActivity(newActivity);
            }
        } else if (id == R.id.Estadisticas) {
            newActivity = new Intent(this, Statistics.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newActivity);
        } else if (id == R.id.Bahia) {
            newActivity = new Intent(this, Bahia.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newActivity);
        } else if (id == R.id.Informacion) {
            newActivity = new Intent(this, Informacion.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newActivity);
        } else if (id == R.id.configuracion) {
            newActivity = new Intent(this, SettingsActivity.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newActivity);
        } else if (id == R.id.Salir) {
            showLogoutDialog();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * Queued with QUEUE_ADD so it follows any phrase already playing, here when the logout dialog
     * opens.
     */
    public void speakStayPrompt() {
        tts.speak("Oye! porqué te vas?. Si es así te espero pronto".toLowerCase(), TextToSpeech.QUEUE_ADD, null);
    }

    public void speakKeepWorking() {
        tts.speak("Que bien, sigamos trabajando".toLowerCase(), TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * Clearing welcomePending makes the welcome play once, since onResume checks that flag.
     */
    public void speakWelcome() {
        // The welcome joins etaText and cardHolder from AppConfig into one phrase, so both must be
        // filled by the time onResume calls this method.
        String wlc = "Bienvenido "+AppConfig.etaText + "En "+AppConfig.cardHolder+ " estamos para brindarte el mejor servicio y comodidad";
        tts.speak(wlc.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null);
        AppConfig.welcomePending = false;
    }

    public void speakGetCloser() {
        tts.speak("Debes estar más cerca.".toLowerCase(), TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Speaks AppConfig.vehicleColor when it is set. onInit calls this when no update dialog is
     * needed, and a null value speaks nothing.
     */
    public void speakStatusSector() {
        if(AppConfig.vehicleColor != null){
            tts.speak(AppConfig.vehicleColor.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    public void speakNoConnection() {
        tts.speak("Sin conexión a internet".toLowerCase(), TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * Speaks "Servicio en:" followed by AppConfig.servicePlace, so the place must be set before
     * showServiceDialog calls this.
     */
    public void speakServiceIn() {
        String thanks = "Servicio en:"+AppConfig.servicePlace;
        tts.speak(thanks.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Queues one background post for the named event when a network is available. The work's state
     * is watched, and handleWorkResult acts on the outcome once it finishes. Without a network,
     * nothing is queued, the event is dropped, and the no-connection dialog and a toast are shown.
     */
    public void enqueueWebServicePost(@NonNull String event, boolean showLoading) {
        if (isNetworkAvailable()) {
            if (showLoading) {
                // Only one "progress" dialog is shown. If one is already showing, the held dialog
                // is dismissed instead of a second being stacked.
                if (getSupportFragmentManager().findFragmentByTag("progress") == null) {
                    progressDialog = LoadingDialog.newInstance();
                    progressDialog.show(getSupportFragmentManager(), "progress");
                }
                else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Log.w("TextToSpeechDemo", "Prevent creat AppRateDialog: ");
                }
            }
            // The worker receives the event name, serviceId as id, mapApiKey as option and the
            // access token. onPause sets mapApiKey to "RECHAZAR" before it queues a rejection.
            Data inputData = new Data.Builder()
                    .putString("TipoPost", event)
                    .putString("id", AppConfig.serviceId)
                    .putString("opcion", AppConfig.mapApiKey)
                    .putString("token", AppConfig.accessToken)
                    .build();
            // Each call builds a new request with a fresh id, so repeated events are queued
            // separately, not merged.
            OneTimeWorkRequest webServiceWork = new OneTimeWorkRequest.Builder(WebServicePostWM.class)
                    .setInputData(inputData)
                    .build();
            WorkManager.getInstance(this).enqueue(webServiceWork);
            // The observer is tied to this activity's lifecycle, so a result that arrives while
            // the activity is stopped is delivered when it starts again.
            observeWorkStatus(webServiceWork.getId());
        } else {
            showNoConnectionDialog();
            Toast.makeText(getApplicationContext(), "Por favor revise su conexión a INTERNET", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The outcome is read from AppConfig, not from the workInfo output. postResult holds "OK" or
     * "ERROR", postEvent holds the event name and serverMessage holds the server message. These
     * fields are shared, so each finished work is handled with whatever values were written last.
     * requireNonNull throws if postEvent is null. A cancelled work also counts as finished
     * but matches neither branch.
     */
    private void handleWorkResult(WorkInfo workInfo) {
        if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The accept flow takes two posts. An OK aceptarsrv queues confirmaraceptar, and an OK
            // confirmaraceptar opens AssignedService.
            if (AppConfig.postResult.equals("OK")) {
                switch (Objects.requireNonNull(AppConfig.postEvent)) {
                    case "login":
                        Toast.makeText(this.context, "Login Main " + AppConfig.serverMessage, Toast.LENGTH_LONG).show();
                        break;
                    case "aceptarsrv":
                        enqueueWebServicePost("confirmaraceptar", true);
                        break;
                    case "confirmaraceptar": {
                        // serviceRunning is cleared before AssignedService opens, so the next
                        // onPause does not send a reject for this accepted service.
                        AppConfig.serviceRunning = false;
                        Intent intent = new Intent(this, com.evremex.tutaxi.tutaxista.Actividades.AssignedService.class);
                        startActivity(intent);
                        break;
                    }
                    case "geocoder":
                        Toast.makeText(this.context, "Enviado GEOCODER", Toast.LENGTH_LONG).show();
                        break;
                    case "logout": {
                        // Stop service GPS and Web Service
                        this.context.stopService(new Intent(this.context, ServiceGPS.class));
                        this.context.stopService(new Intent(this.context, ServicePOST.class));
                        // Unsubscribing from the topic after logout stops further topic messages
                        // for this driver. The process then exits two seconds later, giving the
                        // toast time to show.
                        unsubscribeTopic();
                        Toast.makeText(this.context, AppConfig.serverMessage, Toast.LENGTH_LONG).show();
                        // Call exitApp() with a delay
                        new Handler().postDelayed(() -> exitApp(), 2000);
                        break;
                    }
                    case "rechazarsrv": {
                        // The 3000 ms release delay matches the tone's 3000 ms length, so the
                        // generator is freed just after it stops. The same pattern marks every
                        // error outcome below.
                        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneGen.startTone(ToneGenerator.TONE_SUP_PIP, 3000);
                        new Handler().postDelayed(toneGen::release, 3000);
                        Toast.makeText(this, AppConfig.serverMessage, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            } else if (AppConfig.postResult.equals("ERROR")) {
                switch (Objects.requireNonNull(AppConfig.postEvent)) {
                    case "confirmaraceptar":
                    case "rechazarsrv": {
                        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneGen.startTone(ToneGenerator.TONE_SUP_PIP, 3000);
                        new Handler().postDelayed(toneGen::release, 3000);
                        Toast.makeText(this, AppConfig.serverMessage, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case "aceptarsrv": {
                        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneGen.startTone(ToneGenerator.TONE_SUP_PIP, 3000);
                        new Handler().postDelayed(toneGen::release, 3000);
                        Toast.makeText(this, AppConfig.serverMessage, Toast.LENGTH_LONG).show();
                        // When offerCount is 1 and the offer is gone, setting it to 0 makes
                        // loadServiceItems clear every offer list and reset the size to 5. The
                        // reloaded list is then empty.
                        if (AppConfig.offerCount == 1) {
                            // The offer is treated as gone only when the server message matches
                            // this exact text.
                            if ("¡El servicio ya no está disponible!".equals(AppConfig.serverMessage)) {
                                AppConfig.offerCount = 0;
                                loadServiceOffers();
                            }
                        }
                        break;
                    }
                    case "reporte": {
                        // These are the same three session messages the sesioncerrada branch of
                        // the receiver checks, so a failed report can also end the session.
                        if ((AppConfig.serverMessage.equals("SESION CERRADA") ||
                                AppConfig.serverMessage.equals("Sesión no válida. Por favor inicie sesión de nuevo!!!") ||
                                AppConfig.serverMessage.equals("La sesión ha caducado. Por favor inicie sesión de nuevo!!!")) && AppConfig.connected) {
                            AppConfig.sessionClosed = true;
                            showSessionClosedDialog();
                        }
                        break;
                    }
                    case "geocoder":
                        Toast.makeText(this.context, "ERROR GEOCODER", Toast.LENGTH_LONG).show();
                        break;
                    case "logout": {
                        Toast.makeText(this.context, AppConfig.serverMessage, Toast.LENGTH_LONG).show();
                        // Stop service GPS and Web Service
                        this.context.stopService(new Intent(this.context, ServiceGPS.class));
                        this.context.stopService(new Intent(this.context, ServicePOST.class));
                        finish();
                        System.exit(0);
                        break;
                    }
                }
            }
        } else if (workInfo.getState() == WorkInfo.State.FAILED) {
            // A failed work has no server result to read, so the loading dialog is dismissed and
            // the last serverMessage is shown with an error tone.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                toneGen.startTone(ToneGenerator.TONE_SUP_PIP, 3000);
                new Handler().postDelayed(toneGen::release, 3000);
                Toast.makeText(this, AppConfig.serverMessage, Toast.LENGTH_LONG).show();
            }
            catch (Exception e1)
            {
                Log.e("TextToSpeechDemo", "Error al intentar cerrar dialogos", e1);
            }
            // For example, a failed report shows "Conexión Debil:  reporte", with two spaces after
            // the colon.
            String weak = "Conexión Debil:  "+AppConfig.postEvent;
            Toast.makeText(this, weak, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * LiveData also reports intermediate states such as ENQUEUED and RUNNING. Only finished states
     * reach handleWorkResult, so each work is handled once, when it ends.
     */
    public void observeWorkStatus(UUID workId) {
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(workId)
                .observe(this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        if (workInfo != null && workInfo.getState().isFinished()) {
                            handleWorkResult(workInfo);
                        }
                    }
                });
    }

    private void exitApp() {
        finish();
        System.exit(0);
    }

    /**
     * The sector GeoJSON text comes from remote config. A parse failure is only logged.
     */
    private void loadGeoSectors() {
        try {
            sectorMap.loadSectors(AppConfig.sectorsGeoJson);
        }
        catch (Exception jsonerr1)
        {
            Log.e("TextToSpeechDemo", "error al cargar GEOJSON SECTORES ", jsonerr1);
        }
    }

    /**
     * Asks whether current device settings meet a high-accuracy request with a 10 s interval and a
     * 5 s fastest interval. When they do not but can be fixed, the system resolution dialog opens
     * with request code 1. It runs on each onResume and on each provider change.
     */
    private void checkLocationSettings() {
        GoogleApiClient client = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();

        client.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // setAlwaysShow asks for the resolution dialog to be shown even when the driver declined
        // it before.
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(client, builder.build())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                // Each check builds its own client, so it is let go once its answer is in.
                client.disconnect();
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i("TextToSpeechDemo", "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("TextToSpeechDemo",
                                "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");

                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(MainActivityPrincipal.this, 1);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("TextToSpeechDemo", "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("TextToSpeechDemo",
                                "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    /**
     * Copies remote-config values into AppConfig after a fetch, overwriting the values
     * loadPreferences read from stored preferences, and then loads the city's sector map.
     */
    private void loadRemoteConfigValues() {
        AppConfig.domain = remoteConfig.getString("dominio");
        AppConfig.protocol = remoteConfig.getString("protocolo");
        String minGpsAccuracyText = remoteConfig.getString("time_pressure_scarlett");
        // An empty value leaves the stored minGpsAccuracy in place. Otherwise the text is parsed
        // as an integer.
        if (!minGpsAccuracyText.equals("")) {
            AppConfig.minGpsAccuracy = Integer.parseInt(minGpsAccuracyText);
        }
        String connectTimeoutText = remoteConfig.getString("time_out");
        String readTimeoutText = remoteConfig.getString("time_out_r");
        String pingIntervalText = remoteConfig.getString("time_out2");
        String locationIntervalText = remoteConfig.getString("time_out_r2");

        if (!connectTimeoutText.equals("") || !readTimeoutText.equals("")
                || !pingIntervalText.equals("") || !locationIntervalText.equals("")) {
            AppConfig.connectTimeout = Integer.parseInt(connectTimeoutText);
            AppConfig.readTimeout = Integer.parseInt(readTimeoutText);
            AppConfig.pingInterval = Integer.parseInt(pingIntervalText);
            AppConfig.locationInterval = Integer.parseInt(locationIntervalText);
        }

        AppConfig.developerDomain = remoteConfig.getString("dominiodebug");
        AppConfig.selectedCity = remoteConfig.getString("msg_up");
        // The sector GeoJSON key is built from the driver's city. For example, driverCity "TUNJA"
        // reads "geosectores_TUNJA".
        AppConfig.sectorsGeoJson = remoteConfig.getString("geosectores_"+AppConfig.driverCity);

        String ciudadesRemoteConfig = remoteConfig.getString("ciudades_work_background_max5");
        // The value is split on colons, and its first five parts fill the five fields. For
        // example, "A:B:C:D:E:F" gives rideNotes "A" through rideCategory "E" and ignores "F".
        // Fewer than five parts leave the previous values and log an error.
        String[] ciudades = ciudadesRemoteConfig.split(":");

        if(ciudades.length >= 5) {
            AppConfig.rideNotes = ciudades[0];
            AppConfig.routeSummary = ciudades[1];
            AppConfig.routeDistance = ciudades[2];
            AppConfig.routeDuration = ciudades[3];
            AppConfig.rideCategory = ciudades[4];
        } else {
            Log.e("displayWelcomeMessage", "No hay suficientes ciudades en ciudadesworkbackground.");
        }

        // workInBackground is true only with overlay permission and the current city among the
        // five. onPause then leaves the status unchanged.
        if(Settings.canDrawOverlays(this) && (AppConfig.driverCity.equals(AppConfig.rideNotes)
                || AppConfig.driverCity.equals(AppConfig.routeSummary)
                || AppConfig.driverCity.equals(AppConfig.routeDistance)
                || AppConfig.driverCity.equals(AppConfig.routeDuration)
                || AppConfig.driverCity.equals(AppConfig.rideCategory))) {
            AppConfig.workInBackground = true;
        }
        else {
            AppConfig.workInBackground = false;
        }
        // Sectors are loaded last, so the GeoJSON just read for this city is the one used.
        loadGeoSectors(); // Cargar y procesar GeoJSON
    }

    /**
     * fetchAndActivate respects the 3600-second minimum interval set in onCreate. Within that
     * hour, a successful task applies the cached values again. The listener is bound to this
     * activity, so it is dropped if the activity stops first.
     */
    private void fetchRemoteConfig() {
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d("TextToSpeechDemo", "Config params updated: " + updated);
                            // Values are applied on every successful task, whether or not the
                            // fetch changed anything.
                            loadRemoteConfigValues();
                        } else {
                            Toast.makeText(MainActivityPrincipal.this, "RemoteConfig", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Creates the "default" channel that showSessionNotification posts to. Minimum importance
     * keeps the session notification silent, and secret visibility hides it on the lock screen.
     */
    private void createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "default";
            CharSequence name = getString(R.string.default_notification_channel);
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Opens the system prompt to exempt the app from battery optimizations, only when it is not
     * already exempt. It is called on every onCreate.
     */
    private void requestBatteryExemption() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Asks for confirmation before logging out. Accepting marks the driver occupied and
     * disconnected without a status report, clears the session notification and the stored
     * "status" flag in the default preferences, then sends logout. Its outcome in handleWorkResult
     * stops the services and exits.
     */
    public void showLogoutDialog() {
        speakStayPrompt();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Cerrar Sesión");
        builder.setMessage("¿Realmente desea cerrar sesion?");
        builder.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                AppConfig.statusCode = 0;
                AppConfig.busyStatus = "OCUPADO";
                // With connected false, session-closed messages arriving during logout do not open
                // the session-closed dialog.
                AppConfig.connected = false;
                cancelNotification();
                SharedPreferences sharedPreferencestoken = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editortoken = sharedPreferencestoken.edit();
                editortoken.putBoolean("status", false);
                editortoken.apply();
                enqueueWebServicePost("logout", true);
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                speakKeepWorking();
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Subscribes to the topic named by AppConfig.fcmTopic. A failure only shows a toast asking
     * the driver to log in again.
     */
    private void subscribeTopic() {
        // A failed subscription only shows a toast and a log line. Nothing retries it.
        FirebaseMessaging.getInstance().subscribeToTopic(AppConfig.fcmTopic).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                String msg = "Subscrito Topic2: " + AppConfig.fcmTopic;
                if (!task.isSuccessful()) {
                    msg = "Error TOPIC " + "INICIAR SESION NUEVAMENTE";
                    Toast.makeText(MainActivityPrincipal.this, msg, Toast.LENGTH_SHORT).show();
                }
                Log.d("FCM", msg);
            }
        });
    }

    /**
     * Called after a successful logout, with the same topic name used by subscribeTopic.
     */
    public void unsubscribeTopic() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(AppConfig.fcmTopic).addOnCompleteListener(task -> onTopicUnsubscribed(task));
    }

    /**
     * Only logs the outcome. A failed unsubscribe does not stop the logout.
     */
    private static void  onTopicUnsubscribed(Task task) {
        String msg = "Unsubscribed from topic successfully.";
        if (!task.isSuccessful()) {
            msg = "Failed to unsubscribe from topic.";
            Log.e("FCM", msg);
        } else {
            Log.d("FCM", msg);
        }
    }

    /**
     * Posts the ongoing session notification under id 123 on the "default" channel. Each status
     * change replaces it with a new title and color. Tapping it reopens this activity with
     * CLEAR_TOP.
     */
    public void showSessionNotification(String title, int color) {
        Intent intent = new Intent(this, MainActivityPrincipal.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require a mutability flag, so FLAG_IMMUTABLE is added there.
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent across every status change.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText("Sesión Iniciada")
                .setColor(getResources().getColor(color))
                .setColorized(true)
                .setAutoCancel(false)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(123, builder.build());
    }

    /**
     * The argument is a color resource id, not a color value. Clearing the translucent flag and
     * adding the system-bar-background flag lets setStatusBarColor take effect.
     */
    public void setStatusBarColor(int statusBarColor) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this,statusBarColor));
    }

    /**
     * Maps an offer's type code to a driver preference flag loaded in loadPreferences. Unknown or
     * null types return true, so they are always shown. For example, "svbaul" follows
     * notifyPromosFlag, read from "status_baul" with default false, while "svnormal" follows
     * "status_normal" with default true.
     */
    public boolean isServiceOptionEnabled(String serviceName) {
        if (serviceName != null) {
            switch (serviceName) {
                case "svnormal":
                    return AppConfig.notifyMessagesFlag;
                case "svcamnt":
                    return AppConfig.notifySoundFlag;
                case "svbici":
                    return AppConfig.showMapFlag;
                case "svbaul":
                    return AppConfig.notifyPromosFlag;
                case "svdomic":
                    return AppConfig.notifyVibrateFlag;
                case "svsillar":
                    return AppConfig.notifyLightFlag;
                case "svmasct":
                    return AppConfig.autoLoginFlag;
                case "svcables":
                    return AppConfig.rememberMeFlag;
                case "svaire":
                    return AppConfig.showPricesFlag;
                case "svsinrec":
                    return AppConfig.shareLocationFlag;
                case "svlujo":
                    return AppConfig.allowCashFlag;
                case "svpagovir":
                    return AppConfig.offlineModeFlag;
                case "svvale":
                    return AppConfig.allowCardFlag;
                case "svprotector":
                    return AppConfig.betaFeaturesFlag;
            }
        }
        return true;
    }

    /**
     * Toggles the status from the status button. Codes 0 and 1 swap, code 4 goes to occupied, and
     * code 3 only shows a loading toast. Presses 400 ms or more apart count. For example, taps at
     * 1000 and 1300 ms accept only the first, and a tap at 1450 ms is accepted.
     */
    public void ButtonClickEstado(View view) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastButtonClick >= 400) {
            lastButtonClick = currentTime;
            switch (AppConfig.statusCode) {
                case 0:
                    setStatusAvailable();
                    break;
                case 1:
                    setStatusOccupied(true);
                    break;
                case 3:
                    Toast.makeText(getApplicationContext(), "Cargando....", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    setStatusOccupied(true);
                    break;
            }
        }
    }

    /**
     * Clearing alarmActive keeps the GIF hidden on the next onResume, after the driver has opened
     * the inbox.
     */
    public void Clicknotifynewmessage(View view) {
        hideLoadingGif();
        AppConfig.alarmActive = false;
        Intent i = new Intent(this, Inbox.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Speaks lastSmsText, which loadPreferences fills from the "nombres" preference, followed by
     * the current sector name.
     */
    public void SayClickSector(View view) {
        String sectorText = AppConfig.lastSmsText + ", estas  ubicado en" + AppConfig.sectorName;
        tts.speak(sectorText.toLowerCase(), TextToSpeech.QUEUE_ADD, null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * The empty override swallows the back key, so the main screen cannot be left that way.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Setup order matters. Views are looked up first, loadPreferences then sets userPrefs, which
     * the orientation read needs, and the services, the BLE binding, the notification channel and
     * remote config follow. The speech engine is created last, and the status methods rely on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activity_principal);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(getColor(R.color.primary_dark));
        }
        actionButton = (Button)findViewById(R.id.fab_hire);
        sectorNameView = (TextView)findViewById(R.id.tv_sector);
        sectorImage = (ImageView)findViewById(R.id.sector_image);
        connectionImage = (ImageView)findViewById(R.id.connection_image);

        Window window = getWindow();
        window.setNavigationBarColor(getResources().getColor(R.color.lightdark));

        // loadPreferences may queue the login post, and that post needs the network check and the
        // WorkManager set up here.
        loadPreferences();
        subscribeTopic();

        AppConfig.termsAcceptedFlag = userPrefs.getBoolean("status_rotation_screen", false);
        // A stored true locks the screen to sensor portrait, false to sensor landscape.
        setRequestedOrientation(AppConfig.termsAcceptedFlag ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setSupportActionBar(toolbar);
        // Each new activity starts unblocked. The judge broadcast sent from onResume applies any
        // verdict again.
        AppConfig.statusBlocked = false;
        acceptIntent = new Intent("aceptarsrv");
        rejectIntent = new Intent("rechazarsrv");

        judgeIntent = new Intent("judge");
        sentServiceIntent = new Intent("sentServiceBacground");
        // Both services start in foreground mode and keep running apart from the activity until
        // the session-closed dialog or a logout stops them.
        ContextCompat.startForegroundService(this, new Intent(this, ServiceGPS.class));
        ContextCompat.startForegroundService(this, new Intent(this, ServicePOST.class));
        // The iTAG's address, as Statistics connects it; the connection starts in onServiceConnected.
        serviceName = "FF:FF:11:65:5B:73";
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel exists before onResume's first status change posts the session
            // notification to it.
            createNotificationChannel2();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        if (drawer != null) {
            drawer.setDrawerListener(mDrawerToggle);
        }
        mDrawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        TextView navUsername = (TextView) headerView.findViewById(R.id.nameView);
        // The drawer header shows supportEmail and, below it, lastPaymentId and lastRatingComment
        // joined by two spaces. loadPreferences fills those two from the "movil" and "placa"
        // preferences.
        String userName = AppConfig.supportEmail;
        String userDetails = String.format("%s  %s", AppConfig.lastPaymentId, AppConfig.lastRatingComment);
        navUsername.setText(userName);
        TextView navUserDetails = (TextView) headerView.findViewById(R.id.detailsView);
        navUserDetails.setText(userDetails);

        requestBatteryExemption();

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // The XML defaults serve until fetchRemoteConfig's task completes and
        // loadRemoteConfigValues copies the fetched values.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        fetchRemoteConfig();

        // Initialization is asynchronous, so onInit runs later with the result. Speech requested
        // before that may not be heard.
        tts = new TextToSpeech(this, this);

        if (AppConfig.driverCity.equals("TUNJA")) {
            actionButton.setBackgroundResource(R.drawable.disparagreen);
        }

        Button btnZello = findViewById(R.id.btnZello);
        // Holding the button sends a push-to-talk down broadcast and enlarges the button.
        // Releasing it sends the up broadcast and restores the size. Returning true consumes every
        // touch, so the button never gets ordinary clicks.
        btnZello.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Determinar si es una pulsación
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    Intent intent = new Intent("com.zello.ptt.down");
                    intent.putExtra("com.zello.stayHidden", true);
                    sendBroadcast(intent);

                    Button button = findViewById(R.id.btnZello);
                    if (button == null) {
                        return true;
                    }
                    ViewGroup.LayoutParams params = button.getLayoutParams();
                    params.width = (int) getResources().getDimension(R.dimen.zello_activo);
                    params.height = (int) getResources().getDimension(R.dimen.zello_activo);
                    button.setLayoutParams(params);
                    button.setBackgroundResource(R.drawable.circle_zello_on_background);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Detener la acción si se libera el botón

                    Intent intent = new Intent("com.zello.ptt.up");
                    intent.putExtra("com.zello.stayHidden", true);
                    sendBroadcast(intent);

                    Button button = findViewById(R.id.btnZello);
                    if (button == null) return true;

                    ViewGroup.LayoutParams rdzparams = button.getLayoutParams();
                    rdzparams.width = (int) getResources().getDimension(R.dimen.zello_normal);
                    rdzparams.height = (int) getResources().getDimension(R.dimen.zello_normal);
                    button.setLayoutParams(rdzparams);
                    button.setBackgroundResource(R.drawable.circle_zello_off_background);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity_principal, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // shutdown releases the speech engine, and the session notification and the tag service's
        // binding are removed along with the activity.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        cancelNotification();
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /**
     * Once the engine has a usable language, either the update dialog opens or the vehicle color
     * is spoken. A currentVersion above 75, the same number loadPreferences reports as
     * versionCode, means a newer version exists. For example, currentVersion 76 opens the dialog.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                if(75 < AppConfig.currentVersion){
                    showUpdateDialog();
                }
                else {
                    speakStatusSector();
                }
            }
        } else {
            Log.e("TextToSpeechDemo", "No se pudo iniciar TTS");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Store the new intent for later use
        setIntent(intent);

        // Perform actions based on the intent
        if (intent.getAction() != null) {
            if (intent.getAction().equals("SERVICIO")) {
                // savedStatusCode 3 matches no branch in onResume, so the resume that follows keeps the
                // current status instead of reapplying one.
                AppConfig.savedStatusCode = 3;
                // The alert sound plays before the dialog appears, so the driver hears the request
                // even if showServiceDialog drops it.
                serviceDialog = new SoundPlayer();
                serviceDialog.play(this, R.raw.servicio);
                showServiceDialog();
            }
            if (intent.getAction().equals("PANICO")) {
                AppConfig.savedStatusCode = 3;
                serviceDialog = new SoundPlayer();
                serviceDialog.play(this, R.raw.servicio);
                // A panic request fills the service fields with fixed values: id "0.0", the
                // driver's current sector as the place, type "svprotector" and tip "20.000". The
                // dialog then speaks that sector.
                AppConfig.serviceId = "0.0";
                AppConfig.servicePlace = AppConfig.sectorName;
                AppConfig.serviceType = "svprotector";
                AppConfig.serviceTip = "20.000";
                showServiceDialog();
            }
        }
    }

    /**
     * If a service dialog was open when the screen was left, the service is rejected. The current
     * status code is saved for onResume. Unless a blocking status or GPS wait is in force, or
     * background work is allowed, the driver is switched to occupied.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // serviceRunning marks a pending offer. Dismissing its dialog here sends a reject, which
        // means leaving the screen declines the service.
        if (AppConfig.serviceRunning) {
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialogo_servicio");
            if (prev != null) {
                ((DialogFragment) prev).dismiss();
                AppConfig.serviceRunning = false;
                AppConfig.loggedInFlag = false;
                AppConfig.mapApiKey = "RECHAZAR";
                // No loading dialog is shown, since the activity is leaving the foreground.
                enqueueWebServicePost("rechazarsrv", false);
            }
        }
        if (!AppConfig.loggedInFlag) { //utilice bandera
            unregisterReceiver(broadcastReceiver);
        }
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        // savedStatusCode keeps the code from before the occupied switch below, so onResume restores
        // it. For example, available (1) becomes occupied (0) on pause, and the resume sees 1 and
        // returns to available.
        AppConfig.savedStatusCode = AppConfig.statusCode;
        if(!isScreenOn && !AppConfig.statusBlocked && !AppConfig.workInBackground) {
            setStatusOccupied(false);
        }
        if (AppConfig.statusBlocked || AppConfig.waitingForGps) {
            // Blocked and GPS-waiting states save 3, which onResume skips, so the banner from
            // showStatusMessage stays when the driver returns.
            AppConfig.savedStatusCode = 3;
        } else {
            if (!AppConfig.statusBlocked && !AppConfig.workInBackground) {
                setStatusOccupied(false);
            }
        }
    }

    /**
     * Re-registers the receiver and refreshes settings-driven UI. The status saved in onPause is
     * then reapplied, and the pending welcome, session-closed and trip notices are handled, ending
     * with a judge broadcast when no trip notice is pending.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registration here pairs with the unregister in onPause, so broadcasts are handled only
        // while this activity is in the foreground.
        ContextCompat.registerReceiver(context, broadcastReceiver, buildActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        AppConfig.overlayAllowed = Settings.canDrawOverlays(this);
        appPrefs = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
        volumeMax = appPrefs.getBoolean("status_volmax", true);
        if (volumeMax) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // When status_volmax is true, the music stream, which the tones and speech use, is
            // raised to its maximum on every resume.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
        zelloEnabled = appPrefs.getBoolean("status_zello", true);
        if (zelloEnabled) {
            findViewById(R.id.btnZello).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnZello).setVisibility(View.GONE);
        }
        // When tripInProgress is set, the assigned service screen is brought to the front.
        if (AppConfig.tripInProgress) {
            Intent assignedServiceIntent = new Intent(this, AssignedService.class);
            assignedServiceIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(assignedServiceIntent);
        } else {
            // With no trip in progress, any cancelled-service flag is cleared on each return to
            // this screen.
            AppConfig.serviceCancelled = false;
        }
        TextView tv = (TextView) findViewById(R.id.placeChosenView);
        tv.setText(AppConfig.selectedCity);
        checkLocationSettings();
        try
        {
            loadServiceOffers();
        } catch (Exception error) {
            error.printStackTrace();
        }
        if(AppConfig.alarmActive) {
            showLoadingGif();
        }
        else {
            hideLoadingGif();
        }
        // Codes 1, 0 and 4 are reapplied, and 3 matches no branch. For example, a driver available
        // before the pause (saved 1) is set available again here, undoing onPause's switch to
        // occupied.
        if (AppConfig.savedStatusCode == 1) {
            setStatusAvailable();
        } else if (AppConfig.savedStatusCode == 0) {
            setStatusOccupied(false);
        } else if (AppConfig.savedStatusCode == 4) {
            setStatusInService(false);
        }
        // The welcome is followed by the in-service state, which replaces whatever status was just
        // restored.
        if (AppConfig.welcomePending) {
            speakWelcome();
            setStatusInService(false);
        }
        if (AppConfig.sessionClosed) {
            showSessionClosedDialog();
        }
        // notifyOnTrip is handled once. Notification 420 is removed, and when a service id and
        // place exist, this activity is started with the SERVICIO action that onNewIntent turns
        // into the service dialog.
        if (AppConfig.notifyOnTrip) {
            AppConfig.notifyOnTrip = false;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(420);
            if (AppConfig.serviceId != null && AppConfig.servicePlace != null ) {
                Intent newActivity = new Intent(this, MainActivityPrincipal.class);
                newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newActivity.setAction("SERVICIO");
                startActivity(newActivity);
            }
        }
        else {
            // The judge broadcast makes the receiver re-evaluate AppConfig.verdict on every resume
            // without a pending trip notice.
            sendBroadcast(judgeIntent);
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

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Builds offers from parallel AppConfig lists that share index i. Each list must be at least
     * as long as offerPlaces, or get(i) throws IndexOutOfBoundsException. Offers whose type is
     * filtered out by isServiceOptionEnabled are skipped.
     */
    private ArrayList loadServiceItems() {
        ArrayList<ServiceItem> serviceItems = new ArrayList<>();
        if ((!AppConfig.offerPlaces.isEmpty())) {
            for (int i=0; i < AppConfig.offerPlaces.size(); i++) {
                // For example, three offers typed svnormal, svbaul and svnormal, with status_baul
                // false, yield two items, and the svbaul offer is skipped.
                if (isServiceOptionEnabled((String) AppConfig.offerTypes.get(i))) {
                    ServiceItem serviceItem1 = new ServiceItem();
                    serviceItem1.setAddress(AppConfig.offerPlaces.get(i));
                    serviceItem1.setType(AppConfig.offerTypes.get(i));
                    serviceItem1.setValue(AppConfig.offerTips.get(i));
                    serviceItem1.setDistance(AppConfig.offerDistances.get(i));
                    serviceItem1.setId(AppConfig.offerIds.get(i));
                    serviceItem1.setLongitude(AppConfig.offerLongitudes.get(i));
                    serviceItem1.setLatitude(AppConfig.offerLatitudes.get(i));
                    serviceItems.add(serviceItem1);
                }
            }
        }
        // offerCount 0 requests a wipe of every offer list. The returned list is then empty, and
        // the size is reset to 5.
        if ((AppConfig.offerCount == 0)) {
            AppConfig.offerPlaces.clear();
            AppConfig.offerTypes.clear();
            AppConfig.offerTips.clear();
            AppConfig.offerDistances.clear();
            AppConfig.offerIds.clear();
            AppConfig.offerLongitudes.clear();
            AppConfig.offerLatitudes.clear();
            serviceItems.clear();
            AppConfig.offerCount = 5;
        }
        return serviceItems;
    }

    /**
     * Reloads preferences only when the stored "sesion" value differs from
     * AppConfig.sessionNumber, so this runs once per new session number. It then sends login
     * without a loading dialog. Missing keys fall back to defaults, such as 2000 from
     * "distvalofer" for bufferSize.
     */
    private void loadPreferences()
    {
        userPrefs = getSharedPreferences("com.evremex.tutaxi.tutaxista.Preference_User", MODE_PRIVATE);
        // The stored session number is compared with the one in AppConfig. A missing key reads as
        // 0.
        Integer lastSessionDate = userPrefs.getInt("sesion", 0);
        if (!AppConfig.sessionNumber.equals(lastSessionDate)) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.getActiveNetworkInfo();
            AppConfig.sessionNumber = lastSessionDate;
            // The version string sent to the server, the same number 75 that onInit compares
            // currentVersion against.
            AppConfig.versionCode = String.valueOf(75);
            AppConfig.driverPhone = userPrefs.getString("cedula", "");
            // When a key is missing, the domain and protocol fall back to defaults.
            // loadRemoteConfigValues may later overwrite them.
            AppConfig.domain = userPrefs.getString("dominio", "dispatch.example");
            AppConfig.developerDomain = userPrefs.getString("dominiodeveloper", "staging.dispatch.example");
            AppConfig.protocol = userPrefs.getString("protocolo", "https://");
            AppConfig.dispatchStatus = userPrefs.getString("imei", "");
            AppConfig.driverName = userPrefs.getString("iccid", "");
            AppConfig.lastPaymentId = userPrefs.getString("movil", "");
            AppConfig.lastRatingComment = userPrefs.getString("placa", "");
            AppConfig.paymentToken = userPrefs.getString("numerointerno", "");
            AppConfig.lastSmsText = userPrefs.getString("nombres", "");
            AppConfig.connectTimeout = userPrefs.getInt("time_out", 12000);
            AppConfig.readTimeout = userPrefs.getInt("time_out_r", 12000);
            AppConfig.pingInterval = userPrefs.getInt("time_out2", 3000);
            AppConfig.locationInterval = userPrefs.getInt("time_out_r2", 3000);
            AppConfig.minGpsAccuracy = userPrefs.getInt("time_pressure_scarlett", 3000);
            AppConfig.maxCredit = userPrefs.getInt("periodo", 60000);
            AppConfig.minDistance = userPrefs.getInt("tservice", 12000);
            AppConfig.maxSpeed = userPrefs.getInt("preclimite", 100);
            AppConfig.maxDistance = userPrefs.getInt("tsefue", 300000);
            AppConfig.retryDelay = userPrefs.getInt("distvalpas", 500000);
            AppConfig.appDistanceLimit = userPrefs.getInt("distvalapp", 500000);
            AppConfig.requestTimeout = userPrefs.getInt("tcancelar", 120000);
            // bufferSize is the largest calculated distance at which loadServiceOffers lets the
            // driver open an offer.
            AppConfig.bufferSize = userPrefs.getInt("distvalofer", 2000);
            AppConfig.termsAcceptedFlag = userPrefs.getBoolean("status_rotation_screen", false);
            //Preference GPS Configuration
            AppConfig.trackerHost = userPrefs.getString("address", "");
            AppConfig.trackerMaxAge = userPrefs.getString("angle", "0");
            AppConfig.loginKey = userPrefs.getString("id", "");
            AppConfig.trackerMinAccuracy = userPrefs.getString("distance", "0");
            AppConfig.trackerInterval = userPrefs.getString("interval", "600");
            AppConfig.trackerPort = userPrefs.getString("port", "");
            AppConfig.locationSource = userPrefs.getString("provider", "");
            AppConfig.trackerSecure = userPrefs.getString("secure", "");
            //Preference Service Filter
            AppConfig.notifyTripsFlag = userPrefs.getBoolean("status", true);
            AppConfig.notifyMessagesFlag = userPrefs.getBoolean("status_normal", true);
            AppConfig.notifyPromosFlag = userPrefs.getBoolean("status_baul", false);
            AppConfig.notifySoundFlag = userPrefs.getBoolean("status_camioneta", false);
            AppConfig.notifyVibrateFlag = userPrefs.getBoolean("status_domicilio", false);
            AppConfig.notifyLightFlag = userPrefs.getBoolean("status_sillaruedas", false);
            AppConfig.autoLoginFlag = userPrefs.getBoolean("status_mascota", false);
            AppConfig.rememberMeFlag = userPrefs.getBoolean("status_cables", false);
            AppConfig.showMapFlag = userPrefs.getBoolean("status_bike", false);
            AppConfig.showPricesFlag = userPrefs.getBoolean("status_aire", false);
            AppConfig.allowCashFlag = userPrefs.getBoolean("status_lujo", false);
            AppConfig.allowCardFlag = userPrefs.getBoolean("status_vale", true);
            AppConfig.shareLocationFlag = userPrefs.getBoolean("status_sinrecargo", false);
            AppConfig.offlineModeFlag = userPrefs.getBoolean("status_transferencia", false);
            AppConfig.betaFeaturesFlag = userPrefs.getBoolean("status_protector", false);
            // The messaging token is read from the separate "FCM" preference file, not from the
            // per-user file.
            AppConfig.fcmToken = getSharedPreferences("FCM", MODE_PRIVATE).getString("FCMToken", "");
            AppConfig.locationSent = true;
            // Login is sent without a loading dialog. An OK result only shows a toast with the
            // server message in handleWorkResult.
            enqueueWebServicePost("login", false);
        }
    }
}
