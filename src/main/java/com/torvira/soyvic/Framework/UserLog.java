/*
 * Keeps the signed-in user's session and app settings as strings in one private SharedPreferences
 * file named soyvicUser, which each method opens through the context given at construction. SetLog
 * copies the login response into the file and pushes matching OneSignal tags, and kill_session
 * blanks the session keys and the tags. The remaining getters and setters read or write a single
 * key each, and the setters use commit so the value is written before they return. String getters
 * supply a default when a key was never written; the two JSON getters can return null.
 */
package com.torvira.soyvic.Framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvira.soyvic.JRH_Tools.JsonGETER;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLog {
    /**
     * Only used to open the preferences file.
     */
    private Context Micontexto;
    public UserLog(Context micontexto) {
        this.Micontexto = micontexto;

    }

    /**
     * Stores the login fields from the response and drops any stored password entry. notificado is
     * set to NO only when completed is exactly the text false, and to SI otherwise. After the
     * commit it sends OneSignal tags built from the same response, with silencioEncuesta reset to
     * 0. Any error while building or sending the tags is swallowed, and the method returns true in
     * every case.
     */
    public boolean SetLog(JSONObject  log, String pass){
        JsonGETER geter=new JsonGETER();
        geter.setJson(log);
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = puser.edit();
        editor.putString("token",geter.GETTER("token"));
        editor.putString("name",geter.GETTER("name"));
        editor.putString("id_us",geter.GETTER("uid"));
        editor.putString("refreshToken",geter.GETTER("refreshToken"));
        editor.putString("fotousuario",geter.GETTER("image"));
        editor.remove("password");
        editor.putString("tokenCMS",geter.GETTER("tokenCMS"));
        editor.putString("tokenICiudad",geter.GETTER("tokenICiudad"));



        editor.putString("completed",geter.GETTER("completed"));

        // Any completed value other than exactly false, including FALSE in another case, gives SI.
        if(geter.GETTER("completed").equals("false"))
            editor.putString("notificado","NO");
        else
            editor.putString("notificado","SI");

        // commit writes synchronously, so the session is stored before the tags are sent.
        editor.commit();



        JSONObject tags=  new JSONObject();
        try {
            tags.put("token", geter.GETTER("token"));
            tags.put("uid", geter.GETTER("uid"));
            tags.put("tokenName",geter.GETTER("name"));
            tags.put("tokenCMS",geter.GETTER("tipo"));
            tags.put("tokenImagen",geter.GETTER("image"));
            tags.put("refresh_token",geter.GETTER("refreshToken"));
            tags.put("tokenest",geter.GETTER("est"));
            tags.put("tokeniusuario",geter.GETTER("iusuario"));
            tags.put("tokentipo",geter.GETTER("tipo"));

            tags.put("silencioEncuesta","0");
            OneSignal.sendTags(tags);

        }catch (Exception e){

        }
        return  true;

    }
    public  void  setNotifica(String data){
        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user.edit();
        editor.putString("notifica",data);
        editor.commit();

    }

    /**
     * Defaults to 0 when setNotifica has never run.
     */
    public  String getNotifica(){

        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        String datus=user.getString("notifica", "0");
        return datus;
    }

    /**
     * Defaults to 1 when the key was never written, a value SetLog never stores, since it writes
     * SI or NO.
     */
    public  String getNotificado(){

        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        String datus=user.getString("notificado", "1");
        return datus;
    }



    /**
     * getuser and getpass read the keys ewio and iwery written by setuser and setpass;
     * kill_session leaves both in place.
     */
    public String getuser(){
        SharedPreferences pids= Micontexto.getSharedPreferences("soyvicUser", Context.MODE_PRIVATE);
        return pids.getString("ewio", "");

    }

    public  String getpass(){
        SharedPreferences pids= Micontexto.getSharedPreferences("soyvicUser", Context.MODE_PRIVATE);
        return pids.getString("iwery", "");

    }

    /**
     * recuerdame defaults to 0 and also survives kill_session.
     */
    public String getRecuerdame(){
        SharedPreferences pids= Micontexto.getSharedPreferences("soyvicUser", Context.MODE_PRIVATE);
        return pids.getString("recuerdame", "0");

    }

    public void setRecuerdame(String ali) {
        SharedPreferences p = Micontexto.getSharedPreferences("soyvicUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("recuerdame",ali);
        editor.commit();

    }

    public void setuser(String ali)
    {
        SharedPreferences p = Micontexto.getSharedPreferences("soyvicUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("ewio",ali);
        editor.commit();

    }

    public void setpass(String ali)
    {
        SharedPreferences p = Micontexto.getSharedPreferences("soyvicUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("iwery",ali);
        editor.commit();

    }

    public void setNotificado(String valor){

        SharedPreferences preferenceh = Micontexto.getSharedPreferences("soyvicUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferenceh.edit();
        editor.putString("notificado", valor);
        editor.commit();
    }

    /**
     * Stores five server connection values under their own keys; this class reads them back only
     * through getGenerick.
     */
    public void setServer(String servidor,String user,String contra,String base,String puerto){
        SharedPreferences preferenceh = Micontexto.getSharedPreferences("soyvicUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferenceh.edit();
        editor.putString("servidor", servidor);
        editor.putString("usuario", user);
        editor.putString("contra", contra);
        editor.putString("base", base);
        editor.putString("puerto", puerto);
        editor.commit();

    }

    /**
     * Reads any key in the file, with an empty string when the key is absent.
     */
    public String getGenerick(String keys){
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        return puser.getString(keys, "");
    }

    /**
     * Defaults to 0 if never set, while kill_session writes an empty string, so callers see
     * different values before the first login and after logout.
     */
    public String getTokenCMS(){
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        return puser.getString("tokenCMS", "0");
    }


    public void setHijos(String data){
        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user.edit();
        editor.putString("hijos",data);
        editor.commit();
    }

    /**
     * Written by the sync in RunnerActivitie only after a full pass with no failed row; getFecha
     * returns this text, and it goes into that request's ultima parameter unchanged.
     */
    public void setFecha(String data){
        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user.edit();
        editor.putString("fechaultima",data);
        editor.commit();
    }

    public void setTiposalvado(String data){
        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user.edit();
        editor.putString("tiposalvado",data);
        editor.commit();
    }

    public void setarchivoes(String data){
        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user.edit();
        editor.putString("archivoes",data);
        editor.commit();
    }
    public  String  getarchivoes(){
        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        return user.getString("archivoes","");
    }
    /**
     * Defaults to -1 when no type has been saved.
     */
    public  String  gettiposalvado(){
        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        return user.getString("tiposalvado","-1");
    }
    /**
     * Falls back to a fixed start date until the first finished sync stores one.
     */
    public  String getFecha(){
        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        return user.getString("fechaultima","2016-07-01 13:13:06");
    }


    /**
     * Parses the stored hijos text and returns null if the key was never written or the text is
     * not a JSON array. After kill_session the key holds [{}], which parses to an array of one
     * empty object, not null.
     */
    public JSONArray getHijos(){
        JSONArray hijos;
        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        String cadenadejson=user.getString("hijos", "");
        try {
            hijos  = new JSONArray(cadenadejson);
        }catch (JSONException e){
            hijos=  null;
        }

        return hijos;
    }

    public   void  setpadres(String padres){
        SharedPreferences preferenceh = Micontexto.getSharedPreferences("soyvicUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferenceh.edit();
        editor.putString("padres", padres);
        editor.commit();

    }

    /**
     * Defaults to {}, so an unset key gives an empty object; null comes only from stored text that
     * does not parse as a JSON object.
     */
    public JSONObject getpadres(){
        JSONObject padres;
        SharedPreferences user = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        String cadenadejson=user.getString("padres", "{}");
        try {
            padres  = new JSONObject(cadenadejson);
        }catch (JSONException e){
            padres=  null;
        }

        return padres;
    }


    /**
     * id_us defaults to 0, the same value kill_session writes, so this returns 0 both before login
     * and after logout.
     */
    public String GetIdUser(){
            SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
            return puser.getString("id_us", "0");
    }

    /**
     * tokenICiudad is written by SetLog but not cleared by kill_session, so the last city stays
     * after logout.
     */
    public String GetCity(){
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        return puser.getString("tokenICiudad", "");
    }
    public String GetToken(){
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        return puser.getString("token", "");
    }


    public String GetTokenRefresh(){
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        return puser.getString("refreshToken", "");
    }

    public String GetName(){
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        return puser.getString("name", "");
    }

    public void setName(String value){
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = puser.edit();
        editor.putString("name", value);
        editor.commit();
    }

    public void setImage(String value){
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = puser.edit();
        editor.putString("fotousuario", value);
        editor.commit();
    }

    public  void setTokenrefresh(String value){
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = puser.edit();
        editor.putString("refreshToken",value);
        editor.commit();
    }

    public  void setToken(String value){
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = puser.edit();
        editor.putString("token",value);
        editor.commit();
    }

    /**
     * Blanks the session keys, sets id_us to 0, hijos to [{}] and padres to {}, then clears the
     * same OneSignal tags. Keys it does not touch, such as ewio, iwery, recuerdame, notificado,
     * tokenICiudad and fechaultima, keep their values.
     */
    public void kill_session(){
        SharedPreferences puser = Micontexto.getSharedPreferences("soyvicUser",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = puser.edit();
        editor.putString("token","");
        editor.putString("name","");
        editor.putString("id_us","0");
        editor.putString("refreshToken","");
        editor.putString("fotousuario","");
        editor.putString("tokenCMS","");

        editor.putString("hijos","[{}]");
        editor.putString("padres","{}");


        editor.commit();

        JSONObject tags=  new JSONObject();
        try {
            tags.put("token", "");
            tags.put("uid", "");
            tags.put("tokenName","");
            tags.put("tokenCMS","");
            tags.put("tokenImagen","");
            tags.put("refresh_token","");
            tags.put("tokenest","");
            tags.put("tokeniusuario","");
            tags.put("tokentipo","");
            tags.put("silencioEncuesta","0");

            OneSignal.sendTags(tags);

        }catch (Exception e){

        }


    }




}
