/*
 * Shows a dialog that back or an outside touch cannot dismiss, asking whether to go on without
 * notifications. Continuar withdraws OneSignal user consent, stores "1" through
 * UserLog.setNotifica, opens Main and finishes the calling activity; Cancelar only closes the
 * dialog.
 */
package com.torvira.soyvic.JRH_Tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.torvira.soyvic.Framework.UserLog;
import com.torvira.soyvic.Main;
import com.onesignal.OneSignal;

public class Alertas {
    public static void PermisosNotificacion(final Activity miactividad){
        final AlertDialog alertDialog = new AlertDialog.Builder(miactividad).create();
        alertDialog.setTitle("Permiso de Notificaciones");
        alertDialog.setMessage("Si no acepas no podrás recibir notificaciones en la aplicación, pero aun así la podrás usar, deseas continuar?");
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Continuar",
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                OneSignal.provideUserConsent(false);
                new UserLog(miactividad).setNotifica("1");
                Intent mainIntent = new Intent(miactividad, Main.class);
                // CLEAR_TOP closes any activities above an existing Main in the task, so the back
                // stack does not grow.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                miactividad.startActivity(mainIntent);
                miactividad.finish();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
        alertDialog.show();
    }
}
