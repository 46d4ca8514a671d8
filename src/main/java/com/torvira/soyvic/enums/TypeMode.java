/*
 * The mode passed to the Api constructor; Debug is its only constant.
 */
package com.torvira.soyvic.enums;

public enum TypeMode {
    Debug
}
