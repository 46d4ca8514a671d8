package com.torvira.soyvic;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Estado de la encuesta en curso, compartido entre los reinicios de Encuesta.
 */
public class soyvic extends Application {
    //Datos de la encuesta que entrega el servidor
    public String EST, EMP, ENC, DATOS, PRE, PREOPERADOR, PRE_REG, PREOPERADOR_REG, REGLAS;
    public String S_colonia, Saveticket, rt;
    public String color_texto, color2textoest, color1barrasest, color2barrasest;
    public String urlaviso, cpest, incio_encuesta, videoplay;

    //Respuestas del cliente
    public JSONObject JOticket, JOAtiende, JONombre;
    public JSONArray JAretroseso;

    public int id_encuesta, id_estado, id_estado_default, id_municipio, id_colonia;
    public int pasoEncuesta, pasopregunta, pasopreguntaOperador, Npasosusuario;
    public int npreguntas, npreguntasOperador, NpreguntasPrtogress, contadorcontestadas;
    public int pantallaactual, primerapantalla, id_posicionEncuesta_usuario;
    public int permitirnocontestoest, muestraleyendas, validarlocalest;
    public int[] Orden_pasos;

    public boolean permisoGlobal, EncuestaCargada, SaveticketReload, ejecotarticket, especialcancel, initivideo, loadnormal;

    private RequestQueue cola;

    public soyvic() {
        supeReset();
    }

    /** The app's one Volley queue: its threads start once and serve every screen. */
    public RequestQueue cola() {
        if (cola == null) cola = Volley.newRequestQueue(this);
        return cola;
    }

    /*
     * OneSignal no envia nada hasta que el usuario acepta (politicasActivity); con el contexto
     * de la aplicacion guarda esa respuesta entre arranques
     */
    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.setRequiresUserPrivacyConsent(true);
        OneSignal.setAppContext(this);
    }

    /*
     * Nueva corrida para el siguiente cliente: pasos y respuestas en cero, preguntas como llegaron.
     * primerapantalla, pantallaactual, EncuestaCargada y NpreguntasPrtogress los ajusta quien llama.
     */
    public void reiniti() {
        pasoEncuesta = 0;
        pasopregunta = 0;
        pasopreguntaOperador = 0;
        Npasosusuario = 0;
        contadorcontestadas = 0;

        JOticket = new JSONObject();
        JOAtiende = new JSONObject();
        JONombre = new JSONObject();
        JAretroseso = new JSONArray();

        PRE = PRE_REG;
        PREOPERADOR = PREOPERADOR_REG;
        id_estado = id_estado_default;
        id_municipio = 0;
        id_colonia = 0;
        S_colonia = "";
        ejecotarticket = true;
    }

    /*
     * Todo el estado de la encuesta como al iniciar la aplicacion
     */
    public void supeReset() {
        EST = "";
        EMP = "";
        ENC = "";
        DATOS = "";
        PRE = "";
        PREOPERADOR = "";
        PRE_REG = "";
        PREOPERADOR_REG = "";
        REGLAS = "";
        S_colonia = "";
        Saveticket = "";
        rt = "";
        color_texto = "#000000";
        color2textoest = "#FFFFFF";
        color1barrasest = "#1565C0";
        color2barrasest = "#FF8F00";
        urlaviso = "";
        cpest = "";
        incio_encuesta = "0";
        videoplay = "";

        JOticket = new JSONObject();
        JOAtiende = new JSONObject();
        JONombre = new JSONObject();
        JAretroseso = new JSONArray();

        id_encuesta = 0;
        id_estado = 0;
        id_estado_default = 0;
        id_municipio = 0;
        id_colonia = 0;
        pasoEncuesta = 0;
        pasopregunta = 0;
        pasopreguntaOperador = 0;
        Npasosusuario = 0;
        npreguntas = 0;
        npreguntasOperador = 0;
        NpreguntasPrtogress = 0;
        contadorcontestadas = 0;
        pantallaactual = 0;
        primerapantalla = 0;
        id_posicionEncuesta_usuario = 0;
        permitirnocontestoest = 0;
        muestraleyendas = 0;
        validarlocalest = 0;
        Orden_pasos = new int[20];

        permisoGlobal = false;
        EncuestaCargada = false;
        SaveticketReload = false;
        ejecotarticket = true;
        especialcancel = false;
        initivideo = false;
        loadnormal = false;
    }
}
