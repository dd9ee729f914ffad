/*
 * An activity that walks the user through an app upgrade using three managed dialogs: a prompt
 * showing icon, name, size and version, a download progress dialog with pause/resume and cancel,
 * and a checksum-failure dialog with retry. The static now_dialog records which dialog is current.
 * onCreateDialog sets it, onResume rebuilds the prompt or failure dialog from it, and the first
 * progress callback switches to the progress dialog. OnlineUpgradeTask does the download and
 * reports back through the UpdateDownloadInfo callbacks, most of which hop to the UI thread.
 * startDownloadTask builds a fresh task for every start, resume or retry.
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
import com.oppo.upgrade.task.OnlineUpgradeTask;
import com.oppo.upgrade.task.UploadStatisticsTask;
import com.oppo.upgrade.util.GetResource;
import com.oppo.upgrade.util.PrefUtil;
import com.oppo.upgrade.util.Util;

public class UpgradeDialog extends Activity implements OnlineUpgradeTask.UpdateDownloadInfo{

	/**
	 * Ids passed to showDialog and removeDialog. now_dialog is static, so its value is shared by
	 * every instance of this activity in the process.
	 */
	private static final int DIALOG_UPGRADE = 1;
	private static final int DIALOG_SUBMITING = 2;
	private static final int DIALOG_WRONGMD5 = 3;
	private static int now_dialog = DIALOG_UPGRADE;

	/**
	 * Replaced by startDownloadTask on each start. The button listeners read doingRequest and
	 * download_status from whichever task is current.
	 */
	OnlineUpgradeTask task;   
	int upgradeFlag = -1;
	/**
	 * True while paused or after a failed download. It picks the branch of the pause button and is
	 * reset to false whenever the progress dialog is created.
	 */
	private static boolean pauseFlag = false;
	Button pauseButton;
	Button cancelButton;
	private TextView tvHint;
	private TextView tvNotice;
	private TextView tvTitle;
	private ProgressBar pbBar;
	Context ctx;
	/**
	 * Kept so onConfigurationChanged can retitle the progress dialog.
	 */
	Dialog dialogSubmmiting;
	private NotificationManager mNotificationMgr;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Alias used inside the anonymous listeners below.
		ctx=this;
		mNotificationMgr=(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Requested before any dialog is shown, since window features must be set before content
		// exists.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		OnlineUpgradeTask.mainActivityClass=this.getClass();
		// A failure to show the prompt is swallowed, so the activity may stay up with no dialog.
		try{
			showDialog(DIALOG_UPGRADE);
		}catch(Exception e){
		}
		
		// created here so the buttons can query it; it is started from the upgrade button
		task = new OnlineUpgradeTask(this.getApplicationContext(), 0, this);
		
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// Runs only when the progress dialog is current and its views exist. It re-reads every
		// label from resources so they match the new configuration. The pause state comes from
		// task.download_status, not from pauseFlag.
		if(now_dialog ==DIALOG_SUBMITING
				&&dialogSubmmiting!=null
				&&pauseButton!=null
				&&cancelButton!=null){

			dialogSubmmiting.setTitle(this.getApplicationContext().getString(GetResource.getStringResource(this.getApplicationContext(), "upgrade_dialog_force_upgrade_title")));

			if(task.download_status==OnlineUpgradeTask.PAUSE)
			{
				mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);		
				pauseButton.setText(GetResource.getStringResource(
						ctx, "upgrade_download_resume"));
				tvNotice.setText(GetResource.getStringResource(
						ctx, "upgrade_dialog_download_pause"));
				tvTitle.setText(GetResource.getStringResource(ctx, "upgrade_dialog_force_upgrade_title"));
			}
			else{
				pauseButton.setText(GetResource.getStringResource(
						ctx, "upgrade_download_pause"));
				tvNotice.setText(GetResource.getStringResource(
						ctx, "upgrade_dialog_download_ing"));
				tvTitle.setText(GetResource.getStringResource(ctx, "upgrade_dialog_force_upgrade_title"));
			}
			cancelButton.setText(GetResource.getStringResource(
					ctx, "upgrade_download_cancel"));
		}
		super.onConfigurationChanged(config);
	}


	@Override
	public Dialog onCreateDialog(int id) {
		Util.debugMsg("createDilaog:" + id);
		// Read again on every dialog creation and defaults to 0 when the intent lacks the extra.
		upgradeFlag = getIntent().getIntExtra("upgradeFlag", 0);

		final Dialog dialog;

		final LayoutInflater factory = LayoutInflater.from(this);
		// The stored upgrade comment, shown as the prompt's message.
		String msg=PrefUtil.getUpgradeComment(this);

		switch(id) {
		case DIALOG_UPGRADE:
			now_dialog = DIALOG_UPGRADE;
			View upgradeTextEntryView = factory.inflate(GetResource.getLayoutResource(ctx, "upgrade_alert_dialog_upgrade"), null);			

			final TextView tvMsg = (TextView)upgradeTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_hint"));
			ImageView ivIcon = (ImageView)upgradeTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_iv_icon"));
			TextView tvName = (TextView)upgradeTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_appname"));
			TextView tvSize = (TextView)upgradeTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_size"));
			TextView tvVersion = (TextView)upgradeTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_version"));
			Button btnUpgrade = (Button)upgradeTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_btn_upgrade"));
			Button btnLater = (Button)upgradeTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_btn_later"));
		
			ivIcon.setImageDrawable(Util.getAppIcon(ctx));
			tvName.setText(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()));
		
			String size;
			// The displayed size is the patch size when Util.isDownloadPatchFile says a patch will
			// be fetched, otherwise the full APK size.
			if(Util.isDownloadPatchFile(ctx))
			{
				size=Util.getSizeString(PrefUtil.getPatchFileSize(ctx));
			}
			else
			{
				size=Util.getSizeString(PrefUtil.getNewApkFileSize(ctx));
			}
			
			// The formatted size is passed as the format argument of the upgrade_upgrade_size
			// string; the next line does the same with the version name.
			tvSize.setText(this.getString(GetResource.getStringResource(this.getApplicationContext(), "upgrade_upgrade_size"),size));
			
			
			tvVersion.setText(this.getString(GetResource.getStringResource(this.getApplicationContext(), "upgrade_version"),PrefUtil.getNewVersionName(ctx)));
			
			btnUpgrade.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// On too little space, show a toast and rebuild the prompt by removing and
					// re-showing it, so the user stays on the prompt.
					if(!Util.hasEnoughMusicSpace())
					{
						Util.shortToast(ctx,GetResource.getStringResource(UpgradeDialog.this.getApplicationContext(),"upgrade_no_enough_space"));
						UpgradeDialog.this.removeDialog(DIALOG_UPGRADE);
						UpgradeDialog.this.showDialog(DIALOG_UPGRADE);
					}
					else
					{
						try {
							// The download starts first, then the statistics upload, then the
							// prompt is removed. The progress dialog appears only on the first
							// progress callback. If anything throws, the trace is printed and the
							// prompt remains.
							startDownloadTask(0);
							UploadStatisticsTask stask = new UploadStatisticsTask(ctx);
									
							stask.execute();
							UpgradeDialog.this.removeDialog(DIALOG_UPGRADE);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		
			btnLater.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Later clears both notification ids, the checker's and the task's, before
					// closing the activity.
					mNotificationMgr.cancel(CheckUpgrade.NOTIFY_UPGRADE);
					mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);

					finish();
				}
			});
		
			tvMsg.setText(msg);

			dialog = new AlertDialog.Builder(this)
			.setView(upgradeTextEntryView)
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
					public void onCancel(DialogInterface dialog) {					
						mNotificationMgr.cancel(CheckUpgrade.NOTIFY_UPGRADE);
						mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);
						finish();
				}
			}).create();
			return dialog;		
			
		case DIALOG_SUBMITING:
			now_dialog = DIALOG_SUBMITING;
			// A newly built progress dialog always starts in the downloading state. The hint is
			// seeded from the saved progress, so a stored 42 shows "42%" until the next callback.
			pauseFlag = false;
			View centerTextEntryView = factory.inflate(GetResource.getLayoutResource(ctx, "upgrade_alert_dialog_download_progress"), null);

			pbBar = (ProgressBar)centerTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_pb_dailog"));
			tvHint = (TextView)centerTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_hint"));
			tvHint.setText(PrefUtil.getDownloadProgress(ctx) + "%");
			tvHint.setVisibility(View.VISIBLE);
			
			tvNotice = (TextView)centerTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_notice"));
			tvNotice.setText(GetResource.getStringResource(
					ctx, "upgrade_dialog_download_ing"));
			
			tvTitle = (TextView)centerTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_dialog_title"));
			tvTitle.setText(GetResource.getStringResource(ctx, "upgrade_dialog_force_upgrade_title"));
				
			
			pauseButton = (Button)centerTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_download_pause"));
			cancelButton = (Button)centerTextEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_download_cancel"));
			pauseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Both buttons ignore clicks while the current task has a request in flight.
					if(!task.doingRequest)
					{
						if(!pauseFlag)
						{//pause
							// Pause clears the task's notification, stops the task and flips the
							// labels. Resume does not reuse the stopped task; startDownloadTask
							// replaces it.
							mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);
							task.stopDownload();
							pauseButton.setText(GetResource.getStringResource(
									ctx, "upgrade_download_resume"));
							tvNotice.setText(GetResource.getStringResource(
									ctx, "upgrade_dialog_download_pause"));
							tvTitle.setText(GetResource.getStringResource(ctx, "upgrade_dialog_force_upgrade_title"));
							pauseFlag = true;
						}
						else
						{//resume
							pauseButton.setText(GetResource.getStringResource(
									ctx, "upgrade_download_pause"));
							tvNotice.setText(GetResource.getStringResource(
									ctx, "upgrade_dialog_download_ing"));
							tvTitle.setText(GetResource.getStringResource(ctx, "upgrade_dialog_force_upgrade_title"));
							pauseFlag = false;
							startDownloadTask(0);
						}
					}
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					//cancel download task;
					if(!task.doingRequest)
					{	
						// Cancel stops the download, clears both notifications and closes the
						// activity.
						task.stopDownload();
						mNotificationMgr.cancel(CheckUpgrade.NOTIFY_UPGRADE);					
						mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);
						finish();
					}
				}
			});
			AlertDialog.Builder builder =new AlertDialog.Builder(this).setView(centerTextEntryView);
			// Not cancelable, so back cannot dismiss it; only the pause and cancel buttons act.
			builder.setCancelable(false);
			dialogSubmmiting = builder.create();
			return dialogSubmmiting;
			
			
		// Shown by wrongMD5 after the downloaded file fails its checksum.
		case DIALOG_WRONGMD5:
			now_dialog = DIALOG_WRONGMD5;			
			View textEntryView = factory.inflate(GetResource.getLayoutResource(ctx, "upgrade_alert_dialog_text"), null);
			TextView tvMd5Hint = (TextView)textEntryView.findViewById(GetResource.getIdResource(ctx, "upgrade_tv_hint"));
				tvMd5Hint.setText(GetResource.getStringResource(
						this.getApplicationContext(), "upgrade_error_md5"));
				
			return new AlertDialog.Builder(this)
			.setTitle(GetResource.getStringResource(
				this.getApplicationContext(), "upgrade_fail"))
			.setView(textEntryView)
			.setPositiveButton(GetResource.getStringResource(
				this.getApplicationContext(), "upgrade_retry"), new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int whichButton) {
					// Retry starts a new download outside the try block, so an exception from it
					// is not caught here. Both dialogs are removed so onCreateDialog rebuilds them
					// fresh next time.
					startDownloadTask(0);
					try {
						UploadStatisticsTask stask = new UploadStatisticsTask(ctx);
						stask.execute();
						UpgradeDialog.this.removeDialog(DIALOG_UPGRADE);	
						UpgradeDialog.this.removeDialog(DIALOG_WRONGMD5);
					}
					catch (Exception e) {
						e.printStackTrace();
					}					
				}
			})
			.setNegativeButton(GetResource.getStringResource(
				this.getApplicationContext(), "upgrade_download_cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel from the failure dialog clears both notifications and closes, like
					// Later.
					mNotificationMgr.cancel(CheckUpgrade.NOTIFY_UPGRADE);
					mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);
					finish();
				}
			})
			.create();

		// Unknown ids fall through to the framework's default.
		default:
			break;
		}

		return super.onCreateDialog(id);
	}
	
	/**
	 * The parameter hides the upgradeFlag field, and every caller passes 0. Each call overwrites
	 * task, so the listeners act on the newest task.
	 */
	private void startDownloadTask(int upgradeFlag)
	{
		task = new OnlineUpgradeTask(this.getApplicationContext(), upgradeFlag, this);
		task.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		try {
			// Removing then re-showing forces the prompt or failure dialog to be rebuilt with
			// current stored values. When the progress dialog is current, nothing is re-shown
			// here.
			if(now_dialog ==DIALOG_UPGRADE)
			{		        	
				this.removeDialog(DIALOG_SUBMITING);
				this.removeDialog(DIALOG_UPGRADE);
				this.showDialog(DIALOG_UPGRADE);
			}	
			else if(now_dialog ==DIALOG_WRONGMD5)
			{		        	
				this.removeDialog(DIALOG_SUBMITING);
				this.removeDialog(DIALOG_WRONGMD5);
				this.showDialog(DIALOG_WRONGMD5);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public void updateDownloadProgress(final long progress){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {							
				
		        // The first progress report after the prompt or the failure dialog swaps in the
		        // progress dialog. Creating it sets now_dialog, so later reports skip this block.
		        if(now_dialog !=DIALOG_SUBMITING)
				{       	
					UpgradeDialog.this.removeDialog(DIALOG_UPGRADE);
					UpgradeDialog.this.removeDialog(DIALOG_WRONGMD5);
					UpgradeDialog.this.showDialog(DIALOG_SUBMITING);
		        }
				
				// Both views are null until the progress dialog exists. A progress of 37 shows
				// "37%" and sets the bar to 37.
				if(tvHint!=null)
				{
					tvHint.setVisibility(View.VISIBLE);
					tvHint.setText(progress+"%");	
				}
				
				if(pbBar!=null)
				{
					pbBar.setProgress((int)progress);
				}

			}
		});
	}

	@Override
	public void downloadFail() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				// Marking the download as paused makes the next pause-button click take the resume
				// branch and start a new task. tvTitle is set alongside tvNotice because
				// onCreateDialog assigns both together.
				pauseFlag = true;
				mNotificationMgr.cancel(OnlineUpgradeTask.NOTIFY_UPGRADE);

				if(pauseButton!=null)
				{
					pauseButton.setText(GetResource.getStringResource(
							ctx, "upgrade_download_resume"));
				}

				if(tvNotice!=null)
				{
					tvNotice.setText(GetResource.getStringResource(
							ctx, "upgrade_dialog_download_fail"));
					tvTitle.setText(GetResource.getStringResource(
							ctx, "upgrade_dialog_force_upgrade_title_fail"));
				}	
			}
		});
	}


	@Override
	public void downloadSuccess() {
		// Only resets now_dialog, so the next onResume shows the prompt again. It closes no dialog
		// and does not switch to the UI thread.
		now_dialog = DIALOG_UPGRADE;
	}
	
	@Override
	public void wrongMD5(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {							
		        // Swaps whichever dialog is up for the checksum-failure dialog on the UI thread.
		        removeDialog(DIALOG_UPGRADE);
				removeDialog(DIALOG_SUBMITING);
				showDialog(DIALOG_WRONGMD5);
			}
		});
	}

}
