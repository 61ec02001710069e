/*
 * Runs the main screen end to end against the dispatch server from LoginTest.device(). Each test
 * logs in through Login and opens MainActivityPrincipal from the intent Login started. It then
 * drives the screen with pushes to the messaging service, GPS fixes through ServiceGPS, tag events
 * through Bluetooth shadows and report cycles through ServicePOST, while edits to server.data play
 * the central's answers. AppConfig's public fields are captured once and restored before every
 * test, because they outlive a single test. Helpers read back the toolbar, notifications, the last
 * spoken text and server records, and Host.settle follows each step that posts work so its
 * observers have run before any assertion.
 */
package com.evremex.tutaxi.tutaxista;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evremex.tutaxi.tutaxista.Actividades.*;
import com.evremex.tutaxi.tutaxista.Servicios.*;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import constants.AppConfig;
import dispatch.DispatchServer;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MainScreenTest {
    private static final String CEDULA = "1098765432";
    /**
     * Snapshot of AppConfig's public fields, filled by the first setUp and restored from in each
     * setUp after it.
     */
    private static final Map<Field, Object> START = new HashMap<>();
    private Application app;
    private DispatchServer server;
    private ActivityController<MainActivityPrincipal> controller;
    private MainActivityPrincipal main;
    private ServiceController<ServiceGPS> gps;
    private ServiceController<ServicePOST> post;

    @Before
    public void setUp() throws Exception {
        // Each test starts from AppConfig's first values.
        if (START.isEmpty()) {
            for (Field f : AppConfig.class.getFields()) START.put(f, copy(f.get(null)));
        }
        // Restoring a fresh copy keeps START unchanged when a test edits a restored list, so the
        // next test starts from the same values.
        for (Map.Entry<Field, Object> e : START.entrySet()) e.getKey().set(null, copy(e.getValue()));
        server = LoginTest.device();
        app = RuntimeEnvironment.getApplication();
        // Marks the default locale as available to the TextToSpeech shadow, whose last spoken text
        // spoken() reads back.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; both
        // clips are given a one-second length.
        for (int clip : new int[]{R.raw.servicio, R.raw.tone_iphone}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + clip),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @After
    public void tearDown() throws Exception {
        // Each service is built only when a test needs it, so either may still be null here.
        if (gps != null) gps.destroy();
        if (post != null) post.destroy();
        server.stop();
    }

    private static Object copy(Object o) {
        // Lists are copied shallowly; any other value is kept as it is.
        return o instanceof List ? new ArrayList<>((List<?>) o) : o;
    }

    /** Logs in through Login as a driver would and opens the main screen it starts. */
    private void login() throws Exception {
        Login login = LoginTest.login(CEDULA);
        // Main gets the very intent Login started, extras included.
        controller = Robolectric.buildActivity(MainActivityPrincipal.class, shadowOf(login).getNextStartedActivity()).setup();
        main = controller.get();
        Host.settle();
        // Clears what login and settling started, so later getNextStartedActivity calls see only
        // what the test itself triggers.
        shadowOf(app).clearNextStartedActivities();
    }

    private void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com");
        // Arguments are key, value pairs; an odd count fails on data[i + 1].
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
        shadowOf(getMainLooper()).idle();
    }

    /** A GPS fix a second after the last one, and the posts it leads to. */
    private void locate(double latitude, double longitude) throws Exception {
        if (gps == null) gps = Robolectric.buildService(ServiceGPS.class).create();
        // The clock moves a second first, and the fix takes its elapsed time from that clock, so
        // consecutive fixes are a second apart.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to whatever listeners are registered with LocationManager; settle then waits
        // for the posts that follow.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        Host.settle();
    }

    /** Main is singleTop: the host hands a start of Main to the open screen's onNewIntent. */
    private void reopen() {
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        shadowOf(getMainLooper()).idle();
    }

    private void tap(ListView list, int row) {
        // The click goes through the list's item click listener; idling lets the dialog or
        // snackbar it posts appear.
        shadowOf(list).performItemClick(row);
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String notice(int id) {
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // Null when no notification with that id is posted; otherwise its title as text.
        return notice == null ? null : String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String spoken() {
        // Reads from the most recently created TextToSpeech.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** A service's or driver's record on the dispatch server. */
    private Map<String, Object> record(String group, String id) {
        // server.data maps group to id to record. The map returned is the one the server holds, so
        // tests can also edit it.
        return (Map<String, Object>) ((Map<String, Object>) server.data.get(group)).get(id);
    }

    private static String offer(String pista, String id, String latitud, String longitud, String tipo, String propina) {
        // Single quotes become double quotes, so offer("CENTRO", "5001", ...) yields
        // {"pista":"CENTRO","id":"5001",...} with every value a JSON string.
        return String.format("{'pista':'%s','id':'%s','latitud':'%s','longitud':'%s','tiposerv':'%s','propina':'%s'}",
                pista, id, latitud, longitud, tipo, propina).replace('\'', '"');
    }

    private AlertDialog assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must still be showing, not merely have been created.
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void assertStatus(int title, int subtitle, int color, String notice, String speech) {
        Toolbar bar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(title), bar.getTitle().toString());
        assertEquals(main.getString(subtitle), bar.getSubtitle().toString());
        // The toolbar background and the status bar must share the status colour.
        assertEquals(main.getColor(color), ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(main.getColor(color), main.getWindow().getStatusBarColor());
        // Notification 123 carries the status title.
        assertEquals(notice, notice(123));
        assertEquals(speech, spoken());
    }

    private void assertAvailable() {
        assertStatus(R.string.estado_libre, R.string.EsperandoServico, R.color.lightgreen, "DISPONIBLE", "Disponible");
    }

    /** The host (re)starts the report service Main started, which reports at once. */
    private void report(BooleanSupplier until) throws Exception {
        // Destroying the previous instance keeps a single report service, and creating a new one
        // is what triggers the report.
        if (post != null) post.destroy();
        post = Robolectric.buildService(ServicePOST.class).create();
        // Fails if the condition does not hold within waitFor's 200 rounds.
        assertTrue(Host.waitFor(until));
        Host.settle();
    }

    @Test
    public void offersListEnabledTypesNearestFirstAndANearOneIsTaken() throws Exception {
        login();
        // The fix sits exactly on CENTRO and PLAZA.
        locate(5.5353, -73.3678);
        // Four offers go in, but three rows come out: the svbaul offer is not listed, and the rest
        // are ordered by distance from the fix.
        push("code", "OFERTAS", "servicios", "[" + offer("NORTE", "5003", "5.5700", "-73.3678", "svdomic", "1000") + ","
                + offer("PLAZA", "5004", "5.5353", "-73.3678", "svbaul", "0") + ","
                + offer("LAS NIEVES", "5002", "5.5401", "-73.3612", "svvale", "0") + ","
                + offer("CENTRO", "5001", "5.5353", "-73.3678", "svnormal", "2000") + "]");
        ListView list = main.findViewById(R.id.servicelist);
        assertEquals(3, list.getCount());
        // Distances are measured from 5.5353,-73.3678. NORTE is 0.0347 degrees of latitude north,
        // about 0.0347 × 111.2 ≈ 3.86 km. LAS NIEVES is about 0.53 km north and 0.73 km east,
        // giving 0.90 km. A zero tip leaves the tip field empty.
        String[][] rows = {{"Normal", "CENTRO", "PROPINA: $2000", "0.00 Km Aprox"}, {"Vale", "LAS NIEVES", "", "0.90 Km Aprox"},
                {"Domicilio", "NORTE", "PROPINA: $1000", "3.86 Km Aprox"}};
        int[] colours = {R.color.rosa1, R.color.verdeclaro, R.color.magentaoscuro1};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], text(row, R.id.nameService));
            assertEquals(main.getColor(colours[i]), ((TextView) row.findViewById(R.id.nameService)).getCurrentTextColor());
            assertEquals(main.getColor(colours[i]), ((ColorDrawable) row.findViewById(R.id.imgIcon).getBackground()).getColor());
            assertEquals(rows[i][1], text(row, R.id.description));
            assertEquals(rows[i][2], text(row, R.id.tip));
            assertEquals(rows[i][3], text(row, R.id.distanceKm));
        }
        // Row 2 is NORTE, 3.86 km away: the tap only shows and speaks the get-closer message, and
        // opens no dialog.
        tap(list, 2);
        assertEquals(main.getString(R.string.get_closer), text(com.google.android.material.R.id.snackbar_text));
        assertEquals("debes estar más cerca.", spoken());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        tap(list, 0);
        assertEquals("servicio en:centro", spoken());
        assertDialog("Servicio en: CENTRO", "Normal\n2000").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting writes the driver's cedula as conductor in the server's record for 5001.
        assertTrue(Host.waitFor(() -> CEDULA.equals(record("servicios", "5001").get("conductor"))));
    }

    @Test
    public void rejectingAnOfferOrLeavingItsDialogOpenRejectsIt() throws Exception {
        login();
        locate(5.5353, -73.3678);
        push("code", "OFERTAS", "servicios", "[" + offer("CENTRO", "5001", "5.5353", "-73.3678", "svnormal", "2000") + ","
                + offer("LAS NIEVES", "5002", "5.5401", "-73.3612", "svdomic", "0") + "]");
        ListView list = main.findViewById(R.id.servicelist);
        tap(list, 1);
        // Declining adds the cedula to the service's rechazos on the server.
        assertDialog("Servicio en: LAS NIEVES", "Domicilio\n").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitFor(() -> String.valueOf(record("servicios", "5002").get("rechazos")).contains(CEDULA)));

        tap(list, 0);
        AlertDialog dialog = assertDialog("Servicio en: CENTRO", "Normal\n2000");
        // Pausing with the dialog open closes it and counts as a rejection too.
        controller.pause();
        assertFalse(dialog.isShowing());
        assertTrue(Host.waitFor(() -> String.valueOf(record("servicios", "5001").get("rechazos")).contains(CEDULA)));
    }

    @Test
    public void servicePushOpensTheDialogAtOnceOrOnResumeAfterScreenOff() throws Exception {
        login();
        push("code", "SERVICIO", "id", "5001", "pista", "CENTRO", "tiposerv", "svnormal", "propina", "2000");
        // Main is already open, so the push's start of Main arrives through onNewIntent.
        reopen();
        // Unlike the offer list's plain 2000, the pushed tip is formatted with a no-break space
        // and a thousands dot.
        assertDialog("Servicio en: CENTRO", "Normal\nPropina: $\u00a02.000");

        PowerManager power = app.getSystemService(PowerManager.class);
        // With the screen off and Main stopped, the push starts nothing and instead posts
        // notification 420, titled with the place.
        shadowOf(power).setIsInteractive(false);
        controller.pause().stop();
        push("code", "SERVICIO", "id", "5002", "pista", "LAS NIEVES", "tiposerv", "svdomic", "propina", "0");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("LAS NIEVES", notice(420));
        shadowOf(power).setIsInteractive(true);
        // Coming back removes that notification, and the start of Main made on resume opens the
        // pending dialog.
        controller.restart().resume();
        assertNull(notice(420));
        reopen();
        assertDialog("Servicio en: LAS NIEVES", "Domicilio\n");
    }

    @Test
    public void tagConnectsFromTheMainScreenReconnectsAndItsButtonOpensThePanicDialog() throws Exception {
        // Granted before login, so the screen may connect to the tag.
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT);
        login();
        AppConfig.sectorName = "CENTRO";
        BluetoothDevice tag = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("FF:FF:11:65:5B:73");
        View image = main.findViewById(R.id.connection_image);
        shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(getMainLooper()).idle();
        // VISIBLE while connected, and INVISIBLE after the disconnect.
        assertEquals(View.VISIBLE, image.getVisibility());
        shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, image.getVisibility());
        List<BluetoothGatt> gatts = shadowOf(tag).getBluetoothGatts();
        // The disconnect led to a second GATT connection to the same device.
        assertEquals(2, gatts.size());
        // With the service gone, a disconnect has no one to ask and is let be.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        shadowOf(tag).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, shadowOf(tag).getBluetoothGatts().size());
        BluetoothGatt gatt = gatts.get(1);
        // A change of value 1 on this characteristic opens a service dialog titled with
        // AppConfig.sectorName, which is set to CENTRO above.
        BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        key.setValue(new byte[]{1});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key);
        reopen();
        assertDialog("Servicio en: CENTRO", "Protector\n20.000");
        controller.pause().stop().destroy();
        // Destroying Main unbinds it from the Bluetooth service.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void statusButtonSwitchesAndGpsLossBlocksUntilSignalReturns() throws Exception {
        login();
        // Right after login, the status reads En Servicio.
        assertStatus(R.string.estado_servicio, R.string.PresioneSolicitarTaxi, R.color.servicio, "OCUPADO", "En Servicio!");
        View button = main.findViewById(R.id.fab_hire);
        button.performClick();
        Host.settle();
        assertStatus(R.string.estado_ocupado, R.string.PresioneSolicitarTaxi, R.color.rojooscuro, "OCUPADO", "Ocupado");
        // The second click comes 400 ms of real time after the first.
        Thread.sleep(400);
        button.performClick();
        Host.settle();
        assertAvailable();

        locate(5.5353, -73.3678);
        // A fix followed by esperagps milliseconds with no other fix puts the screen in the no-GPS
        // state: the button is disabled and the list is hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AppConfig.esperagps));
        Host.settle();
        assertStatus(R.string.estado_nogps, R.string.SinSenalGps, R.color.naranja, "OCUPADO", "Buscando satelites");
        assertFalse(button.isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.servicelist).getVisibility());
        assertTrue(text(R.id.noServiceText).endsWith("Nuevamente Disponible:\nAl obtener señal satelital"));
        // A new fix alone lifts that state.
        locate(5.5353, -73.3678);
        Host.settle();
        assertAvailable();
        assertTrue(button.isEnabled());
    }

    @Test
    public void judgeVerdictsBlockUntilTheCentralLiftsTheBlock() throws Exception {
        login();
        Map<String, Object> driver = record("conductores", CEDULA);
        // The server answers the next report with a PENALIZADO block, and the screen joins detalle
        // and hasta into its text, as asserted below.
        driver.put("bloqueo", Map.of("tipo", "PENALIZADO", "detalle", "Vehículo ABC123 penalizado", "hasta", "Mañana"));
        main.findViewById(R.id.fab_hire).performClick();
        Host.settle();
        assertStatus(R.string.estado_penalizado, R.string.InformacionFalse, R.color.red, "OCUPADO", "Penalizado");
        assertEquals("Vehículo ABC123 penalizado\n\nNuevamente Disponible:\nMañana", text(R.id.noServiceText));
        assertFalse(main.findViewById(R.id.fab_hire).isEnabled());
        locate(5.5353, -73.3678);

        driver.remove("bloqueo");
        Toolbar bar = main.findViewById(R.id.toolbar);
        // Without the block, the report from a newly created ServicePOST brings the screen back to
        // libre.
        report(() -> main.getString(R.string.estado_libre).equals(bar.getTitle().toString()));
        assertAvailable();
        // The first fix came while blocked; losing the fixes after the block is lifted still says so.
        locate(5.5353, -73.3678);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AppConfig.esperagps));
        Host.settle();
        assertStatus(R.string.estado_nogps, R.string.SinSenalGps, R.color.naranja, "OCUPADO", "Buscando satelites");
    }

    @Test
    public void drawerItemsOpenTheirScreensAndBackDoesNothing() throws Exception {
        login();
        locate(5.5353, -73.3678);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        Map<Integer, Class<?>> screens = Map.of(R.id.test, EstadoConexion.class, R.id.Servicios, PreferenceServiciosActivity.class,
                R.id.Mensajes, Inbox.class, R.id.Perfil, Perfil.class, R.id.Taxi, Taxi.class, R.id.Informacion, Informacion.class,
                R.id.configuracion, SettingsActivity.class, R.id.Estadisticas, Statistics.class, R.id.Bahia, Bahia.class);
        // Each item starts its own screen; Map.of gives no order, so each check reads the one
        // start that item made.
        screens.forEach((item, screen) -> {
            menu.performIdentifierAction(item, 0);
            assertEquals(screen.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        });
        // Without an activity that handles geo: URIs, Mapa starts nothing.
        menu.performIdentifierAction(R.id.Mapa, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        menu.performIdentifierAction(R.id.Mapa, 0);
        // The geo URI uses the last fix's coordinates with zoom 16.
        assertEquals("geo:5.5353,-73.3678?z=16", shadowOf(app).getNextStartedActivity().getDataString());

        // Salir only asks, and the dialog is left open.
        menu.performIdentifierAction(R.id.Salir, 0);
        assertDialog("Cerrar Sesión", "¿Realmente desea cerrar sesion?");
        assertEquals("oye! porqué te vas?. si es así te espero pronto", spoken());
        // Back is pressed and released; Main ignores it and keeps running.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
    }

    @Test
    public void sectorHoldingTheDriverShowsAfterEachReportAndIsSpoken() throws Exception {
        // Appends a GeoJSON sector to the remote config file before login. Its ring is in
        // longitude, latitude order and spans -73.37 to -73.36 and 5.53 to 5.54.
        Files.writeString(Paths.get(System.getProperty("firebase.remoteconfig.file")), "geosectores_TUNJA={'features':[{'properties':"
                + "{'NOMBRE':'CENTRO'},'geometry':{'type':'Polygon','coordinates':[[[-73.37,5.53],[-73.36,5.53],[-73.36,5.54],[-73.37,5.54],"
                + "[-73.37,5.53]]]}}],'type':'FeatureCollection'}".replace('\'', '"'), StandardOpenOption.APPEND);
        login();
        View image = main.findViewById(R.id.sector_image);
        // 5.5353,-73.3678 lies inside that square, so the next report shows CENTRO.
        locate(5.5353, -73.3678);
        report(() -> image.getVisibility() == View.VISIBLE);
        assertEquals("CENTRO", text(R.id.tv_sector));
        ((View) image.getParent()).performClick();
        // The tap on the sector's row speaks the driver's name and the sector.
        assertEquals("carlos pérez, estas  ubicado encentro", spoken());
        // 5.5700 is north of 5.54 and outside the sector, so the next report hides the icon.
        locate(5.5700, -73.3678);
        report(() -> image.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void newMessageShowsTheIndicatorThatOpensTheInbox() throws Exception {
        login();
        View indicator = main.findViewById(R.id.loadingImageView);
        assertEquals(View.GONE, indicator.getVisibility());
        // A MENSAJE push shows the indicator while Main is open.
        push("code", "MENSAJE", "msg", "Recoja al pasajero en la terminal", "tipo", "CENTRAL");
        assertEquals(View.VISIBLE, indicator.getVisibility());
        indicator.performClick();
        assertEquals(View.GONE, indicator.getVisibility());
        assertEquals(Inbox.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionAsksForUpdateOnceSpeechIsReady() throws Exception {
        // A current version of 76 on the server counts as newer than the build, yet no dialog
        // appears until speech reports ready.
        server.data.put("versionactual", 76);
        login();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("gracias a tus comentarios, tenemos una nueva actualización. descárgala ahora.", spoken());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nueva Actualización", shadowOf(dialog).getTitle().toString());
        // Declining leaves the driver available.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertAvailable();
    }
}
