/*
 * Drives the dispatch flows end to end against the DispatchServer that LoginTest.device starts,
 * whose data this test reads directly. The flows are status reports, offers that arrive by push
 * and are accepted or rejected, trip events, service filters, logout, the periodic report and a
 * stopped server. Each test logs in, opens the main screen from the intent the login screen
 * started, and acts through views, dialogs or broadcasts. It lets background work end with
 * Host.settle or Host.waitFor, then reads the server's nested maps through get. The server is
 * stopped after every test, and the static AppConfig session flags are reset before each one.
 */
package com.evremex.tutaxi.tutaxista;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.ToneGenerator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evremex.tutaxi.tutaxista.Actividades.AssignedService;
import com.evremex.tutaxi.tutaxista.Actividades.MainActivityPrincipal;
import com.evremex.tutaxi.tutaxista.Actividades.PreferenceServiciosActivity;
import com.evremex.tutaxi.tutaxista.Servicios.MyFirebaseMessagingService;
import com.evremex.tutaxi.tutaxista.Servicios.ServiceGPS;
import com.evremex.tutaxi.tutaxista.Servicios.ServicePOST;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import constants.AppConfig;
import dispatch.DispatchServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dispatch jobs of the main and trip screens, end to end against the dispatch server replacement. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    /**
     * The login id used in every test; the server keys its sesiones and conductores entries by it.
     */
    private static final String CEDULA = "1098765432";
    /**
     * The toast expected when accepting an offer that the server already marks as aceptado.
     */
    private static final String TAKEN = "¡El servicio ya no está disponible!";
    private Application app;
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        server = LoginTest.device();
        app = RuntimeEnvironment.getApplication();
        // These flags are static and outlive a single test, so each test starts with no closed
        // session, no trip and no cancellation.
        AppConfig.sessionClosed = AppConfig.tripInProgress = AppConfig.serviceCancelled = false;
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that already stopped the server themselves.
        server.stop();
    }

    /** Logs in through the server and opens the main screen Login starts, once its first report is answered. */
    private MainActivityPrincipal main() throws Exception {
        // LoginTest.login gives back the login screen, and the intent it started is what Main is
        // built from.
        Intent main = shadowOf(LoginTest.login(CEDULA)).getNextStartedActivity();
        MainActivityPrincipal screen = Robolectric.buildActivity(MainActivityPrincipal.class, main).setup().get();
        Host.settle();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> get(String... path) {
        Map<String, Object> m = server.data;
        // Each key steps one map deeper, so get("servicios", "5001") is the record of service 5001
        // and no keys gives the whole data; a missing key yields null, and the next step then
        // throws.
        for (String key : path) m = (Map<String, Object>) m.get(key);
        return m;
    }

    /** What ServiceDialog sends for the offer Main's list put in serviceId. */
    private void answerOffer(String id, String action) throws Exception {
        // serviceId is set first because the broadcast carries only the action.
        AppConfig.serviceId = id;
        // setPackage keeps the broadcast inside this app, where the receiver for aceptarsrv or
        // rechazarsrv picks it up.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        Host.settle();
    }

    private void clickEstado(MainActivityPrincipal main) throws Exception {
        Thread.sleep(400); // ButtonClickEstado takes one tap per 400 ms of wall-clock time
        main.findViewById(R.id.fab_hire).performClick();
        Host.settle();
    }

    private String title(MainActivityPrincipal main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void statusReportsReachTheServer() throws Exception {
        MainActivityPrincipal main = main();
        assertEquals("OCUPADO", get("sesiones", CEDULA).get("estado"));
        clickEstado(main);
        clickEstado(main);
        assertEquals("DISPONIBLE", get("sesiones", CEDULA).get("estado"));
        assertEquals(main.getString(R.string.estado_libre), title(main));
        clickEstado(main);
        assertEquals("OCUPADO", get("sesiones", CEDULA).get("estado"));
    }

    @Test
    public void reportOnASessionTheServerNoLongerKnowsOpensTheSessionClosedDialog() throws Exception {
        MainActivityPrincipal main = main();
        get("sesiones").clear();
        clickEstado(main);
        assertEquals("SESION CERRADA", AppConfig.serverMessage);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cerrar Sesión", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
    }

    /** Accepts service 5001 through Main and opens the trip screen it starts. */
    private AssignedService trip(MainActivityPrincipal main) throws Exception {
        shadowOf(main).clearNextStartedActivities();
        // ServiceGPS's last fix, at the pickup.
        AppConfig.originLatitude = 5.5353;
        AppConfig.originLongitude = -73.3678;
        answerOffer("5001", "aceptarsrv");
        // The trip screen starts only after the server answers, so the test polls until Main has
        // started an activity.
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent trip = shadowOf(main).getNextStartedActivity();
        assertEquals(AssignedService.class.getName(), trip.getComponent().getClassName());
        // The trip screen is built from the exact intent Main sent, so it gets whatever extras
        // Main put in it.
        return Robolectric.buildActivity(AssignedService.class, trip).setup().get();
    }

    @Test
    public void acceptedOfferOpensTheTripTheServerAssigned() throws Exception {
        AssignedService trip = trip(main());
        assertEquals("asignado", get("servicios", "5001").get("estado"));
        assertEquals(CEDULA, get("servicios", "5001").get("conductor"));
        assertEquals("CL 19  935 Centro", ((TextView) trip.findViewById(R.id.d3)).getText().toString());
    }

    @Test
    public void rejectedOfferAndTakenOnlyOfferEmptiesTheList() throws Exception {
        MainActivityPrincipal main = main();
        // The push carries a copy of the server's own record of 5002 with its id added, as the
        // only offer.
        Map<String, Object> offer = new HashMap<>(get("servicios", "5002"));
        offer.put("id", "5002");
        // The tone setting is written to the default preferences file, whose name is the package
        // name followed by _preferences.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("status_tone_oferta", "mute").commit();
        // The messaging service is created and given an OFERTAS message directly, as a push would
        // reach it; the servicios field holds a JSON array with one offer.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("code", "OFERTAS").addData("servicios", new JSONArray().put(new JSONObject(offer)).toString()).build());
        // Idling lets Main's list take in the offer that the push passed on.
        shadowOf(getMainLooper()).idle();
        ListView list = main.findViewById(R.id.servicelist);
        assertEquals(1, list.getCount());
        answerOffer("5002", "rechazarsrv");
        assertEquals(List.of(CEDULA), get("servicios", "5002").get("rechazos"));
        assertEquals("Servicio rechazado", ShadowToast.getTextOfLatestToast());
        get("servicios", "5002").put("estado", "aceptado");
        answerOffer("5002", "aceptarsrv");
        assertEquals(TAKEN, ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }

    @Test
    public void logoutEndsTheSessionAndStopsBothServices() throws Exception {
        MainActivityPrincipal main = main();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.Salir));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Main ends the process 2 s after the answer: the test stops before.
        Host.waitFor(() -> ShadowToast.showedToast("Sesión finalizada. Hasta pronto Carlos Pérez"));
        assertFalse(get("sesiones").containsKey(CEDULA));
        // Stops are read in order: ServiceGPS first, then ServicePOST.
        assertEquals(ServiceGPS.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ServicePOST.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tripEventsReachTheServer() throws Exception {
        AssignedService trip = trip(main());
        // The handler is called directly with a new View instead of through a tap.
        trip.DialogoReportarCliente(new View(trip));
        // Item 0 of the report list sends INSITU; item 1 asks for confirmation before the central
        // is told.
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Host.settle();
        assertEquals(List.of("INSITU"), get("servicios", "5001").get("informes"));
        trip.DialogoReportarCliente(new View(trip));
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("La central se comunicará con el pasajero", ShadowToast.getTextOfLatestToast());
        // Thirty seconds of looper time pass before pickup, so the wait the server records is at
        // least 30.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Confirming pickup through b1 moves the service to recogido and finishes the trip screen.
        trip.DialogoConfirmarClave(trip.findViewById(R.id.b1));
        Host.settle();
        assertEquals("recogido", get("servicios", "5001").get("estado"));
        assertTrue(Integer.parseInt((String) get("servicios", "5001").get("espera")) >= 30);
        assertTrue(trip.isFinishing());
    }

    @Test
    public void serviceFiltersReachTheServer() throws Exception {
        // Only the login runs here; the main screen is never opened.
        LoginTest.login(CEDULA);
        // Snapshot of the driver's service types before the change; the server must end up with
        // the same map where only svbaul is set to true.
        Map<String, Object> types = new HashMap<>(get("conductores", CEDULA, "tiposervicio"));
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceServiciosActivity.class).setup().get();
        ((CheckBoxPreference) screen.findPreference("status_baul")).setChecked(true);
        Host.settle();
        types.put("svbaul", true);
        assertEquals(types, get("conductores", CEDULA, "tiposervicio"));
        assertEquals("Preferencias de servicio actualizadas", ShadowToast.getTextOfLatestToast());
        assertEquals(ToneGenerator.TONE_DTMF_0, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    /** Lets ServicePOST's next report come after the given seconds, until Main shows it and Main's own posts end. */
    private void nextReport(int seconds, java.util.function.BooleanSupplier shown) throws Exception {
        // Moving the looper clock forward lets ServicePOST's timer reach its next report.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertTrue(Host.waitFor(shown));
        Host.settle();
    }

    @Test
    public void periodicReportBringsTheServersVerdictToMain() throws Exception {
        MainActivityPrincipal main = main();
        Intent started;
        // Main starts more than one service; the loop skips ahead to the ServicePOST start and
        // throws if none was recorded.
        do started = shadowOf(app).getNextStartedService(); while (!started.getComponent().getClassName().equals(ServicePOST.class.getName()));
        Map<String, Object> block = new HashMap<>(Map.of("tipo", "PENALIZADO", "detalle", "Tarifa cobrada de más", "hasta", "El lunes"));
        get("conductores", CEDULA).put("bloqueo", block);
        // ServicePOST is created from the intent Main used, and it is destroyed in finally so its
        // timer stops when the test ends.
        ServiceController<ServicePOST> post = Robolectric.buildService(ServicePOST.class, started).create();
        try {
            // With the block in place, the first report runs at once and Main switches to the
            // penalised title, showing the block's detail and return time.
            nextReport(0, () -> main.getString(R.string.estado_penalizado).equals(title(main)));
            assertEquals("Tarifa cobrada de más\n\nNuevamente Disponible:\nEl lunes", ((TextView) main.findViewById(R.id.noServiceText)).getText().toString());
            get("conductores", CEDULA).remove("bloqueo");
            // Each later report is awaited by moving the clock forward AppConfig.minGpsAccuracy
            // seconds.
            nextReport(AppConfig.minGpsAccuracy, () -> main.getString(R.string.estado_libre).equals(title(main)));
            get("sesiones").clear();
            nextReport(AppConfig.minGpsAccuracy, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Cerrar Sesión", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            server.stop();
            // With the server down the report fails with a toast; the count of 4 matches the four
            // reports this test let run.
            nextReport(AppConfig.minGpsAccuracy, () -> ShadowToast.showedToast("Sin comunicación con la central")
                    && shadowOf(app).getBroadcastIntents().stream().filter(i -> "sentReportScarlett".equals(i.getAction())).count() == 4);
        } finally {
            post.destroy();
        }
    }

    @Test
    public void withNoServerTheWorkFailsAndTheWeakConnectionToastShows() throws Exception {
        MainActivityPrincipal main = main();
        // Stopping the server first makes the report sent by the tap fail.
        server.stop();
        clickEstado(main);
        assertTrue(ShadowToast.showedToast("Conexión Debil:  reporte"));
        assertTrue(ShadowToast.showedToast("Sin comunicación con la central"));
    }
}
