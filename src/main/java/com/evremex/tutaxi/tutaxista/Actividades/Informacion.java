/*
 * Shows a static information screen whose only dynamic step is writing a hard-coded version string
 * into the textoVersion label. Orientation follows AppConfig.termsAcceptedFlag, portrait when it
 * is set and landscape otherwise, and the toolbar's up arrow runs the normal back handling.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evremex.tutaxi.tutaxista.R;

import constants.AppConfig;

public class Informacion extends AppCompatActivity {
    TextView versionText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.termsAcceptedFlag) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }


        setContentView(R.layout.activity_info);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_greeting);
        setSupportActionBar(mToolbar);
        versionText = (TextView) findViewById(R.id.textoVersion);
        // The version text is a literal in the code, not read from the build, so it has to be
        // changed here by hand.
        versionText.setText("11.11.75");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Navigation taps call onBackPressed, giving the same result as the system back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("%%%%%","se oprimio boton atras");
                onBackPressed();
            }
        });

    }

}
