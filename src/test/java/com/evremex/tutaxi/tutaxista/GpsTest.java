/*
 * Tests the app's location side with Robolectric. It covers ServiceGPS turning simulated fixes
 * into static AppConfig fields and broadcasts, and the status screen showing GPS, network, server
 * address and the geocoded street. It also covers the geocoder worker's reverse and forward
 * lookups, and a closed session stopping both background services. A Geocoder shadow, Geo, answers
 * with fixed addresses and records what it was asked. setUp grants location permissions, enables
 * the GPS provider, resets the shared AppConfig values and turns on a mobile network. Most tests
 * go through fix, which feeds satellite status and one location, then returns the gps broadcasts
 * that followed.
 */
package com.evremex.tutaxi.tutaxista;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.evremex.tutaxi.tutaxista.Actividades.EstadoConexion;
import com.evremex.tutaxi.tutaxista.Actividades.MainActivityPrincipal;
import com.evremex.tutaxi.tutaxista.Actividades.PascuaEvremex;
import com.evremex.tutaxi.tutaxista.Servicios.ServiceGPS;
import com.evremex.tutaxi.tutaxista.Servicios.ServicePOST;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import constants.AppConfig;
import dispatch.DispatchServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering Geo here means every Geocoder call the app makes during these tests reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsTest.Geo.class)
public class GpsTest {
    /** The geocoding service: Robolectric's ShadowGeocoder holds addresses per instance and has no forward lookup. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * These are static so the test can read what was asked, and set a failure, without the
         * Geocoder instance the app created; setUp clears error and named but not asked.
         */
        static String asked;
        static String named;
        /**
         * When set, both lookups throw it instead of returning an address.
         */
        static IOException error;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            // Records the query as "lat,lon" using Java's default double text, for example
            // 5.5353,-73.3678; the reverse answer has zero coordinates.
            asked = lat + "," + lon;
            return address("CL 19 # 9-35, Centro", 0, 0);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            named = name;
            // The forward answer carries fixed coordinates that the geocoder test expects to find
            // copied into AppConfig.
            return address("KR 11 # 22-10, Las Nieves", 5.5401, -73.3612);
        }

        private static List<Address> address(String line, double lat, double lon) throws IOException {
            // Checked before anything is built, so both lookups fail the same way while error is
            // set.
            if (error != null) throw error;
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, line);
            a.setLatitude(lat);
            a.setLongitude(lon);
            a.setLocality("Tunja");
            a.setAdminArea("Boyacá");
            a.setPostalCode("150001");
            return List.of(a);
        }
    }

    /** AppConfig's value before any GEOCODER push. */
    private static final String OFFICE_ADDRESS_AT_START = AppConfig.officeAddress;
    private Application app;
    /**
     * Shadow of the system location manager, used to enable GPS and to inject satellite status and
     * fixes.
     */
    private ShadowLocationManager gps;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The AppConfig values are static and persist between tests; the example domains make the
        // server text on the status screen predictable.
        AppConfig.pendingCount = 0;
        AppConfig.protocol = "https://";
        AppConfig.domain = "central.example/ws/";
        AppConfig.developerDomain = "pruebas.example/ws/";
        // Geo's statics are cleared so an error or a forward query from an earlier test does not
        // carry over.
        Geo.error = null;
        Geo.named = null;
        network(true);
    }

    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The type name and extra info are what the status screen prints as Red and APN.
        ReflectionHelpers.setField(info, "mTypeName", "MOBILE");
        shadowOf(info).setExtraInfo("internet.movil");
        // Off means no active network at all, which the status screen shows as no connection.
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        if (on) shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private List<String> fix(double lat, double lon) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // ServiceGPS asks for one fix per 300 ms at most
        int before = shadowOf(app).getBroadcastIntents().size();
        GnssStatus.Builder sats = new GnssStatus.Builder();
        // All three satellites are in view, and svid < 3 marks only the first two as used in the
        // fix, which gives 2 in use and 3 in view.
        for (int svid = 1; svid <= 3; svid++) {
            sats.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid < 3, false, 0, false, 0);
        }
        gps.simulateGnssStatus(sats.build());
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Values picked to test rounding and conversion: accuracy 7.6 shows as 8, altitude 2820.4
        // as 2820, and 10 m/s times 3.6 gives 36 km/h.
        l.setAccuracy(7.6f);
        l.setAltitude(2820.4);
        l.setSpeed(10f);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        // Idling runs the work the location callbacks posted, so the broadcasts are in place
        // before they are collected.
        shadowOf(getMainLooper()).idle();
        return actionsSince(before);
    }

    private List<String> actionsSince(int before) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<String> actions = new ArrayList<>();
        // Only actions containing gps are kept, because other broadcasts also go out; before is
        // the list size taken before the fix.
        for (Intent i : all.subList(before, all.size())) {
            if (i.getAction().contains("gps")) actions.add(i.getAction());
        }
        return actions;
    }

    private static String text(EstadoConexion screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Colour of a plain colour drawable from resources, for comparing with a view's background.
     */
    private int color(int drawable) {
        return ((ColorDrawable) app.getDrawable(drawable)).getColor();
    }

    private static int color(EstadoConexion screen, int id) {
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    private EstadoConexion statusScreen() {
        EstadoConexion screen = Robolectric.buildActivity(EstadoConexion.class).setup().get();
        // ServiceGPS is created and started directly with start id 1, so the fixes fed later reach
        // the screen.
        Robolectric.buildService(ServiceGPS.class).create().startCommand(0, 1);
        return screen;
    }

    private void assertGpsAndPostStopped() {
        // The two stops have to come in this order: GPS first, then POST.
        assertEquals(ServiceGPS.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ServicePOST.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceGpsPutsEachFixInAppConfigAndAnnouncesIt() {
        Robolectric.buildActivity(MainActivityPrincipal.class).setup();
        // Opening the main screen starts ServiceGPS first, and its intent is used to run the real
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceGPS.class.getName(), started.getComponent().getClassName());
        ServiceGPS service = Robolectric.buildService(ServiceGPS.class, started).create().startCommand(0, 1).get();
        // A recorded foreground notification shows the service went into the foreground when
        // started.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        assertEquals(List.of("sigps", "intentgps"), fix(4.6097, -74.0817));
        assertEquals(4.6097, AppConfig.originLatitude, 0);
        assertEquals(-74.0817, AppConfig.originLongitude, 0);
        assertEquals(7.6, AppConfig.accuracy, 1e-6);
        assertEquals(2, AppConfig.satellitesInUse);
        assertEquals(3, AppConfig.satellitesInView);
        assertEquals(2820.4, AppConfig.altitude, 0);
        assertEquals(36, AppConfig.speedKmh, 1e-6);
        assertEquals("gps", AppConfig.locationProvider);
        assertEquals(1, AppConfig.pendingCount);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("sigps", "intentgps"), fix(4.61, -74.08));

        int before = shadowOf(app).getBroadcastIntents().size();
        // After AppConfig.esperagps milliseconds with no fix, the service announces nogps and
        // clears pendingCount; the next fix brings sigps back.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AppConfig.esperagps));
        assertEquals(List.of("nogps", "intentgps"), actionsSince(before));
        assertEquals(0, AppConfig.pendingCount);
        assertEquals(List.of("sigps", "intentgps"), fix(4.62, -74.09));
    }

    @Test
    public void closedSessionStopsGpsWithPost() throws Exception {
        DispatchServer server = LoginTest.device();
        try {
            Intent next = shadowOf(LoginTest.login("1098765432")).getNextStartedActivity();
            MainActivityPrincipal main = Robolectric.buildActivity(MainActivityPrincipal.class, next).setup().get();
            Host.settle();
            // Set before the broadcast so that the receiver shows the session closed dialog.
            AppConfig.serverMessage = "SESION CERRADA";
            AppConfig.connected = true;
            main.sendBroadcast(new Intent("sesioncerrada").setPackage(main.getPackageName()));
            shadowOf(getMainLooper()).idle();
            AlertDialog closed = ShadowAlertDialog.getLatestAlertDialog();
            // Turns System.exit into a SecurityException so the test JVM outlives the dialog's
            // exit; every other permission check is allowed.
            SecurityManager exitStops = new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkPermission(Permission perm, Object context) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("System.exit");
                }
            };
            System.setSecurityManager(exitStops);
            try {
                closed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(getMainLooper()).idle();
                // Reached only if neither the click nor the idle called System.exit.
                fail("System.exit expected");
            } catch (SecurityException expected) {
            } finally {
                // Cleared in finally so no later code runs under this manager.
                System.setSecurityManager(null);
            }
            // The stops recorded before the exit can still be read after the exception.
            assertGpsAndPostStopped();
        } finally {
            server.stop();
        }
    }

    @Test
    public void statusScreenShowsGpsNetworkServerAndAddress() throws Exception {
        PascuaEvremex settings = Robolectric.buildActivity(PascuaEvremex.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("mode_developer")).setChecked(true);
        EstadoConexion screen = statusScreen();
        fix(5.5353, -73.3678);
        assertEquals(color(R.drawable.gpsconnect), color(screen, R.id.button7));
        assertEquals("Precision(m): 8", text(screen, R.id.textUso));
        assertEquals("En Uso: 2", text(screen, R.id.textEnUso));
        assertEquals("En Vista: 3", text(screen, R.id.textMapa));
        assertEquals("Altura: 2820", text(screen, R.id.textAltura));
        assertEquals("36 Km/h", text(screen, R.id.txtVel));
        assertTrue(text(screen, R.id.textproveedor).startsWith("Provedor: gps"));
        assertEquals(color(R.drawable.online), color(screen, R.id.button8));
        assertEquals("Red: MOBILE", text(screen, R.id.textInternet));
        assertEquals("APN: internet.movil", text(screen, R.id.txtApn));
        assertEquals("https://pruebas.example/ws/", text(screen, R.id.MuestraModo));
        // The street appears only after the geocoder answers, so the test polls; the screen shows
        // the address line up to its first comma.
        assertTrue(Host.waitFor(() -> text(screen, R.id.textoprincipalgeocoder).equals("CL 19 # 9-35")));
        assertEquals("5.5353,-73.3678", Geo.asked);
        screen.MostrarCoordenadas(null);
        assertEquals("Tus Coordenadas son: \nLat: 5.5353\nLong: -73.3678", ShadowToast.getTextOfLatestToast());

        ((CheckBoxPreference) settings.findPreference("mode_developer")).setChecked(false);
        // With the network off and developer mode cleared, the next fix should show no connection
        // and protocol plus domain as the server.
        network(false);
        fix(5.536, -73.368);
        assertEquals(color(R.drawable.conapn), color(screen, R.id.button8));
        assertEquals("SIN CONEXIÓN", text(screen, R.id.textInternet));
        assertEquals("A INTERNET", text(screen, R.id.txtApn));
        assertEquals("https://central.example/ws/", text(screen, R.id.MuestraModo));
        assertEquals("Por favor revise su conexión a INTERNET", ShadowToast.getTextOfLatestToast());
        // Waiting out esperagps with no new fix turns the GPS indicator to its disconnected
        // colour.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AppConfig.esperagps));
        assertEquals(color(R.drawable.gpsdisc), color(screen, R.id.button7));
    }

    @Test
    public void geocoderWorkerAnswersBothLookupsAndFailsOnIoError() throws Exception {
        // Starts from the value AppConfig had when the class loaded; under that value only the
        // reverse lookup runs, as the assert below checks.
        AppConfig.officeAddress = OFFICE_ADDRESS_AT_START;
        EstadoConexion screen = statusScreen();
        fix(5.5353, -73.3678);
        assertTrue(Host.waitFor(() -> text(screen, R.id.textoprincipalgeocoder).equals("CL 19 # 9-35")));
        assertNull("no forward lookup before an address is given", Geo.named);
        // An address different from the starting one makes the next fix run a forward lookup as
        // well.
        AppConfig.officeAddress = "KR 11 # 22-10, Las Nieves";
        fix(5.536, -73.368);
        // Polls on vehicleYear, where the street from the forward answer lands; its latitude,
        // longitude, locality, admin area and postal code land in the fields checked next.
        assertTrue(Host.waitFor(() -> "KR 11 # 22-10".equals(AppConfig.vehicleYear)));
        assertEquals("KR 11 # 22-10, Las Nieves", Geo.named);
        // The coordinates are stored as text, so 5.5401 comes back as the string "5.5401".
        assertEquals("5.5401", AppConfig.totalRating);
        assertEquals("-73.3612", AppConfig.averageRating);
        assertEquals("Tunja", AppConfig.paymentLabel);
        assertEquals("Boyacá", AppConfig.cashLabel);
        assertEquals("150001", AppConfig.cardLabel);

        // With error set, both lookups throw, and the worker's failure shows up as a toast that
        // starts with Check Worker.
        Geo.error = new IOException("Servicio no disponible");
        fix(5.537, -73.369);
        assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Check Worker")));
    }
}
