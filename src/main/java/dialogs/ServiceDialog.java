/*
 * Builds a non-cancelable accept or reject dialog for the current offer from AppConfig fields.
 * AppConfig.serviceRunning stays true while the dialog exists and is cleared when it is dismissed.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import constants.AppConfig;

/**
 * The offered service: place (servicePlace), type (serviceType) and tip (serviceTip). Accepting or
 * rejecting sends "aceptarsrv" / "rechazarsrv" to MainActivityPrincipal, which posts it.
 */
public class ServiceDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside taps do nothing; only the two buttons close the dialog.
        setCancelable(false);
        AppConfig.serviceRunning = true;
        // serviceType is looked up as the name of a string resource. getIdentifier returns 0 when
        // no such resource exists, and the raw serviceType is then shown as it is.
        int typeId = getResources().getIdentifier(String.valueOf(AppConfig.serviceType), "string", requireContext().getPackageName());
        String type = typeId != 0 ? getString(typeId) : AppConfig.serviceType;
        return new AlertDialog.Builder(requireContext())
                .setTitle("Servicio en: " + AppConfig.servicePlace)
                .setMessage(type + "\n" + AppConfig.serviceTip)
                .setPositiveButton("ACEPTAR", (dialog, which) -> send("aceptarsrv"))
                .setNegativeButton("RECHAZAR", (dialog, which) -> send("rechazarsrv"))
                .create();
    }

    private void send(String action) {
        requireContext().sendBroadcast(new Intent(action).setPackage(requireContext().getPackageName()));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        AppConfig.serviceRunning = false;
    }
}
