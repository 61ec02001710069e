/*
 * Shows the vehicle and payment details held in AppConfig, and a picture decoded from the Base64
 * text in AppConfig.bonusCode. Screen orientation is chosen from termsAcceptedFlag before the
 * layout is set, and the toolbar's up arrow goes back.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evremex.tutaxi.tutaxista.R;

import constants.AppConfig;

public class Taxi extends AppCompatActivity {

    /**
     * A null AppConfig value leaves its TextView empty, except in txtMovil, where joining strings
     * turns a null into the text "null".
     */
    private void populateFields() {

        // Set user info in a clean way
        ((TextView) findViewById(R.id.txtPlaca)).setText(AppConfig.lastRatingComment);
        ((TextView) findViewById(R.id.txtMovil)).setText(AppConfig.lastPaymentId + "  / " + AppConfig.paymentToken);
        ((TextView) findViewById(R.id.txtCardDigits)).setText(AppConfig.cardLastDigits);
        ((TextView) findViewById(R.id.txtCardHolder)).setText(AppConfig.cardHolder);

        ((TextView) findViewById(R.id.txtCiudad)).setText(AppConfig.driverCity);
        ((RatingBar) findViewById(R.id.ratingTaxi)).setRating((float) AppConfig.maxRating);

        // Imagen codificada en Base64
        Bitmap decodedImage = decodeBase64Image(AppConfig.bonusCode);

        // Establecer la imagen decodificada en el ImageView
        ImageView radioCard = findViewById(R.id.radioCard);
        // If bonusCode does not hold an image, decodeBase64Image returns null and
        // setImageBitmap(null) leaves the view with no image.
        radioCard.setImageBitmap(decodedImage);

    }

    /**
     * base64String must be non-null. Invalid Base64 makes Base64.decode throw
     * IllegalArgumentException, while valid Base64 that is not an image makes decodeByteArray
     * return null. DEFAULT accepts padding and line breaks in the input.
     */
    public static Bitmap decodeBase64Image(String base64String) {
        byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.termsAcceptedFlag) {
            // Orientación vertical según el sensor
            setRequestedOrientation(7);
        } else {
            // Orientación horizontal según el sensor
            setRequestedOrientation(6);
        }
        setContentView(R.layout.activity_taxista);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //SE OCULTA LA BARRA DE ESTADO DE LA PARTE SUPERIOR
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // CAMBIO DE COLOR AA LA BARRA DE NAVEGACIÓN
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavigationBar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("%%%%%","se oprimio boton atras");
                onBackPressed();
            }
        });
        // Must follow setContentView, since it looks up views by id.
        populateFields();
    }

    public void prueba(View v) {

    }
}
