/*
 * Tests several driver-app screens under Robolectric against a local dispatch server loaded from a
 * JSON stub. setUp starts a fresh server on each test and tearDown stops it. Tests that need the
 * driver's data call login first, which points the static AppConfig endpoint at that server. Each
 * test then builds one activity and reads its views, preferences or the Robolectric shadows for
 * media, text-to-speech, Bluetooth and started intents. Some tests also edit server.data to see
 * what the app posts back. AppConfig is static and shared across tests, so each test sets the
 * fields it relies on before opening a screen.
 */
package com.evremex.tutaxi.tutaxista;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evremex.tutaxi.tutaxista.Actividades.Bahia;
import com.evremex.tutaxi.tutaxista.Actividades.Informacion;
import com.evremex.tutaxi.tutaxista.Actividades.Login;
import com.evremex.tutaxi.tutaxista.Actividades.PascuaEvremex;
import com.evremex.tutaxi.tutaxista.Actividades.Perfil;
import com.evremex.tutaxi.tutaxista.Actividades.PreferenceServiciosActivity;
import com.evremex.tutaxi.tutaxista.Actividades.Registrarse;
import com.evremex.tutaxi.tutaxista.Actividades.SettingsActivity;
import com.evremex.tutaxi.tutaxista.Actividades.Statistics;
import com.evremex.tutaxi.tutaxista.Actividades.Taxi;
import com.evremex.tutaxi.tutaxista.Actividades.WebServicePostWM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import constants.AppConfig;
import dispatch.DispatchServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    /**
     * Per-test server; its data map is read and edited directly by the tests.
     */
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        Host.startProviders();
        app = RuntimeEnvironment.getApplication();
        // Port 0 asks for any free port; login reads the real one back through server.port().
        server = DispatchServer.start(0, Paths.get("stubs/server/dispatch-data.json"));
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next setUp can start its own.
        server.stop();
    }

    /**
     * Fills the AppConfig fields that WebServicePostWM builds its request from, then posts a
     * login. The assertion right after post expects postResult to be set by the time post returns.
     */
    private void login() {
        AppConfig.protocol = "http://";
        AppConfig.domain = "127.0.0.1:" + server.port() + "/";
        AppConfig.driverPhone = "1098765432";
        AppConfig.versionCode = "75";
        WebServicePostWM.post(app, Map.<String, Object>of("TipoPost", "login"));
        assertEquals("OK", AppConfig.postResult);
    }

    private static String text(Activity a, int id) {
        // The cast fails if the view is not a TextView, and the call fails if the id is absent
        // from the layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void serviceTypesShowTheFlagsAndASwitchPostsAllFourteen() throws Exception {
        login();
        PreferenceServiciosActivity screen = Robolectric.buildActivity(PreferenceServiciosActivity.class).setup().get();
        assertEquals(14, screen.getPreferenceScreen().getPreferenceCount());
        assertTrue(((CheckBoxPreference) screen.findPreference("status_vale")).isChecked());
        assertFalse(((CheckBoxPreference) screen.findPreference("status_baul")).isChecked());
        // Reaches conductores, then the driver's phone, then tiposervicio in the server's own
        // data: the map the app's post is expected to overwrite.
        Map<?, Object> types = (Map) ((Map) ((Map) server.data.get("conductores")).get("1098765432")).get("tiposervicio");
        // Nulls every flag, so any non-null value seen later can only have come from the app's
        // post.
        types.replaceAll((k, v) -> null);
        shadowOf(screen.getListView()).performItemClick(1);
        assertTrue(AppConfig.notifyPromosFlag);
        // svbaul turning non-null marks that the post has reached the server.
        assertTrue(Host.waitFor(() -> types.get("svbaul") != null));
        Set<String> on = Set.of("svnormal", "svbaul", "svdomic", "svvale");
        // Checks every key, not just the four: each must hold exactly Boolean true if it is listed
        // in on, and Boolean false otherwise.
        types.forEach((k, v) -> assertEquals(on.contains(k), v));
        assertTrue(Host.waitFor(() -> "Preferencias de servicio actualizadas".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void offerTonePlaysTheChosenClip() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer the screen creates, so the test can count
        // players and inspect them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DataSource tone3 = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.tone_iphone3);
        // Registers the clip with a duration of 1000 ms and no preparation delay; the shadow
        // player needs media info for a data source before it can play it.
        ShadowMediaPlayer.addMediaInfo(tone3, new ShadowMediaPlayer.MediaInfo(1000, 0));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference tone = (ListPreference) settings.findPreference("status_tone_oferta");
        // Choosing a tone should create a player for that raw resource and start it straight away.
        tone.setValue("tone_iphone3");
        assertEquals(1, players.size());
        assertEquals(tone3, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Choosing mute must not create a second player, so the count stays at 1.
        tone.setValue("mute");
        assertEquals(1, players.size());
    }

    /**
     * Toggles the overlay switch and expects a request to manage this package's overlay
     * permission. It then stops the activity, as if the system screen covered it, and sets the
     * shadow's canDrawOverlays to the outcome under test. Finally it returns the result and checks
     * the screen finishes, asks nothing more, and stores granted in the preference and in both
     * AppConfig flags.
     */
    private void switchOverlay(boolean granted) {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        TwoStatePreference overlay = (TwoStatePreference) c.get().findPreference(SettingsActivity.OVERLAY_KEY);
        overlay.setChecked(!overlay.isChecked());
        ShadowActivity.IntentForResult asked = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());
        c.pause().stop();
        ShadowSettings.setCanDrawOverlays(granted);
        // The result code is RESULT_CANCELED for both outcomes, so the expected flags can only
        // come from the canDrawOverlays state set just before it.
        shadowOf(c.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(c.get().isFinishing());
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        // The default is !granted, so a missing key makes this assertion fail instead of passing
        // by chance.
        assertEquals(granted, PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsActivity.OVERLAY_KEY, !granted));
        assertEquals(granted, AppConfig.overlayAllowed);
        assertEquals(granted, AppConfig.workInBackground);
    }

    @Test
    public void overlaySwitchAsksForThePermissionAndItsResultSetsTheFlags() {
        AppConfig.driverCity = AppConfig.routeSummary = "TUNJA";
        // Granting first and then denying shows the result also turns the flags back off, not only
        // on.
        switchOverlay(true);
        switchOverlay(false);
    }

    @Test
    public void perfilShowsTheDriverHisPictureAndGreetsHim() throws Exception {
        login();
        // Marks the default locale as available, so the shadow text-to-speech engine accepts it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Perfil perfil = Robolectric.buildActivity(Perfil.class).setup().get();
        assertEquals("Carlos Pérez", text(perfil, R.id.txtNombres));
        assertEquals("carlos.perez@correo.example", text(perfil, R.id.txtEmail));
        assertEquals("C2 vence 2027-05-30", text(perfil, R.id.txtTerms));
        assertEquals(4.5f, ((RatingBar) perfil.findViewById(R.id.ratingPerfil)).getRating(), 0.01f);
        ImageView photo = perfil.findViewById(R.id.userImageView);
        // The picture the dispatch server keeps at the driver's "foto": 48 x 48, blue.
        assertTrue(Host.waitFor(() -> photo.getDrawable() != null));
        Bitmap picture = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(48, picture.getWidth());
        assertEquals(0xFF1E88E5, picture.getPixel(24, 24));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never calls onInit by itself, so the test fires it; the greeting is
        // spoken only after a successful init.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("carlos pérez "));
        ViewGroup fields = (ViewGroup) photo.getParent();
        // Taps the last sibling of the photo, which should speak a second text that does not begin
        // with the name.
        fields.getChildAt(fields.getChildCount() - 1).performClick();
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
        assertFalse(shadowOf(tts).getLastSpokenText().startsWith("carlos"));
    }

    @Test
    public void taxiShowsTheVehicleAndItsImage() {
        login();
        Taxi taxi = Robolectric.buildActivity(Taxi.class).setup().get();
        assertEquals("ABC123", text(taxi, R.id.txtPlaca));
        // The expected text keeps two spaces before the slash.
        assertEquals("101  / 15", text(taxi, R.id.txtMovil));
        assertEquals("TO-55821", text(taxi, R.id.txtCardDigits));
        assertEquals(4.2f, ((RatingBar) taxi.findViewById(R.id.ratingTaxi)).getRating(), 0.01f);
        // The server's vehicle image decodes to a 3 by 2 pixel bitmap.
        Bitmap image = ((BitmapDrawable) ((ImageView) taxi.findViewById(R.id.radioCard)).getDrawable()).getBitmap();
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
    }

    /**
     * Checks the text is label followed by value, and that the first StyleSpan is BOLD_ITALIC and
     * covers exactly the value. For "Fecha de Pago:  " the label is 16 characters long, so the
     * span must run from 16 to the end. Only the first span found is checked.
     */
    private static void assertBold(TextView view, String label, String value) {
        Spanned text = (Spanned) view.getText();
        assertEquals(label + value, text.toString());
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD_ITALIC, bold.getStyle());
        assertEquals(label.length(), text.getSpanStart(bold));
        assertEquals(text.length(), text.getSpanEnd(bold));
    }

    @Test
    public void statisticsShowTheFiguresAndKeepTheTagConnected() {
        login();
        // Without BLUETOOTH_CONNECT, the screen could not open a GATT connection to the tag.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<Statistics> screen = Robolectric.buildActivity(Statistics.class).setup();
        Statistics stats = screen.get();
        assertBold(stats.findViewById(R.id.txtFechaPago), "Fecha de Pago:  ", "Del 1 al 5 de cada mes");
        assertBold(stats.findViewById(R.id.txtFechaIngreso), "Fecha de Ingreso:  ", "15/03/2019");
        assertEquals("1630", text(stats, R.id.btnAño));
        assertEquals("Aceptados: 5", text(stats, R.id.txtHoy));
        assertEquals("Rechazados:  225", text(stats, R.id.txtTotalPagos));

        BluetoothDevice tag = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("FF:FF:11:65:5B:73");
        // Setup alone should open exactly one GATT connection to the tag.
        assertEquals(1, shadowOf(tag).getBluetoothGatts().size());
        // Back to the screen a second time: still one reconnect a disconnect.
        screen.pause().resume();
        shadowOf(tag).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(getMainLooper()).idle();
        // One disconnect leads to exactly one new connection, and the old one is closed rather
        // than left open.
        assertEquals(2, shadowOf(tag).getBluetoothGatts().size());
        assertTrue(shadowOf(shadowOf(tag).getBluetoothGatts().get(0)).isClosed());
        // With the service gone, a disconnect has no one to ask and is let be.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        shadowOf(tag).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, shadowOf(tag).getBluetoothGatts().size());
        // Closing the screen lets go of the receiver and the service.
        screen.pause().stop().destroy();
        // Looks up receivers by the disconnect action string; an empty list means the screen
        // unregistered its receiver.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")).isEmpty());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void informacionBahiaAndRegistrarse() throws Exception {
        Informacion info = Robolectric.buildActivity(Informacion.class).setup().get();
        assertEquals("11.11.75", text(info, R.id.textoVersion));
        android.content.pm.PackageInfo version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The shown version must match the package's versionName, and the long version code must
        // equal the "75" that login puts in AppConfig.versionCode.
        assertEquals("11.11.75 75", version.versionName + " " + version.getLongVersionCode());
        Bahia bahia = Robolectric.buildActivity(Bahia.class).setup().get();
        Toolbar toolbar = bahia.findViewById(R.id.toolbar_greeting);
        assertTrue(toolbar.isShown());
        assertTrue((bahia.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Clicks every ImageButton in the toolbar; with DISPLAY_HOME_AS_UP set, that includes the
        // up button, which should finish the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(bahia.isFinishing());
        Registrarse form = Robolectric.buildActivity(Registrarse.class).setup().get();
        assertEquals("https://docs.google.com/forms/d/e/YOUR_FORM_ID/viewform",
                shadowOf((android.webkit.WebView) form.findViewById(R.id.webview)).getLastLoadedUrl());
        // Back on the form screen finishes it.
        form.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(form.isFinishing());
    }

    @Test
    public void developerDialogOpensPascuaEvremexOnlyWithTheCode() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Drops any activities started during Login's own setup, so only the ones the dialog
        // starts are left.
        shadowOf(login).clearNextStartedActivities();
        ViewGroup form = (ViewGroup) login.findViewById(R.id.idlogin).getParent();
        View developer = form.getChildAt(form.getChildCount() - 1);
        // The first pass confirms with the field left empty and the second enters the code.
        // Exactly one activity may start in total, so an empty entry must start nothing.
        for (String code : new String[]{null, "040713HM"}) {
            developer.performClick();
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            if (code != null) {
                ((TextView) dialog.findViewById(R.id.idmensajeresponder)).setText(code);
            }
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        }
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PascuaEvremex.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(login).getNextStartedActivity());
        PascuaEvremex pascua = Robolectric.buildActivity(PascuaEvremex.class, next).setup().get();
        // The developer screen opens with mode_developer unchecked.
        assertFalse(((CheckBoxPreference) pascua.findPreference("mode_developer")).isChecked());
    }
}
