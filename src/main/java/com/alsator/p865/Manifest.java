/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package com.alsator.p865;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.nwg.eventapp.permission.C2D_MESSAGE";
    }
}
