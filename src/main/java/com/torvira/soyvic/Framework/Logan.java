/*
 * Sends tagged messages to the Android log at one level fixed when the object is built. No code in
 * the class sets show_console to true, so MSG writes nothing as it stands.
 */
package com.torvira.soyvic.Framework;

import android.util.Log;

import com.torvira.soyvic.enums.TypeLogan;

public class Logan
{
    private TypeLogan level;
    private boolean show_console;

    public Logan(TypeLogan level)
    {
        this.level = level;//set level
        show_console = false; //Cambiar para mostrar en consola
    }

    /**
     * A level outside the four that are checked writes nothing.
     */
    public void MSG(String tag, String mensaje)
    {
        if(show_console)
        {
            if(level == TypeLogan.ERROR)
            {
                Log.e(tag, mensaje);
            }
            else if(level == TypeLogan.INFO)
            {
                Log.i(tag, mensaje);
            }
            else if(level == TypeLogan.VERBOSE)
            {
                Log.v(tag, mensaje);
            }
            else if(level == TypeLogan.DEBUG)
            {
                Log.d(tag, mensaje);
            }
        }
    }
}
