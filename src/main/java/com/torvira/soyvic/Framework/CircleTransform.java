/*
 * Picasso transformation that crops the bitmap to its centered square, then paints that square
 * through a clamped shader as an anti-aliased circle on a new ARGB_8888 bitmap. The fixed key()
 * tells Picasso's cache that every result made by this transform is the same kind.
 */
package com.torvira.soyvic.Framework;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/*
 * Recorta la imagen al circulo centrado mas grande que cabe en ella
 * */
public class CircleTransform implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Example: a 300x200 source gives size 200, x 50 and y 0, so the middle 200x200 square is
        // kept.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap cuadrado = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap may return the source itself when the square covers it all, and recycling
        // it then would free the bitmap still in use.
        if (cuadrado != source)
            source.recycle();

        Bitmap circulo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circulo);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(cuadrado, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        cuadrado.recycle();
        return circulo;
    }

    @Override
    public String key() {
        return "circle";
    }
}
