/*
 * Drives the Login screen under Robolectric against a local dispatch server. device() rebuilds the
 * host's providers, grants permissions, reports a Wi-Fi network, delivers a push token, starts the
 * server and points remote config at it. login() types a cedula, clicks, and waits for a started
 * screen, a dialog or a field error. The tests cover the launcher entry, what a successful login
 * stores, refusals, and the update prompt.
 */
package com.evremex.tutaxi.tutaxista;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.EditText;

import com.evremex.tutaxi.tutaxista.Actividades.Login;
import com.evremex.tutaxi.tutaxista.Actividades.MainActivityPrincipal;
import com.evremex.tutaxi.tutaxista.Servicios.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import constants.AppConfig;
import dispatch.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Cedula the tests log in with; knownCedulaLogsIn expects the server's data to accept it.
     */
    private static final String CEDULA = "1098765432";
    private Context context;
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        server = device();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Each test's device() starts its own server, so each test stops the one it started.
        server.stop();
    }

    /** The host's part as on a device, with remote config pointing at a started dispatch server. */
    static DispatchServer device() throws Exception {
        // Runs first, so the services built below find a fresh WorkManager and FirebaseApp instead
        // of ones kept from an earlier test.
        Host.startProviders();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network is given Wi-Fi transport, so connectivity checks in the app find a
        // connection.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // Delivers a push token; MessagingTest shows that Login's button stays unclickable until a
        // token arrives.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("tok");
        DispatchServer server = DispatchServer.start(0, Paths.get("stubs/server/dispatch-data.json"));
        Path config = Files.createTempFile("remoteconfig", ".properties");
        Files.writeString(config, "protocolo=http://\ndominio=127.0.0.1:" + server.port() + "/\n");
        config.toFile().deleteOnExit();
        System.setProperty("firebase.remoteconfig.file", config.toString());
        return server;
    }

    /** Types the cedula on a new Login screen and clicks the login button. */
    static Login login(String cedula) throws InterruptedException {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.idcedula)).setText(cedula);
        login.findViewById(R.id.idlogin).performClick();
        // Any of the three outcomes ends the wait. waitFor returns false after 200 rounds, but
        // login ignores that, so the callers' own assertions report a login that never finished.
        Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null
                || ((EditText) login.findViewById(R.id.idcedula)).getError() != null);
        return login;
    }

    @Test
    public void launcherShowsTheLoginForm() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, launch).setup().get();
        EditText cedula = login.findViewById(R.id.idcedula);
        assertTrue(cedula.isShown());
        assertTrue(login.findViewById(R.id.idlogin).isShown());
    }

    @Test
    public void knownCedulaLogsIn() throws Exception {
        Login login = login(CEDULA);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivityPrincipal.class.getName(), main.getComponent().getClassName());
        assertEquals("Carlos Pérez", AppConfig.lastSmsText);
        assertEquals("ABC123", AppConfig.lastRatingComment);
        SharedPreferences user = context.getSharedPreferences("com.evremex.tutaxi.tutaxista.Preference_User", Context.MODE_PRIVATE);
        assertEquals(CEDULA, user.getString("cedula", null));
        // The session number the app keeps in AppConfig is the one saved in the user preferences.
        assertEquals(AppConfig.sessionNumber.intValue(), user.getInt("sesion", 0));
        assertEquals("127.0.0.1:" + server.port() + "/", user.getString("dominio", null));
        assertTrue(user.getBoolean("status_domicilio", false));
    }

    @Test
    public void shortOrUnknownCedulaIsRefused() throws Exception {
        // A four-digit cedula is stopped on the field with the required-document error. The
        // five-digit one below gets through to the server, which refuses it with a dialog, and no
        // screen is started.
        Login login = login("1234");
        assertEquals(context.getString(R.string.registro_documento_requerido),
                ((EditText) login.findViewById(R.id.idcedula)).getError().toString());
        login = login("55555");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Usuario no registrado. Comuníquese con la central", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void versionBelowTheServersMinimumGetsTheUpdatePrompt() throws Exception {
        // Raising the minimum version in the server's answer to 76 makes the running build too
        // old, so login ends at the update dialog instead of the main screen.
        server.data.put("versionminima", 76);
        Login login = login(CEDULA);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VERSION NO VALIDA", AppConfig.serverMessage);
        assertEquals("NUEVA VERSIÓN", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's store intent be recorded before it is read.
        shadowOf(getMainLooper()).idle();
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(), store.getDataString());
    }
}
