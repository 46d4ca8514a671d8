/*
 * Wraps the local SQLite file "kiwilimon.sqlite" with calls that insert, update, delete and read
 * rows by table name. Callers pass table names, column lists, values and conditions as raw SQL
 * fragments, and these are spliced into the statement text exactly as given. GetData and
 * GetDatabyCondition turn each result row into a JSONObject keyed by column name, and collect the
 * objects in a JSONArray. Each call opens its own database handle from the helper and shares no
 * state with the other calls.
 */
package com.torvira.soyvic.Framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvira.soyvic.enums.TypeLogan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBase extends SQLiteOpenHelper
{
    private final Context myContext;
    private Logan logger;

    public static final String DATABASE_NAME  = "kiwilimon.sqlite";

    public DataBase(Context context)
    {
        super(context, DATABASE_NAME, null, 1);
        this.myContext = context;
    }

    /**
     * The helper is opened at version 1, and both onCreate and onUpgrade are empty, so opening it
     * creates no tables; every table used here must already exist in the file.
     */
    public void onCreate(SQLiteDatabase db)
    {


    }

    /**
     * Add("config", "identificador,valor", "'a','b'") runs INSERT OR REPLACE INTO
     * config(identificador,valor) VALUES('a','b'). Text values need their own quotes, and a row
     * that clashes on a unique key such as _id is replaced.
     */
    public void Add(String name_table, String lnameentradas, String lvalorentradas)
    {
        try {
            SQLiteDatabase dbw = this.getWritableDatabase();
            dbw.execSQL("INSERT OR REPLACE INTO" + " " + name_table + "(" + lnameentradas + ") VALUES(" + lvalorentradas + ")");
            dbw.close();
        } catch (Exception e) {
            // On failure the helper is closed before the exception is rethrown.
            close();
            throw e;
        }
    }

    public void Update(String name_table, String lnameentradas, String condicion)
    {
        SQLiteDatabase dbw = this.getWritableDatabase();
        // The condition is wrapped in parentheses: Update("config", "valor='x'", "_id=3") gives
        // UPDATE config SET valor='x' where(_id=3).
        dbw.execSQL("UPDATE" + " " + name_table + " SET " + lnameentradas + " where(" + condicion + ")");
        dbw.close();

    }

    public void UpdateData(String mNombreTabla,int id, ContentValues UpdateTable ){

        SQLiteDatabase dbw = this.getWritableDatabase();
        // The id is bound as a string to the placeholder, so only the row with that _id changes;
        // the keys in UpdateTable must be column names.
        dbw.update(mNombreTabla, UpdateTable, " _id = ?", new String[] { String.valueOf(id) });
        dbw.close();


    }


    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    public void erase(String tipotabla, String condicioneliminar)
    {

        SQLiteDatabase dbw = this.getWritableDatabase();
        // A condition is required, because an empty one leaves nothing after "where" and the
        // statement fails.
        dbw.execSQL("delete from " + tipotabla + " where " + condicioneliminar);
        dbw.close();
    }

    public JSONArray GetData(String nombretabla)
    {

        logger = new Logan(TypeLogan.ERROR);
        SQLiteDatabase dbw = this.getWritableDatabase();
        Cursor cursor = dbw.rawQuery("select * from " + nombretabla, null);
        int countencabezado = cursor.getColumnCount();
        JSONArray vector_datos = new JSONArray();
        // On an empty table moveToFirst returns false, and an empty array is returned.
        if (cursor.moveToFirst())
        {
            while(!cursor.isAfterLast())
            {
                String superaux = cursor.getString(0) + "---" + cursor.getString(1);
                JSONObject new_objeto = new JSONObject();
                try {
                    // The table name is put first, so a column that is also called tipotimeline
                    // overwrites it.
                    new_objeto.put("tipotimeline",nombretabla);
                } catch (Exception e){}
                for(int i = 0; i <= countencabezado-1;i++)
                {
                    try
                    {
                        // Each value is read as a string; a NULL column yields null, and putting
                        // null removes the key, so that column is absent from the object.
                        new_objeto.put(cursor.getColumnName(i),cursor.getString(i));
                    }
                    catch(JSONException e)
                    {

                    }
                }
                vector_datos.put(new_objeto);
                cursor.moveToNext();
            }
        }
        // Only the cursor is closed here; the database handle stays open.
        cursor.close();

        return vector_datos;
    }

    public int Getnrows(String nombretabla)
    {
        // The rows are counted by selecting all of them and reading the cursor's count.
        String query = "SELECT  * FROM " + nombretabla;
        SQLiteDatabase dbw = this.getReadableDatabase();
        Cursor cursor = dbw.rawQuery(query, null);
        int itemCount = cursor.getCount();
        cursor.close();
        return itemCount;
    }

    public JSONArray GetDatabyCondition(String nombretabla,String condicion)
    {
        logger = new Logan(TypeLogan.ERROR);
        SQLiteDatabase dbw = this.getWritableDatabase();
        // The conversion is the same as in GetData, with the caller's condition placed after
        // where.
        Cursor cursor = dbw.rawQuery("select * from " + nombretabla + " where " + condicion, null);
        int countencabezado = cursor.getColumnCount();
        JSONArray vector_datos = new JSONArray();
        if (cursor.moveToFirst())
        {
            while(!cursor.isAfterLast())
            {
                String superaux = cursor.getString(0) + "---" + cursor.getString(1);
                JSONObject new_objeto = new JSONObject();
                try {
                    new_objeto.put("tipotimeline",nombretabla);
                } catch (Exception e){}
                for(int i = 0; i <= countencabezado-1;i++)
                {
                    try
                    {
                        new_objeto.put(cursor.getColumnName(i),cursor.getString(i));
                    }
                    catch(JSONException e)
                    {

                    }
                }
                vector_datos.put(new_objeto);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return vector_datos;
    }

    public void erasetable(String tipotabla)
    {
        SQLiteDatabase dbw = this.getWritableDatabase();
        // A null where clause deletes every row but keeps the table.
        dbw.delete(tipotabla, null, null);

    }

    /**
     * Clears five fixed tables one after another, with no transaction, so a failure partway
     * through leaves the earlier tables already emptied.
     */
    public void eraseData(){
        SQLiteDatabase dbw = this.getWritableDatabase();
        dbw.delete("estados", null, null);
        dbw.delete("municipios", null, null);
        dbw.delete("colonias", null, null);
        dbw.delete("encuestas", null, null);
        dbw.delete("personal", null, null);
    }

}
