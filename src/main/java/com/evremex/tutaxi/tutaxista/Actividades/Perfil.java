package com.evremex.tutaxi.tutaxista.Actividades;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evremex.tutaxi.tutaxista.R;
import com.squareup.picasso.Picasso;

import constants.AppConfig;

import java.util.Locale;
import java.util.Random;

/**
 * Profile screen. It fills the views from AppConfig, loads a picture and speaks a greeting once
 * text-to-speech is ready.
 */
public class Perfil extends AppCompatActivity implements TextToSpeech.OnInitListener {
    ImageView profileImage;

    private static final Random RANDOM = new Random();

    private TextToSpeech textToSpeech;

    private void populateFields() {
        // Set user info in a clean way
        ((TextView) findViewById(R.id.txtNombres)).setText(AppConfig.lastSmsText);
        ((TextView) findViewById(R.id.txtEmail)).setText(AppConfig.lastEmailText);
        ((TextView) findViewById(R.id.txtSupportPhone)).setText(AppConfig.supportPhone);
        ((TextView) findViewById(R.id.txtSupportEmail)).setText(AppConfig.supportEmail);
        ((TextView) findViewById(R.id.txtTerms)).setText(AppConfig.termsUrl);
        ((RatingBar) findViewById(R.id.ratingPerfil)).setRating((float) AppConfig.minRating);
    }

    /**
     * Spoken at random by onInit and sayHello. The array must not be empty, because nextInt(0)
     * throws.
     */
    private static final String[] MESSAGES = {
            "Mucho cuidado al manejar",
            "Hoy vamos a trabajar, muy juiciosos",
            "Excelente día",
            "Recuerda siempre, una cara amable para nuestros clientes",
            "Hola, ¿cómo estás el día de hoy?",
            "En este día, millones de bendiciones para ti, y tu familia"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.termsAcceptedFlag) {
            // Orientación vertical según el sensor
            setRequestedOrientation(7);
        } else {
            // Orientación horizontal según el sensor
            setRequestedOrientation(6);
        }
        setContentView(R.layout.activity_perfil);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //SE OCULTA LA BARRA DE ESTADO DE LA PARTE SUPERIOR
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // CAMBIO DE COLOR AA LA BARRA DE NAVEGACIÓN
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavigationBar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Makes the toolbar arrow behave like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("%%%%%","se oprimio boton atras");
                onBackPressed();
            }
        });

        // cuadro de foto de usuario
        profileImage = findViewById(R.id.userImageView);

        // Inicializar el TextToSpeech
        textToSpeech = new TextToSpeech(this, this);

        // This has to follow setContentView, or findViewById finds no views. The image URL below
        // is protocol, domain and bonusText joined with nothing in between, and a
        // null part becomes the text "null".
        populateFields();
        //CON PICASSO SE CARGA UNA URL
        Picasso.get()
                .load(AppConfig.protocol + AppConfig.domain + AppConfig.bonusText)
                .into(profileImage);
    }

    /**
     * Stop ends any speech in progress and shutdown frees the engine. After this the instance
     * cannot speak again.
     */
    @Override
    public void onDestroy() {
        // No olvides liberar los recursos del TextToSpeech cuando ya no los necesites
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // This runs asynchronously some time after the constructor in onCreate, so a speak call
        // made before SUCCESS arrives does not play.
        if (status == TextToSpeech.SUCCESS) {
            // Configura el idioma predeterminado
            int result = textToSpeech.setLanguage(Locale.getDefault());

            // Both results mean the device locale cannot be spoken. The greeting is skipped and
            // only a log line is written.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TextToSpeech", "Languaje no valido.");
            } else {
                // El TTS está listo, puedes reproducir texto
                int randomIndex = RANDOM.nextInt(MESSAGES.length);
                // Example: if lastSmsText is "Ana" and index 2 is drawn, the text is "Ana
                // Excelente día". toLowerCase then makes it "ana excelente día".
                String randomName = AppConfig.lastSmsText + " " + MESSAGES[randomIndex];
                // QUEUE_ADD plays this after anything already queued instead of cutting it off.
                textToSpeech.speak(randomName.toLowerCase(), TextToSpeech.QUEUE_ADD, null);

            }
        } else {
            Log.e("TextToSpeech", "No se pudo iniciar TTS");
        }
    }

    /**
     * Returns true for every key, so every key-up counts as consumed. The back key closes the
     * screen directly here.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_HEADSETHOOK){
            Toast.makeText(getApplicationContext(),"OPRIMIO BOTON",Toast.LENGTH_SHORT).show();
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }

        return true;
    }

    /**
     * Button handler. Unlike onInit it speaks only the message, without lastSmsText in front. A
     * tap before onInit reports SUCCESS plays nothing.
     */
    public void sayHello(View v) {
        // Generar un índice aleatorio para seleccionar un mensaje aleatorio
        int randomIndex = RANDOM.nextInt(MESSAGES.length);
        String randomName = MESSAGES[randomIndex];
        textToSpeech.speak(randomName.toLowerCase(), TextToSpeech.QUEUE_ADD, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
