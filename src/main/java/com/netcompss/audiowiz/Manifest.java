package com.netcompss.audiowiz;

/** 
 * Declarations of permission required by the app
 *
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Permission name string, which is prefixed with the app package.
		 */
		public static final java.lang.String C2D_MESSAGE = "com.netcompss.audiowiz.permission.C2D_MESSAGE";
	}
}
