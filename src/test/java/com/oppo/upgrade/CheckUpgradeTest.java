/*
 * Robolectric tests of the upgrade check against UpgradeServer. Each test registers releases for
 * product 1001 and starts a check through UpgradeRun.check or the test page's button. It then
 * waits for the activity, dialog, toast or notification it expects and inspects the stored
 * PrefUtil state and the requests the server logged. The remind test reuses one CheckUpgrade and
 * counts its checks, because waitChecks waits for the running total of check requests.
 */
package com.oppo.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.oppo.upgrade.activity.ForceUpgradeDialog;
import com.oppo.upgrade.activity.MaintainActivity;
import com.oppo.upgrade.activity.R;
import com.oppo.upgrade.activity.TestActivity;
import com.oppo.upgrade.activity.UpgradeDialog;
import com.oppo.upgrade.main.CheckUpgrade;
import com.oppo.upgrade.util.PrefUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.UpgradeServer;

public class CheckUpgradeTest extends UpgradeRun {

	/**
	 * Returns the notification CheckUpgrade posts under NOTIFY_UPGRADE, or null when none is
	 * showing.
	 */
	private Notification upgradeNotification() {
		return shadowOf(notifications).getNotification(CheckUpgrade.NOTIFY_UPGRADE);
	}

	@Test
	public void testPageButtonNotifiesAndOpensUpgradeDialog() throws Exception {
		File apk = apk(200000, 1);
		// Registers release version 2 of a 200000-byte file, named 2.0, with flag 0 and a comment;
		// the app reports version 1, so an upgrade is offered.
		server.addRelease("1001", apk, 2, "2.0", 0, "修复问题");
		Activity page = Robolectric.buildActivity(TestActivity.class).setup().get();
		page.findViewById(R.id.bt_check_upgrade).performClick();

		Intent dialog = waitStarted("UpgradeDialog");
		assertEquals(0, dialog.getIntExtra("upgradeFlag", -1));
		assertTrue(upgradeNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("2.0"));
		// The check makes two requests in order: first an XML body carrying the product code, then
		// a query with gameCode and the installed versionCode.
		assertTrue(server.requests.get(0).contains("<product_code>1001</product_code>"));
		assertTrue(server.requests.get(1).contains("gameCode=1001&versionCode=1&"));
		assertEquals(2, PrefUtil.getNewVersionCode(app));
		assertEquals("2.0", PrefUtil.getNewVersionName(app));
		// With only one release, the full APK URL is stored and no patch is offered, so the patch
		// size stays 0.
		assertEquals(UpgradeServer.DOWNLOAD_HOST + "/1001/2.apk", PrefUtil.getNewDownloadUrl(app));
		assertEquals(UpgradeServer.md5(apk), PrefUtil.getFileMD5(app));
		assertEquals(200000, PrefUtil.getNewApkFileSize(app));
		assertEquals(0, PrefUtil.getPatchFileSize(app));
		assertEquals("修复问题", PrefUtil.getUpgradeComment(app));
	}

	@Test
	public void maintenanceShowsMessageAndBackCallsCallback() throws Exception {
		// With serverStatus set to 1, the check opens MaintainActivity showing maintainMsg, and
		// the single logged request shows that no second request follows.
		server.serverStatus = 1;
		server.maintainMsg = "维护到十点";
		check(CheckUpgrade.CHECK_UPGRADE_SELF);
		Intent intent = waitStarted("MaintainActivity");
		MaintainActivity maintain = Robolectric.buildActivity(MaintainActivity.class, intent).setup().get();
		assertEquals("维护到十点", ((TextView) maintain.findViewById(R.id.upgrade_tv_maintain_msg)).getText().toString());
		// The back key leaves maintenance through the callback given in check(), which sets
		// cancelled[0].
		maintain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(cancelled[0]);
		assertEquals(1, server.requests.size());
	}

