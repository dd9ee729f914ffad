/*
 * Robolectric tests of the patch path. Release 1 is the installed APK itself and release 2 is that
 * APK with 100000 random bytes appended, so the server offers a 1-2 patch smaller than the full
 * file. The tests check that the patch is downloaded, merged into the new APK path and installed.
 * They also check that a wrong stored patch MD5 stops the merge, and that a patch already
 * downloaded is merged on the next upgrade without being fetched again.
 */
package com.oppo.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.oppo.upgrade.activity.R;
import com.oppo.upgrade.activity.UpgradeDialog;
import com.oppo.upgrade.main.CheckUpgrade;
import com.oppo.upgrade.task.OnlineUpgradeTask;
import com.oppo.upgrade.util.PrefUtil;
import com.oppo.upgrade.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.UpgradeServer;

public class PatchTest extends UpgradeRun {

	private File newApk;

	/** The installed APK is release 1; release 2 is it with 100 KB more, offered as a patch. */
	private void checkWithPatch() throws Exception {
		// sourceDir is the APK file of the running application, the version 1 that the check
		// reports.
		File installed = new File(app.getApplicationInfo().sourceDir);
		newApk = apk(100000, 3);
		byte[] tail = Files.readAllBytes(newApk.toPath());
		// The random bytes are read first because the copy overwrites the file that held them.
		Files.copy(installed.toPath(), newApk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try (FileOutputStream out = new FileOutputStream(newApk, true)) {
			out.write(tail);
		}
		server.addRelease("1001", installed, 1, "1.0", 0, "");
		server.addRelease("1001", newApk, 2, "2.0", 0, "增量更新");
		check(CheckUpgrade.CHECK_UPGRADE_SELF);
		waitChecks(1);
	}

	private void upgrade() throws Exception {
		Robolectric.buildActivity(UpgradeDialog.class).setup();
		click(R.id.upgrade_btn_upgrade);
		waitTasks();
	}

	private void assertInstallsMerged() throws Exception {
		Intent install = waitStarted(Intent.ACTION_VIEW);
		assertEquals(Util.getNewApkFilePath(app), install.getData().getPath());
		assertEquals(UpgradeServer.md5(newApk), UpgradeServer.md5(new File(Util.getNewApkFilePath(app))));
	}

	@Test
	public void patchIsDownloadedMergedAndInstalled() throws Exception {
		checkWithPatch();
		assertEquals(UpgradeServer.DOWNLOAD_HOST + "/1001/1-2.patch", PrefUtil.getPatchFileUrl(app));
		// An MD5 written in hex is 32 characters long.
		assertEquals(32, PrefUtil.getPatchFileMD5(app).length());
		Robolectric.buildActivity(UpgradeDialog.class).setup();
		assertEquals("大小：" + Util.getSizeString(PrefUtil.getPatchFileSize(app)), text(latestDialog(), R.id.upgrade_tv_size));
		assertTrue(PrefUtil.getPatchFileSize(app) < PrefUtil.getNewApkFileSize(app));

		upgrade();
		assertTrue(server.requests.contains("GET /1001/1-2.patch bytes=0-"));
		assertInstallsMerged();
		// The patch file is deleted once it has been merged.
		assertFalse(new File(Util.getPatchFileDownloadPath(app)).exists());
	}

	/** Downloads the patch while the stored patchMd5 is wrong; returns the right one. */
	private String downloadPatchWithWrongMd5() throws Exception {
		checkWithPatch();
		String patchMd5 = PrefUtil.getPatchFileMD5(app);
		// Thirty-two zeros keep the length valid but fail the comparison with the downloaded
		// patch.
		PrefUtil.setPatchFileMD5(app, "00000000000000000000000000000000");
		upgrade();
		return patchMd5;
	}

	@Test
	public void patchWithWrongMd5IsNotMerged() throws Exception {
		downloadPatchWithWrongMd5();
		assertEquals("下载失败，请检查网络", text(latestDialog(), R.id.upgrade_tv_notice));
		assertFalse(new File(Util.getNewApkFilePath(app)).exists());
		assertNull(nextStarted(Intent.ACTION_VIEW));
	}

	@Test
	public void downloadedPatchIsMergedOnNextStart() throws Exception {
		String patchMd5 = downloadPatchWithWrongMd5();
		// The downloaded patch is kept with status PATCHING_FILE. The next upgrade, with the right
		// MD5, merges it and sends no .patch request.
		assertEquals(String.valueOf(OnlineUpgradeTask.PATCHING_FILE), PrefUtil.getDownloadStatus(app));

		PrefUtil.setPatchFileMD5(app, patchMd5);
		server.requests.clear();
		upgrade();
		assertInstallsMerged();
		assertFalse(server.requests.toString().contains(".patch"));
	}
}
