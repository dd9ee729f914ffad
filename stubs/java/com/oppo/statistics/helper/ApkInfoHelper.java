/*
 * Stand-in for the statistics SDK's ApkInfoHelper, which no package registry serves. Only the
 * member that the upgrade library calls is here.
 */
package com.oppo.statistics.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ApkInfoHelper {

	/**
	 * The app's "channel" meta-data, or "0" when it has none.
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("channel") != null) {
				return String.valueOf(info.metaData.get("channel"));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "0";
	}
}
