/*
 * Reads one meta-data entry of the running application from its PackageManager record, querying
 * the package manager again on every call. A missing bundle, a missing key and an unknown package
 * name all give null; the last also prints its stack trace.
 */
package com.oppo.upgrade.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestData {

	/**
	 * The application's meta-data value as text, or null when it is missing. aapt stores a
	 * numeric value as a number, so the value is not cast to String.
	 */
	public static String getString(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData == null || info.metaData.get(key) == null) {
				return null;
			}
			return String.valueOf(info.metaData.get(key));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
