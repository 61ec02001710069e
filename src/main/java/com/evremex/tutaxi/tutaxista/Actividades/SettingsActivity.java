/*
 * Settings screen built from preferencesconfiguracion that keeps the overlay checkbox in step with
 * AppConfig.overlayAllowed. Choosing an alert tone plays it once as a sample. Toggling the overlay
 * checkbox opens the system overlay-permission screen; its result, identified by request code
 * 1234, updates overlayAllowed and workInBackground, writes the checkbox value back and closes
 * this activity.
 */
package com.evremex.tutaxi.tutaxista.Actividades;

import constants.AppConfig;
import constants.SoundPlayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evremex.tutaxi.tutaxista.R;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Key of the overlay checkbox, compared in onSharedPreferenceChanged and written in
     * initPreferences and onActivityResult.
     */
    public static String OVERLAY_KEY = "status_superposicion";
    SoundPlayer tonePlayer;

    SharedPreferences.Editor editor;
    public String selectedTone;
    private SharedPreferences preferences;

    /**
     * Must run before addPreferencesFromResource so the overlay checkbox shows overlayAllowed. It
     * also runs before onResume registers the listener, so this write does not open the permission
     * screen.
     */
    private void initPreferences() {
        PreferenceManager.setDefaultValues(this, R.xml.preferencesconfiguracion, false);

        // Inicializar los campos con los valores actuales
        editor = this.preferences.edit();
        this.editor.putBoolean(OVERLAY_KEY, AppConfig.overlayAllowed);
        this.editor.apply();
    }

    /**
     * A new SoundPlayer is created on each call. The stored value picks the raw resource: with
     * nothing stored it falls back to tone_iphone, "mute" plays nothing, and any other value is
     * only logged.
     */
    private void playSelectedTone() {
        tonePlayer = new SoundPlayer();
        selectedTone = this.preferences.getString("status_tone_oferta", "tone_iphone");

        // Reproducir el archivo de audio correspondiente según el tono seleccionado
        switch (selectedTone) {
            case "tone_iphone":
                tonePlayer.play(this, R.raw.tone_iphone);
                break;
            case "tone_iphone2":
                tonePlayer.play(this, R.raw.tone_iphone2);
                break;
            case "tone_iphone3":
                tonePlayer.play(this, R.raw.tone_iphone3);
                break;
            case "tone_iphone4":
                tonePlayer.play(this, R.raw.tone_iphone4);
                break;
            case "tone_iphone5":
                tonePlayer.play(this, R.raw.tone_iphone5);
                break;
            case "tone_iphone6":
                tonePlayer.play(this, R.raw.tone_iphone6);
                break;
            case "mute":
                break;
            default:
                Log.e("AudioPlayer", "Error: Tono no encontrado.");
                break;
        }
    }

    /**
     * Only request code 1234, the one used in onSharedPreferenceChanged, is handled, and the
     * activity finishes after it whatever the outcome. The listener is unregistered while the
     * permission screen is in front, so the writes here do not open that screen again.
     */
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1234) {
            if (android.provider.Settings.canDrawOverlays(this)) {
                // If permission is granted but driverCity matches none of these five values,
                // nothing is stored, and the checkbox keeps the state the user toggled.
                if (AppConfig.driverCity.equals(AppConfig.rideNotes) ||
                        AppConfig.driverCity.equals(AppConfig.routeSummary) ||
                        AppConfig.driverCity.equals(AppConfig.routeDistance) ||
                        AppConfig.driverCity.equals(AppConfig.routeDuration) ||
                        AppConfig.driverCity.equals(AppConfig.rideCategory)) {
                    AppConfig.overlayAllowed = true;
                    AppConfig.workInBackground = true;

                    this.editor = this.preferences.edit();
                    this.editor.putBoolean(OVERLAY_KEY, AppConfig.overlayAllowed);
                    this.editor.apply();
                }
            } else {
                // Without permission both flags are cleared and the checkbox is stored as off,
                // whatever the user selected.
                AppConfig.overlayAllowed = false;
                AppConfig.workInBackground = false;

                this.editor = this.preferences.edit();
                this.editor.putBoolean(OVERLAY_KEY, AppConfig.overlayAllowed);
                this.editor.apply();
            }

            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initPreferences, which edits it.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        initPreferences();
        addPreferencesFromResource(R.xml.preferencesconfiguracion);

        // Cambiar color de la barra de navegación
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavigationBar));

        boolean isZelloChecked = this.preferences.getBoolean("status_zello", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Any change of the overlay key, on or off, opens the permission screen. A null key makes
     * equals throw; that, like a missing settings activity for the intent, is caught and only
     * printed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if (key.equals("status_tone_oferta")) {
                playSelectedTone();
            }

            if (key.equals(OVERLAY_KEY)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1234);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
