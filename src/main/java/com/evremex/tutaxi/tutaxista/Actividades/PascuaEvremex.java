/*
 * Shows the preference screen defined by preferencesuario, and keeps the activity registered as a
 * change listener on the default SharedPreferences only while it is resumed, from onResume to
 * onPause. The change callback does nothing, so edits are only stored by the preference framework.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.evremex.tutaxi.tutaxista.R;

public class PascuaEvremex extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences preferences;

    private void applyDefaultValues() {
        // With readAgain set to false, defaults are written only the first time for this file, so
        // values the user already chose are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferencesuario, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        addPreferencesFromResource(R.xml.preferencesuario);
        applyDefaultValues();

        // Cambiar color de la barra de navegación
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavigationBar));
    }

    @Override
    protected void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Aquí puedes manejar los cambios en las preferencias si lo necesitas
    }
}
