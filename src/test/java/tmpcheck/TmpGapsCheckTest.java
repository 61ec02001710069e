package tmpcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.evremex.tutaxi.tutaxista.Host;
import com.evremex.tutaxi.tutaxista.R;
import com.evremex.tutaxi.tutaxista.Servicios.ServiceGPS;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import constants.AppConfig;
import dialogs.LoadingDialog;
import dialogs.ServiceDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TmpGapsCheckTest {
    List<String> got = new ArrayList<>();
    BroadcastReceiver r = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { got.add(i.getAction()); } };

    @Test public void gps() {
        Context ctx = RuntimeEnvironment.getApplication();
        IntentFilter f = new IntentFilter(); f.addAction("intentgps"); f.addAction("nogps"); f.addAction("sigps");
        ContextCompat.registerReceiver(ctx, r, f, ContextCompat.RECEIVER_NOT_EXPORTED);
        ServiceGPS s = Robolectric.buildService(ServiceGPS.class).create().get();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(4.6); l.setLongitude(-74.08); l.setAccuracy(5); l.setAltitude(2600); l.setSpeed(10);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("GOT " + got + " lat=" + AppConfig.originLongitude + " lon=" + AppConfig.originLatitude + " speed=" + AppConfig.minFare + " prov=" + AppConfig.currencyCode + " pc=" + AppConfig.pendingCount);
        assertEquals(4.6, AppConfig.originLongitude, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.esperagps + 10));
        System.out.println("GOT " + got + " pc=" + AppConfig.pendingCount);
        assertTrue(got.contains("nogps"));
    }

    @Test public void remoteConfig() throws Exception {
        Host.startProviders();
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        rc.setDefaultsAsync(R.xml.remote_config_defaults);
        assertEquals("https://", rc.getString("protocolo"));
        assertEquals("", rc.getString("msg_up"));
        assertFalse(rc.getBoolean("welcome_message_caps"));
        File p = File.createTempFile("rcfile", ".properties");
        try (FileWriter w = new FileWriter(p)) { w.write("msg_up=Hola\nwelcome_message_caps=true\n"); }
        System.setProperty("firebase.remoteconfig.file", p.getPath());
        assertTrue(rc.fetchAndActivate().getResult());
        assertFalse(rc.fetchAndActivate().getResult());
        assertEquals("Hola", rc.getString("msg_up"));
        assertTrue(rc.getBoolean("welcome_message_caps"));
        System.clearProperty("firebase.remoteconfig.file");
    }

    @Test public void dialogs() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContextCompat.registerReceiver(a, r, new IntentFilter("aceptarsrv"), ContextCompat.RECEIVER_NOT_EXPORTED);
        LoadingDialog ld = LoadingDialog.newInstance();
        ld.show(a.getSupportFragmentManager(), "progress");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ld.isCancelable());
        ld.dismiss();
        AppConfig.userName = "Parque"; AppConfig.serverPath = "svnormal"; AppConfig.pickupAddress = "Propina: $ 2.000";
        new ServiceDialog().show(a.getSupportFragmentManager(), "dialogo_servicio");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppConfig.serviceRunning);
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("DLG " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfig.serviceRunning);
        assertEquals("[aceptarsrv]", got.toString());
    }
}
