package com.evremex.tutaxi.tutaxista.Actividades;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import pl.droidsonroids.gif.GifImageView;

import com.evremex.tutaxi.tutaxista.R;

import constants.AppConfig;
import dialogs.LoadingDialog;
import utils.DistanceCalculator;

public class AssignedService extends AppCompatActivity implements TextToSpeech.OnInitListener
{
    private TextToSpeech tts;
    private Button actionButton;
    private IntentFilter intentFilter;
    // Declare an instance of SharedPreferences
    private SharedPreferences preferences;
    int radius = 20000;
    private LoadingDialog progressDialog;
    private CountDownTimer countDowntmr;
    private static final Random random = new Random();


    private void handleWorkState(WorkInfo workInfo) {
        String msg;

        if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
            progressDialog.dismiss();

            if (AppConfig.postResult.equals("OK")) {
                switch (AppConfig.postEvent) {
                    case "cancelarack":
                    case "comunicartaxipasajero":
                        // no additional display
                        break;
                    case "pasajerorecogido":
                        AppConfig.welcomePending = true; // Purposeful fall-through
                    case "problema":
                        Toast.makeText(this, AppConfig.serverMessage, Toast.LENGTH_LONG).show();
                        AppConfig.tripInProgress = false;
                        finish();
                        return;
                    case "infopasajero":
                        if (AppConfig.serverMessage.equals("Recibido SEFUE")) {
                            if (AppConfig.mapReady) {
                                AppConfig.tripInProgress = false;
                                finish();
                            }
                        }
                        return;
                    default:
                        return;
                }
            } else if (AppConfig.postResult.equals("ERROR")) {
                switch (AppConfig.postEvent) {
                    case "cancelarack":
                    case "comunicartaxipasajero":
                    case "problema":
                    case "pasajerorecogido":
                    case "infopasajero":
                        ToneGenerator toneGeneratorErr = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneGeneratorErr.startTone(ToneGenerator.TONE_SUP_PIP, 3000);
                        new Handler().postDelayed(toneGeneratorErr::release, 3000);
                        break;
                    default:
                        return;
                }
            } else {
                return;  // Exit if postResult is neither "OK" nor "ERROR"
            }
            msg = AppConfig.serverMessage; // Or relevant message based on success
        } else if (workInfo.getState() == WorkInfo.State.FAILED) {
            progressDialog.dismiss();

            msg = "Check Worker:  " + AppConfig.postEvent; // Or failure message
        } else {
            return; // Exit if no relevant state change to handle
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }



    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get the active network, always check for null in case there's no active network
        Network nw = connectivityManager.getActiveNetwork();
        if (nw == null) return false;

