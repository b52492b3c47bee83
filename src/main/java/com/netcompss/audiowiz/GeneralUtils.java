package com.netcompss.audiowiz;

import android.util.Log;

public class GeneralUtils {
	
	/**
	 * Centralize the logging to the one tag - for debugging
	 * @param o object to log
	 */
	public static void myLog(Object o) {
		// o must not be null, because toString is called on it.
		Log.d(P.Tag, o.toString());
	}
	
}
