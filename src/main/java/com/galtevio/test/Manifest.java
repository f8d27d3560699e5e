/*
 * Holds two custom permission names as string constants in a nested permission class.
 */
package com.galtevio.test;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galtevio.test.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.galtevio.test.permission.RECEIVE_ADM_MESSAGE";
    }
}
