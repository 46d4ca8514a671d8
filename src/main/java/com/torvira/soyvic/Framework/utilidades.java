/*
 * Small helpers: a file check inside the external "systemvic" folder, a network check and an email
 * format check. The last two are static and need no instance.
 */
package com.torvira.soyvic.Framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Patterns;

import java.io.File;

public class utilidades {
    public utilidades() {
    }

    /*
     * Busca el archivo en la carpeta "systemvic" del almacenamiento externo, donde Encuesta descarga
     * */
    public boolean fileExists(Context contexto, String nombre) {
        File carpeta = new File(Environment.getExternalStorageDirectory().toString(), "systemvic");
        return new File(carpeta, nombre).exists();
    }

    public static boolean Hayinternet(Context contexto) {
        ConnectivityManager connectivityManager = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as no
        // internet.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Same rule as ET_validator.Valida_email: null or a string that does not match gives false.
     */
    public static boolean checkEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
