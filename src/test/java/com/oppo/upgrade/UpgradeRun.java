/*
 * Base class of the Robolectric tests. Before each test it takes the application, starts a fresh
 * UpgradeServer and makes it the HTTP proxy. It also reports a connected mobile network so
 * MyHttpClient uses that proxy, and mounts external storage with free space; after each test it
 * stops the server. The helpers start checks, run the main looper until a condition holds, wait
 * for AsyncTasks, find started activities and dialogs, press buttons and write random APK files.
 */
package com.oppo.upgrade;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.oppo.upgrade.activity.TestActivity;
import com.oppo.upgrade.main.CheckUpgrade;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import standin.UpgradeServer;

/**
 * A run of the library under Robolectric: the stand-in server as the proxy of a connected mobile
 * network, a mounted SD card with free space.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UpgradeRun {

	protected Application app;
	protected UpgradeServer server;
	protected NotificationManager notifications;
	/**
	 * Held in an array so the callback lambda in check() can set it; tests read it after the
	 * later, cancel or back action.
	 */
	protected final boolean[] cancelled = new boolean[1];

	@Before
	public void startRun() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notifications = app.getSystemService(NotificationManager.class);
		server = new UpgradeServer();
		// These properties serve as the system proxy, and together with the mobile network below,
		// MyHttpClient sends every request to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100000 blocks with 50000 free and available; DownloadTest lowers the available
		// count to 100 to test a full card.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
	}

	@After
	public void stopRun() {
		server.stop();
	}

	/** Checks for product 1001 from the test page, as a calling app does. */
	protected void check(int type) {
		// Each call builds a new TestActivity as host, and uses product code 1001, under which the
		// tests register releases.
		Activity host = Robolectric.buildActivity(TestActivity.class).setup().get();
		CheckUpgrade checkUpgrade = new CheckUpgrade(host);
		checkUpgrade.setProductCode("1001");
		// The callback sets cancelled[0] when the user backs out of maintenance or leaves a forced
		// upgrade.
		checkUpgrade.checkUpgrade(type, "0", "game", () -> cancelled[0] = true);
	}

	/** Runs the main looper until the condition holds, for 20 seconds at most. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Idling the main looper runs posted work such as AsyncTask results and dialog updates.
		// The 10 ms sleep gives time to background threads and the server, and after 20 s the test
		// fails.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle runs whatever the step that met the condition posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the AsyncTasks executed so far have ended: they run one at a time. */
	protected static void waitTasks() throws Exception {
		// AsyncTask.execute uses the serial executor, so this empty task starts only after every
		// task executed before it; its onPostExecute marks that they have all ended.
		final boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		waitUntil(() -> done[0]);
	}

	/** Waits until the stand-in has answered n check_upgrade requests and the check has ended. */
	protected void waitChecks(final int n) throws Exception {
		// n counts every check_upgrade request since the server started, so a test that checks
		// several times passes the running total.
		waitUntil(() -> server.requests.stream().filter(r -> r.contains("/check_upgrade")).count() == n);
		waitTasks();
	}

	/** The next activity started, skipping others, or null. */
	protected Intent nextStarted(String className) {
		Intent intent;
		// getNextStartedActivity removes each intent it returns, so intents skipped here are gone
		// for later calls.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// Matches by the class name after a dot, or by the action, as with the installer's
			// Intent.ACTION_VIEW.
			if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("." + className)
					|| className.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	protected Intent waitStarted(final String className) throws Exception {
		final Intent[] found = new Intent[1];
		// The lambda stores the match so it can be returned after the wait; every try pops
		// intents.
		waitUntil(() -> (found[0] = nextStarted(className)) != null);
		return found[0];
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the dialog that shows. */
	protected static void click(int id) {
		// Always looks up the view in the dialog that was shown last.
		latestDialog().findViewById(id).performClick();
	}

	/** An APK stand-in: random bytes of the given size. */
	protected static File apk(int size, int seed) throws Exception {
		byte[] bytes = new byte[size];
		// A fixed seed gives the same bytes and MD5 on every run, while distinct seeds give
		// distinct releases.
		new Random(seed).nextBytes(bytes);
		File file = File.createTempFile("release", ".apk");
		Files.write(file.toPath(), bytes);
		return file;
	}
}
