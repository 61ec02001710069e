/*
 * Handles incoming push messages by their "code" data field, mostly by writing static fields on
 * AppConfig and then alerting the user or signalling other components. Depending on the code it
 * posts a notification, starts MainActivityPrincipal, or sends a broadcast ("Ofertas",
 * "newmessage", "cancelarack", "geocoder") after the matching AppConfig fields are set, so
 * receivers find the new values already in place. A "SERVICIO" message stores the serviceId that a
 * later "CANCELAR" must match, and "OFERTAS" uses checkAccess to decide whether to play the offer
 * tone. onNewToken stores a refreshed token in preferences and broadcasts the change.
 */
package com.evremex.tutaxi.tutaxista.Servicios;

import constants.SoundPlayer;
import constants.AppConfig;

import utils.DistanceCalculator;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evremex.tutaxi.tutaxista.Actividades.Inbox;
import com.evremex.tutaxi.tutaxista.Actividades.MainActivityPrincipal;
import com.evremex.tutaxi.tutaxista.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Each intent carries only an action and is reused for every send; receivers must register for
     * these exact action strings.
     */
    Intent ofertasIntent = new Intent("Ofertas");
    Intent newMessageIntent = new Intent("newmessage");
    Intent cancelIntent = new Intent("cancelarack");
    Intent tokenIntent = new Intent("bcsentTokenToServer");
    /**
     * soundPlayer, toneName and preferences are assigned anew by each playOfertaTone call.
     */
    SoundPlayer soundPlayer;
    public String toneName;
    private SharedPreferences preferences;

    Intent geocoderIntent = new Intent("geocoder");

    /**
     * Reads the chosen tone from the preferences file named after the package plus "_preferences",
     * falling back to "tone_iphone" when the key is unset. "mute" and any unknown name play
     * nothing, and an unknown name also logs an error.
     */
    private void playOfertaTone() {
        soundPlayer = new SoundPlayer();
        final String OFFERS_TONE = getPackageName() + "_preferences";
        preferences = getSharedPreferences(OFFERS_TONE, Context.MODE_PRIVATE);
        toneName = preferences.getString("status_tone_oferta", "tone_iphone");

        int toneResId;
        switch (toneName) {
            case "tone_iphone":
                toneResId = R.raw.tone_iphone;
                break;
            case "tone_iphone2":
                toneResId = R.raw.tone_iphone2;
                break;
            case "tone_iphone3":
                toneResId = R.raw.tone_iphone3;
                break;
            case "tone_iphone4":
                toneResId = R.raw.tone_iphone4;
                break;
            case "tone_iphone5":
                toneResId = R.raw.tone_iphone5;
                break;
            case "tone_iphone6":
                toneResId = R.raw.tone_iphone6;
                break;
            case "mute":
                return; // No toca ningún tono
            default:
                Log.e("AudioPlayer", "Error: Tono no encontrado.");
                return;
        }
        soundPlayer.play(this, toneResId);
    }

    /**
     * Opens Inbox when tapped. The fixed notification id 0 means each new message replaces the
     * previous one instead of stacking.
     */
    private void showMessageNotification(String messageBody) {
        Intent intent = new Intent(this, Inbox.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later; FLAG_ONE_SHOT
        // lets the pending intent be used once.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, flags);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle("Mensaje Tu Taxi")
                .setContentText(messageBody)
                .setColor(0xffff00ff)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Same as the message notification but with a caller-chosen title and id; onMessageReceived
     * passes 3, so general notices replace each other yet leave the message notification (id 0) in
     * place.
     */
    private void showGeneralNotification(String messageBody, String messageTitle, int notBody) {
        Intent intent = new Intent(this, Inbox.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, flags);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notBody /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Posts the new-trip notice used while the screen is off and plays R.raw.servicio once. The
     * second argument is used as a color resource id for the colorized notification, e.g.
     * R.color.green_300, and the fixed id 420 makes a later request replace an earlier one.
     */
    public void showServiceNotification(String messageBody, int smallIcon) {
        Intent intent = new Intent(this, MainActivityPrincipal.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The mutability flag is added only from Android 12 (S) up, where it is mandatory.
        int flag = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */,
                intent, flag);

        String channelId = "default";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.offertu)
                .setContentTitle(messageBody)
                .setContentText("Solicitud de TU TAXI")
                .setColor(getResources().getColor(smallIcon))
                .setColorized(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(420 /* ID of notification */, notificationBuilder.build());

        // The player releases itself when playback ends.
        MediaPlayer sound = MediaPlayer.create(this, R.raw.servicio);
        sound.setLooping(false);
        sound.setOnCompletionListener(MediaPlayer::release);
        sound.start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logging only; these checks do not gate the handling below.
        Log.d("FCM_REMOTE_MESSAGE", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Log.d("FCM_REMOTE_MESSAGE", "Data Payload: " + remoteMessage.getData().toString());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("FCM_REMOTE_MESSAGE", "Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d("FCM_REMOTE_MESSAGE", "Notification Body: " + remoteMessage.getNotification().getBody());
        }

        String data;
        // Dispatch depends only on the "code" data entry; the notification payload's title and
        // body are used only by "GENERAL".
        data = remoteMessage.getData().get("code");
        Intent intent;
        // While AppConfig.connected is false, every message is dropped after the logging above, and
        // so is a message with no "code", such as a notification-only push.
        if (AppConfig.connected && data != null) {
            switch (data) {
                case "GENERAL":
                    // requireNonNull throws if a GENERAL message has no notification payload.
                    showGeneralNotification(Objects.requireNonNull(remoteMessage.getNotification()).getBody(), remoteMessage.getNotification().getTitle(), 3);
                    break;
                case "CANCELAR":
                    // Both fields are stored even when the id does not match.
                    AppConfig.cancelledServiceId = remoteMessage.getData().get("id");
                    AppConfig.cancelMessage = remoteMessage.getData().get("msg");
                    // A cancellation only acts when its id equals serviceId, the id that SERVICIO
                    // stored for the current request. Any other cancellation returns with no
                    // broadcast.
                    if (AppConfig.serviceId != null && AppConfig.cancelledServiceId != null && AppConfig.serviceId.equals(AppConfig.cancelledServiceId)) {
                        AppConfig.serviceCancelled = true;
                        intent = cancelIntent; // "cancelarack":
                        sendBroadcast(intent);
                    } else return;
                    break;
                case "MENSAJE":
                    // Formatted in the default locale as a weekday name followed by "dd de MMMM
                    // HH:mm:ss"; it is kept in gpsProvider and placed under "datemsginbox".
                    String sDate1 = new SimpleDateFormat("EEEE dd 'de' MMMM HH:mm:ss").format(new Date());
                    AppConfig.gpsProvider = sDate1;
                    AppConfig.inboxTitle = remoteMessage.getData().get("msg");
                    AppConfig.lastMessage = remoteMessage.getData().get("tipo");
                    AppConfig.alarmActive = true;
                    // Builds one inbox entry, with the alarm flag stored as the string "true". The
                    // counter is incremented first and the entry is inserted at that position in
                    // pendingRequests.
                    Map<String, String> map4 = new LinkedHashMap<>();
                    map4.put("titlemsginbox", "SCARLETT " + AppConfig.lastMessage);
                    map4.put("msginbox", AppConfig.inboxTitle);
                    map4.put("newmsgnotify", String.valueOf(AppConfig.alarmActive));
                    map4.put("datemsginbox", AppConfig.gpsProvider);
                    AppConfig.lastEventCode += 1;
                    AppConfig.pendingRequests.add(AppConfig.lastEventCode, map4);
                    showMessageNotification(AppConfig.inboxTitle);
                    intent = newMessageIntent; // "newmessage":
                    sendBroadcast(intent);
                    break;
                case "SERVICIO": // AL CONDUCTOR
                    // All fields are stored before any launch, so they are already set when
                    // MainActivityPrincipal is started with the "SERVICIO" action.
                    AppConfig.serviceId = remoteMessage.getData().get("id");
                    AppConfig.servicePlace = remoteMessage.getData().get("pista");
                    AppConfig.serviceType = remoteMessage.getData().get("tiposerv");
                    AppConfig.serviceTip = remoteMessage.getData().get("propina");
                    String propina_string = "";
                    if (AppConfig.serviceTip != null && !AppConfig.serviceTip.equals("0")) {
                        // Example: a "propina" of "5000" becomes "Propina: " plus 5000 in Spanish
                        // (Colombia) currency format with no decimals; "0" or a missing tip leaves
                        // "".
                        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("es", "CO"));
                        nf.setMaximumFractionDigits(0);
                        propina_string = "Propina: " + nf.format(Double.parseDouble(AppConfig.serviceTip));
                    }
                    // From here on serviceTip holds the formatted tip label, or "", not the raw
                    // amount.
                    AppConfig.serviceTip = propina_string;
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // Screen on: launch the activity directly, but only when both id and place
                    // arrived. Screen off: set notifyOnTrip and post the notification titled with
                    // the place.
                    boolean isScreenOn = pm.isScreenOn();
                    if (isScreenOn) { // SI EL CELULAR SE ENCUENTRA EN MODO ENCENDIDO
                        if (AppConfig.serviceId != null && AppConfig.servicePlace != null) {
                            AppConfig.loggedInFlag = true;
                            Intent i = new Intent(this, MainActivityPrincipal.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setAction("SERVICIO");
                            startActivity(i);
                        }
                    } else { // SI EL CELULAR NO SE ENCUENTRA EN MODO ENCENDIDO
                        AppConfig.notifyOnTrip = true;
                        showServiceNotification(AppConfig.servicePlace, R.color.green_300);
                    }
                    break;
                case "OFERTAS":
                    JSONArray jsonArr = null;
                    try {
                        // "servicios" holds a JSON array of offer objects; each needs pista, id,
                        // longitud, latitud, tiposerv and propina, or getString throws and that
                        // element is skipped.
                        jsonArr = new JSONArray(remoteMessage.getData().get("servicios"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String pista = null, id = null, longitud = null, latitud = null, tiposerv = null, propina = null;

                    List<String> pistas = new ArrayList<>();
                    List<String> ids = new ArrayList<>();
                    List<String> longitudes = new ArrayList<>();
                    List<String> latitudes = new ArrayList<>();
                    List<String> tiposervs = new ArrayList<>();
                    List<String> propinas = new ArrayList<>();

                    // Limits the offer tone to one play per message, set off by the first offer
                    // whose type checkAccess allows.
                    boolean flag = true;
                    for (int i = 0; i < jsonArr.length(); i++) {
                        try {
                            JSONObject json_data = jsonArr.getJSONObject(i);
                            pista = json_data.getString("pista");
                            id = json_data.getString("id");
                            longitud = json_data.getString("longitud");
                            latitud = json_data.getString("latitud");
                            tiposerv = json_data.getString("tiposerv");
                            propina = json_data.getString("propina");
                            // These are parallel lists, so the same position in each one belongs to
                            // the same offer. An element that failed to parse is left out of all.
                            pistas.add(pista);
                            ids.add(id);
                            longitudes.add(longitud);
                            latitudes.add(latitud);
                            tiposervs.add(tiposerv);
                            propinas.add(propina);
                            // Distance from AppConfig.originLatitude/originLongitude to the offer,
                            // divided by 1000 and stored at the offer's index: 2500 becomes 2.5.
                            double distn_meter = DistanceCalculator.calculateDistance(AppConfig.originLatitude,
                                    AppConfig.originLongitude, Double.parseDouble(latitud),
                                    Double.parseDouble(longitud));
                            AppConfig.offerDistances.add(pistas.size() - 1, distn_meter / 1000);
                            // The shared AppConfig lists are pointed at this message's new lists,
                            // replacing the previous message's offers.
                            AppConfig.offerPlaces = pistas;
                            AppConfig.offerIds = ids;
                            AppConfig.offerLongitudes = longitudes;
                            AppConfig.offerLatitudes = latitudes;
                            AppConfig.offerTypes = tiposervs;
                            AppConfig.offerTips = propinas;
                            // Reproduce Sonido
                            if (checkAccess(tiposerv)) {
                                // completedTrips is pointed at the same pistas list once any offer
                                // passes checkAccess.
                                AppConfig.completedTrips = pistas;
                                if (flag) {
                                    playOfertaTone();
                                    flag = false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The full array length, which also counts elements skipped on parse errors,
                    // so it can exceed the list sizes.
                    AppConfig.offerCount = jsonArr.length();
                    intent = ofertasIntent;
                    sendBroadcast(intent);
                    break;
                case "GEOCODER":
                    double longi, lati;
                    // The address is stored before the coordinates are checked; a missing
                    // coordinate throws at requireNonNull and leaves AppConfig partly updated with
                    // no broadcast.
                    AppConfig.officeAddress = remoteMessage.getData().get("dirsinverificar");

                    data = remoteMessage.getData().get("longitud");
                    Objects.requireNonNull(data);
                    longi = Double.parseDouble(data);
                    AppConfig.officeLongitude = longi;
                    data = remoteMessage.getData().get("latitud");

                    Objects.requireNonNull(data);
                    lati = Double.parseDouble(data);
                    AppConfig.officeLatitude = lati;

                    intent = geocoderIntent;
                    sendBroadcast(intent);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token goes to AppConfig and to the "FCM" preferences file with sentTokenToServer set
        // to true, then "bcsentTokenToServer" is broadcast.
        Log.d("MyFirebaseMsgService", "Refreshed token");
        AppConfig.fcmToken = token;

        // Save FCM Token on Shared Preferences
        final String FCM_TOKEN = "FCM";
        final String FCM_TOKEN_PREFERENCE = "FCMToken";
        final String FCM_SEND = "sentTokenToServer";
        SharedPreferences sharedPreferences = getSharedPreferences(FCM_TOKEN, Context.MODE_PRIVATE);
        // Two separate edits, each applied asynchronously to the same file.
        sharedPreferences.edit().putString(FCM_TOKEN_PREFERENCE, token).apply();
        sharedPreferences.edit().putBoolean(FCM_SEND, true).apply();
        sendBroadcast(tokenIntent);
    }

    /**
     * Returns true for a null or unlisted service type, so such offers always sound. Each listed
     * type maps to one AppConfig flag, e.g. "svbaul" returns notifyPromosFlag, and a false flag
     * mutes only that type.
     */
    public boolean checkAccess(String serviceType) {

        boolean value = true;
        if (serviceType != null) {
            switch (serviceType) {
                case "svprotector":
                    value = AppConfig.betaFeaturesFlag;
                    break;
                case "svbaul":
                    value = AppConfig.notifyPromosFlag;
                    break;
                case "svaire":
                    value = AppConfig.showPricesFlag;
                    break;
                case "svbici":
                    value = AppConfig.showMapFlag;
                    break;
                case "svvale":
                    value = AppConfig.allowCardFlag;
                    break;
                case "svlujo":
                    value = AppConfig.allowCashFlag;
                    break;
                case "svpagovir":
                    value = AppConfig.offlineModeFlag;
                    break;
                case "svcables":
                    value = AppConfig.rememberMeFlag;
                    break;
                case "svdomic":
                    value = AppConfig.notifyVibrateFlag;
                    break;
                case "svsinrec":
                    value = AppConfig.shareLocationFlag;
                    break;
                case "svcamnt":
                    value = AppConfig.notifySoundFlag;
                    break;
                case "svnormal":
                    value = AppConfig.notifyMessagesFlag;
                    break;
                case "svsillar":
                    value = AppConfig.notifyLightFlag;
                    break;
                case "svmasct":
                    value = AppConfig.autoLoginFlag;
                    break;
                default:
                    break;
            }
        }
        return value;
    }
}
