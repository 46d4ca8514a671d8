/*
 * Recolors the text of a DatePicker by walking its view tree recursively and coloring every
 * TextView and NumberPicker it finds with the color parsed from the static micolor.
 */
package com.torvira.soyvic.JRH_Tools;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

/*
 * Pinta el texto del DatePicker con micolor ("#RRGGBB")
 * */
public class DatePickerUtil {
    /**
     * Color.parseColor throws IllegalArgumentException if this is not a valid color string.
     */
    public static String micolor = "#000000";

    public static void setFont(Activity activity, DatePicker datePicker) {
        pinta(datePicker, Color.parseColor(micolor));
    }

    private static void pinta(View vista, int color) {
        if (vista instanceof TextView)
            ((TextView) vista).setTextColor(color);
        // NumberPicker.setTextColor exists only from API 29 (Q), so older devices get only their
        // TextView children colored.
        if (vista instanceof NumberPicker && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ((NumberPicker) vista).setTextColor(color);
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++)
                pinta(grupo.getChildAt(i), color);
        }
    }
}
