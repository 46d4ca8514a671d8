/*
 * Log levels: ERROR, INFO, VERBOSE and DEBUG.
 */
package com.torvira.soyvic.enums;

public enum TypeLogan {
    ERROR, INFO, VERBOSE, DEBUG
}
