/*
 * Rebuilds a new APK by applying a patch file to the installed APK of the calling app, using the
 * native bspatch entry in Patch. createPatchedFile finds the installed APK path and checks that
 * the patch exists. It then hands off to createNewPatchedFile, which joins the arguments into a
 * tab-separated command line. On a zero return the patch file is deleted and the output file is
 * returned; every other outcome gives null.
 */
package com.nearme.patchtool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class UpdatePatchTool {

	/**
	 * 合成新的apk文件
	 * @param ctx		场景上下文
	 * @param newApkFile	 新生成的apk文件
	 * @param updatePackFile	补丁文件
	 * @return	合成新版本的apk文件
	 */
	public static File createPatchedFile(Context ctx,File newApkFile,File updatePackFile) {

		PackageInfo pkg = null;
		try {
			pkg = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		if (pkg == null) {
			return null;
		}

		try {

			File oldApkFile = new File(pkg.applicationInfo.sourceDir);
			if (!updatePackFile.exists()) {
				return null;
			}
			boolean merge_ret = createNewPatchedFile(oldApkFile.getAbsolutePath(), newApkFile.getAbsolutePath(),
					updatePackFile.getAbsolutePath());
			if (merge_ret) {
				updatePackFile.delete();
				
				return newApkFile;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return null;
	}

	private static boolean createNewPatchedFile(String apkOldFilePath, String apkNewFilePath, String UpdateFilePath) {

		String stCommandLine = "bspatch";
		// The order matters: old APK, output APK, patch, giving for example
		// "bspatch\t/a.apk\t/b.apk\t/p.patch".
		String[] astArg = { apkOldFilePath, apkNewFilePath, UpdateFilePath};
		for (int i = 0; i < astArg.length; i++) {
			stCommandLine += "\t" + astArg[i];
		}

		int nRet = Patch.fnExecute(stCommandLine);
		if (nRet == 0) {
			return true;
		} else {
			return false;
		}

	}
}
