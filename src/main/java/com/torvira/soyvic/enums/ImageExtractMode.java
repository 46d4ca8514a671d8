/*
 * Two image extraction modes: Normal and Mini.
 */
package com.torvira.soyvic.enums;

public enum ImageExtractMode {
    Normal, Mini
}
