/*
 * Sizes an image view to its given width with a height of 75% of that width, but only while a
 * drawable is set; otherwise it measures normally.
 */
package com.torvira.soyvic.Framework;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class JaelImagenView extends ImageView {


    public JaelImagenView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable imgd = this.getDrawable();

        if (imgd != null)
        {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int iwidth = 75;
            // Integer division truncates, so a width of 401 gives 30075 / 100 = 300.
            int height = (width * iwidth) / 100;
            setMeasuredDimension(width, height);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
