package com.evremex.tutaxi.tutaxista.Servicios;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.evremex.tutaxi.tutaxista.Actividades.WebServicePostWM;
import com.evremex.tutaxi.tutaxista.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import constants.AppConfig;

/**
 * Reports the driver's status and location to the dispatch server every AppConfig.minGpsAccuracy
 * seconds ("time_pressure_scarlett"). The post sends "judge" with the verdict or
 * "errorcomunicacion"; a closed session is announced with "sesioncerrada", and each report ends
 * with "sentReportScarlett".
 */
public class ServicePOST extends Service {

    private HandlerThread thread;
    private Handler handler;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            Map<String, Object> input = new HashMap<>();
            input.put("TipoPost", "reporte");
            JSONObject answer = WebServicePostWM.post(ServicePOST.this, input);
            if (answer != null && answer.optBoolean("sesioncerrada")) {
                WebServicePostWM.send(ServicePOST.this, "sesioncerrada");
            }
            WebServicePostWM.send(ServicePOST.this, "sentReportScarlett");
            handler.postDelayed(this, AppConfig.minGpsAccuracy * 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Channel "default" is the one MainActivityPrincipal creates for the session notification.
        startForeground(124, new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Reporte a la central")
                .setOngoing(true)
                .build());
        thread = new HandlerThread("ServicePOST");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(report);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(report);
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
