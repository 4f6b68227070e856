/*
 * Holds a permission name as a string constant for other code.
 */
package com.alradex.gameapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.alradex.minecraft200.permission.C2D_MESSAGE";
    }
}
