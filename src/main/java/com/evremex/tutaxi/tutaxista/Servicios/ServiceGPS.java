/*
 * Keeps GPS running in a foreground service and publishes each fix through AppConfig fields and
 * package-local broadcasts. A watchdog Runnable on the main-looper handler is pushed back by every
 * fix, so it fires only after a gap longer than esperagps; it clears pendingCount, which each fix
 * sets to 1. A GNSS status callback keeps the satellite counts current, and onDestroy undoes all
 * three registrations.
 */
package com.evremex.tutaxi.tutaxista.Servicios;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.evremex.tutaxi.tutaxista.R;

import constants.AppConfig;

/**
 * Foreground GPS reader. Each fix lands in AppConfig and is followed by "sigps" and "intentgps".
 * With no fix for AppConfig.esperagps ms it sends "nogps", then "intentgps" so the status screen redraws.
 */
public class ServiceGPS extends Service implements LocationListener {

    private LocationManager locationManager;
    /**
     * Runs the watchdog and the GNSS callback on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable fixesStopped = () -> {
        AppConfig.pendingCount = 0;
        broadcast("nogps");
        broadcast("intentgps");
    };

    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Counts the satellites used in the current fix, out of all those reported.
            int used = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) used++;
            }
            AppConfig.satellitesInUse = used;
            AppConfig.satellitesInView = status.getSatelliteCount();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; the foreground notification below needs
        // this one there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("gps", "GPS", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, "gps")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Tu Taxi")
                .setContentText("Ubicación GPS activa")
                .setOngoing(true)
                .build());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Asks for a fix every timpogps ms, with a minimum distance of 0, so updates come even
        // while the car stands still.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, AppConfig.timpogps, 0, this);
        locationManager.registerGnssStatusCallback(gnssCallback, handler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        AppConfig.originLatitude = location.getLatitude();
        AppConfig.originLongitude = location.getLongitude();
        AppConfig.accuracy = location.getAccuracy();
        AppConfig.altitude = location.getAltitude();
        // Converts metres per second to km/h, e.g. 10 m/s gives 36 km/h.
        AppConfig.speedKmh = location.getSpeed() * 3.6;
        AppConfig.locationProvider = location.getProvider();
        AppConfig.pendingCount = 1;
        broadcast("sigps");
        // Removing and then reposting restarts the countdown, so nogps only follows esperagps ms
        // without any fix.
        handler.removeCallbacks(fixesStopped);
        handler.postDelayed(fixesStopped, AppConfig.esperagps);
        broadcast("intentgps");
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    @Override
    public void onDestroy() {
        // Cancels a pending watchdog, so no nogps arrives after the service stops.
        handler.removeCallbacks(fixesStopped);
        locationManager.removeUpdates(this);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        AppConfig.pendingCount = 0;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
