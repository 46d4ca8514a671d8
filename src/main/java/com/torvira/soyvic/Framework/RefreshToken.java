/*
 * Renews the signed-in user's access token through the API's sauth.refreshtoken endpoint and reads
 * API responses for token-related meta codes. The refresh methods build a GET URL from the refresh
 * token held by UserLog, queue a Volley request, and on meta.code "200" save the new token and
 * refresh token back into UserLog. The outcome goes into a static flag shared by every instance;
 * startRefreshX also hands it to the optional listener. The check methods only read codes "100"
 * and "101" from a response and make no request.
 */
package com.torvira.soyvic.Framework;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torvira.soyvic.JRH_Tools.interprete;
import com.torvira.soyvic.soyvic;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.TypeMode;

import org.json.JSONObject;

public class RefreshToken{
    /**
     * Codes compared against meta.code (and against response.metaToken for BAD_CODE): 100 asks for
     * a refresh, 101 means the caller is not signed in, and 200 means the refresh worked.
     */
    private final String RETOKEN_CODE = "100", BAD_CODE = "101", RETOKEN_OK = "200";
    private UserLog Tokenrefresh;
    private OnPostExecuteListener execute_listenernew=null;
    private Api miApi;
    Context Micontexto;
    /**
     * Static, so all RefreshToken objects share one result and a later request overwrites what an
     * earlier one stored.
     */
    private static boolean respuesta;

    /**
     * Receives the refresh outcome once the request has finished, whether it succeeded or failed.
     */
    public interface OnPostExecuteListener{
        void startRefreshX(boolean respuesta);
    }

    /**
     * Without a listener the outcome can only be read from the static flag.
     */
    public RefreshToken(Context context) {
        this.Micontexto = context;
        respuesta=false;
        miApi=new Api(TypeMode.Debug);
        Tokenrefresh=new UserLog(Micontexto);
    }
    public RefreshToken(Context context,OnPostExecuteListener execute_listener) {
        this.execute_listenernew = execute_listener;
        this.Micontexto = context;
        respuesta=false;
        miApi=new Api(TypeMode.Debug);
        Tokenrefresh=new UserLog(Micontexto);
    }
    /**
     * Returns at once; the listener, if set, later runs from Volley's callback with true only when
     * meta.code was "200" and the new tokens were stored.
     */
    public void startRefreshX(){
        String url=miApi.getURL(this.Micontexto,"sauth.refreshtoken", HTTPMethod.Get,"refresh_token="+Tokenrefresh.GetTokenRefresh());
        // Each call goes through the app's one request queue.
        RequestQueue queue= ((soyvic) this.Micontexto.getApplicationContext()).cola();
        StringRequest request=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String token,refreshToken;
                try{
                    JSONObject object=new JSONObject(response);
                    interprete refresh=new interprete(object);
                    if(refresh.getResult("meta","code").equals(RETOKEN_OK)){
                        respuesta=true;
                        token=refresh.getResult("response","token");
                        refreshToken=refresh.getResult("response","refresh_token");
                        Tokenrefresh.setToken(token);
                        Tokenrefresh.setTokenrefresh(refreshToken);
                    }else{
                        respuesta=false;
                    }
                }catch(Exception e){
                    // A body that is not JSON, or that lacks the expected keys, counts as a
                    // failure.
                    respuesta=false;
                }
                if(execute_listenernew!=null){
                    execute_listenernew.startRefreshX(respuesta);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors also report false, so a set listener gets a callback on
                // either path.
                respuesta=false;
                if(execute_listenernew!=null){
                    execute_listenernew.startRefreshX(respuesta);
                }
            }
        });
        queue.add(request);
    }

    /**
     * Queues the same refresh but returns the static flag as it stands when the request is queued;
     * the callbacks update the flag later and notify no one.
     */
    public boolean startRefresh(){
        String url=miApi.getURL(this.Micontexto,"sauth.refreshtoken", HTTPMethod.Get,"refresh_token="+Tokenrefresh.GetTokenRefresh());
        RequestQueue queue= ((soyvic) this.Micontexto.getApplicationContext()).cola();
        StringRequest request=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String token,refreshToken;
                try{
                    JSONObject object=new JSONObject(response);
                    interprete refresh=new interprete(object);
                    if(refresh.getResult("meta","code").equals(RETOKEN_OK)){
                        respuesta=true;
                        token=refresh.getResult("response","token");
                        refreshToken=refresh.getResult("response","refresh_token");
                        Tokenrefresh.setToken(token);
                        Tokenrefresh.setTokenrefresh(refreshToken);
                    }else{
                        respuesta=false;
                    }
                }catch(Exception e){
                    respuesta=false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                respuesta=false;
            }
        });
        queue.add(request);
        return respuesta;
    }
    /**
     * Returns true, and shows a long toast asking the user to sign in, when meta.code or
     * response.metaToken is "101"; any exception while reading returns false.
     */
    public boolean Check101(String response){
        boolean salida=false;
        try{
            JSONObject object=new JSONObject(response);
            String codeTo,code_meta;
            interprete robot=new interprete(object);
            codeTo=robot.getResult("meta","code");
            code_meta=robot.getResult("response", "metaToken");
            if(codeTo.equals(BAD_CODE) || code_meta.equals(BAD_CODE)){
                Toast.makeText(this.Micontexto,"Debes estar firmado para realizar esta operación",Toast.LENGTH_LONG).show();
                salida=true;
            }
        }catch(Exception e){}
        return salida;
    }
    /**
     * True unless meta.code is "100"; input that cannot be parsed also yields true.
     */
    public boolean CheckTokenFronString(String response){
        boolean token=true;
        try{
            JSONObject object=new JSONObject(response);
            interprete robot=new interprete(object);
            if(robot.getResult("meta","code").equals(RETOKEN_CODE)){
                token=false;
            }
        }catch(Exception e){}
        return token;
    }

    /**
     * Same test as CheckTokenFronString on an already parsed object, except that a failure while
     * reading the code yields false instead of true.
     */
    public boolean CheckTokenFronJson(JSONObject object){
        boolean token=false;
        try{
            interprete robot=new interprete(object);
            if(!robot.getResult("meta","code").equals(RETOKEN_CODE)){
                token=true;
            }
        }catch(Exception e){}
        return token;
    }
}
