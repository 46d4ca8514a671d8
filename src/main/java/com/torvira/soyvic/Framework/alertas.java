/*
 * Shows a modal prompt about downloading a survey video, with Descargar and Ahora no buttons.
 */
package com.torvira.soyvic.Framework;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class alertas {
    /**
     * Builds and shows the dialog at once, so it needs a live Activity and the UI thread.
     */
    public static void descargar(Activity activity){

        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

// Setting Dialog Title
        alertDialog.setTitle("Descarga de video");

// Setting Dialog Message
        alertDialog.setMessage("La encuesta tiene un video que necesita descargar.");

        // Back presses and outside taps are both blocked, so only the two buttons close the
        // dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

// Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Descargar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Ahora no just closes the prompt.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ahora no", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

// Showing Alert Message
        alertDialog.show();


    }
}