	@Test
	public void manualCheckSaysNewestOrNetworkError() throws Exception {
		server.addRelease("1001", apk(1000, 1), 1, "1.0", 0, "");
		check(CheckUpgrade.CHECK_UPGRADE_MANUAL);
		// The progress dialog is read right after check() returns, before any answer arrives,
		// because the manual check shows it at once.
		Dialog checking = latestDialog();
		assertEquals("正在检查更新…", shadowOf((ProgressDialog) checking).getMessage().toString());
		// The server offers version 1, the one installed, so the up-to-date toast shows, the
		// dialog closes and no notification is posted.
		waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(checking.isShowing());
		assertNull(upgradeNotification());

		// With the server stopped the connection fails, and the network error toast is shown.
		server.stop();
		check(CheckUpgrade.CHECK_UPGRADE_MANUAL);
		waitUntil(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void forcedUpgradeOpensForceDialogAlsoWithoutServer() throws Exception {
		// Flag 2 opens ForceUpgradeDialog; its later button runs the callback and finishes the
		// activity.
		server.addRelease("1001", apk(1000, 1), 2, "2.0", 2, "必须更新");
		check(CheckUpgrade.CHECK_UPGRADE_SELF);
		Intent intent = waitStarted("ForceUpgradeDialog");
		ForceUpgradeDialog force = Robolectric.buildActivity(ForceUpgradeDialog.class, intent).setup().get();
		click(R.id.upgrade_btn_later);
		assertTrue(cancelled[0]);
		assertTrue(force.isFinishing());

		// After the server is stopped, ForceUpgradeDialog still opens even though the check gets
		// no answer.
		server.stop();
		check(CheckUpgrade.CHECK_UPGRADE_SELF);
		assertNotNull(waitStarted("ForceUpgradeDialog"));
	}

	@Test
	public void remindRulesChooseNotificationOrDialog() throws Exception {
		server.addRelease("1001", apk(1000, 1), 2, "2.0", 0, "");
		CheckUpgrade checkUpgrade = new CheckUpgrade(app);
		// first check: notification and dialog; the same day again: notification alone
		assertEquals(true, remind(checkUpgrade));
		assertEquals(false, remind(checkUpgrade));
		// no interval: the dialog again, until it was shown setRemindTimes times
		checkUpgrade.setRemindIntervalDay(0);
		assertEquals(true, remind(checkUpgrade));
		checkUpgrade.setRemindTimes(2);
		assertEquals(false, remind(checkUpgrade));
		// setRemindTime: a notice only when the last one is older than the remind time
		String tenMinutesAgo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 600000));
		PrefUtil.setLastNoticeTime(app, tenMinutesAgo);
		checkUpgrade.setRemindTime(3600000);
		assertNull(remind(checkUpgrade));
		checkUpgrade.setRemindTime(60000);
		assertEquals(false, remind(checkUpgrade));
	}

	/**
	 * Keeps a running total of remind() checks, because waitChecks compares against all check
	 * requests the server has logged.
	 */
	private int checks;

	/** Checks again: null without a notification, else whether the dialog was opened as well. */
	private Boolean remind(CheckUpgrade checkUpgrade) throws Exception {
		checkUpgrade.checkUpgrade(CheckUpgrade.CHECK_UPGRADE_SELF, "0", "game", null);
		waitChecks(++checks);
		Notification notification = upgradeNotification();
		// The notifications are cleared so the next remind() sees only the one from its own check.
		notifications.cancelAll();
		// nextStarted consumes started intents, so a dialog from this check is not counted again
		// later.
		boolean dialog = nextStarted("UpgradeDialog") != null;
		return notification == null ? null : dialog;
	}

	@Test
	public void noSdCardToastsAndCheckGoesOn() throws Exception {
		server.addRelease("1001", apk(1000, 1), 2, "2.0", 0, "");
		// Without external storage the check shows its toast and still posts the upgrade
		// notification.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		check(CheckUpgrade.CHECK_UPGRADE_SELF);
		assertEquals("未检测到SD卡", ShadowToast.getTextOfLatestToast());
		waitChecks(1);
		assertNotNull(upgradeNotification());
	}

	@Test
	public void upgradeButtonPostsStatistics() throws Exception {
		server.addRelease("1001", apk(1000, 1), 2, "2.0", 0, "");
		check(CheckUpgrade.CHECK_UPGRADE_SELF);
		Robolectric.buildActivity(UpgradeDialog.class, waitStarted("UpgradeDialog")).setup();
		click(R.id.upgrade_btn_upgrade);
		waitUntil(() -> server.statistics.size() == 1);
		// A statistics record is one line split on the #\t# separator into eight fields; only the
		// last four are checked.
		List<String> fields = List.of(server.statistics.get(0).split("#\t#"));
		assertEquals(8, fields.size());
		assertEquals(List.of("1001", "0", "1", "2"), fields.subList(4, 8));
		// Waits for the download the click started, so it ends before stopRun stops the server.
		waitTasks();
	}
}
