/*
 * Empty class: it declares no fields or methods.
 */
package com.torvira.soyvic;

public class HomeKeyLocker {
}
