/*
 * Shows a fullscreen screen built from the website_layout layout; the class only sets up the
 * toolbar, the window flags and the navigation bar colour, and the toolbar's up arrow closes the
 * screen.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evremex.tutaxi.tutaxista.R;

public class Bahia extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.website_layout);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_greeting);
        setSupportActionBar(mToolbar);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's navigation icon is handled here instead of through onOptionsItemSelected,
        // so tapping it runs the same back handling as the system back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("%%%%%","se oprimio boton atras");
                onBackPressed();
            }
        });

    }

}
