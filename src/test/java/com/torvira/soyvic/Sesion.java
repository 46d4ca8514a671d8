/*
 * Gets tests a stored session by calling the logInUser action directly at Constants.API_URL. It
 * hands the reply's response object and the password to UserLog.SetLog. It throws when nothing
 * answers there or the reply has no response object.
 */
package com.torvira.soyvic;

import android.content.Context;

import com.torvira.soyvic.Framework.Constants;
import com.torvira.soyvic.Framework.UserLog;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Signs ana in at the survey service and stores the session as LoginActivity does. */
public final class Sesion {
    private Sesion() {
    }

    public static void entra(Context contexto) throws Exception {
        try (InputStream in = new URL(Constants.API_URL + "users.handler.php?action=logInUser&email=ana@encuestas.example&pass=clave123").openStream()) {
            JSONObject r = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            new UserLog(contexto).SetLog(r.getJSONObject("response"), "clave123");
        }
    }
}
