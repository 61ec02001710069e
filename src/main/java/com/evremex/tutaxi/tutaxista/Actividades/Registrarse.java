/*
 * Shows a registration form inside a WebView under a toolbar whose up arrow closes the screen. The
 * page is loaded once in onCreate from a fixed URL, with JavaScript enabled.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evremex.tutaxi.tutaxista.R;

public class Registrarse extends AppCompatActivity {
    View contentView = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.e("############", "finalizo Registro");
        // Back always leaves the screen; it does not step back through pages visited in the
        // WebView.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrarse);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //SE OCULTA LA BARRA DE ESTADO DE LA PARTE SUPERIOR
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // CAMBIO DE COLOR AA LA BARRA DE NAVEGACIÓN
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavigationBar));

        WebView myWebView = findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps pages that the form opens inside this WebView instead of
        // handing them to an external browser.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.loadUrl("https://docs.google.com/forms/d/e/YOUR_FORM_ID/viewform");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("%%%%%","se oprimio boton atras");
                // Routes the up arrow through onBackPressed, so both ways out log and finish the
                // same way.
                onBackPressed();
            }
        });

    }
}
