/*
 * Robolectric checks of the test page and of CheckUpgrade's constructor. When the stored new
 * version code is 1, the version the app reports in CheckUpgradeTest, constructing CheckUpgrade
 * alone resets the stored download state and deletes the download, patch and merged APK files.
 */
package com.oppo.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.Button;

import com.oppo.upgrade.activity.R;
import com.oppo.upgrade.activity.TestActivity;
import com.oppo.upgrade.main.CheckUpgrade;
import com.oppo.upgrade.util.PrefUtil;
import com.oppo.upgrade.util.Util;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BuildTest extends UpgradeRun {

	@Test
	public void testPageShowsCheckButton() {
		Activity page = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertEquals("检查更新", ((Button) page.findViewById(R.id.bt_check_upgrade)).getText().toString());
	}

	@Test
	public void installedNewVersionClearsDownloadState() throws Exception {
		PrefUtil.setAppDir(app, "game");
		PrefUtil.setNewVersionCode(app, 1);
		PrefUtil.setDownloadStatus(app, "2");
		PrefUtil.setDownloadFileSize(app, "500");
		PrefUtil.setFileMD5(app, "abc");
		PrefUtil.setPatchFileUrl(app, "http://download.upgrade.example/p");
		// All three files are created first, so the final loop proves the constructor deletes each
		// one rather than that they never existed.
		File[] files = { new File(Util.getDownloadPath(app)), new File(Util.getPatchFileDownloadPath(app)),
				new File(Util.getNewApkFilePath(app)) };
		for (File f : files) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		// No checkUpgrade call follows; the reset happens inside the constructor.
		new CheckUpgrade(app);
		assertEquals(0, PrefUtil.getNewVersionCode(app));
		assertEquals("0", PrefUtil.getDownloadStatus(app));
		assertEquals("0", PrefUtil.getDownloadFileSize(app));
		assertEquals("", PrefUtil.getFileMD5(app));
		assertFalse(Util.isDownloadPatchFile(app));
		for (File f : files) {
			assertFalse(f.getPath(), f.exists());
		}
	}
}
