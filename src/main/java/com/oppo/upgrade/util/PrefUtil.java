/*
 * Reads and writes the upgrade library's persisted state in one private SharedPreferences file,
 * with one key per value, so the check, the download and later runs of the app share it. Every
 * setter calls commit(), which writes before it returns, so the next read on any thread sees the
 * value and it survives a restart. Each key keeps one stored type: sizes, codes and counts use
 * getInt or getLong, the rest getString, and reading a key with a getter other than the one that
 * wrote it throws ClassCastException. A remove makes the next get return its default.
 */
package com.oppo.upgrade.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored upgrade state. The download numbers are kept as text and read back as "0" when
 * nothing is stored, so the download task can always parse them.
 */
public class PrefUtil {

	/**
	 * Changing this name starts from an empty file, so every getter returns its default, the same
	 * as after a fresh install.
	 */
	private static final String PREF_NAME = "upgrade";

	/**
	 * The preferences are fetched on each call; Android caches the instance per name, so only the
	 * first call reads the file.
	 */
	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(Context context, String key, String defValue) {
		return getPref(context).getString(key, defValue);
	}

	private static void setString(Context context, String key, String value) {
		// commit() writes synchronously, unlike apply(), so the caller's next step already sees
		// the new value.
		getPref(context).edit().putString(key, value).commit();
	}

	private static void remove(Context context, String key) {
		getPref(context).edit().remove(key).commit();
	}

	public static String getAppDir(Context context) {
		// Gives an empty string when unset, unlike the URL and time getters, which give null.
		return getString(context, "AppDir", "");
	}

	public static void setAppDir(Context context, String value) {
		setString(context, "AppDir", value);
	}

	public static String getDownloadFileSize(Context context) {
		// The default is "0" so that Long.parseLong works before any download; BuildTest expects
		// "0" again after the state is cleared.
		return getString(context, "DownloadFileSize", "0");
	}

	public static void setDownloadFileSize(Context context, String value) {
		setString(context, "DownloadFileSize", value);
	}

	public static void removeDownloadFileSize(Context context) {
		remove(context, "DownloadFileSize");
	}

	public static String getDownloadProgress(Context context) {
		return getString(context, "DownloadProgress", "0");
	}

	public static void setDownloadProgress(Context context, String value) {
		setString(context, "DownloadProgress", value);
	}

	public static void removeDownloadProgress(Context context) {
		remove(context, "DownloadProgress");
	}

	public static String getDownloadSize(Context context) {
		// There is no remove for this key. DownloadTest reads it after a pause and expects the
		// resumed request to start 1024 bytes below it.
		return getString(context, "DownloadSize", "0");
	}

	public static void setDownloadSize(Context context, String value) {
		setString(context, "DownloadSize", value);
	}

	public static String getDownloadStatus(Context context) {
		// Holds a status code as text; the tests compare it with String.valueOf of
		// OnlineUpgradeTask constants such as PAUSE.
		return getString(context, "DownloadStatus", "0");
	}

	public static void setDownloadStatus(Context context, String value) {
		setString(context, "DownloadStatus", value);
	}

	public static void removeDownloadStatus(Context context) {
		remove(context, "DownloadStatus");
	}

	public static String getFileMD5(Context context) {
		return getString(context, "FileMD5", "");
	}

	public static void setFileMD5(Context context, String value) {
		setString(context, "FileMD5", value);
	}

	public static void removeFileMD5(Context context) {
		remove(context, "FileMD5");
	}

	/**
	 * null until the first notice is stored.
	 */
	public static String getLastNoticeTime(Context context) {
		// CheckUpgradeTest stores this value as text in yyyyMMddHHmmss form.
		return getString(context, "LastNoticeTime", null);
	}

	public static void setLastNoticeTime(Context context, String value) {
		setString(context, "LastNoticeTime", value);
	}

	public static String getLastShowDialogDay(Context context) {
		// Gives null until set, like the last notice time.
		return getString(context, "LastShowDialogDay", null);
	}

	public static void setLastShowDialogDay(Context context, String value) {
		setString(context, "LastShowDialogDay", value);
	}

	public static long getNewApkFileSize(Context context) {
		return getPref(context).getLong("NewApkFileSize", 0);
	}

	public static void setNewApkFileSize(Context context, long value) {
		getPref(context).edit().putLong("NewApkFileSize", value).commit();
	}

	public static void removeNewApkFileSize(Context context) {
		remove(context, "NewApkFileSize");
	}

	public static String getNewDownloadUrl(Context context) {
		return getString(context, "NewDownloadUrl", null);
	}

	public static void setNewDownloadUrl(Context context, String value) {
		setString(context, "NewDownloadUrl", value);
	}

	public static int getNewVersionCode(Context context) {
		// Gives 0 when unset; BuildTest expects 0 after CheckUpgrade clears a new version the app
		// already has.
		return getPref(context).getInt("NewVersionCode", 0);
	}

	public static void setNewVersionCode(Context context, int value) {
		getPref(context).edit().putInt("NewVersionCode", value).commit();
	}

	public static void removeNewVersionCode(Context context) {
		remove(context, "NewVersionCode");
	}

	public static String getNewVersionName(Context context) {
		return getString(context, "NewVersionName", "");
	}

	public static void setNewVersionName(Context context, String value) {
		setString(context, "NewVersionName", value);
	}

	public static String getPatchFileMD5(Context context) {
		return getString(context, "PatchFileMD5", "");
	}

	public static void setPatchFileMD5(Context context, String value) {
		setString(context, "PatchFileMD5", value);
	}

	public static void removePatchFileMD5(Context context) {
		remove(context, "PatchFileMD5");
	}

	public static long getPatchFileSize(Context context) {
		// Stays 0 when no patch is offered, as after a check that has only one release.
		return getPref(context).getLong("PatchFileSize", 0);
	}

	public static void setPatchFileSize(Context context, long value) {
		getPref(context).edit().putLong("PatchFileSize", value).commit();
	}

	public static void removePatchFileSize(Context context) {
		remove(context, "PatchFileSize");
	}

	public static String getPatchFileUrl(Context context) {
		return getString(context, "PatchFileUrl", null);
	}

	public static void setPatchFileUrl(Context context, String value) {
		setString(context, "PatchFileUrl", value);
	}

	public static void removePatchFileUrl(Context context) {
		remove(context, "PatchFileUrl");
	}

	public static int getRemindTimes(Context context) {
		return getPref(context).getInt("RemindTimes", 0);
	}

	public static void setRemindTimes(Context context, int value) {
		getPref(context).edit().putInt("RemindTimes", value).commit();
	}

	public static void removeRemindTimes(Context context) {
		remove(context, "RemindTimes");
	}

	public static String getUpgradeComment(Context context) {
		return getString(context, "UpgradeComment", "");
	}

	public static void setUpgradeComment(Context context, String value) {
		setString(context, "UpgradeComment", value);
	}

	public static int getUpgradeFlag(Context context) {
		// Holds the flag from the last check. In CheckUpgradeTest, flag 0 opens UpgradeDialog and
		// flag 2 opens ForceUpgradeDialog.
		return getPref(context).getInt("UpgradeFlag", 0);
	}

	public static void setUpgradeFlag(Context context, int value) {
		getPref(context).edit().putInt("UpgradeFlag", value).commit();
	}
}
