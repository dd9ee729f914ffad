/*
 * A single test that walks the whole upgrade: a 300000-byte release, the test page's check button,
 * the upgrade dialog, the upgrade button and the installer intent. It prints the notification
 * text, the dialog's labels and every request the server logged, so the run can be read on the
 * console.
 */
package com.oppo.upgrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;

import com.oppo.upgrade.activity.R;
import com.oppo.upgrade.activity.TestActivity;
import com.oppo.upgrade.activity.UpgradeDialog;
import com.oppo.upgrade.main.CheckUpgrade;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: opens the test page with the stand-in server, presses its button, upgrades
 * and prints what comes up. Run it with: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends UpgradeRun {

	@Test
	public void start() throws Exception {
		server.addRelease("1001", apk(300000, 1), 2, "2.0", 0, "修复了若干问题");
		Activity page = Robolectric.buildActivity(TestActivity.class).setup().get();
		page.findViewById(R.id.bt_check_upgrade).performClick();
		// The dialog is built from the intent the check started, so it gets the extras the check
		// put there.
		Robolectric.buildActivity(UpgradeDialog.class, waitStarted("UpgradeDialog")).setup();
		Notification n = shadowOf(notifications).getNotification(CheckUpgrade.NOTIFY_UPGRADE);
		System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
		Dialog dialog = latestDialog();
		for (int id : new int[] { R.id.upgrade_tv_appname, R.id.upgrade_tv_version, R.id.upgrade_tv_size,
				R.id.upgrade_tv_hint, R.id.upgrade_btn_upgrade, R.id.upgrade_btn_later }) {
			System.out.println("upgrade dialog: " + text(dialog, id));
		}
		click(R.id.upgrade_btn_upgrade);
		Intent install = waitStarted(Intent.ACTION_VIEW);
		System.out.println("installer: " + install.getAction() + " " + install.getData() + " " + install.getType());
		// waitTasks lets the download task end before the request log is printed, so the list is
		// complete.
		waitTasks();
		for (String request : server.requests) {
			System.out.println("stand-in answered: " + request);
		}
	}
}
