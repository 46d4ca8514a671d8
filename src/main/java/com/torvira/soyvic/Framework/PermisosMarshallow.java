/*
 * Handles runtime permissions on API 23 and above. checkAndRequestPermissions fills
 * listPermissionsNeeded with any of read storage, write storage, camera and call phone that are
 * not yet granted. ASK_permiso then shows a dialog whose buttons either request that list or open
 * the app's settings. It returns right away, before the user answers, and the request result goes
 * to the activity under REQUEST_ID_MULTIPLE_PERMISSIONS.
 */
package com.torvira.soyvic.Framework;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PermisosMarshallow {

    public final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    Activity activity;

    public PermisosMarshallow( Activity activity) {
        this.activity = activity;
    }

    /**
     * The list is refilled by each check and is read only when Ok is clicked, so it holds whatever
     * the latest check found.
     */
    List<String> listPermissionsNeeded = new ArrayList<>();

    private boolean checkAndRequestPermissions() {
        listPermissionsNeeded.clear();

        int locationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

        int readExternalStorage = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        int writeExternalStorage = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
       if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        int callPhonepermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
        if (callPhonepermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }

        // Returns true when at least one of the four permissions is still missing.
        return !listPermissionsNeeded.isEmpty();
    }

    /**
     * Returns false below API 23 or when everything is granted, and shows no dialog in those
     * cases; it returns true only when a dialog was shown.
     */
    public boolean ASK_permiso(String Mensaje)
    {
        boolean res = false;
        if (IsMarshmallow())
        {
            res = checkAndRequestPermissions();

            if (res) {

                AlertDialog.Builder Dialogo = new AlertDialog.Builder(activity);
                Dialogo.setTitle("Permisos");
                // The dialog cannot be dismissed by back or an outside tap, so one of its buttons
                // must be used.
                Dialogo.setMessage("AVISO").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                    }
                });

                // This second setMessage replaces "AVISO", so the dialog shows Mensaje.
                Dialogo.setMessage(Mensaje).setCancelable(false).setNeutralButton("Ir a ajustes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent i = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(i);
                        // The activity finishes once settings are opened, so it is not left
                        // running without the permissions.
                        activity.finish();

                    }
                });

                Dialogo.create().show();
            }
        }
        return res;
    }


    private void startPermisos(String permission) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }

    public boolean IsMarshmallow()
    {
        // Runtime permission checks apply only from API 23 (M) on.
        return  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    public boolean Permitido(String permiso)
    {
        // True only when the permission is granted now; it requests nothing.
        return (ContextCompat.checkSelfPermission(activity, permiso) == PackageManager.PERMISSION_GRANTED);
    }
}
