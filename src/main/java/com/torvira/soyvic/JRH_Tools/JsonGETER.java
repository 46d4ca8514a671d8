/*
 * Holds a JSONObject from setJson; GETTER returns the string at a key, or a single space on any
 * failure.
 */
package com.torvira.soyvic.JRH_Tools;

import org.json.JSONObject;

public class JsonGETER {
    private JSONObject  MainJson;
    public void setJson(JSONObject jsson){
        MainJson=jsson;
    }
    public String GETTER(String key) {
        String Retorno=" ";
        try {
            Retorno=MainJson.getString(key);
        } catch (Exception ignored){
        }
        return Retorno;
    }
}
