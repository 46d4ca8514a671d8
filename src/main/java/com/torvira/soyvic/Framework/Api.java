package com.torvira.soyvic.Framework;

import android.content.Context;

import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.TypeMode;

public class Api {
    private TypeMode modo;

    public Api(TypeMode modo) {
        this.modo = modo;
    }

    /*
     * API_URL + nombre + ".php?" + query, con el token de la sesion al final;
     * los espacios de los valores (fechas) van como %20
     */
    public String getURL(Context contexto, String nombre, HTTPMethod metodo, String query) {
        String token = new UserLog(contexto).GetToken();
        String url = Constants.API_URL + nombre + ".php?" + query;
        if (query.length() > 0)
            url = url + "&";
        return (url + "token=" + token).replace(" ", "%20");
    }
}
