/*
 * Turns stored image paths into image URLs by inserting a "stock/" folder, a size suffix picked
 * from screen density and extract mode, and the Constants.BASEURL_IMG prefix; paths containing
 * "http" pass through unchanged. The field archivo is shared: GET_Img, GET_download and
 * GET_ImgDiensionABCDE overwrite it, while GET_ImgDiension and GET_ImgDiensionD read the last
 * value set. The suffix methods read metricas and mode, which the no-argument constructor leaves
 * unset. getRoundedShape separately crops a bitmap to a circle.
 */
package com.torvira.soyvic.Framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.torvira.soyvic.enums.ImageExtractMode;

public class imageSrc {
    private String archivo;
    private DisplayMetrics metricas;
    private ImageExtractMode mode;
    public imageSrc(){}
    public imageSrc(DisplayMetrics mymetricas, String ejemplo, ImageExtractMode mymode){
        metricas = mymetricas;
        archivo=ejemplo;
        mode = mymode;
    }
    public imageSrc(DisplayMetrics mymetricas, ImageExtractMode mymode){
        metricas = mymetricas;
        mode = mymode;
    }
    /**
     * Uses its parameter, which hides the field, so the stored path is untouched. Example:
     * "fotos/a.jpg" with reduce "_s" gives the base URL plus "fotos/stock/a_s.jpg"; empty input
     * gives a single space.
     */
    public String MakeRealFoto(String archivo, String reduce){
        if(archivo.indexOf("http")==-1) {
            if(archivo.length()==0) {
                archivo=" ";
            } else {
                // Every occurrence of the matched form is replaced, not just the first.
                archivo = (archivo.indexOf("/fotos/")!= -1)?archivo.replace("/fotos/", "/fotos/stock/"):archivo.replace("fotos/", "fotos/stock/");
                archivo = Constants.BASEURL_IMG
                        + archivo;
                // The suffix goes before every ".png" or ".jpg", not only the final one.
                archivo=archivo.replace(".png", reduce + ".png");
                archivo=archivo.replace(".jpg", reduce + ".jpg");
            }
        }
        return archivo;
    }
    public void SET_file(String path){
        archivo=path;
    }
    /**
     * Paths of five characters or fewer give "nada". The last four characters are taken as the
     * extension. Example: "fotos/a.jpg", high density, non-Mini mode gives the base URL plus
     * "fotos/stock/a_movHNormal.jpg".
     */
    public String GET_ImgDiension(){
        String cambio="nada";
        if (archivo.length()>5){
            String name="";
            String extension;
            if(archivo.indexOf("http")==-1){
                name=archivo.substring(0,archivo.length()-4);
                extension=archivo.substring(archivo.length()-4);
                // High and medium densities use the first suffix pair, any other density the
                // second; Mini takes the first of a pair.
                String Dpi=(metricas.densityDpi==DisplayMetrics.DENSITY_HIGH || metricas.densityDpi==DisplayMetrics.DENSITY_MEDIUM  )?(mode == ImageExtractMode.Mini)?"_movHMini":"_movHNormal":(mode == ImageExtractMode.Mini)?"_movLM":"_movLNormal";

                name=String.format("%s%s%s",name.replace("fotos/","fotos/stock/").replace("emp/emp/","emp/emp/stock/"),Dpi,extension);
                cambio= Constants.BASEURL_IMG+name;
            } else{
                cambio=archivo;
            }
        }
        return cambio;
    }
    /**
     * "stock/" goes right before the last path segment whatever the folders are. Example:
     * "emp/x/p.png", Mini mode, a density other than high or medium gives the base URL plus
     * "emp/x/stock/p_D.png".
     */
    public String GET_ImgDiensionABCDE(String str){
        archivo = str;
        String cambio="nada";
        if (archivo.length()>5){
            String name="";
            String extension;
            if(archivo.indexOf("http")==-1){
                String nombreArchivo=GETLASTURL(archivo);
                String nombreSinExtension=nombreArchivo.substring(0,nombreArchivo.length()-4);
                name=archivo.substring(0,archivo.length()-(nombreSinExtension.length()+4)) + "stock/" + nombreSinExtension;
                extension=archivo.substring(archivo.length()-4);
                String Dpi=(metricas.densityDpi==DisplayMetrics.DENSITY_HIGH || metricas.densityDpi==DisplayMetrics.DENSITY_MEDIUM  )?(mode == ImageExtractMode.Mini)?"_A":"_B":(mode == ImageExtractMode.Mini)?"_D":"_C";
                name=String.format("%s%s%s",name,Dpi,extension);
                cambio= Constants.BASEURL_IMG +name;
            } else{
                cambio=archivo;
            }
        }
        return cambio;
    }
    private String GETLASTURL(String dir){
        // Without a '/', lastIndexOf gives -1 and the whole string is returned.
        return dir.substring(dir.lastIndexOf('/')+1);
    }
    /**
     * Same suffixes as GET_ImgDiension, but the result is relative, without the base URL, and only
     * "fotos/" is rewritten.
     */
    public String GET_ImgDiensionD(){
        String cambio="nada";
        if (archivo.length()>5){
            String name="";
            String extension;
            if(archivo.indexOf("http")==-1){
                name=archivo.substring(0,archivo.length()-4);
                extension=archivo.substring(archivo.length()-4);
                String Dpi=(metricas.densityDpi==DisplayMetrics.DENSITY_HIGH || metricas.densityDpi==DisplayMetrics.DENSITY_MEDIUM  )?(mode == ImageExtractMode.Mini)?"_movHMini":"_movHNormal":(mode == ImageExtractMode.Mini)?"_movLM":"_movLNormal";
                cambio=name.replace("fotos/","fotos/stock/");
                cambio=String.format("%s%s%s",cambio,Dpi,extension);
            } else{
                cambio=archivo;
            }
        }
        return cambio;
    }
    public String GET_Img(String Ruta){
        archivo=Ruta;
        return GET_ImgDiension();
    }
    public String GET_download(String Ruta){
        this.archivo=Ruta;
        return GET_ImgDiensionD();
    }
    public String GET_TextImgDiension(){
        return (metricas.densityDpi==DisplayMetrics.DENSITY_HIGH || metricas.densityDpi==DisplayMetrics.DENSITY_MEDIUM  )?(mode == ImageExtractMode.Mini)?"_movHMini":"_movHNormal":(mode == ImageExtractMode.Mini)?"_movLM":"_movLNormal";
    }
    /**
     * Always returns a new 50x50 bitmap; the whole source is stretched in without keeping its
     * aspect ratio, and a circle of radius 25 clips it.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        int targetWidth = 50;
        int targetHeight = 50;
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2,
                ((float) targetHeight - 1) / 2,
                (Math.min(((float) targetWidth),
                        ((float) targetHeight)) / 2),
                Path.Direction.CCW);
        canvas.clipPath(path);
        canvas.drawBitmap(scaleBitmapImage,
                new Rect(0, 0, scaleBitmapImage.getWidth(),
                        scaleBitmapImage.getHeight()),
                new Rect(0, 0, targetWidth,
                        targetHeight), null);
        return targetBitmap;
    }
}