        // Get network capabilities for the active network
        NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
        return actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }


    // Method to enable a view
    private static void enableView(View view) {
        view.setEnabled(true);
    }

    // Method to enable report view
    private static void enableReportView(View view) {
        view.setEnabled(true);
    }

    private void generateConfirmationCodes() {
        Set<Integer> uniqueCodes = new HashSet<>();

        // Keep adding random numbers until there are exactly 3 unique ones
        while (uniqueCodes.size() < 3) {
            // Generate a random number between 0 and 98 (inclusive)
            int code = random.nextInt(99);
            uniqueCodes.add(code); // Add to the set (automatically prevents duplicates)
        }

        // Format each unique code with two digits and assign to strings
        Iterator<Integer> iterator = uniqueCodes.iterator();
        AppConfig.homeAddress = String.format("%02d", iterator.next());
        AppConfig.workAddress = String.format("%02d", iterator.next());
        AppConfig.emergencyContact = String.format("%02d", iterator.next());
    }


    // HTML string construction
    public static String buildHtml(String title, String body) {
        return "<html><head>"
                + "<style type=\"text/css\">"
                + "body {color: #fff;font-size: 44px;margin: 0px; background-color: #191919;}"
                + ".title {color: #ffecb8; text-align: left; font-size: 36px; margin: 0px; font-weight: bold;}"
                + "</style></head>"
                + "<body><div class=\"title\">" + title + "</div>" + body
                + "</body></html>";
    }

    // Method to expand address abbreviations to full forms
    public static String expandAddress(String address, boolean enableNumberLength) {

        if (enableNumberLength) {
            address = address
                    .replace("AV ", " avenida ")
                    .replace("CL ", " calle ")
                    .replace("Cl. ", " calle ")
                    .replace("KR ", " carrera ")
                    .replace("CRA ", " carrera ")
                    .replace("Cra. ", " carrera ")
                    .replace("# ", " número ")
                    .replace("#", " número ")
                    .replace("-", " ")
                    .replace(":", "  ")
                    .replace("ET", "etapa");
        }

        // Replace common abbreviations
        return address
                .replace(" DG ", " diagonal ")
                .replace(" MZ ", " manzana ")
                .replace(" SM ", " super manzana ")
                .replace(" TV ", " transversal ")
                .replace(" CO ", " conjunto ")
                .replace(" COND ", " condominio ")
                .replace(" ED ", " edificio ")
                .replace(" UR ", " Urbanización ")
                .replace(" BQ ", " Bloque ")
                .replace(" TO ", " Torre ")
                .replace(" IN ", " Interior ")
                .replace(" AP ", " apartamento ")
                .replace(" AE ", " Aeropuerto ")
                .replace(" CS ", " Casa ")
                .replace("?", " ")
                .replace(" AC ", " Avenida calle ")
                .replace(" AK ", " Avenida carrera ")
                .replace(" VT ", " Variante ")
                .replace(" KM ", " Kilometro ")
                .replace(" OF ", " Oficina ")
                .replace(" PQ ", " Parque ")
                .replace(" PR ", " Porteria ")
                .replace(" PI ", " Piso ")
                .replace(" SO ", " Sotano ")
                .replace(" VI ", " Via ")
                .replace(" HCD ", " Hacienda ")
                .replace(" SC ", " Sector ")
                .replace(" LC ", " Local ")
                .replace(" FI ", " Finca ")
                .replace(" PU ", " Puesto ")
                .replace(" CE ", " Centro comercial ")
                .replace(" RP ", " Glorieta ")
                .replace(" ET ", " Etapa ");
    }


    // Method to speak a confirmation for connecting
    public void speakConnecting() {
        String confirmationMessage = AppConfig.lastSmsText +
                "Conexión en progreso, recuerda siempre ser amable y brindar una excelente atención.";
        tts.speak(confirmationMessage.toLowerCase(), TextToSpeech.QUEUE_ADD, null);
    }

    // Method to notify the driver that the customer has cancelled the service
    public void speakCancelled() {
        String message = AppConfig.lastSmsText + "Lo sentimos el cliente ha cancelado el servicio";
        tts.speak(message.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null, null);
    }

    // Method to speak good news
    public void speakGoodNews() {
        String goodNews = "Que buena noticia. Acelera. vamos por el cliente!";
        tts.speak(goodNews.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null, null);
    }

    // Method to alert the driver that an incorrect code was entered
    public void speakWrongCode() {
        String errorMessage = "Clave incorrecta, debes preguntar el código de seguridad, al pasajero";
        tts.speak(errorMessage.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null, null);
    }

    // Method to ask the driver to confirm the customer password
    public void speakConfirmCode() {
        String confirmCode = "Confirma la clave del cliente";
        tts.speak(confirmCode.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null, null);
    }

    // Method to speak passed instruction
    public void speak(CharSequence instruction) {
        String text = String.valueOf(instruction);
        tts.speak(text.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null, null);
    }

    // Method to inform the driver that the service cannot be canceled
    public void speakCannotCancel() {
        String message = "No puede ser!" + AppConfig.lastSmsText + "  No canceles el servicio, el cliente nos espera";
        tts.speak(message.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null, null);
    }

    // Method to ask the driver to call the customer
    public void speakCallCustomer() {
        // Format phone number
        String formattedPhone = AppConfig.supportEmail.substring(0, 3) + "  " +
                AppConfig.supportEmail.substring(3, 4) + "  " +
                AppConfig.supportEmail.substring(4, 6) + "  " +
                AppConfig.supportEmail.substring(6, 8) + "  " +
                AppConfig.supportEmail.substring(8, 10);

        String callMessage = AppConfig.lastSmsText + "Vamos a contactar el cliente, a tú número" + formattedPhone +
                ", Recuerda, Está prohibido llamar al usuario para cancelar el servicio";
        tts.speak(callMessage.toLowerCase(), TextToSpeech.QUEUE_ADD, null);
    }

    // Method to remind the driver that they need to hurry
    public void speakHurry() {
        String hurryMessage = AppConfig.lastSmsText + "por favor lleguemos lo antes posible, Gracias";
        tts.speak(hurryMessage.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null, null);
    }

    // Method to remind the driver to pick up the customer
    public void speakPickUpReminder() {
        String pickUpMessage = AppConfig.lastSmsText + "es importante recoger al cliente, lo mas pronto posible, Gracias";
        tts.speak(pickUpMessage.toLowerCase(), TextToSpeech.QUEUE_FLUSH, null, null);
    }

    public void showCallConfirmDialog() {
        // Create an AlertDialog.Builder instance
        AlertDialog.Builder alrt = new AlertDialog.Builder(this);

        // Set the dialog to be non-cancelable by the user
        alrt.setCancelable(false);

        // Set the dialog title
        alrt.setTitle("¿Solicitar llamada telefónica al usuario?");

        // Speak the instruction for driver to call the user
        speakCallCustomer();

        // Set the positive button action for initiating the call
        alrt.setPositiveButton("SI, Llamar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Request the call to the passenger
                postStatus("comunicartaxipasajero", "");

                speakConnecting(); // Speak a confirmation for connecting
                dialog.cancel(); // Close the dialog
            }
        });

        // Set the negative button action for canceling the dialog
        alrt.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Display the dialog
        alrt.show();
    }


    // Method to hide the new message GIF
    public void hideLoading() {
        ((GifImageView) findViewById(R.id.androidGif)).setVisibility(View.GONE);
    }

    // Method to show the new message GIF
    public void showLoading() {
        ((GifImageView) findViewById(R.id.androidGif)).setVisibility(View.VISIBLE);
    }


    public void observeWork(UUID workId) {
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(workId)
                .observe(this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        handleWorkInfo(workInfo);
                    }

                    // Handle the WorkInfo once the work is finished
                    public void handleWorkInfo(WorkInfo workInfo) {
                        if (workInfo == null || !workInfo.getState().isFinished()) {
                            return;
                        }
                        handleWorkState(workInfo);  // Call the method to handle the state
                    }
                });
    }

    // Method to post status to the API
    public void postStatus(String typeWS, String msg) {
        if (isNetworkAvailable()) {
            // Show loading dialog
            progressDialog = LoadingDialog.newInstance();
            progressDialog.show(getSupportFragmentManager(), "progress");

            // Create Data object for work request
            Data postData = new Data.Builder()
                    .putString("TipoPost", typeWS)
                    .putString("id", AppConfig.serviceId)
                    .putString("time", AppConfig.promoCode)
                    .putString("msg", msg)
                    .build();

            // Enqueue the background work for posting data
            OneTimeWorkRequest postDataWork = new OneTimeWorkRequest.Builder(WebServicePostWM.class)
                    .setInputData(postData)
                    .build();

            WorkManager.getInstance(this).enqueue(postDataWork);

            // Observe work status
            observeWork(postDataWork.getId());
        } else {
            // Notify user of network issue
            Toast.makeText(getApplicationContext(), "Por favor revise su conexión a INTERNET", Toast.LENGTH_SHORT).show();
        }
    }

    // Method to hide the button
    public void hideCallButton() {
        ((Button) findViewById(R.id.b3)).setVisibility(View.GONE);
    }

    // Method to set the icon representing the selected service
    public void setServiceIcon() {
        ImageView cardImageView = (ImageView) findViewById(R.id.imgservselected);
        TextView textView = (TextView) findViewById(R.id.d3x);

        if (AppConfig.serviceType != null) {
            switch (AppConfig.serviceType) {
                case "svcables":
                    textView.setText(R.string.Svcables);
                    cardImageView.setBackgroundResource(R.drawable.cables);
                    break;
                case "svaire":
                    textView.setText(R.string.SvAire);
                    cardImageView.setBackgroundResource(R.drawable.aire);
                    break;
                case "svbaul":
                    textView.setText(R.string.Svbaul);
                    cardImageView.setBackgroundResource(R.drawable.baul);
                    break;
                case "svbici":
                    textView.setText(R.string.Svbici);
                    cardImageView.setBackgroundResource(R.drawable.bici);
                    break;
                case "svcamnt":
                    textView.setText(R.string.Svamnt);
                    cardImageView.setBackgroundResource(R.drawable.svanimal);
                    break;
                case "svdomic":
                    textView.setText(R.string.Svdomic);
                    cardImageView.setBackgroundResource(R.drawable.domi);
                    break;
                case "svlujo":
                    textView.setText(R.string.Svlujo);
                    cardImageView.setBackgroundResource(R.drawable.svlujo);
                    break;
                case "svmasct":
                    textView.setText(R.string.Svmasct);
                    cardImageView.setBackgroundResource(R.drawable.svlujo3);
                    break;
                case "svnormal":
                    textView.setText(R.string.Svnormal);
                    cardImageView.setBackgroundResource(R.drawable.svsobre);
                    break;
                case "svprotector":
                    textView.setText(R.string.Svprotector);
                    cardImageView.setBackgroundResource(R.drawable.svprotector);
                    break;
                case "svsillar":
                    textView.setText(R.string.Svsillar);
                    cardImageView.setBackgroundResource(R.drawable.chaimg);
                    break;
                case "svsinrec":
                    textView.setText(R.string.Svsinrec);
                    cardImageView.setBackgroundResource(R.drawable.cimg);
                    break;
                case "svpagovir":
                    textView.setText(R.string.Svpagovir);
                    cardImageView.setBackgroundResource(R.drawable.svpagovir);
                    break;
                case "svvale":
                    textView.setText(R.string.Svvale);
                    cardImageView.setBackgroundResource(R.drawable.svvale);
                    break;
            }
        }
    }

    // Method to mark the passenger as picked up
    public void markPassengerPicked() {
        // Get the Chronometer view by its ID
        Chronometer tMtr = (Chronometer) findViewById(R.id.chronometer);

        // Stop the chronometer
        tMtr.stop();

        // Calculate elapsed time in seconds
        DecimalFormat df = new DecimalFormat("0");
        AppConfig.promoCode = String.valueOf(df.format((SystemClock.elapsedRealtime() - tMtr.getBase()) / 1000));

        // Post the status to the server
        postStatus("pasajerorecogido", "");
    }

    // Method to show the cancellation dialog for the driver
    public void showCancelledDialog() {
        speakCancelled();

        AlertDialog.Builder alrt = new AlertDialog.Builder(this);

        alrt.setCancelable(false);
        alrt.setTitle("Servicio Cancelado");
        alrt.setMessage(AppConfig.cancelMessage);

        alrt.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppConfig.serviceCancelled = false;

                // Acknowledge the cancellation
                postStatus("cancelarack", "");

                AppConfig.tripInProgress = false;
                finish();
            }
        });

        alrt.show();
    }

    @Override
    public void onBackPressed() {
        // Prevent the driver from freely using the back button (though some devices might not support disabling it)
    }


    public void ButtonClickMapa(View btnClick) {
        try {
            // Construir la URL para la navegación de Waze
            String url = "https://waze.com/ul?ll=" + AppConfig.driverComment + "," + AppConfig.fareEstimate + "&navigate=yes";

            // Crear la intención para abrir Waze
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.waze");  // Asegurarse de que se abra la app de Waze

            // Iniciar la actividad (abrir Waze)
            startActivity(intent);

        } catch (ActivityNotFoundException ex) {
            // Si Waze no está instalado, usar Google Maps como alternativa
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + AppConfig.driverComment + "," + AppConfig.fareEstimate);

            // Crear la intención para abrir Google Maps
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");

            // Verificar si Google Maps está disponible en el dispositivo
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            } else {
                // Si ni Waze ni Google Maps están instalados, abrir Waze en Play Store
                Intent tt = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                startActivity(tt);
            }
        }
    }


    public void Clicknotifynewmessage(View btnclick) {

        hideLoading();
        AppConfig.alarmActive = false;

        Intent intent = new Intent(this, Inbox.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    // Método para confirmar la clave del cliente
    public void DialogoConfirmarClave(View btnclick) {
        // Deshabilitar el botón para evitar clics múltiples mientras se procesa
        btnclick.setEnabled(false);

        // Calcular la distancia entre la ubicación actual y el destino
        double distance = DistanceCalculator.calculateDistance(
                AppConfig.originLatitude,
                AppConfig.originLongitude,
                Double.parseDouble(AppConfig.driverComment),
                Double.parseDouble(AppConfig.fareEstimate)
        );

        // Comprobar si el conductor está dentro del rango permitido
        if (distance <= radius) {
            // Si el pago es a través de la app
            if (AppConfig.destinationAddress.equals("APP")) {
                speakConfirmCode();  // Indicar al conductor que confirme la clave

                // Crear el cuadro de diálogo con las opciones de clave
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                List<String> items = Arrays.asList(
                        AppConfig.homeAddress,
                        AppConfig.workAddress,
                        AppConfig.paymentMethod,
                        AppConfig.emergencyContact);

                Collections.shuffle(items);  // Mezclar las opciones de clave
                final CharSequence[] options = items.toArray(new CharSequence[items.size()]);

                builder.setTitle("CONFIRMAR CLAVE DEL CLIENTE")
                        .setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int pos) {
                                // Verificar si la clave elegida es la del cliente
                                AppConfig.profileImageUrl = String.valueOf(options[pos]);
                                if (AppConfig.profileImageUrl.equals(AppConfig.paymentMethod)) {
                                    markPassengerPicked();  // Marcar al pasajero como recogido
                                } else {
                                    speakWrongCode();  // Informar al conductor que la clave es incorrecta
                                    Toast.makeText(AssignedService.this, "CLAVE INCORRECTA " + AppConfig.profileImageUrl, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                // Mostrar el cuadro de diálogo
                builder.show();
            } else {
                // Si el pago no se hace por la app, marcar directamente al pasajero como recogido
                markPassengerPicked();
            }
        } else {
            // Si el conductor no está cerca del destino
            speak("No estamos cerca de la dirección, verifica tu ubicación.");
            Toast.makeText(this, "No estamos cerca de la dirección, verifica tu ubicación.", Toast.LENGTH_LONG).show();
        }

        new Handler().postDelayed(() -> enableView(btnclick), 2000);
    }

    // Método para reportar al cliente
    public void DialogoReportarCliente(View btnclick) {
        // Deshabilitar el botón para evitar clics múltiples mientras se procesa
        btnclick.setEnabled(false);

        androidx.appcompat.app.AlertDialog.Builder alrt = new androidx.appcompat.app.AlertDialog.Builder(this);

        final CharSequence[] options = {"INSITU", "CALLPASS", "SEFUE"};
        final CharSequence[] messages = {
                "Se informó que hemos llegado, esperemos unos minutos al cliente.",
                "Se informó que tenemos un problema con la dirección. un momento por favor.",
                "Cliente Se Fue", "Vamos a contactar al cliente. un momento por favor.",
                "No estamos cerca de la dirección. Vamos, el cliente nos esta esperando."
        };

        final CharSequence[] items = {"Estoy al Frente", "Solicitar llamada telefónica al usuario", "Cliente Se Fue"};

        alrt.setTitle("INFORMAR SITUACIÓN").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {
                if (pos == 1) {
                    showCallConfirmDialog();  // Mostrar diálogo para confirmar llamada
                } else {
                    Chronometer tMtr = (Chronometer) findViewById(R.id.chronometer);
                    AppConfig.lastPingTime = SystemClock.elapsedRealtime() - tMtr.getBase();
                    postStatus("infopasajero", options[pos].toString());  // Enviar la información al servidor

                    double distance = DistanceCalculator.calculateDistance(
                            AppConfig.originLatitude,
                            AppConfig.originLongitude,
                            Double.parseDouble(AppConfig.driverComment),
                            Double.parseDouble(AppConfig.fareEstimate));

                    if (distance <= radius) {
                        // Si el conductor está cerca del destino
                        if (AppConfig.lastPingTime >= AppConfig.maxDistance || pos != 2) {
                            speak(messages[pos]);  // Informar por voz
                            AppConfig.mapReady = true;
                        } else {
                            speak(messages[3]);  // Aún no ha pasado el tiempo mínimo de espera
                            Toast.makeText(getApplicationContext(), messages[3], Toast.LENGTH_SHORT).show();
                            AppConfig.mapReady = false;
                        }
                    } else {
                        speak(messages[4]);  // Si está fuera del rango, informar al conductor
                        Toast.makeText(getApplicationContext(), messages[4], Toast.LENGTH_SHORT).show();
                        AppConfig.mapReady = false;
                    }
                }
            }
        });

        alrt.show();
        new Handler().postDelayed(() -> enableReportView(btnclick), 2000);  // Habilitar el botón nuevamente después de 2 segundos
    }

    // Método para reportar un problema
    public void DialogoReportarProblema(View v) {
        speakCannotCancel();  // Pedir por voz que no se cancele el servicio

        androidx.appcompat.app.AlertDialog.Builder alrt = new androidx.appcompat.app.AlertDialog.Builder(this);

        final CharSequence[] options = {"VARADO", "ACCIDENTE", "NOCUMPLO"};
        final CharSequence[] items = {"VARADO", "ACCIDENTE", "NO PUEDO CUMPLIR"};

        alrt.setTitle("¿CANCELAR SERVICIO?")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        postStatus("problema", options[pos].toString());  // Enviar el estado del problema al servidor
                    }
                });

        alrt.setNegativeButton("NO,fue un error", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                speakGoodNews();  // Informar que la cancelación fue un error
            }
        });

        alrt.show();
    }


    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "cancelarack")) {
                if (AppConfig.serviceId != null && AppConfig.cancelledServiceId != null) {
                    if (AppConfig.serviceId.equals(AppConfig.cancelledServiceId)) {
                        // The assigned service was cancelled
                        showCancelledDialog();
                    }
                }
            } else if (Objects.equals(intent.getAction(), "newmessage")) {
                showLoading();

                tts.speak(AppConfig.inboxTitle.toLowerCase(), TextToSpeech.QUEUE_ADD, null);
            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(AppConfig.termsAcceptedFlag ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setContentView(R.layout.activity_assigned_service);

        // Initialize the toolbar
        Toolbar toolbar = findViewById(R.id.app);
        toolbar.setBackgroundColor(Color.parseColor("#282828"));
        toolbar.setTitle(R.string.app_controldespacho);
        setSupportActionBar(toolbar);

        // Initialize the pickup button
        actionButton = findViewById(R.id.b1);

        // Set service address details
        TextView serviceAddressTextView = (TextView) findViewById(R.id.d3);
        String etaText = AppConfig.etaText;

        if (etaText != null && !etaText.isEmpty()) {
            AppConfig.etaText = AppConfig.etaText.replaceAll("[*&#@_~`-]", "");
        }

        serviceAddressTextView.setText(AppConfig.etaText);
        TextView serviceDetailsTextView = (TextView) findViewById(R.id.d31);
        serviceDetailsTextView.setText(AppConfig.serviceTip);
        preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // Set navigation bar color
        getWindow().setNavigationBarColor(getResources().getColor(R.color.bar));

        // Configure the WebView that shows the address
        WebView serviceEmailWebView = (WebView) findViewById(R.id.d32);
        WebSettings webSettings = serviceEmailWebView.getSettings();
        webSettings.setDefaultFontSize(40);
        webSettings.setBuiltInZoomControls(true);
        serviceEmailWebView.setBackgroundColor(Color.parseColor("#303030"));

        // Initialize intent filter for broadcast receivers
        intentFilter = new IntentFilter();
        intentFilter.addAction("newmessage");
        intentFilter.addAction("cancelarack");

        // Initialize text-to-speech
        tts = new TextToSpeech(this, this);

        Chronometer tMtr = (Chronometer) findViewById(R.id.chronometer);
        // Set the chronometer start time and start it
        tMtr.setBase(SystemClock.elapsedRealtime());
        tMtr.start();

        // Generate random unique confirmation codes
        generateConfirmationCodes();

        // Prepare expanded address
        String expandedAddress = expandAddress(
                AppConfig.userEmail + " " + AppConfig.userPhone + " " + AppConfig.serverHost + " " + AppConfig.serverPort, false);
        String htmlContent = buildHtml(TextUtils.htmlEncode(String.valueOf(AppConfig.servicePlace)), TextUtils.htmlEncode(expandedAddress));

        // Load the HTML content into the WebView
        serviceEmailWebView.getSettings().setDefaultTextEncodingName("utf-8");
        serviceEmailWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);

        // Set the icon for the selected service type
        setServiceIcon();

        // Push-to-talk button for Zello
        Button cvbtn = (Button) findViewById(R.id.b6);
        cvbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Broadcast to manage keypress event for radios
                    Intent intent = new Intent("com.zello.ptt.down");
                    intent.putExtra("com.zello.stayHidden", true);
                    sendBroadcast(intent);

                    // Resize button image on press
                    Button cvbtn = (Button) findViewById(R.id.b6);
                    if (cvbtn != null) {
                        ViewGroup.LayoutParams params = cvbtn.getLayoutParams();
                        params.width = (int) getResources().getDimension(R.dimen.btn1widthfloat);
                        params.height = (int) getResources().getDimension(R.dimen.btn1widthfloat);
                        cvbtn.setLayoutParams(params);

                        // Pressed icon
                        cvbtn.setBackgroundResource(R.drawable.magcam);
                    }
                    return true; // Event handled
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Broadcast to manage keypress event for radios
                    Intent intent1 = new Intent("com.zello.ptt.up");
                    intent1.putExtra("com.zello.stayHidden", true);
                    sendBroadcast(intent1);

                    // Resize button image back to normal on release
                    Button cvbtn = (Button) findViewById(R.id.b6);
                    if (cvbtn != null) {
                        ViewGroup.LayoutParams params = cvbtn.getLayoutParams();
                        params.width = (int) getResources().getDimension(R.dimen.btn2widthfloat);
                        params.height = (int) getResources().getDimension(R.dimen.btn2widthfloat);
                        cvbtn.setLayoutParams(params);

                        // Released icon
                        cvbtn.setBackgroundResource(R.drawable.mic);
                    }
                    return true; // Event handled
                }
                return true; // Event handled
            }
        });

        // Start countdown timer
        countDowntmr = new CountDownTimer(1500000, AppConfig.minGpsAccuracy * 1000) {
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished <= 1264000 && millisUntilFinished > 1020000) {
                    speakHurry();
                } else if (millisUntilFinished <= 1040000) {
                    speakPickUpReminder();
                } else if (millisUntilFinished <= 1500000 - AppConfig.requestTimeout) {
                    hideCallButton();
                }
            }

            public void onFinish() {
                // Nothing to do when the countdown ends
            }
        }.start();
    }



    protected void onDestroy() {
        // When Activity is destroyed, stop and shutdown tts, and the countdown that speaks with it
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        countDowntmr.cancel();
        super.onDestroy();
    }


    @Override
    public void onInit(int i) {
        if (i == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                if (AppConfig.serviceCancelled)
                    speakCancelled();
                else {
                    String finalAddress = expandAddress("Muy Bien! Vamos para :" + AppConfig.userEmail + " " + AppConfig.userPhone + " " + AppConfig.serverHost + " " + AppConfig.serverPort + "en el sector " + AppConfig.servicePlace, true);
                    tts.speak(finalAddress.toLowerCase(), TextToSpeech.QUEUE_ADD, null);
                }
            }
        }
    }



    protected void onPause() {
        super.onPause();
        // Unregister broadcast receiver
        unregisterReceiver(receiver);
    }


    protected void onResume() {
        super.onResume();

        // Register the broadcast receiver
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
             registerReceiver(receiver, intentFilter);
         } else {
            ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
         }


        // Show the new message indicator if a message is pending
        if (AppConfig.alarmActive) {
            showLoading();
        } else {
            hideLoading();
        }

        // Show the cancellation dialog if this service was cancelled
        if (AppConfig.serviceCancelled) {
            if (AppConfig.serviceId != null && AppConfig.cancelledServiceId != null) {
                if (AppConfig.serviceId.equals(AppConfig.cancelledServiceId)) {
                    showCancelledDialog();
                }
            }
        }


        if (preferences.getBoolean("status_zello", true)) {
            Button b6 = (Button) findViewById(R.id.b6);
            b6.setVisibility(View.VISIBLE);
        } else {
            Button b6 = (Button) findViewById(R.id.b6);
            b6.setVisibility(View.GONE);
        }


        // Disable the pickup button if the payment is not through the app, there is a user phone and GPS is not enabled
        if (AppConfig.destinationAddress.equals("APP") || !AppConfig.userPhone.equals("") || AppConfig.gpsEnabled) {
            if (actionButton != null) {
                actionButton.setEnabled(true);
                radius = AppConfig.appDistanceLimit;
            }
        } else {
            if (actionButton != null) {
                actionButton.setEnabled(false);
                radius = AppConfig.retryDelay;
            }
        }

        AppConfig.tripInProgress = true;
        }


}
