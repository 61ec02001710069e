/*
 * Tests the assigned-trip screen against a local dispatch server. setUp sets the stored trip's
 * customer code to "99" and replays the worker's posts for trip 5002. It then fills the AppConfig
 * fields the screen reads, so each test starts on an accepted trip. open builds the screen and
 * fires the text-to-speech init, and click finds a view by its text and taps it. spoken, list and
 * pick read the last utterance and work the latest dialog. trip and answer show what reached the
 * server and what the screen did with the reply.
 */
package com.evremex.tutaxi.tutaxista;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evremex.tutaxi.tutaxista.Actividades.AssignedService;
import com.evremex.tutaxi.tutaxista.Actividades.WebServicePostWM;

import constants.AppConfig;
import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripTest {
    private Application app;
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        app = RuntimeEnvironment.getApplication();
        server = DispatchServer.start(0, Paths.get("stubs/server/dispatch-data.json"));
        AppConfig.protocol = "http://";
        // Points the app at the loopback address and the port the server actually bound.
        AppConfig.domain = InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port() + "/";
        AppConfig.driverPhone = "1098765432";
        AppConfig.versionCode = "75";
        // A code the screen's decoys (00 to 98) never take.
        trip().put("clave", "99");
        // The worker's posts that lead to the trip screen: login, then the accepted and confirmed offer.
        for (String event : new String[]{"login", "aceptarsrv", "confirmaraceptar"}) {
            // Each post gets its own map, and all three carry the trip id 5002.
            Map<String, Object> input = new HashMap<>();
            input.put("TipoPost", event);
            input.put("id", "5002");
            WebServicePostWM.post(app, input);
        }
        // What Main's tap on the offer left.
        AppConfig.serviceId = "5002";
        AppConfig.servicePlace = "LAS NIEVES";
        AppConfig.serviceType = "svvale";
        AppConfig.serviceTip = "2000";
        // These coordinates are what the map test expects in its URLs, "5.5401,-73.3612".
        AppConfig.originLatitude = 5.5401;
        AppConfig.originLongitude = -73.3612;
        AppConfig.serviceCancelled = false;
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AssignedService open() {
        AssignedService screen = Robolectric.buildActivity(AssignedService.class).setup().get();
        // The shadow engine never initialises by itself; the screen speaks only after onInit
        // reports SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return screen;
    }

    private static void click(AssignedService screen, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches any view whose text contains the
        // string, ignoring case. The first match is tapped, and idling the main looper then runs
        // the work the tap posted.
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> trip() {
        // Returns the map for trip 5002 held in server.data. setUp's clave and the later estado,
        // espera and informes checks all read this map.
        return (Map<String, Object>) ((Map<String, Object>) server.data.get("servicios")).get("5002");
    }

    /** Waits until the screen has handled the server's answer (its progress dialog is gone). */
    private static String answer(AssignedService screen) throws InterruptedException {
        // The screen shows a fragment tagged "progress" while a request is out, so its removal
        // marks that the reply was handled.
        assertTrue(Host.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("progress") == null));
        return AppConfig.serverMessage;
    }

    private static AlertDialog list() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int item) {
        shadowOf(list().getListView()).performItemClick(item);
        shadowOf(getMainLooper()).idle();
    }

    private static int rightCode() {
        ListAdapter codes = list().getListView().getAdapter();
        // The code list must hold exactly four entries: the real code and three decoys.
        assertEquals(4, codes.getCount());
        int right = 0;
        while (!codes.getItem(right).toString().equals("99")) right++;
        return right;
    }

    @Test
    public void showsTheTripAndSpeaksTheAddress() {
        AssignedService screen = open();
        assertEquals("KR 11  2210 Las Nieves", ((TextView) screen.findViewById(R.id.d3)).getText().toString());
        assertEquals("2000", ((TextView) screen.findViewById(R.id.d31)).getText().toString());
        assertEquals(screen.getString(R.string.Svvale), ((TextView) screen.findViewById(R.id.d3x)).getText().toString());
        assertEquals(R.drawable.svvale, shadowOf(screen.findViewById(R.id.imgservselected).getBackground()).getCreatedFromResId());
        String html = shadowOf((android.webkit.WebView) screen.findViewById(R.id.d32)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<div class=\"title\">LAS NIEVES</div>KR 11 # 22-10 Las Nieves Edificio azul"));
        // Runs of whitespace in the utterance are collapsed first, so spacing inserted for speech
        // does not matter.
        assertTrue(spoken(), spoken().replaceAll("\\s+", " ").contains("vamos para carrera 11 número 22 10 las nieves edificio azul"));
        Chronometer chronometer = screen.findViewById(R.id.chronometer);
        // Advances the clock five seconds, so the chronometer should read 00:05.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The host shows the window, which Robolectric leaves hidden.
        chronometer.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals("00:05", chronometer.getText().toString());
    }

    @Test
    public void pickupAsksForTheCustomersCode() throws Exception {
        AssignedService screen = open();
        click(screen, "Recogido");
        assertEquals("confirma la clave del cliente", spoken());
        // Shifting by one modulo 4 always lands on a different entry. For example, if the right
        // code is at 3, the wrong one is at 0.
        int wrong = (rightCode() + 1) % 4;
        String code = list().getListView().getAdapter().getItem(wrong).toString();
        pick(wrong);
        assertEquals("CLAVE INCORRECTA " + code, ShadowToast.getTextOfLatestToast());
        assertTrue(spoken().startsWith("clave incorrecta"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A decoy drawn with the customer's digits is the customer's code too.
        AppConfig.homeAddress = new String("99");
        click(screen, "Recogido");
        int decoy = 0;
        while (list().getListView().getAdapter().getItem(decoy) != AppConfig.homeAddress) decoy++;
        pick(decoy);
        assertTrue(Host.waitFor(() -> screen.isFinishing()));
        assertEquals("recogido", trip().get("estado"));
        // The two seconds idled before the second tap match the wait of "2" that the server
        // records and the toast reports.
        assertEquals("2", trip().get("espera"));
        assertEquals("Pasajero recogido en 2 s. ¡Buen viaje!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickupFarSaysSoWithoutAppPostsAtOnce() throws Exception {
        // A latitude of 0 puts the pickup point far from the device, so the tap should warn and
        // open no dialog.
        AppConfig.originLatitude = 0;
        AssignedService screen = open();
        click(screen, "Recogido");
        assertEquals("No estamos cerca de la dirección, verifica tu ubicación.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        AppConfig.originLatitude = 5.5401;
        // With destinationAddress set to "EFECTIVO", the next tap is expected to post the pickup
        // without asking for the code.
        AppConfig.destinationAddress = "EFECTIVO";
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(screen, "Recogido");
        assertTrue(Host.waitFor(() -> screen.isFinishing()));
        assertEquals("recogido", trip().get("estado"));
    }

    @Test
    public void reportsTheCustomerAndAsksForACall() throws Exception {
        AssignedService screen = open();
        click(screen, "Informar");
        // Entry 0 reports arrival, entry 1 asks for a call and entry 2 reports the customer gone;
        // the server answers each report in turn.
        pick(0);
        assertTrue(spoken().startsWith("se informó que hemos llegado"));
        assertEquals("Recibido INSITU", answer(screen));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(screen, "Informar");
        pick(1);
        android.app.AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Solicitar llamada telefónica al usuario?", shadowOf(call).getTitle());
        // The phone number is spoken with extra spaces between its digit groups.
        assertTrue(spoken().contains("300  1  23  45  67"));
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("La central se comunicará con el pasajero", answer(screen));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(screen, "Informar");
        pick(2);
        assertTrue(spoken().startsWith("vamos a contactar al cliente"));
        assertEquals("Recibido SEFUE", answer(screen));
        // A first "gone" report leaves the trip screen open.
        assertFalse(screen.isFinishing());
        // Five minutes later, the same report ends the trip, and all three reports are stored in
        // the order they were sent.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        click(screen, "Informar");
        pick(2);
        assertEquals("cliente se fue", spoken());
        assertTrue(Host.waitFor(() -> screen.isFinishing()));
        assertEquals(List.of("INSITU", "SEFUE", "SEFUE"), trip().get("informes"));
    }

    @Test
    public void problemReportEndsTheTripUnlessAnError() throws Exception {
        AssignedService screen = open();
        click(screen, "Cancelar");
        assertTrue(spoken().startsWith("no puede ser!"));
        // The negative button withdraws the cancel, so the screen stays open.
        list().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(spoken().startsWith("que buena noticia"));
        assertFalse(screen.isFinishing());
        click(screen, "Cancelar");
        pick(0);
        assertTrue(Host.waitFor(() -> screen.isFinishing()));
        // Reporting the first problem closes the screen but leaves the trip's estado at "abierto".
        assertEquals("abierto", trip().get("estado"));
        assertEquals("Problema reportado: VARADO", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Registers a fake activity for pkg that answers ACTION_VIEW for the given scheme, so intents
     * with that scheme resolve to it.
     */
    private void install(String pkg, String scheme) {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void mapOpensWazeElseMapsElseTheStore() throws Exception {
        // With checkActivities on, startActivity throws when no activity resolves. Each step
        // therefore depends on the handlers installed so far: first only the store link, then the
        // navigation scheme, then an https link aimed at the com.waze package.
        shadowOf(app).checkActivities(true);
        AssignedService screen = open();
        install("com.android.vending", "market");
        click(screen, "Mapa");
        assertEquals("market://details?id=com.waze", shadowOf(screen).getNextStartedActivity().getDataString());
        install("com.google.android.apps.maps", "google.navigation");
        click(screen, "Mapa");
        assertEquals("google.navigation:q=5.5401,-73.3612", shadowOf(screen).getNextStartedActivity().getDataString());
        install("com.waze", "https");
        click(screen, "Mapa");
        Intent waze = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.waze", waze.getPackage());
        assertEquals("https://waze.com/ul?ll=5.5401,-73.3612&navigate=yes", waze.getDataString());
    }

    @Test
    public void cancelPushForThisTripClosesIt() throws Exception {
        AppConfig.connected = true;
        AssignedService screen = open();
        // A cancel for another trip id must open no dialog.
        MessagingTest.push("code", "CANCELAR", "id", "5001", "msg", "Otro servicio");
        assertNull(ShadowDialog.getLatestDialog());
        MessagingTest.push("code", "CANCELAR", "id", "5002", "msg", "El pasajero canceló");
        android.app.AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Servicio Cancelado", shadowOf(cancelled).getTitle());
        assertEquals("El pasajero canceló", shadowOf(cancelled).getMessage());
        assertTrue(spoken().endsWith("lo sentimos el cliente ha cancelado el servicio"));
        cancelled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Confirming the dialog closes the screen, and the server's trip ends up marked
        // "cancelado".
        assertTrue(Host.waitFor(() -> "cancelado".equals(trip().get("estado"))));
    }
}
