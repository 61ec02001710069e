/*
 * Sends pushes straight to MyFirebaseMessagingService, with no dispatch server and mostly no
 * screen open, and checks what each code leaves behind: notifications, inbox rows, the offer tone,
 * AppConfig fields and broadcasts. setUp resets only the host's providers and the AppConfig fields
 * these tests read. push here builds the RemoteMessage from a raw Bundle, so notification keys
 * such as gcm.n.title travel with the data keys in one message. The last test checks that a new
 * token is stored, and that Login then shows remote config and becomes clickable.
 */
package com.evremex.tutaxi.tutaxista;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.tutaxi.tutaxista.Actividades.Inbox;
import com.evremex.tutaxi.tutaxista.Actividades.Login;
import com.evremex.tutaxi.tutaxista.Servicios.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import constants.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        app = RuntimeEnvironment.getApplication();
        // Connected, with no pending requests and no last event code, whatever an earlier test
        // left.
        AppConfig.connected = true;
        AppConfig.pendingRequests.clear();
        AppConfig.lastEventCode = -1;
    }

    /** A push as the host hands it over: the message's bundle, data and notification keys together. */
    static void push(String... data) {
        Bundle message = new Bundle();
        // The sender is set as a delivered message would carry it; every other pair goes in as a
        // string.
        message.putString("from", "x@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        // A new service instance handles each push, and idling runs what it posts to the main
        // thread.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        shadowOf(getMainLooper()).idle();
    }

    private static boolean shows(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches any view under the given one whose text contains the given text, ignoring case.
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private boolean broadcast(String action) {
        // Broadcasts sent through the application are recorded by its shadow.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void messagesFillTheInboxAndTheLastIsSpoken() {
        push("code", "MENSAJE", "msg", "Reunión a las 5", "tipo", "AVISO");
        push("code", "MENSAJE", "msg", "Cierre vial", "tipo", "VIAS");
        // Built in the default locale, since the rows' dates are expected to begin with it.
        String today = new SimpleDateFormat("EEEE dd 'de' MMMM").format(new Date());
        // Both messages share notification 0, which shows the latest text and opens Inbox.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Cierre vial", shadowOf(notification).getContentText());
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Inbox.class.getName(), open.getComponent().getClassName());
        ActivityController<Inbox> screen = Robolectric.buildActivity(Inbox.class, open).setup();
        Inbox inbox = screen.get();
        ListView list = inbox.findViewById(R.id.listMsginbox);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 holds the second message, of type VIAS.
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(shows(row, "SCARLETT VIAS") && shows(row, "Cierre vial"));
        assertTrue(((TextView) row.findViewById(R.id.txtDateInbox)).getText().toString().startsWith(today));
        assertNull(row.getBackground());
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Once speech reports ready, the last message's type is spoken in lower case.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("vias", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Coming back to the inbox, then a third message: still one row a message.
        screen.pause().resume();
        assertEquals(2, list.getAdapter().getCount());
        push("code", "MENSAJE", "msg", "Vía abierta", "tipo", "VIAS");
        // The open inbox takes in the third message without being restarted.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void generalNotificationOnlyWhileConnected() {
        String[] general = {"code", "GENERAL", "gcm.n.e", "1", "gcm.n.title", "Aviso", "gcm.n.body", "Pico y placa"};
        // While disconnected, the GENERAL push posts nothing.
        AppConfig.connected = false;
        push(general);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notifications).size());
        AppConfig.connected = true;
        // A notification-only push carries no code: nothing to do for it.
        push("gcm.n.e", "1", "gcm.n.title", "Aviso", "gcm.n.body", "Pico y placa");
        assertEquals(0, shadowOf(notifications).size());
        push(general);
        // Once connected, it is posted as notification 3, with the push's title and body.
        Notification notification = shadowOf(notifications).getNotification(3);
        assertEquals("Aviso", shadowOf(notification).getContentTitle());
        assertEquals("Pico y placa", shadowOf(notification).getContentText());
    }

    @Test
    public void offersPlayTheChosenToneOnce() {
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Records each MediaPlayer created from here on, so the count shows how often a tone
        // started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.tone_iphone3),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        SharedPreferences settings = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        // commit writes at once, so the next push reads the chosen tone.
        settings.edit().putString("status_tone_oferta", "tone_iphone3").commit();
        // Keys are bare and strings are single-quoted; the service still reads them, as
        // offerPlaces shows.
        String offers = "[{pista:'CENTRO',id:'5001',longitud:'-73.3678',latitud:'5.5353',tiposerv:'svnormal',propina:'2000'},"
                + "{pista:'LAS NIEVES',id:'5002',longitud:'-73.3612',latitud:'5.5401',tiposerv:'svvale',propina:'0'}]";
        push("code", "OFERTAS", "servicios", offers);
        assertEquals(1, played.size());
        // There is one player, for the tone named in the preference, and it is playing.
        assertEquals(R.raw.tone_iphone3, played.get(0).getSourceResId());
        assertTrue(played.get(0).isReallyPlaying());
        // The places are kept in the order the offers came in, and an Ofertas broadcast is sent.
        assertEquals(List.of("CENTRO", "LAS NIEVES"), AppConfig.offerPlaces);
        assertTrue(broadcast("Ofertas"));
        settings.edit().putString("status_tone_oferta", "mute").commit();
        // With mute chosen, no player is created.
        push("code", "OFERTAS", "servicios", offers);
        assertEquals(1, played.size());
        // An offer that lacks a field is left out; the ones after it keep their place.
        push("code", "OFERTAS", "servicios", "[{pista:'NORTE',id:'5003'}," + offers.substring(1));
        // substring(1) drops the opening bracket of offers, so the incomplete NORTE offer came
        // first in the same array.
        assertEquals(List.of("CENTRO", "LAS NIEVES"), AppConfig.offerPlaces);
        assertEquals(List.of("5001", "5002"), AppConfig.offerIds);
    }

    @Test
    public void geocoderStoresTheAddressAndItsCoordinates() {
        // The address and both coordinates land in AppConfig, and a geocoder broadcast is sent.
        push("code", "GEOCODER", "dirsinverificar", "CL 19 # 9-35 Centro", "longitud", "-73.3678", "latitud", "5.5353");
        assertEquals("CL 19 # 9-35 Centro", AppConfig.officeAddress);
        assertEquals(5.5353, AppConfig.officeLatitude, 0);
        assertEquals(-73.3678, AppConfig.officeLongitude, 0);
        assertTrue(broadcast("geocoder"));
    }

    @Test
    public void newTokenIsStoredAndLoginFetchesRemoteConfig() throws Exception {
        // No config file at first, and Login's button is not clickable before a token arrives.
        System.clearProperty("firebase.remoteconfig.file");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertFalse(login.findViewById(R.id.idlogin).isClickable());
        Path config = Files.createTempFile("remoteconfig", ".properties");
        config.toFile().deleteOnExit();
        Files.writeString(config, "welcome_message_key=Bienvenido conductor\n");
        // The file is set only after Login is open, so the welcome text can only come from a fetch
        // made after this point.
        System.setProperty("firebase.remoteconfig.file", config.toString());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("tok-123");
        shadowOf(getMainLooper()).idle();
        SharedPreferences fcm = app.getSharedPreferences("FCM", 0);
        assertEquals("tok-123", fcm.getString("FCMToken", null));
        // The token is both saved and marked as sent.
        assertTrue(fcm.getBoolean("sentTokenToServer", false));
        assertEquals("Bienvenido conductor", login.welcomeText.getText().toString());
        // The token's arrival opens login, as a stored token does.
        assertTrue(login.findViewById(R.id.idlogin).isClickable());
    }
}
