/*
 * Searches a held JSONArray of objects for entries whose string at a given key equals a given
 * text. The array is set by the constructor or setArraywork and read by the three find methods;
 * MixJsonArray works only on its arguments.
 */
package com.torvira.soyvic.JRH_Tools;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayEngine {
    JSONArray JARRAY_WORK;

    public ArrayEngine(JSONArray path){
        setArraywork(path);
    }
    public void setArraywork(JSONArray path){
        JARRAY_WORK = path;
    }
    public JSONObject findNode(String what, String key){
        JSONObject SearchFound = new JSONObject();
        try{
            // The loop does not stop at a match, so the last matching object wins; no match gives
            // an empty object, and an element that is not an object ends the search with what was
            // found so far.
            for(int i = 0,j = JARRAY_WORK.length() - 1; i <= j ; i++ ){
                JSONObject pos = JARRAY_WORK.getJSONObject(i);
                SearchFound = pos.has(key)  ? pos.getString(key).equals(what) ? pos : SearchFound : SearchFound ;
            }
        } catch (JSONException ignored){
        }
        return SearchFound;
    }
    public int findNodePosition(String what, String key){
        int SearchFound = -1;
        try{
            for(int i = 0,j = JARRAY_WORK.length() - 1; i <= j ; i++ ){
                JSONObject pos = JARRAY_WORK.getJSONObject(i);
                // Likewise the last matching index wins, or -1 when none matches.
                SearchFound = pos.has(key)  ? pos.getString(key).equals(what) ? i : SearchFound : SearchFound ;
            }
        } catch (JSONException ignored){
        }
        return SearchFound;
    }
    public JSONArray findNodeS(String what, String key){
        JSONArray SearchFound = new JSONArray();
        try{
            for(int i = 0,j = JARRAY_WORK.length() - 1; i <= j ; i++ ){
                JSONObject pos = JARRAY_WORK.getJSONObject(i);
                // put returns the same array, so matches accumulate in array order.
                SearchFound = pos.has(key)  ? pos.getString(key).equals(what) ? SearchFound.put(pos) : SearchFound : SearchFound ;
            }
        } catch (Exception what2){
            Log.e("fallo interno","--"+ what2.toString());
        }
        return SearchFound;
    }
    public JSONArray MixJsonArray(JSONArray arry1,JSONArray arry2){
        JSONArray filteredArray = new JSONArray();
        try{
            // An element that is not an object stops the copy, and the partial result is returned.
            for(int i = 0,j = arry1.length() - 1; i <= j ; i++ ){
              filteredArray.put(arry1.getJSONObject(i));
            }
            for(int i = 0,j = arry2.length() - 1; i <= j ; i++ ){
                filteredArray.put(arry2.getJSONObject(i));
            }
        } catch (Exception ignored){
        }
        return filteredArray;
    }
}
