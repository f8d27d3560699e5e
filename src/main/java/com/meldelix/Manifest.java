package com.meldelix;

public final class Manifest {
	public static final class permission {
		/**
		 * Holds the same strings as com.evritor.Manifest, so edit both together.
		 */
		public static final String C2D_MESSAGE = "com.galtevio.test.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.galtevio.test.permission.RECEIVE_ADM_MESSAGE";
	}
}
