/*
 * Formats dates and durations as Spanish text. Timestamps are parsed and produced with the
 * "yyyy-MM-dd HH:mm:ss" pattern in the default time zone, and month names come from the
 * R.array.meses resource, so the context must give access to resources.
 */
package com.torvira.soyvic.JRH_Tools;

import android.content.Context;

import com.torvira.soyvic.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Cronos {
    Context contexto;
    public Cronos(Context contex){
          contexto=contex;
    }
    public String date_to_humano(String fecha){
        String[] Meses= contexto.getResources().getStringArray(R.array.meses);
        // Splits on '-', so the third piece is used as is, including any time after it; a month
        // part of 3 picks the third name. Fewer than three pieces or a non-numeric month throw.
        String [] FechearrayAll=fecha.split("-");
        String Retorno = FechearrayAll[2]+" " +  Meses[Integer.parseInt(FechearrayAll[1])-1];
        return Retorno;
    }
    public double Timestamp2_to_Minutos(String date1, String date2){
        double retorno=-1;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
           Date fecha1 = format.parse(date1);
           Date fecha2 = format.parse(date2);
           long difference =  fecha2.getTime() - fecha1.getTime();
           long days = difference / (24 * 60 * 60 * 1000);
           long hours = difference / (60 * 60 * 1000) % 24;
           long minutes = difference / (60 * 1000) % 60;
           long seconds = difference / 1000 % 60;

           // only positive day and hour parts are converted to minutes
           days = (days>0)?days*(24 * 60):days;
           hours = (hours>0)?hours*(60):hours;
           // Example: a gap of 1 day, 2 hours and 5 minutes gives 1440 + 120 + 5 = 1565; leftover
           // seconds are dropped, and a parse failure leaves -1.
           retorno = (days + hours + minutes);
            } catch (Exception ignored) {
        }
        return retorno;
    }
    /**
     * Each larger unit replaces the text built so far, so only the two largest units show.
     * Examples: 45 gives "45 Mins", 1 gives "1 Minutos", 125 gives "2 Horas 5 Mins", 1500 gives "1
     * Dia 1 Hrs.", and 43200 gives "1 Mes".
     */
    public String Minutos_to_Tiempohumano(int timeCount){
        String Texto="";
        int Dias=0;
        int mins=0;
        int hrs = 0;
        if(timeCount>=60) {
            hrs= timeCount/60;
            mins= timeCount%60;
            Texto=(hrs>1)?(hrs +" Horas"):(hrs +" Hora");
            Texto=(mins>0)?Texto+" "+mins+" Mins":Texto;
        } else {
            Texto=(timeCount>1)?(timeCount+" Mins"):(timeCount+" Minutos");
        }
        if(hrs>=24) {
            Dias= hrs/24;
            hrs = hrs % 24;
            Texto=(Dias>1)?(Dias+" Dias"):(Dias+" Dia");
            Texto=(hrs>0)?Texto+" "+hrs+" Hrs.":Texto;
        }
        if(Dias>=30) {
            int Mes= Dias/30;
            Dias = Dias % 30;
            Texto=(Mes>1)?(Mes+" Meses"):(Mes+" Mes");
            Texto=(Dias>0)?Texto+" "+Dias+" Dias":Texto;
        }
        return Texto;
    }

    public String hoy(){
       String retorno="";
       SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       Date fechaactual;
       fechaactual = new Date();
       retorno = format.format(fechaactual);
       return retorno;
   }

     public String Tiempo(String date,String texto) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date fechaactual;
        Date fecha1;
        fechaactual = new Date();
        String fechaactualstring = format.format(fechaactual);
        // If date does not parse, this formatted current time is returned instead.
        String respuestafinal=fechaactualstring;
        try {
            fecha1 = format.parse(date);
            // Formatting the current time and parsing it back drops its milliseconds, so both
            // dates have second precision.
            Date fecha2 = format.parse(fechaactualstring);
            //Resta en milisegundos
            long difference = fecha2.getTime() - fecha1.getTime();
            long seconds = difference / 1000 % 60;
            long minutes = difference / (60 * 1000) % 60;
            long hours = difference / (60 * 60 * 1000) % 24;
            long days = difference / (24 * 60 * 60 * 1000);
            // Picks one unit: exactly one day gives "un día", more days "N días ", else hours with
            // minutes, else minutes, else seconds; texto is prepended with a space.
            String textofechas= (days>0)?(days==1)?"un día":String.valueOf(days)+ " días ":(hours>0)?String.valueOf(hours)+ " horas "+String.valueOf(minutes)+ " minutos ":(minutes>0)?String.valueOf(minutes)+ " minutos ":String.valueOf(seconds)+ " segundos ";
            respuestafinal=texto+ " "+ textofechas;
        } catch (Exception ignored) {
        }
        return respuestafinal;
    }

    /**
     * Zero-pads a "yyyy-M-d" date to "yyyy-MM-dd", or a "M-d" month-day to "MM-dd", so that with
     * the '-' removed it reads as a number. Any other text is returned unchanged.
     */
    public String normalizaFecha(String fecha){
        // A non-numeric part makes parseInt throw NumberFormatException to the caller.
        String[] partes=fecha.trim().split("-");
        if(partes.length==3)
            return String.format(Locale.US,"%04d-%02d-%02d",Integer.parseInt(partes[0].trim()),Integer.parseInt(partes[1].trim()),Integer.parseInt(partes[2].trim()));
        if(partes.length==2)
            return String.format(Locale.US,"%02d-%02d",Integer.parseInt(partes[0].trim()),Integer.parseInt(partes[1].trim()));
        return fecha;
    }
}
