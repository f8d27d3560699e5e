/*
 * Holds permission name strings as compile-time constants, grouped under a nested permission
 * class.
 */
package com.evritor;

public final class Manifest {
    public static final class permission {
        /**
         * Same values as com.meldelix.Manifest.permission, so change both together.
         */
        public static final java.lang.String C2D_MESSAGE = "com.galtevio.test.permission.C2D_MESSAGE";
        public static final java.lang.String RECEIVE_ADM_MESSAGE = "com.galtevio.test.permission.RECEIVE_ADM_MESSAGE";
    }
}
