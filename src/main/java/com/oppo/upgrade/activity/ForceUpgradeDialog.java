/*
 * Runs a forced-upgrade flow as an activity that hosts three managed dialogs: the upgrade offer,
 * the download progress, and an MD5 failure prompt. The offer's upgrade button and the failure
 * prompt's retry button start an OnlineUpgradeTask, with this activity as its UpdateDownloadInfo
 * listener. The task's callbacks then swap dialogs on the UI thread: progress replaces whatever is
 * shown, and an MD5 failure brings up the retry prompt. The static now_dialog records which dialog
 * was last built, and onResume uses it to rebuild that dialog. Every path that abandons the
 * upgrade cancels both upgrade notifications, calls the static cancelCallBack if set, and
 * finishes.
 */
package com.oppo.upgrade.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oppo.upgrade.main.CheckUpgrade;
import com.oppo.upgrade.model.ForceUpgradeCancelCallBack;
import com.oppo.upgrade.task.OnlineUpgradeTask;
import com.oppo.upgrade.task.UploadStatisticsTask;
import com.oppo.upgrade.util.GetResource;
import com.oppo.upgrade.util.PrefUtil;
import com.oppo.upgrade.util.Util;

/**
 * <p>
 * 强制升级dialog
 * </p>
 */
public class ForceUpgradeDialog extends Activity implements OnlineUpgradeTask.UpdateDownloadInfo {

	/**
	 * 强制退出回调
	 */
	public static ForceUpgradeCancelCallBack cancelCallBack;

	private static final int DIALOG_UPGRADE = 1;// 升级对话框
	private static final int DIALOG_SUBMITING = 2;// 进度框
	private static final int DIALOG_WRONGMD5 = 3;

	/**
	 * Static, so it is shared by every instance and keeps its value when the activity is recreated
	 * in the same process; each onCreateDialog case sets it, and downloadSuccess resets it to the
	 * offer.
	 */
	private static int now_dialog = DIALOG_UPGRADE;// 当前显示的界面

	private NotificationManager mNotificationMgr;

	/**
	 * True while the download is paused or after a failure, so the pause button's next press
	 * resumes; it is cleared whenever the progress dialog is built.
	 */
	private static boolean pauseFlag = false;
	/**
	 * Replaced by each startDownloadTask call; the listeners read doingRequest and download_status
	 * on whichever instance is current.
	 */
	OnlineUpgradeTask task;
	Context ctx;

	/* ================================= 下载对话框 更新的内容 ================================= */
	private ProgressBar pbBar;
	/**
	 * The progress dialog's views stay null until that dialog is first built, which is why the
	 * task callbacks null-check them.
	 */
	private TextView tvHint;
	private TextView tvNotice;
	private TextView tvTitle;
	/**
	 * Kept so onConfigurationChanged can retitle the progress dialog.
	 */
	Dialog dialogSubmmiting;
	Dialog dialogWrongMd5;
	Button pauseButton;
	Button cancelButton;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ctx = this;
		mNotificationMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Stores this activity's class in a static field of OnlineUpgradeTask before any task is
		// built.
		OnlineUpgradeTask.mainActivityClass = this.getClass();

