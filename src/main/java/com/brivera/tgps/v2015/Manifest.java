/*
 * Holds a custom permission name as a string constant.
 */
package com.brivera.tgps.v2015;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brivera.tgps.v2015.permission.C2D_MESSAGE";
    }
}
