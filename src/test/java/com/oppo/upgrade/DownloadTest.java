/*
 * Robolectric tests of the download that UpgradeDialog and ForceUpgradeDialog start. open() runs a
 * check and opens the dialog. startHeldDownload presses a button while UpgradeServer holds the
 * transfer after its first progress report, and release() lets it finish before waitTasks. The
 * tests cover progress in the notification and the dialog, the install intent, lack of space,
 * pause and resume from a stored offset, a stopped server, a wrong MD5 with retry, and cancelling.
 */
package com.oppo.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;

import com.oppo.upgrade.activity.ForceUpgradeDialog;
import com.oppo.upgrade.activity.R;
import com.oppo.upgrade.activity.UpgradeDialog;
import com.oppo.upgrade.main.CheckUpgrade;
import com.oppo.upgrade.task.OnlineUpgradeTask;
import com.oppo.upgrade.util.PrefUtil;
import com.oppo.upgrade.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.UpgradeServer;

public class DownloadTest extends UpgradeRun {

	private File apk;

	/** Checks with a new release and opens the UpgradeDialog that the check starts. */
	private UpgradeDialog open() throws Exception {
		// Uses 200000 random bytes from seed 7, so every test downloads the same content.
		apk = apk(200000, 7);
		server.addRelease("1001", apk, 2, "2.0", 0, "新版本");
		check(CheckUpgrade.CHECK_UPGRADE_SELF);
		return Robolectric.buildActivity(UpgradeDialog.class, waitStarted("UpgradeDialog")).setup().get();
	}

	/** Presses the button that starts the download, held after its first progress report. */
	private Dialog startHeldDownload(int button) throws Exception {
		// The new latch makes the server stop sending until release() counts it down. The download
		// notification appearing shows that the first progress report has run.
		server.hold = new CountDownLatch(1);
		click(button);
		waitUntil(() -> shadowOf(notifications).getNotification(OnlineUpgradeTask.NOTIFY_UPGRADE) != null);
		return latestDialog();
	}

	private void release() throws Exception {
		// The field is cleared before the count-down so that later requests are not held by a
		// latch that has already been used.
		CountDownLatch hold = server.hold;
		server.hold = null;
		hold.countDown();
		waitTasks();
	}

	private void assertInstalls() throws Exception {
		Intent install = waitStarted(Intent.ACTION_VIEW);
		// The installer intent must carry the APK MIME type and point at Util's download path, and
		// the file there must match the release by MD5.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Util.getDownloadPath(app), install.getData().getPath());
		assertEquals(UpgradeServer.md5(apk), UpgradeServer.md5(new File(install.getData().getPath())));
	}