		try {
			showDialog(DIALOG_UPGRADE);
		} catch (Exception e) {

		}
		// Built but not executed, so task is non-null before the first download; downloads begin
		// only through startDownloadTask, which replaces it.
		task = new OnlineUpgradeTask(getApplicationContext(), 0, this);

	}

	/**
	 * Runs when Android delivers a configuration change instead of recreating the activity; while
	 * the progress dialog is shown it resets its texts, choosing the wording from the task's
	 * download_status rather than from pauseFlag.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		if (now_dialog == DIALOG_SUBMITING) {
			if (dialogSubmmiting != null && pauseButton != null && cancelButton != null) {

				dialogSubmmiting.setTitle(getApplicationContext().getString(GetResource.getStringResource(getApplicationContext(), "upgrade_dialog_force_upgrade_title")));
				/* 
				 * 根据当前是否暂停状态设置文字内容 
				 * */
				if (task.download_status == OnlineUpgradeTask.PAUSE) {
					// The paused state also clears the task's progress notification.
					mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);
					pauseButton.setText(GetResource.getStringResource(ctx, "upgrade_download_resume"));
					tvNotice.setText(GetResource.getStringResource(ctx, "upgrade_dialog_download_pause"));
					tvTitle.setText(GetResource.getStringResource(ctx, "upgrade_dialog_force_upgrade_title"));
				} else {
					pauseButton.setText(GetResource.getStringResource(ctx, "upgrade_download_pause"));
					tvNotice.setText(GetResource.getStringResource(ctx, "upgrade_dialog_download_ing"));
					tvTitle.setText(GetResource.getStringResource(ctx, "upgrade_dialog_force_upgrade_title"));
				}
				cancelButton.setText(GetResource.getStringResource(ctx, "upgrade_download_cancel"));
			}

		}
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * showDialog calls this only when no dialog with that id is cached, which is why callers pair
	 * removeDialog with showDialog to rebuild with fresh values; each case records its id in
	 * now_dialog.
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		
		super.onCreateDialog(id, bundle);
		LayoutInflater factory = LayoutInflater.from(this);
		switch (id) {
			/* 强制升级 对话框 */
			case DIALOG_UPGRADE: {
				now_dialog = DIALOG_UPGRADE;
				View upgradeView = factory.inflate(GetResource.getLayoutResource(ctx, "upgrade_alert_dialog_upgrade"), null);
				TextView tvMsg = (TextView) upgradeView.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_hint"));
				ImageView ivIcon = (ImageView) upgradeView.findViewById(GetResource.getIdResource(ctx, "upgrade_iv_icon"));
				TextView tvName = (TextView) upgradeView.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_appname"));
				TextView tvSize = (TextView) upgradeView.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_size"));
				TextView tvVersion = (TextView) upgradeView.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_version"));
				Button btnUpgrade = (Button) upgradeView.findViewById(GetResource.getIdResource(ctx, "upgrade_btn_upgrade"));
				Button btnLater = (Button) upgradeView.findViewById(GetResource.getIdResource(ctx, "upgrade_btn_later"));
				ivIcon.setImageDrawable(Util.getAppIcon(ctx));
				tvName.setText(ctx.getApplicationInfo().loadLabel(getPackageManager()));

				String size;
				// Shows the patch size when a patch will be downloaded, otherwise the full APK
				// size, both read from saved preferences.
				if (Util.isDownloadPatchFile(ctx)) {
					size = Util.getSizeString(PrefUtil.getPatchFileSize(ctx));

				} else {
					size = Util.getSizeString(PrefUtil.getNewApkFileSize(ctx));
				}
				tvSize.setText(getString(GetResource.getStringResource(getApplicationContext(), "upgrade_upgrade_size"), size));
				tvVersion.setText(getString(GetResource.getStringResource(getApplicationContext(), "upgrade_version"), PrefUtil.getNewVersionName(ctx)));

				btnUpgrade.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						/* 判断用户的音乐空间是否足够 */
						if (!Util.hasEnoughMusicSpace()) {
							// When there is not enough space, a toast is shown and the offer is
							// rebuilt so it stays on screen.
							Util.shortToast(ctx, GetResource.getStringResource(getApplicationContext(), "upgrade_no_enough_space"));
							removeDialog(DIALOG_UPGRADE);
							showDialog(DIALOG_UPGRADE);
						} else {
							/* 继续升级 */
							try {
								// Clears the check notification, starts a new download and uploads
								// statistics; the progress dialog appears only once the task
								// reports progress.
								mNotificationMgr.cancel(CheckUpgrade.NOTIFY_UPGRADE);
								startDownloadTask(0);
								UploadStatisticsTask stask = new UploadStatisticsTask(ctx);
								stask.execute();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}

				});

				btnLater.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						/* 稍后再升级 */
						mNotificationMgr.cancel(CheckUpgrade.NOTIFY_UPGRADE);
						mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);
						if (cancelCallBack != null) {
							cancelCallBack.OnForceUpgradeCancel();// 调用退出回调
						}
						finish();
					}
				});

				tvMsg.setText(PrefUtil.getUpgradeComment(this));// 更新消息
				AlertDialog dialog = new AlertDialog.Builder(this).setView(upgradeView).setCancelable(false).create();// 防止点击返回键
				return dialog;
			}

			/* 升级进度条 */
			case DIALOG_SUBMITING: {

				now_dialog = DIALOG_SUBMITING;
				// A freshly built progress dialog starts in the downloading state, so the pause
				// button's first press pauses.
				pauseFlag = false;
				View view = factory.inflate(GetResource.getLayoutResource(ctx, "upgrade_alert_dialog_download_progress"), null);
				pbBar = (ProgressBar) view.findViewById(GetResource.getIdResource(ctx, "upgrade_pb_dailog"));
				tvHint = (TextView) view.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_hint"));
				// Starts from the saved progress percentage, so a stored 40 shows "40%" until the
				// task reports again.
				tvHint.setText(PrefUtil.getDownloadProgress(ctx) + "%");
				tvHint.setVisibility(View.VISIBLE);
				tvNotice = (TextView) view.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_notice"));
				tvNotice.setText(GetResource.getStringResource(ctx, "upgrade_dialog_download_ing"));
				tvTitle = (TextView) view.findViewById(GetResource.getIdResource(ctx, "upgrade_dialog_title"));
				tvTitle.setText(GetResource.getStringResource(ctx, "upgrade_dialog_force_upgrade_title"));
				pauseButton = (Button) view.findViewById(GetResource.getIdResource(ctx, "upgrade_download_pause"));
				cancelButton = (Button) view.findViewById(GetResource.getIdResource(ctx, "upgrade_download_cancel"));



				/* 增加对触发事件的监听 */
				pauseButton.setOnClickListener(new View.OnClickListener() {

					    @Override
						public void onClick(View v) {

						// Clicks are ignored while the task reports doingRequest.
						if (!task.doingRequest) {
							// When running, this stops the task and shows resume wording; when
							// paused, it restores download wording and starts a fresh task, so
							// resuming builds a new OnlineUpgradeTask rather than reusing the
							// stopped one.
							if (!pauseFlag) {
								task.stopDownload();
								mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);
								pauseButton.setText(GetResource.getStringResource(ctx, "upgrade_download_resume"));
								tvNotice.setText(GetResource.getStringResource(ctx, "upgrade_dialog_download_pause"));
								tvTitle.setText(GetResource.getStringResource(ctx, "upgrade_dialog_force_upgrade_title"));
								pauseFlag = true;
							} else {
								pauseButton.setText(GetResource.getStringResource(ctx, "upgrade_download_pause"));
								tvNotice.setText(GetResource.getStringResource(ctx, "upgrade_dialog_download_ing"));
								tvTitle.setText(GetResource.getStringResource(ctx, "upgrade_dialog_force_upgrade_title"));

								pauseFlag = false;
								startDownloadTask(0);

							}

						}
					    }

				});

				cancelButton.setOnClickListener(new View.OnClickListener() {

					      @Override
						public void onClick(View v) {
						
						// Cancel also waits out doingRequest, and it stops the download before
						// clearing notifications and leaving.
						if (!task.doingRequest) {
							task.stopDownload();

							mNotificationMgr.cancel(CheckUpgrade.NOTIFY_UPGRADE);
							mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);
							if (cancelCallBack != null) {
								cancelCallBack.OnForceUpgradeCancel();
							}
							finish();

						}
					     }

				});

				
				/* 创建对话框 */
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view);
				builder.setCancelable(false);// 设置不跳转，强制升级
				dialogSubmmiting = builder.create();
				return dialogSubmmiting;
			}
			
			/* 升级文件MD5校验失败 */
			case DIALOG_WRONGMD5: {

				now_dialog = DIALOG_WRONGMD5;
				View md5View = factory.inflate(GetResource.getLayoutResource(ctx, "upgrade_alert_dialog_text"), null);
				TextView tvMd5Hint = (TextView) md5View.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_hint"));
				tvMd5Hint.setText(GetResource.getStringResource(getApplicationContext(), "upgrade_error_md5"));
				return new AlertDialog.Builder(this).setTitle(GetResource.getStringResource(getApplicationContext(), "upgrade_fail")).setView(md5View).setPositiveButton(GetResource.getStringResource(getApplicationContext(),
				"upgrade_retry"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
						//重新下载.
						startDownloadTask(0);
						// The retry has already started a new task; the offer and this prompt are
						// removed so neither is reused from the cache, and the next progress
						// report brings up the progress dialog.
						try {
							UploadStatisticsTask stask = new UploadStatisticsTask(ctx);
							stask.execute();
							removeDialog(DIALOG_UPGRADE);
							removeDialog(DIALOG_WRONGMD5);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).setNegativeButton(GetResource.getStringResource(getApplicationContext(), "upgrade_download_cancel"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Giving up after the failure exits the same way as the offer's later
						// button.
						mNotificationMgr.cancel(CheckUpgrade.NOTIFY_UPGRADE);
						mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);
						if (cancelCallBack != null) {
							cancelCallBack.OnForceUpgradeCancel();
						}
						finish();

					}
				}).create();
			}

			default: {
				// Unknown ids fall through to the base Activity, which builds no dialog.
				return super.onCreateDialog(id);
			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume() {
		
		// On each resume the offer or the MD5 prompt is rebuilt from scratch and any cached
		// progress dialog is dropped; when now_dialog marks progress, the existing dialog is left
		// as it is.
		try {
			if (now_dialog == DIALOG_UPGRADE) {
				removeDialog(DIALOG_SUBMITING);
				removeDialog(DIALOG_UPGRADE);
				showDialog(DIALOG_UPGRADE);// 重新绘制界面

			} else if (now_dialog == DIALOG_WRONGMD5) {
				removeDialog(DIALOG_SUBMITING);
				removeDialog(DIALOG_WRONGMD5);
				showDialog(DIALOG_WRONGMD5);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();

	}

	/**
	 * 重新开始下载新版本
	 */
	private void startDownloadTask(int force) {
		// Replaces the task field, so the listeners and onConfigurationChanged act on the newest
		// task; force is passed through unchanged, and every caller here passes 0.
		task = new OnlineUpgradeTask(getApplicationContext(), force, this);
		task.execute();
	}

	/* 更新界面 */
	@Override
	public void updateDownloadProgress(final long progress) {
		
		// The task may report from a background thread, so the view changes are posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The first report after the offer or the MD5 prompt swaps in the progress dialog;
				// later reports only update it.
				if (now_dialog != DIALOG_SUBMITING) {
					
					//删除当前dialog
					removeDialog(DIALOG_UPGRADE);
					removeDialog(DIALOG_WRONGMD5);

					// 显示进度条
					showDialog(DIALOG_SUBMITING);

				}
				if (tvHint != null) {
					tvHint.setVisibility(View.VISIBLE);
					// The same value is shown as text and as the bar position, so 42 gives "42%"
					// and setProgress(42).
					tvHint.setText(progress + "%");
				}
				if (pbBar != null) {
					pbBar.setProgress((int) progress);

				}

			}
		});

	}

	/* 下载失败,修改界面 */
	@Override
	public void downloadFail() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Marks the download as stopped, so the next pause-button press takes the resume
				// branch and starts a fresh task.
				pauseFlag = true;
				// 取消下载进度通知
				mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);
				
				if (pauseButton != null) {
					pauseButton.setText(GetResource.getStringResource(ctx, "upgrade_download_resume"));
				}
				// tvTitle is assigned together with tvNotice when the progress dialog is built, so
				// one null check covers both.
				if (tvNotice != null) {
					tvNotice.setText(GetResource.getStringResource(ctx, "upgrade_dialog_download_fail"));
					tvTitle.setText(GetResource.getStringResource(ctx, "upgrade_dialog_force_upgrade_title_fail"));
				}

			}
		});
	}

	@Override
	public void downloadSuccess() {
		// Only resets the marker, so the next onResume rebuilds the offer; no view is changed
		// here.
		now_dialog = DIALOG_UPGRADE;
	}

	
	//下载文件,md5校验失败弹出对话框提醒
	@Override
	public void wrongMD5() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Drops both cached dialogs and shows the MD5 prompt, whose creation sets
				// now_dialog so that onResume redraws it.
				removeDialog(DIALOG_UPGRADE);
				removeDialog(DIALOG_SUBMITING);
				showDialog(DIALOG_WRONGMD5);

			}
		});

	}

}
