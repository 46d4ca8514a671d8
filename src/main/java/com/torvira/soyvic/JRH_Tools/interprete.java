package com.torvira.soyvic.JRH_Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class interprete {
    private JSONObject J_objeto;
    public interprete(JSONObject jObj)
    {
        J_objeto=jObj;
    }

    /**Obtiene un resultado especifico del Json
     *
     * @param Objeto Objeto del que se quiere extraer info
     * @param Value  valor del objeto que devuelve
     * @return "" x si no encuentra nada
     */
    public String getResult(String Objeto,String Value)
    {

        try {
            String objeto=J_objeto.optString(Objeto);

            if( objeto.length()>0){
                JSONObject Valores_Obtenidos = new JSONObject(objeto) ;
                return Valores_Obtenidos.optString(Value);

            }
        }
        catch (Exception e) {
            return "";
        }
return "";

    }
    /**
     * "a,b" returns the two values in that order, with "" for a missing key. Spaces are not
     * trimmed. Returns null if the outer key is missing.
     */
    public String[] getResultMasive(String Objeto,String Obtener) throws JSONException {





            String objeto=J_objeto.optString(Objeto);
            if( objeto.length()>0){
                JSONObject Valores_Obtenidos = new JSONObject(objeto) ;

                String[] separado= Obtener.split(",");
                int longitudarreglo =separado.length;


                String[] Resultado=new String[longitudarreglo];


                for(int i=0;i<longitudarreglo;i++)
                {
                    Resultado[i]=Valores_Obtenidos.optString(separado[i]);
                }
                return Resultado;

            }

        return null;

    }
}