	@Test
	public void upgradeButtonDownloadsWithProgressAndInstalls() throws Exception {
		open();
		Dialog progress = startHeldDownload(R.id.upgrade_btn_upgrade);
		Notification notification = shadowOf(notifications).getNotification(OnlineUpgradeTask.NOTIFY_UPGRADE);
		assertEquals(R.layout.upgrade_noti_event_progress_bar, notification.contentView.getLayoutId());
		// The percent is stored as text and must be above 0 while the transfer is held; the
		// dialog's hint and progress bar show the same number.
		String percent = PrefUtil.getDownloadProgress(app);
		assertTrue(Integer.parseInt(percent) > 0);
		assertEquals(percent + "%", text(progress, R.id.upgrade_tv_hint));
		assertEquals(Integer.parseInt(percent), ((ProgressBar) progress.findViewById(R.id.upgrade_pb_dailog)).getProgress());
		release();
		assertInstalls();
		// the task has closed the file that it wrote
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().endsWith(".sysdir/file"));
		}
	}

	@Test
	public void taskOfACallerWithoutActivityClassDownloadsWithoutNotification() throws Exception {
		open().finish();
		// With mainActivityClass set to null, the task is built directly on the application with
		// flag 0 and its own callbacks. downloadSuccess is the only callback that marks the end.
		OnlineUpgradeTask.mainActivityClass = null;
		final boolean[] done = new boolean[1];
		new OnlineUpgradeTask(app, 0, new OnlineUpgradeTask.UpdateDownloadInfo() {
			public void updateDownloadProgress(long progress) {
			}

			public void downloadSuccess() {
				done[0] = true;
			}

			public void downloadFail() {
			}

			public void wrongMD5() {
			}
		}).execute();
		waitUntil(() -> done[0]);
		assertInstalls();
	}

	@Test
	public void notEnoughSpaceKeepsUpgradeDialog() throws Exception {
		open();
		// Only 100 blocks are available, so the toast shows and the upgrade dialog stays with its
		// button. The request count stays at the check's two, showing no download started.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
		click(R.id.upgrade_btn_upgrade);
		assertEquals("存储空间不足，无法下载", ShadowToast.getTextOfLatestToast());
		assertTrue(latestDialog().isShowing());
		assertNotNull(latestDialog().findViewById(R.id.upgrade_btn_upgrade));
		waitTasks();
		assertEquals(2, server.requests.size());
	}

	@Test
	public void pauseThenResumeAlsoInALaterRun() throws Exception {
		UpgradeDialog dialog = open();
		Dialog progress = startHeldDownload(R.id.upgrade_btn_upgrade);
		click(R.id.upgrade_download_pause);
		assertEquals("继续", text(progress, R.id.upgrade_download_pause));
		release();
		assertEquals(String.valueOf(OnlineUpgradeTask.PAUSE), PrefUtil.getDownloadStatus(app));
		// The server logs a resumed GET with its Range start, which must be 1024 below the stored
		// DownloadSize: a stored 40960 gives bytes=39936-.
		long offset = Long.parseLong(PrefUtil.getDownloadSize(app)) - 1024;

		// resume: a new task goes on from the stored offset; paused again, a later run resumes too
		startHeldDownload(R.id.upgrade_download_pause);
		assertTrue(server.requests.contains("GET /1001/2.apk bytes=" + offset + "-"));
		click(R.id.upgrade_download_pause);
		release();
		dialog.finish();
		offset = Long.parseLong(PrefUtil.getDownloadSize(app)) - 1024;
		// A fresh UpgradeDialog with no intent extras acts as a later run and resumes from the
		// stored status and offset.
		Robolectric.buildActivity(UpgradeDialog.class).setup();
		click(R.id.upgrade_btn_upgrade);
		assertInstalls();
		assertTrue(server.requests.contains("GET /1001/2.apk bytes=" + offset + "-"));
	}

	@Test
	public void serverGoneEndsInDownloadFail() throws Exception {
		open();
		// With the server stopped before the click, the download fails, the notice shows the
		// network error and the pause button turns into the resume label.
		server.stop();
		click(R.id.upgrade_btn_upgrade);
		waitTasks();
		Dialog progress = latestDialog();
		assertEquals("下载失败，请检查网络", text(progress, R.id.upgrade_tv_notice));
		assertEquals("继续", text(progress, R.id.upgrade_download_pause));
	}

	@Test
	public void wrongMd5DeletesFileAndRetryDownloadsAgain() throws Exception {
		open();
		// Zeros of the same length keep the size but change the MD5, so the task fails only on the
		// checksum and deletes the file. With the real bytes restored, the retry button downloads
		// again and installs.
		byte[] good = Files.readAllBytes(apk.toPath());
		Files.write(apk.toPath(), new byte[good.length]);
		click(R.id.upgrade_btn_upgrade);
		waitTasks();
		AlertDialog retry = (AlertDialog) latestDialog();
		assertEquals("下载失败", shadowOf(retry).getTitle().toString());
		assertEquals("文件校验失败，请重新下载", text(retry, R.id.upgrade_tv_hint));
		assertFalse(new File(Util.getDownloadPath(app)).exists());

		Files.write(apk.toPath(), good);
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertInstalls();
	}

	@Test
	public void cancelAndLaterDismissNotificationsAndFinish() throws Exception {
		UpgradeDialog dialog = open();
		assertNotNull(shadowOf(notifications).getNotification(CheckUpgrade.NOTIFY_UPGRADE));
		// The later button cancels every notification and finishes the dialog. Cancelling a held
		// download does the same, and in ForceUpgradeDialog it also runs the callback; release()
		// after each lets the held task end.
		click(R.id.upgrade_btn_later);
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(dialog.isFinishing());

		dialog = Robolectric.buildActivity(UpgradeDialog.class).setup().get();
		startHeldDownload(R.id.upgrade_btn_upgrade);
		click(R.id.upgrade_download_cancel);
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(dialog.isFinishing());
		release();

		ForceUpgradeDialog force = Robolectric.buildActivity(ForceUpgradeDialog.class).setup().get();
		startHeldDownload(R.id.upgrade_btn_upgrade);
		click(R.id.upgrade_download_cancel);
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(force.isFinishing());
		assertTrue(cancelled[0]);
		release();
	}
}
