/*
 * Holds the upgrade download directory and the relative file paths built on it, plus two non-final
 * statics that any code can reassign.
 */
package com.oppo.upgrade.util;

public class F {

	public static String PACKAGE_NAME= "";// 包名
	/* 缓存文件 */
	public static final String APK_DOWNLOAD_DIR = ".sysdir/"; /*升级下载目录*/ 
	public static final String APK_DOWNLOAD_PATH = APK_DOWNLOAD_DIR+"file";/*升级下载文件*/ 
	public static final String PATCH_FILE_DOWNLOAD_PATH = APK_DOWNLOAD_DIR+"patchFile.patch";/*补丁文件*/ 
	public static final String NEW_APK_FILE_PATH = F.APK_DOWNLOAD_DIR+"newApk";/*升级增量合并下载文件*/ 
	
	public static String DOWNLOAD_NEW_URL = "";
}
