/*
 * Sends one JSON POST per call: the caller's input map plus driver and location fields from
 * AppConfig, to a URL ending in the event name. The parsed answer is written back into AppConfig
 * fields chosen by event, and some events then raise a package-local broadcast so that listeners
 * read those fields. The worker's doWork and direct callers share the same static AppConfig state,
 * so the last answer overwrites the previous one.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import constants.AppConfig;

/**
 * Posts one event ("TipoPost") to the dispatch server at protocolo + dominio + event and leaves
 * the answer in AppConfig, where the screens observing the work read it: postResult "OK" or
 * "ERROR", serverMessage the server's message, postEvent the event.
 */
public class WebServicePostWM extends Worker {

    public WebServicePostWM(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // A server answer, OK or ERROR, is a success: the readers check postResult.
        return post(getApplicationContext(), getInputData().getKeyValueMap()) != null ? Result.success() : Result.failure();
    }

    /**
     * Also called by ServicePOST for its periodic report. Returns the answer, or null when the
     * exchange failed, after the "errorcomunicacion" broadcast.
     */
    public static JSONObject post(Context context, Map<String, Object> input) {
        // String.valueOf turns a missing TipoPost into the text "null", which then ends the URL.
        String event = String.valueOf(input.get("TipoPost"));
        // Set before the request, so listeners still see which event failed after an error
        // broadcast.
        AppConfig.postEvent = event;
        boolean developer = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mode_developer", false);
        HttpURLConnection connection = null;
        try {
            // The input map's entries are copied first; the fixed keys below replace any input
            // entry with the same name.
            JSONObject request = new JSONObject(input);
            request.put("cedula", AppConfig.driverPhone);
            request.put("imei", AppConfig.dispatchStatus);
            request.put("iccid", AppConfig.driverName);
            request.put("tokenfcm", AppConfig.fcmToken);
            request.put("version", AppConfig.versionCode);
            request.put("sesion", AppConfig.sessionNumber);
            request.put("estado", AppConfig.busyStatus);
            request.put("latitud", AppConfig.originLatitude);
            request.put("longitud", AppConfig.originLongitude);
            // Protocol, domain and event are concatenated with nothing between them; developer
            // mode swaps only the domain.
            URL url = new URL(AppConfig.protocol + (developer ? AppConfig.developerDomain : AppConfig.domain) + event);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(AppConfig.connectTimeout);
            connection.setReadTimeout(AppConfig.readTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is written and its stream closed before the answer is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder text = new StringBuilder();
            // HttpURLConnection throws IOException here for an HTTP error status, which leads to
            // the error path below.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
            }
            // The lines are joined without newlines. A body that is not one JSON object throws
            // JSONException and counts as a communication failure.
            JSONObject answer = new JSONObject(text.toString());
            readAnswer(context, event, answer);
            return answer;
        } catch (IOException | JSONException e) {
            AppConfig.communicationError = "Sin comunicación con la central";
            send(context, "errorcomunicacion");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void readAnswer(Context context, String event, JSONObject answer) {
        // A missing estado counts as ERROR, so only an explicit "OK" fills the event fields below.
        AppConfig.postResult = answer.optString("estado", "ERROR");
        AppConfig.serverMessage = answer.optString("mensaje");
        if (AppConfig.postResult.equals("OK")) {
            switch (event) {
                // No break here: login first stores the profile fields, then falls through to read
                // the verdict, but only "reporte" sends "judge".
                case "login":
                    readLogin(answer);
                    // The login answer also carries the verdict.
                case "reporte":
                    AppConfig.verdict = answer.optString("veredicto");
                    AppConfig.verdictDetail = answer.optString("detalle");
                    AppConfig.cityName = answer.optString("hasta");
                    if (event.equals("reporte")) {
                        send(context, "judge");
                    }
                    break;
                case "confirmaraceptar":
                    AppConfig.etaText = answer.optString("direccion");
                    AppConfig.userEmail = answer.optString("via");
                    AppConfig.userPhone = answer.optString("numero");
                    AppConfig.serverHost = answer.optString("barrio");
                    AppConfig.serverPort = answer.optString("referencia");
                    AppConfig.destinationAddress = answer.optString("pago");
                    AppConfig.paymentMethod = answer.optString("clave");
                    AppConfig.driverComment = answer.optString("latitud");
                    AppConfig.fareEstimate = answer.optString("longitud");
                    break;
            }
        }
        // Sent for preferenciassrv whatever estado the server returned.
        if (event.equals("preferenciassrv")) {
            send(context, "preference");
        }
    }

    /**
     * The values Login stores in the user preferences and MainActivityPrincipal reads.
     */
    private static void readLogin(JSONObject r) {
        // Absent keys give optInt 0, optString "", optBoolean false and optDouble NaN, so missing
        // login fields overwrite older values with these defaults.
        AppConfig.sessionNumber = r.optInt("sesion");
        // nombres is stored in both fields.
        AppConfig.lastSmsText = AppConfig.etaText = r.optString("nombres");
        AppConfig.supportEmail = r.optString("telefono");
        AppConfig.lastPaymentId = r.optString("movil");
        AppConfig.lastRatingComment = r.optString("placa");
        AppConfig.paymentToken = r.optString("numerointerno");
        AppConfig.cardHolder = r.optString("empresa");
        AppConfig.driverCity = r.optString("ciudad");
        AppConfig.fcmTopic = r.optString("topic");
        AppConfig.vehicleColor = r.optString("anuncio");
        AppConfig.currentVersion = r.optInt("versionactual");
        AppConfig.maxCredit = r.optInt("periodo");
        AppConfig.minDistance = r.optInt("tservice");
        AppConfig.maxSpeed = r.optInt("preclimite");
        AppConfig.maxDistance = r.optInt("tsefue");
        AppConfig.retryDelay = r.optInt("distvalpas");
        AppConfig.appDistanceLimit = r.optInt("distvalapp");
        AppConfig.requestTimeout = r.optInt("tcancelar");
        AppConfig.bufferSize = r.optInt("distvalofer");
        AppConfig.trackerHost = r.optString("address");
        AppConfig.trackerMaxAge = r.optString("angle");
        AppConfig.trackerMinAccuracy = r.optString("distance");
        AppConfig.trackerInterval = r.optString("interval");
        AppConfig.trackerPort = r.optString("port");
        AppConfig.locationSource = r.optString("provider");
        AppConfig.trackerSecure = r.optString("secure");
        AppConfig.notifyTripsFlag = r.optBoolean("status");
        AppConfig.notifyMessagesFlag = r.optBoolean("svnormal");
        AppConfig.notifyPromosFlag = r.optBoolean("svbaul");
        AppConfig.notifySoundFlag = r.optBoolean("svcamnt");
        AppConfig.notifyVibrateFlag = r.optBoolean("svdomic");
        AppConfig.notifyLightFlag = r.optBoolean("svsillar");
        AppConfig.autoLoginFlag = r.optBoolean("svmasct");
        AppConfig.rememberMeFlag = r.optBoolean("svcables");
        AppConfig.showMapFlag = r.optBoolean("svbici");
        AppConfig.showPricesFlag = r.optBoolean("svaire");
        AppConfig.allowCashFlag = r.optBoolean("svlujo");
        AppConfig.allowCardFlag = r.optBoolean("svvale");
        AppConfig.shareLocationFlag = r.optBoolean("svsinrec");
        AppConfig.offlineModeFlag = r.optBoolean("svpagovir");
        AppConfig.betaFeaturesFlag = r.optBoolean("svprotector");
        // Profile, vehicle and statistics screens.
        AppConfig.lastEmailText = r.optString("correo");
        AppConfig.supportPhone = r.optString("celular");
        AppConfig.termsUrl = r.optString("licencia");
        AppConfig.minRating = r.optDouble("calificacion");
        AppConfig.bonusText = r.optString("foto");
        AppConfig.cardLastDigits = r.optString("tarjetaoperacion");
        AppConfig.maxRating = r.optDouble("calificaciontaxi");
        AppConfig.bonusCode = r.optString("fototaxi");
        AppConfig.promoText = r.optString("fechapago");
        AppConfig.pointsBalance = r.optString("fechaingreso");
        AppConfig.weeklyTrips = r.optString("serviciosdia");
        AppConfig.monthlyTrips = r.optString("serviciosmes");
        AppConfig.yearlyTrips = r.optString("serviciosanio");
        AppConfig.weeklyEarnings = r.optString("aceptadosdia");
        AppConfig.monthlyEarnings = r.optString("aceptadosmes");
        AppConfig.yearlyEarnings = r.optString("aceptadosanio");
        AppConfig.lifetimeTrips = r.optString("rechazadosdia");
        AppConfig.lifetimeEarnings = r.optString("rechazadosmes");
        AppConfig.lifetimePoints = r.optString("rechazadosanio");
        // Main's next resume speaks the welcome and sets the in-service status.
        AppConfig.welcomePending = true;
    }

    /**
     * The readers register their receivers not exported, so the broadcast names this package.
     */
    public static void send(Context context, String action) {
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
