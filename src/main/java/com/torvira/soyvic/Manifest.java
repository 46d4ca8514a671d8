/*
 * Holds two permission name strings as constants inside a nested permission class.
 */
package com.torvira.soyvic;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.torvira.soyvic.permission.C2D_MESSAGE";
    public static final java.lang.String INTERACT_ACROSS_USERS_FULL="android.permission.INTERACT_ACROSS_USERS_FULL";
  }
}
