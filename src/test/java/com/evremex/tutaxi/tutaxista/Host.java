package com.evremex.tutaxi.tutaxista;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.startup.AppInitializer;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.evremex.tutaxi.tutaxista.Actividades.WebServicePostWM;
import com.evremex.tutaxi.tutaxista.Servicios.BluetoothLeService;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's providers at process start, and
 * hands a bound service's binder to the screens that bind it (the main screen and Statistics: BluetoothLeService).
 */
public final class Host {
    private Host() {
    }

    public static void startProviders() throws Exception {
        // A new process has no WorkManager, start-up record or FirebaseApp yet; the JVM keeps them from the test before.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field startup = AppInitializer.class.getDeclaredField("sInstance");
        startup.setAccessible(true);
        startup.set(null, null);
        FirebaseApp.clearInstancesForTest();
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        for (ProviderInfo p : providers) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        }
        shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
    }

    /** Lets the main looper and the workers' threads run until the condition holds or the time is up. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
        shadowOf(getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Lets every post end and its observers run. */
    public static void settle() throws InterruptedException {
        int[] after = {0};
        waitFor(() -> {
            try {
                return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(WebServicePostWM.class.getName()).get()
                        .stream().allMatch(w -> w.getState().isFinished()) && ++after[0] > 8;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
