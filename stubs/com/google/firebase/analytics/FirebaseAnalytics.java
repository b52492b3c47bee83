/*
 * Stand-in for the Firebase Analytics service, which no registry serves and which is not rebuilt
 * here: it only writes each event and its params to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

	public static final class Param {
		public static final String ITEM_NAME = "item_name";
		public static final String ITEM_ID = "item_id";
	}

	public static final class Event {
		public static final String VIEW_ITEM = "view_item";
	}

	public static FirebaseAnalytics getInstance(Context context) {
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params) {
		StringBuilder sb = new StringBuilder(name);
		if (params != null) {
			for (String key : params.keySet()) {
				sb.append(' ').append(key).append('=').append(params.get(key));
			}
		}
		Log.i("FirebaseAnalytics", sb.toString());
	}
}
