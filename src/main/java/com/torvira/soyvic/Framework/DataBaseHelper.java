package com.torvira.soyvic.Framework;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torvira.soyvic.enums.TypeLogan;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBaseHelper extends SQLiteOpenHelper {

    //The Android's default system path of your application database.
    private static String DB_PATH;
    private static String DB_NAME = "kiwilimon.sqlite";

    private SQLiteDatabase myDataBase;

    private final Context myContext;
    private Logan logger;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DataBaseHelper(Context context) {

        super(context, DB_NAME, null, 1);
           DB_PATH = context.getDatabasePath(DB_NAME).getPath();

        this.myContext = context;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException{

        boolean dbExist = checkDataBase();

        if (dbExist)
        {
            SQLiteDatabase dbw = this.getWritableDatabase();
            dbw.execSQL("CREATE TABLE IF NOT EXISTS encuestas(_id integer primary key autoincrement, idestablecimiento int,jsonencuesta text, subida int)");
            Log.e("x00", "cread tabla");
            dbw.execSQL("CREATE TABLE IF NOT EXISTS encuestas_existentes(_id integer primary key autoincrement, fecha TEXT,idsuc INT,sucursal text,ticket TEXT,rt TEXT)");

            dbw.execSQL("CREATE TABLE IF NOT EXISTS colonias(_id integer primary key autoincrement, activo numeric NOT NULL DEFAULT(1), iestadocolonia integer NOT NULL DEFAULT(0),imunicipiocolonia integer NOT NULL DEFAULT(0), nombrecolonia text, cpcolonia text)");
            dbw.execSQL("CREATE TABLE IF NOT EXISTS config(_id integer primary key autoincrement, identificador text,valor text)");
            dbw.execSQL("CREATE TABLE IF NOT EXISTS estados(_id integer primary key autoincrement,   activo integer NOT NULL DEFAULT(1),nombreestado text)");
            dbw.execSQL("CREATE TABLE IF NOT EXISTS municipios(_id integer primary key autoincrement,   activo integer NOT NULL DEFAULT(1),  iestadomunicipio integer NOT NULL DEFAULT(0),nombremunicipio text)");
            dbw.execSQL("CREATE TABLE IF NOT EXISTS personal(_id integer primary key autoincrement,   idencuesta int, idepleado int, url text, urlinapp text)");


        }
        else
        {
            //By calling this method and empty database will be created into the default system path
            //of your application so we are gonna be able to overwrite that database with our database.
            this.getReadableDatabase();

            try {
                copyDataBase();
            }
            catch (IOException e) {
                Log.e("base mala",e.toString());
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){

        SQLiteDatabase checkDB = null;

        try{
            Log.e("SQLiteException",DB_PATH );
            checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        }catch(SQLiteException e){

            //database does't exist yet.
            Log.e("SQLiteException",e.toString());
        }

        if(checkDB != null){

            checkDB.close();

        }

        return checkDB != null ? true : false;
    }

    /**
     * Copies your database from our local asets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transfering bytestream.
     * */
    private void copyDataBase() throws IOException
    {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try
        {
            Log.e("hola","copyDataBase");
            //Open your local db as the input stream
            myInput = myContext.getAssets().open(DB_NAME);

            Log.e("hola",DB_PATH);
            //Open the empty db as the output stream
            myOutput = new FileOutputStream(DB_PATH);
            int read = 0;
            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];

            while ((read = myInput.read(buffer)) > 0)
            {
                myOutput.write(buffer, 0, read);
            }

            myOutput.flush();
        }catch (Exception e){
            // no half-written copy stays for the next start to open
            myContext.deleteDatabase(DB_NAME);
            throw new IOException(e);
        }finally {
            //Close the streams
            if (myOutput != null) myOutput.close();
            if (myInput != null) myInput.close();
        }
        SQLiteDatabase dbw = this.getWritableDatabase();
        dbw.execSQL("CREATE TABLE IF NOT EXISTS encuestas(_id integer primary key autoincrement, idestablecimiento int,jsonencuesta text, subida int)");
        Log.e("x00","cread tabla");
        dbw.execSQL("CREATE TABLE IF NOT EXISTS encuestas_existentes(_id integer primary key autoincrement, fecha TEXT,idsuc INT,sucursal text,ticket TEXT,rt TEXT)");
    }

    public void openDataBase() throws SQLException{

        //Open the database
        myDataBase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

    }

    @Override
    public synchronized void close() {

        if(myDataBase != null)
            myDataBase.close();

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void erase(String tipotabla, String condicioneliminar) {

        SQLiteDatabase dbw = this.getWritableDatabase();
        dbw.execSQL("delete from " + tipotabla + " where " + condicioneliminar);
        dbw.close();
    }

    public JSONArray GetData(String nombretabla) {

        logger = new Logan(TypeLogan.ERROR);
        SQLiteDatabase dbw = this.getWritableDatabase();
        Cursor cursor = dbw.rawQuery("select * from " + nombretabla, null);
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
                        logger.MSG("elemnto",e.toString());

                    }
                }
                logger.MSG("elemnto",new_objeto.toString()+"eeee");
                vector_datos.put(new_objeto);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return vector_datos;
    }

    public int Getnrows(String nombretabla) {

        String query = "SELECT  * FROM " + nombretabla;
        SQLiteDatabase dbw = this.getReadableDatabase();
        Cursor cursor = dbw.rawQuery(query, null);
        int itemCount = cursor.getCount();
        cursor.close();
        return itemCount;
    }

    public JSONArray GetDatabyCondition(String nombretabla,String condicion) {
        logger = new Logan(TypeLogan.ERROR);
        SQLiteDatabase dbw = this.getWritableDatabase();
        Log.e("www","select * from " + nombretabla + " where " + condicion);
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
                        logger.MSG("elemnto",e.toString());

                    }
                }
                logger.MSG("elemnto",new_objeto.toString()+"eeee");
                vector_datos.put(new_objeto);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return vector_datos;
    }

    public void erasetable(String tipotabla) {

        SQLiteDatabase dbw = this.getWritableDatabase();
        dbw.delete(tipotabla, null, null);

    }
}
