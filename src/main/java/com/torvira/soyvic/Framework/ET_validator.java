/*
 * Checks an email against Patterns.EMAIL_ADDRESS; null gives false.
 */
package com.torvira.soyvic.Framework;

import android.util.Patterns;

public class ET_validator {
    public boolean Valida_email(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
