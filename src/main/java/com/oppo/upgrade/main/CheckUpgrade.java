/*
 * Checks whether the host app has a newer build and tells the user. The constructor fills device
 * and package fields and clears leftovers of an upgrade already installed, and the setters
 * override those fields. checkUpgrade records the check type and starts GetServerStatusTask. That
 * task asks a status server about maintenance, then either opens MaintainActivity or chains
 * CheckUpgradeTask. CheckUpgradeTask posts device parameters and the installed APK's MD5, stores
 * the answer through PrefUtil, and shows notifications, dialogs or toasts. ctx,
 * CHECK_UPGRADE_TYPE, product_code and Store_Root are static, so every instance shares them.
 */
package com.oppo.upgrade.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.oppo.common.EnvConstants;
import com.oppo.statistics.helper.ApkInfoHelper;
import com.oppo.statistics.open.MobileClickAgent;
import com.oppo.upgrade.activity.ForceUpgradeDialog;
import com.oppo.upgrade.activity.MaintainActivity;
import com.oppo.upgrade.activity.UpgradeDialog;
import com.oppo.upgrade.model.ForceUpgradeCancelCallBack;
import com.oppo.upgrade.model.SelfUpgradeInfo;
import com.oppo.upgrade.model.ServerStatusInfo;
import com.oppo.upgrade.model.SystemType;
import com.oppo.upgrade.task.OnlineUpgradeTask;
import com.oppo.upgrade.util.F;
import com.oppo.upgrade.util.GetResource;
import com.oppo.upgrade.util.PrefUtil;
import com.oppo.upgrade.util.Util;
import com.oppo.upgrade.util.http.UpgradeHttpClient;
import com.oppo.upgrade.util.http.UpgradeResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CheckUpgrade {
	/** 
	 * 正式服务器
	 */
	private static final int SERVER_NORMAL = 0;
	/** 
	 * 测试服务器
	 */
	private static final int SERVER_TEST = 1;
	/** 
	 * 开发服务器
	 */
	private static final int SERVER_DEV = 2;
	/** 
	 * 公测服务器
	 */
	private static final int SERVER_GAMMA = 3;
	public static final String BRAND_OPPO = "OPPO";
	public static final String BRAND_UNKNOWN = "unknown";
	/**
	 * 官网服务器
	 */
	private static final String Official_server = "http://www.vendor.example/index.php?q=index/status";
	
	private static final String Store_Root_Dev = "http://203.0.113.10:8091/MobileAPI/CheckInnerUpgrade.ashx";
	private static final String Store_Root_Test = "http://203.0.113.20:21211/MobileAPI/CheckInnerUpgrade.ashx";
	private static final String Store_Root_Gamma = "http://appstorejava2.vendor-test.example/MobileAPI/CheckInnerUpgrade.ashx";
	private static final String Store_Root_Release = "http://i2.store.vendor-cn.example/MobileAPI/CheckInnerUpgrade.ashx";
	/**
	 * Set by setStoreRoot at the start of each CheckUpgradeTask run; if EnvConstants.ENV matches
	 * no case, it keeps whatever value it had before, which is null on the first run.
	 */
	private static String Store_Root;//分发服务器
	
	/**
	 * 调用游戏中心服务器发布接口
	 */
	public static final String GAME_CENTER_DEV_SERVER = "http://gcenterdev1.vendor-test.example:9095/gamecenter/check_upgrade";
	public static final String GAME_CENTER_TEST_SERVER = "http://gamecenter.vendor-test.example:8080/gamecenter/check_upgrade";
	public static final String GAME_CENTER_RELEASE_SERVER = "http://i.gc.vendor-cn.example/check_upgrade";
	
	/**
	 * Values for CHECK_UPGRADE_TYPE: a self check works quietly and throttles reminders, while a
	 * manual check shows progress and always reports its result.
	 */
	public static final int CHECK_UPGRADE_SELF = 0;
	public static final int CHECK_UPGRADE_MANUAL = 1;
	/**
	 * Message codes handled by checkHandler to show the "already latest" and "network error"
	 * toasts.
	 */
	private static final int MSG_WHAT_CHECK_MANUAL_LATEST = 11211;
	private static final int MSG_WHAT_CHECK_MANUAL_BAD_NET = 11312;
	
	/**
	 * Static, so a later checkUpgrade call on any instance changes how still-running tasks of an
	 * earlier call finish.
	 */
	private static int CHECK_UPGRADE_TYPE;
	/**
	 * Static and overwritten by every constructor; both tasks, checkHandler and the notification
	 * code use whichever context was stored last.
	 */
	static Context ctx;
	/**
	 * Filled by initInfo through Util.getRightProduct, or replaced by setProductCode; both
	 * requests send it as the product or game code.
	 */
	public static volatile String product_code;
	String version_code;
	String screen_size;
	String platform;
	String rom_version;
	String system_type = SystemType.QUALCOMM;
	String mobile_name;
	String extSystem = "";
	String extUser = "";
	/**
	 * Replaced by Build.BRAND in initInfo when that is non-empty, so setIsOppoMobile only matters
	 * if it is called after construction.
	 */
	String brand = "unknow";
	String rom_type;
	String channelCode = "0";
	/**
	 * Record that setExtSystem or setExtUser was called, so checkUpgrade keeps those values
	 * instead of loading them from MobileClickAgent.
	 */
	boolean extSystemFlag = false;
	boolean extUserFlag = false;
	boolean isCheckSdCard = true;
	/**
	 * Lookup table that toHexString uses to turn each 4-bit nibble into a lowercase hex digit.
	 */
	private static final char HEXADECIMAL[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Static, and initInfo reads it in the constructor, before setProductCode can run on the new
	 * instance; only a value left by an earlier call affects construction.
	 */
	public static boolean produtCodeFlag = false;
	/**
	 * Minimum gap between optional reminder notifications, in milliseconds; 0 means a notification
	 * is posted on every self check.
	 */
	int remindTime = 0;
	/**
	 * Days required between optional reminder dialogs; 0 turns the day gap off.
	 */
	int remindInteralDay=1;
	/**
	 * Most optional reminder dialogs shown for one version; the counter lives in PrefUtil and is
	 * reset when a new version is seen.
	 */
	int remindTimes = 3;
	/**
	 * Set when the user cancels the progress dialog; both tasks drop their results in
	 * onPostExecute while it is true.
	 */
	boolean exitFlag = false;
	/**
	 * format stamps the last notice time, and formatDay stamps the last day a dialog was shown.
	 */
	SimpleDateFormat format = new SimpleDateFormat(
			"yyyyMMddHHmmss");
	SimpleDateFormat formatDay = new SimpleDateFormat(
	"yyyyMMdd");
	/**
	 * checkHandler is created during field initialisation with the no-argument Handler
	 * constructor, so construction must happen on a thread that has a Looper, normally the main
	 * thread.
	 */
	public CheckUpgrade(Context ctx){
		CheckUpgrade.ctx = ctx;
		initInfo(ctx,extSystem,extUser);
	}
	
	public void setScreenSize(String screenSize) {
		this.screen_size = screenSize;
	}
	
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	public void setRomVersion(String romVersion) {
		this.rom_version = romVersion;
	}

	public void setExtSystem(String extSystem) {
		this.extSystemFlag = true;
		this.extSystem = extSystem;
	}

	public void setExtUser(String extUser) {
		this.extUserFlag = true;
		this.extUser = extUser;
	}

	/**
	 * Value is in milliseconds; notifyUpgrade divides it by 1000 before comparing it with
	 * Util.getTimeInterval.
	 */
	public void setRemindTime(int milliseconds) {
		this.remindTime = milliseconds;
	}

	public void setMoblieName(String mobileName) {
		this.mobile_name = mobileName;
	}
	
	public void setRemindIntervalDay(int day){
		this.remindInteralDay = day;
	}
	
	public void setRemindTimes(int times){
		this.remindTimes = times;
	}
	
	public void setIsCheckSdCard(boolean flag){
		this.isCheckSdCard = flag;
	}
	
	public void setIsOppoMobile(boolean flag){
		if(flag){
			brand = BRAND_OPPO;
		}else{
			brand = "unknow";
		}
	}
	
	/**
	 * Must be called before checkUpgrade, because GetServerStatusTask and CheckUpgradeTask read
	 * the static product_code in the background.
	 */
	public void setProductCode(String pCode){
		this.produtCodeFlag = true;
		this.product_code = pCode;
	}
	/**
	 * 该方法用于检查当前的版本		upgradeType 检测类型 ：CHECK_UPGRADE_MANUAL手动检测升级,CHECK_UPGRADE_SELF 自动检测升级 
	 * */
	public void checkUpgrade(int upgradeType,String systemType,String installRootDir,ForceUpgradeCancelCallBack cancelCallBack) {
		// The same callback goes into static fields of all three classes, so the most recent call
		// replaces it for every caller.
		ForceUpgradeDialog.cancelCallBack = cancelCallBack;
		MaintainActivity.cancelCallBack = cancelCallBack;
		OnlineUpgradeTask.cancelCallBack = cancelCallBack;
		this.system_type = systemType;
		PrefUtil.setAppDir(ctx, installRootDir);
		// Set before any task starts so later code reading F.PACKAGE_NAME sees this app's package.
		F.PACKAGE_NAME = ctx.getPackageName();
		Util.debugMsg("packageName:" + F.PACKAGE_NAME);
		CHECK_UPGRADE_TYPE = upgradeType;
		// A failure here is ignored, so UpgradeHttpClient keeps whatever ext values it held
		// before.
		try {
			if (!extSystemFlag)
				extSystem = MobileClickAgent.getExtSystem(ctx);
			if (!extUserFlag)
				extUser = MobileClickAgent.getExtUser(ctx);
			UpgradeHttpClient.ExtSystem = this.extSystem;
			UpgradeHttpClient.ExtUser = this.extUser;
		} catch (Exception e) {
			
		}
		// A missing SD card only produces a warning toast; the check still goes ahead.
		if (isCheckSdCard) {
			try {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED) == false) {
					Toast.makeText(
							ctx,
							ctx.getString(GetResource.getStringResource(
									ctx, "upgrade_no_sdcard")), Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {
				
			}
		}
		// Cleared so a cancel from an earlier run does not silence this run.
		exitFlag = false;
		GetServerStatusTask task = new GetServerStatusTask();
		task.execute();
	}

	/**
	 * Returns false only when the status server answers with a status other than STATUS_OK. A
	 * failed request, a non-200 reply, unparsable XML or an exception all return true, so the
	 * upgrade check continues.
	 */
	private class GetServerStatusTask extends
			AsyncTask<Boolean, Integer, Boolean> {

		private ServerStatusInfo info;
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Only manual checks show the progress dialog. Cancelling it does not stop either
			// task; it sets exitFlag so their results are dropped.
			if (CHECK_UPGRADE_TYPE == CHECK_UPGRADE_MANUAL) {
				progressDialog = ProgressDialog.show(ctx, null, ctx
						.getString(GetResource.getStringResource(ctx, "upgrade_update_checking")),
						true);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						exitFlag = true;
					}
				});
			}
		}
		
		@Override
		public Boolean doInBackground(Boolean... params) {
			// Builds a small XML body, for example <request
			// version="1"><product_code>P</product_code><language>L</language></request>.
			StringBuilder buf = new StringBuilder();
			buf.append("<request version=\"1\">");
			buf.append("<product_code>").append(product_code).append(
					"</product_code>");
			buf.append("<language>").append(Util.getSystemLanguage())
					.append("</language>");
			buf.append("</request>");
			try {

				UpgradeHttpClient client = new UpgradeHttpClient(ctx);
				final UpgradeResponse res = client.httpPost(
						Official_server, buf.toString() , true);
				if (res != null && res.statusCode == UpgradeResponse.HTTP_STATUSCODE_OK) {
					info = new ServerStatusInfo();
					Element root = Util.parseXmlStr(res.content);
					if (root == null)
						return true;
					Node server_status = Util.getChildNode(root,
							"server_status");
					Node maintain_msg = Util.getChildNode(root,
							"maintain_msg");
					// If an element has no text, the matching ServerStatusInfo field keeps its
					// default.
					if (server_status.getFirstChild() != null)
						info.server_status = Util.parseInt(server_status
								.getFirstChild().getNodeValue());
					if (maintain_msg.getFirstChild() != null)
						info.maintain_msg = maintain_msg.getFirstChild().getNodeValue();
					if (info.server_status == ServerStatusInfo.STATUS_OK) {
						return true;
					} else {
						return false;
					}
				} else {
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return true;
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The check was cancelled, so neither a follow-up check nor the maintenance screen is
			// started.
			if (exitFlag) {
				return;
			}
			// The progress dialog stays open here; CheckUpgradeTask dismisses it when it finishes.
			if (result) {
				CheckUpgradeTask checkUpgradeTask = new CheckUpgradeTask();
				checkUpgradeTask.execute();
			} else {
				if (CHECK_UPGRADE_TYPE == CHECK_UPGRADE_MANUAL
						&& progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
				}
				Intent intent = new Intent(ctx,
						MaintainActivity.class);
				// info is always set here, because false is returned only after info has been
				// created and parsed.
				intent.putExtra("maintain_msg", info.maintain_msg);
				ctx.startActivity(intent);
			}
		}
	}
	
	/**
	 * doInBackground returns true only for an HTTP 200 reply that parses, and it stores the
	 * outcome in res.code. A null response, a non-200 status or any exception returns false.
	 */
	private class CheckUpgradeTask extends
			AsyncTask<Boolean, Integer, Boolean> {
		final SelfUpgradeInfo info = new SelfUpgradeInfo();
		UpgradeResponse res;
		@Override
		public Boolean doInBackground(Boolean... arg0) {
			try {
				// Chooses the request URL on every run from the current EnvConstants.ENV.
				setStoreRoot();
				PackageInfo pkgInfo = null;
				try {
					pkgInfo = ctx.getApplicationContext()
							.getPackageManager().getPackageInfo(ctx.getPackageName(),
									0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// The MD5 of the installed APK is sent as checkMD5 alongside the other parameters.
				File oldApkFile = new File(pkgInfo.applicationInfo.sourceDir);
				String oldApkFileMd5 = getMD5(oldApkFile);
				final StringBuilder buf = new StringBuilder();
				// Produces a form body such as gameCode=P&versionCode=10&screenSize=..., with each
				// value passed through Uri.encode.
				appendParams(buf, "gameCode", product_code);
				appendParams(buf, "versionCode", version_code);
				appendParams(buf, "screenSize", screen_size);
				appendParams(buf, "platform", platform);
				appendParams(buf, "systemType", system_type);
				appendParams(buf, "romVersion", rom_version);
				appendParams(buf, "model", mobile_name);
				appendParams(buf, "brand", brand);
				appendParams(buf, "romType", rom_type);
				appendParams(buf, "language",
						Util.getSystemLanguage2());
				appendParams(buf, "checkMD5",oldApkFileMd5);//传递旧的apk文件的md5
				appendParams(buf, "channelCode", ApkInfoHelper.getChannel(ctx));
				
				final UpgradeHttpClient client = new UpgradeHttpClient(
						ctx);
				 res = client.httpPost(
						Store_Root, buf.toString() , false);
				

				if (res != null) {
					if (res.statusCode == UpgradeResponse.HTTP_STATUSCODE_OK) {
						Element root = Util.parseXmlStr(res.content);

						// The product element holds the version data as attributes. The update
						// text is its first child, or else its upgrade_comment attribute, or else
						// an empty string.
						Node content = Util
								.getChildNode(root, "product");
						info.versionCode = Util.parseInt(Util
								.getAttributeValue(content,
										"version_code"));
						info.versionName = Util
								.getAttributeValue(content, "version_name");
						info.downloadUrl = Util
								.getAttributeValue(content, "download_url");
						if (content.getFirstChild() != null) {
							info.upgradeComment = content
							.getFirstChild().getNodeValue();
						} else {
							String comment = 	Util
							.getAttributeValue(content, "upgrade_comment");
							if(comment != null){
								info.upgradeComment = comment;
							}else{
								info.upgradeComment = "";
							}
						}
						
						info.upgradeFlag = Util.parseInt(Util
								.getAttributeValue(content, "upgrade_flag"));
						info.newApkFileSize = Util.parseLong(Util
								.getAttributeValue(content,"file_size"));
						info.patchSize = Util.parseInt(Util
								.getAttributeValue(content,"patch_size"));
						info.patchUrl = Util
								.getAttributeValue(content, "patch_url");
						String patchMD5 = Util.getAttributeValue(content,"patchMd5");
						if(TextUtils.isEmpty(patchMD5)){
							patchMD5 = "";
						}
						info.patchMD5 = patchMD5;
						// The reply counts as no new data when version_name is missing or
						// upgrade_flag equals FLAG_OLD.
						if (info == null || info.versionName == null
								|| info.upgradeFlag == SelfUpgradeInfo.FLAG_OLD) {
							res.code = UpgradeResponse.CODE_NO_NEW_DATA;
						}else{
							res.code = UpgradeResponse.CODE_OK;
						}
						String md5 = Util.getAttributeValue(content,"fileMD5");
						if(TextUtils.isEmpty(md5)){
							md5 = "";
						}
						info.fileMD5 = md5;
						if(res.code == UpgradeResponse.CODE_OK){
							int oldVersionCode = PrefUtil.getNewVersionCode(ctx);
							// When the offered version differs from the stored one, the partial
							// download, the patch, the merged APK and their recorded sizes, MD5s,
							// progress, status and remind count are deleted. If it is the same
							// version, they are kept.
							if(oldVersionCode != info.versionCode){
								File downloadFile = new File(Util.getDownloadPath(ctx));
								if (downloadFile.exists()) {
									downloadFile.delete();
								}
								File patchFile = new File(Util.getPatchFileDownloadPath(ctx));
								if (patchFile.exists()) {
									patchFile.delete();
								}
								File newApkFile = new File(Util.getNewApkFilePath(ctx));//合成的新的apk文件
								if(newApkFile.exists()){
									newApkFile.delete();
								}
								PrefUtil.removeDownloadFileSize(ctx);
								PrefUtil.removeDownloadProgress(ctx);
								PrefUtil.removeDownloadStatus(ctx);
								PrefUtil.removeFileMD5(ctx);
								PrefUtil.removeNewApkFileSize(ctx);
								PrefUtil.removePatchFileUrl(ctx);
								PrefUtil.removePatchFileSize(ctx);
								PrefUtil.removePatchFileMD5(ctx);
								PrefUtil.removeRemindTimes(ctx);
							}
							// Stored only when the result is CODE_OK, so a "no new data" reply
							// leaves the earlier upgrade record untouched.
							PrefUtil.setUpgradeFlag(ctx, info.upgradeFlag);
							PrefUtil.setNewVersionCode(ctx, info.versionCode);
							PrefUtil.setNewVersionName(ctx, info.versionName);
							PrefUtil.setNewDownloadUrl(ctx, info.downloadUrl);
							PrefUtil.setFileMD5(ctx, info.fileMD5);
							PrefUtil.setPatchFileMD5(ctx, info.patchMD5);
							PrefUtil.setPatchFileSize(ctx, info.patchSize);
							PrefUtil.setPatchFileUrl(ctx, info.patchUrl);
							PrefUtil.setNewApkFileSize(ctx, info.newApkFileSize);

							F.DOWNLOAD_NEW_URL = info.downloadUrl;
							PrefUtil.setUpgradeComment(ctx,
									info.upgradeComment);
						}
						return true;
					}
				} else {
					return false;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		public void onPostExecute(Boolean result) {
			if (exitFlag) {
				return;
			}
			// The progress dialog is dismissed before any result is shown, whatever the outcome.
			if (CHECK_UPGRADE_TYPE == CHECK_UPGRADE_MANUAL
					&& progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			if (result) {
				// A self check that finds nothing says nothing; only a manual check shows the
				// "already latest" toast.
				if (res.code == UpgradeResponse.CODE_NO_NEW_DATA) {
					if(CHECK_UPGRADE_TYPE == CHECK_UPGRADE_MANUAL){
						checkHandler.sendEmptyMessage(MSG_WHAT_CHECK_MANUAL_LATEST);
					}
				} else if (res.code == UpgradeResponse.CODE_OK) {
					// An offer without a download URL is ignored.
					if (info.upgradeFlag != SelfUpgradeInfo.FLAG_OLD
							&& info.downloadUrl != null) {
						notifyUpgrade(ctx, info.versionName,
								info.upgradeFlag);
					}
				}
			} else {
				// A failed self check can still force an upgrade from stored data. For example, a
				// stored flag of FLAG_FORCE, a stored new version of 12 and an installed version
				// of 10 open ForceUpgradeDialog without any network reply.
				if(CHECK_UPGRADE_TYPE == CHECK_UPGRADE_SELF){
					int upgradeFlag = PrefUtil.getUpgradeFlag(ctx);
					PackageInfo pi = null;
					try {
						pi = ctx.getPackageManager().getPackageInfo(
								ctx.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (upgradeFlag == SelfUpgradeInfo.FLAG_FORCE
							&& pi.versionCode != PrefUtil.getNewVersionCode(ctx)) {
						Intent intent = new Intent(ctx,
								ForceUpgradeDialog.class);
						ctx.startActivity(intent);
					}
				}else{
					if(CHECK_UPGRADE_TYPE == CHECK_UPGRADE_MANUAL){
						checkHandler.sendEmptyMessage(MSG_WHAT_CHECK_MANUAL_BAD_NET);
					}
				}
				
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Toasts go through this handler, which is bound to the Looper of the thread that built the
	 * instance.
	 */
	private Handler checkHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == MSG_WHAT_CHECK_MANUAL_LATEST){
			Toast.makeText(ctx, GetResource
					.getStringResource(ctx, "upgrade_update_already"),
					Toast.LENGTH_SHORT).show();
			}else if(msg.what == MSG_WHAT_CHECK_MANUAL_BAD_NET){
				String message = 
					ctx.getString(GetResource.getStringResource(ctx, "upgrade_network_error"));
					Toast.makeText(ctx, message ,Toast.LENGTH_SHORT).show();
			}
		}
	};
	

	/**
	 * Used as both the notification id and the PendingIntent request code, so each new upgrade
	 * notification replaces the previous one.
	 */
	public static final int NOTIFY_UPGRADE = 19191;

	/**
	 * Manual checks and forced upgrades always show the activity. For optional self-check upgrades
	 * there are two separate gates: remindTime controls a notification without an activity, and
	 * remindTimes together with remindInteralDay control the dialog.
	 */
	private void notifyUpgrade(Context context, String versionName,
			int upgradeFlag) {
		Context ctx = context.getApplicationContext();
		if (CHECK_UPGRADE_TYPE == CHECK_UPGRADE_SELF) {
			if (upgradeFlag == SelfUpgradeInfo.FLAG_FORCE) {
				startNotiDialog(ctx, versionName, upgradeFlag, true);
			} else {
				if(remindTime == 0){
					startNotiDialog(ctx, versionName, upgradeFlag,false);
					String nowDate = format.format(Calendar.getInstance().getTime());
					PrefUtil.setLastNoticeTime(ctx, nowDate);
				}else{
					// Example: remindTime 3600000 gives seconds 3600, so the notification is
					// posted only when Util.getTimeInterval returns more than 3600 or returns 0.
					int seconds= remindTime / 1000;
					int interval = Util.getTimeInterval(ctx);
					if(seconds < interval || interval == 0){
						startNotiDialog(ctx, versionName, upgradeFlag,false);
						String nowDate = format.format(Calendar.getInstance().getTime());
						PrefUtil.setLastNoticeTime(ctx, nowDate);
					}
				}
				int times = PrefUtil.getRemindTimes(ctx);
				// Example: with remindTimes 3, a stored count of 2, remindInteralDay 1 and
				// Util.getRemindInervalDay returning 1, the count becomes 3 and the dialog opens;
				// on later checks 3 < 3 fails. This posts the notification again under the same
				// id.
				if(times < remindTimes && (remindInteralDay == 0 || Util.getRemindInervalDay(ctx) >= remindInteralDay)){
					String nowDay = formatDay.format(Calendar.getInstance().getTime());
					PrefUtil.setLastShowDialogDay(ctx, nowDay);
					PrefUtil.setRemindTimes(ctx, times + 1);
					startNotiDialog(ctx, versionName, upgradeFlag, true);
				}
			}
		} else {
			startNotiDialog(ctx, versionName, upgradeFlag, true);
		}
	}

	/**
	 * Posts the upgrade notification and, if asked, also opens the activity directly with the same
	 * intent. A forced flag picks ForceUpgradeDialog and any other flag picks UpgradeDialog.
	 */
	private void startNotiDialog(Context context, String versionName,
			int upgradeFlag, boolean isShowActivity) {
		NotificationManager mNotificationMgr = (NotificationManager) context
				.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
		Notification n = new Notification();
		n.icon = GetResource.getDrawableResource(context,
				"upgrade_notif_update");
		// The notification removes itself when the user taps it.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		String label = context.getString(GetResource.getStringResource(
				context, "upgrade_notify_upgrade_label"));
		String content = context.getString(GetResource.getStringResource(
				context, "upgrade_notify_upgrade_content"), versionName);
		Intent intent = null;
		if (upgradeFlag == SelfUpgradeInfo.FLAG_FORCE) {
			intent = new Intent(context, ForceUpgradeDialog.class);
		} else {
			intent = new Intent(context, UpgradeDialog.class);
		}

		intent.putExtra("upgradeFlag", upgradeFlag);
		// Needed because notifyUpgrade passes the application context, which is not an Activity,
		// to startActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code, so the latest upgradeFlag is delivered.
		n.setLatestEventInfo(context, label, content, PendingIntent
				.getActivity(context, NOTIFY_UPGRADE, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		mNotificationMgr.notify(NOTIFY_UPGRADE, n);
		if(isShowActivity){
			context.startActivity(intent);
		}
	}
	
	/**
	 * Adds key=value to buf, putting & in front of every pair except the first. For example, key
	 * "brand" with value "A B" appends brand=A%20B.
	 */
	private StringBuilder appendParams(final StringBuilder buf, final String key, final String value) {
		if (buf.toString().length() != 0) {
			buf.append("&").append(key + "=").append(Uri.encode(value));
		} else {
			buf.append(key + "=").append(Uri.encode(value));
		}
		return buf;
	}
	/**
	 * Fills the request fields from the package and Build. If the stored new version equals the
	 * installed version, for example 12 and 12, the upgrade has been installed, so its download
	 * records and files are cleared.
	 */
	private void initInfo(Context ctx,String extSystem,String extUser) {
		PackageInfo info;
		try {
			product_code = Util.getRightProduct(ctx,this.produtCodeFlag);
			info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
					0);
			version_code = info.versionCode + "";
			this.screen_size = Util.getScreenSize(ctx);
			// The SDK level is sent as a decimal string, for example "19".
			this.platform = Build.VERSION.SDK_INT + "";
			this.rom_version = Build.VERSION.RELEASE;
			this.mobile_name = Build.MODEL;
			String temp = Build.BRAND;
			if(!TextUtils.isEmpty(temp)){
				this.brand = temp;
			}
			this.rom_type = Util.getMobileRom(ctx) + "";
			int upgradeVersionCode = PrefUtil.getNewVersionCode(ctx);
			int nowVersion = ctx.getPackageManager().getPackageInfo(
					Util.getPackageName(ctx), 0).versionCode;
			if(upgradeVersionCode == nowVersion){
				PrefUtil.removeDownloadProgress(ctx);
				PrefUtil.removeDownloadFileSize(ctx);
				PrefUtil.removeNewVersionCode(ctx);
				PrefUtil.removeDownloadStatus(ctx);
				PrefUtil.removeFileMD5(ctx);
				PrefUtil.removeNewApkFileSize(ctx);
				PrefUtil.removePatchFileUrl(ctx);
				PrefUtil.removePatchFileSize(ctx);
				PrefUtil.removePatchFileMD5(ctx);
				File downloadFile = new File(Util.getDownloadPath(ctx));
				if (downloadFile.exists()) {
					downloadFile.delete();
				}
				File patchFile = new File(Util.getPatchFileDownloadPath(ctx));
				if (patchFile.exists()) {
					patchFile.delete();
				}
				File newApkFile = new File(Util.getNewApkFilePath(ctx));//合成的新的apk文件
				if(newApkFile.exists()){
					newApkFile.delete();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the file in 1 KB chunks and returns its MD5 as 32 lowercase hex characters. It returns
	 * null on any exception or OutOfMemoryError, and the finally block always closes the stream.
	 */
	public static String getMD5(File file){
		InputStream fis = null;
		byte[] buffer = new byte[1024];
		int numRead = 0;
		MessageDigest md5;
		try{
		    fis = new FileInputStream(file);
		    md5 = MessageDigest.getInstance("MD5");
			// read returns -1 at end of stream, which ends the loop.
			while((numRead = fis.read(buffer)) > 0) {
			    md5.update(buffer,0,numRead);
			}
			return toHexString(md5.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Writes two characters per byte, high nibble first. Example: byte 0xA5 (-91) gives (b & 0xf0)
	 * >>> 4 = 10, which is 'a', and b & 0x0f = 5, which is '5'. Masking first stops sign extension
	 * from producing a negative index.
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEXADECIMAL[(b[i] & 0xf0) >>> 4]);
			sb.append(HEXADECIMAL[b[i] & 0x0f]);
		}
		return sb.toString();
	}
	
	/**
	 * Maps EnvConstants.ENV to the game-center URLs; SERVER_GAMMA also uses the test URL.
	 */
	private void setStoreRoot(){
		switch(EnvConstants.ENV){
		case SERVER_NORMAL:
			Store_Root = GAME_CENTER_RELEASE_SERVER;
			break;
		case SERVER_TEST:
			Store_Root = GAME_CENTER_TEST_SERVER;
			break;
		case SERVER_DEV:
			Store_Root = GAME_CENTER_DEV_SERVER;
			break;
		case SERVER_GAMMA:
			Store_Root = GAME_CENTER_TEST_SERVER;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Created only by manual checks in onPreExecute and null otherwise, which is why every dismiss
	 * is guarded by a null check.
	 */
	ProgressDialog progressDialog;
}
