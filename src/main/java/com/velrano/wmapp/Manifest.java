/*
 * Exposes one permission name string as a constant in a nested class.
 */
package com.velrano.wmapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.essand.wmapp.permission.C2D_MESSAGE";
    }
}
