/*
 * Stand-in for the statistics SDK's MobileClickAgent, which no package registry serves. Only the
 * members that the upgrade library calls are here; their values come from the device and the app.
 */
package com.oppo.statistics.open;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class MobileClickAgent {

	/**
	 * The device and system the app runs on: model/release/SDK level.
	 */
	public static String getExtSystem(Context context) {
		return Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT;
	}

	/**
	 * The device's Android id, or "" when it has none.
	 */
	public static String getExtUser(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
