/*
 * Downloads an upgrade, a patch or a full APK as Util.isDownloadPatchFile decides, into a local
 * file with HTTP Range requests so an interrupted run can resume. Byte count, total size, percent
 * and a status code are saved through PrefUtil; the next task reads them back to resume, re-apply
 * a patch or finish at once. A downloaded patch is MD5-checked and turned into a new APK by
 * UpdatePatchTool. onPostExecute compares the final APK's MD5 with the stored one, then starts the
 * installer or deletes the file and clears saved state. stopDownload or cancel sets a flag the
 * read loop polls.
 */
package com.oppo.upgrade.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.nearme.patchtool.UpdatePatchTool;
import com.oppo.upgrade.model.ForceUpgradeCancelCallBack;
import com.oppo.upgrade.util.GetResource;
import com.oppo.upgrade.util.PrefUtil;
import com.oppo.upgrade.util.Util;
import com.oppo.upgrade.util.http.MyHttpClient;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

public class OnlineUpgradeTask extends AsyncTask<Void, Long, Boolean> {
	/**
	 * Shared by every exception branch and never reset, so the check retryTime++ > 30 gives up on
	 * the 32nd failure of any kind (old value 31).
	 */
	int retryTime = 0;

	/**
	 * Resume offset is moved back by this many bytes: a saved size of 5000 resumes at 3976, while
	 * a saved size of 800 resumes at 0.
	 */
	private static final int BACK_SIZE = 1024;

	// 下载状态
	public static final int DOWNLOADING = 0;
	public static final int PAUSE = 1;
	public static final int COMPLETE = 2;
	public static final int DOWNLOAD_RECOVER = 3;
	/**
	 * These codes are saved as decimal strings and parsed back by the next task, so their values
	 * decide how a later run recovers.
	 */
	public static final int PATCHING_FILE = 4;

	public static final int MSG_WHAT_UPDATE_PROGRESS = 111222333;
	Context ctx;
	private NotificationManager mNotificationMgr;
	String downloadUrl = null;
	/**
	 * Volatile because stopDownload and onCancelled set it on the UI thread while doInBackground
	 * reads it on the worker thread.
	 */
	volatile boolean bStop = false;
	public static final int NOTIFY_UPGRADE = 10011;
	Notification notification;
	private long fileSize = 0;
	/**
	 * Byte offset written to the file so far; fileSize is the total length and the divisor for
	 * every percent calculation.
	 */
	private long downSize = 0;
	public int download_status;

	/**
	 * Target of the notification's tap intent, read in initNotification, so it must be set before
	 * a task is constructed.
	 */
	public static Class mainActivityClass;

	int res_noti_upgrade_download_title = 0;
	int res_noti_upgrade_download_percent = 0;
	int res_noti_upgrade_download_progress = 0;

	/**
	 * notification contentTitle
	 */
	private CharSequence appName = "";
	/**
	 * Set at the start of doInBackground and cleared once the connection is configured, on the
	 * already-complete early return, or in doDownFail.
	 */
	public boolean doingRequest = false;

	/**
	 * updateDownloadProgress is called on the worker thread; the other three are called from
	 * onPostExecute on the UI thread.
	 */
	public interface UpdateDownloadInfo {

		public void updateDownloadProgress(long progress);

		public void downloadSuccess();

		public void downloadFail();

		public void wrongMD5();
	}

	private UpdateDownloadInfo mListener;
	public static ForceUpgradeCancelCallBack cancelCallBack;

	/**
	 * Any exception in initNotification leaves mNotificationMgr null, which silences all
	 * notification updates. The saved percent is restored so the first progress callback shows it.
	 */
	public OnlineUpgradeTask(Context ct, int resId, UpdateDownloadInfo listener) {
		mNotificationMgr = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
		ctx = ct;
		mListener = listener;
		bStop = false;
		notification = new Notification();
		initNotification(notification);
		String savedProgress = PrefUtil.getDownloadProgress(ctx);
		if (!TextUtils.isEmpty(savedProgress)) {
			progress = Long.parseLong(savedProgress);
		}
	}

	/**
	 * A percent from 0 to 100, not a byte count.
	 */
	long progress = 0;

	/**
	 * Returns true when the final file is ready or when a stop paused the download, and false on
	 * failure or exhausted retries.
	 */
	@Override
	public Boolean doInBackground(Void... params) {
		doingRequest = true;
		File dir = new File(Util.getDownloadDir(ctx));
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File apkDownLoadfile;
		// The choice picks both the URL and the local path, but the same PrefUtil keys hold size,
		// progress and status for either flow.
		if (Util.isDownloadPatchFile(ctx)) {
			downloadUrl = PrefUtil.getPatchFileUrl(ctx);
			apkDownLoadfile = new File(Util.getPatchFileDownloadPath(ctx));
		} else {
			apkDownLoadfile = new File(Util.getDownloadPath(ctx));
			downloadUrl = PrefUtil.getNewDownloadUrl(ctx);
		}

		Util.debugMsg("path:" + Util.getDownloadPath(ctx));
		// 如果文件已存在，并已完成下载或正在暂停，则处于断点续传状态
		if (apkDownLoadfile.exists() && apkDownLoadfile.length() > 0) {
			// A non-empty file means an earlier run saved a status; parseInt requires that saved
			// value to be numeric.
			int recoverState = Integer.parseInt(PrefUtil.getDownloadStatus(ctx));

			// 如果缓存的下载状态已完成，则文件直接生产新apk或根据MD5进行安装
			if (recoverState == DOWNLOADING) {
				downSize = Long.parseLong(PrefUtil.getDownloadSize(ctx));
			}
			if (recoverState == COMPLETE) {
				download_status = COMPLETE;
				downSize = Long.parseLong(PrefUtil.getDownloadSize(ctx));
				fileSize = Long.parseLong(PrefUtil.getDownloadFileSize(ctx));
				long fSize = apkDownLoadfile.length();

				// Finishes at once only when saved size, saved total and on-disk length all agree.
				// Any mismatch falls through with status still COMPLETE, so a Range request is
				// sent from downSize minus BACK_SIZE.
				if (downSize == fileSize && fSize == downSize && fileSize > 0) {
					doingRequest = false;
					return true;
				}
			}

			// The patch was fully downloaded but patching never finished, so it is checked and
			// patched again. On failure downSize stays 0, and because PATCHING_FILE is not a
			// resume state, the patch is downloaded again from byte 0.
			if (recoverState == PATCHING_FILE) {
				download_status = PATCHING_FILE;
				PrefUtil.setDownloadStatus(ctx, download_status + "");

				String downMD5 = Util.getMD5(apkDownLoadfile);
				String patchFileMD5 = PrefUtil.getPatchFileMD5(ctx);

				if (downMD5 != null && downMD5.equalsIgnoreCase(patchFileMD5)) {
					File newApkFile = new File(Util.getNewApkFilePath(ctx));
					// The File returned by createPatchedFile, not the one passed in, is what gets
					// checked.
					newApkFile = UpdatePatchTool.createPatchedFile(ctx, newApkFile, apkDownLoadfile);
					if (newApkFile != null && newApkFile.exists()) {
						download_status = COMPLETE;
						PrefUtil.setDownloadStatus(ctx, download_status + "");
						return true;
					}
				}
			}

			// PAUSE resumes from the last saved byte count.
			if (recoverState == PAUSE) {
				download_status = PAUSE;
				downSize = Long.parseLong(PrefUtil.getDownloadSize(ctx));
			}
		} else {
			// 文件不存在，或大小等于零，清空下载数据缓存
			PrefUtil.removeDownloadFileSize(ctx);
			PrefUtil.removeDownloadProgress(ctx);
			PrefUtil.removeDownloadStatus(ctx);
		}
		mListener.updateDownloadProgress(progress);

		if (downSize - BACK_SIZE > 0) {
			downSize -= BACK_SIZE; // 以防下载崩溃，重新下载之前回退1KB
		} else {
			downSize = 0;
		}

		// Each pass opens a fresh file handle and connection; any exception uses up one retry and
		// starts the next pass at once, with no delay.
		while (true) {
			// A stop between attempts also ends the task, saving PAUSE first through doDownFail.
			if (bStop) {
				Util.debugMsg("end---------" + retryTime);
				doDownFail();
				return false;
			}
			Util.debugMsg("start" + "---------" + retryTime);
			HttpURLConnection con = null;
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(apkDownLoadfile, "rw");
				con = MyHttpClient.getUrlConnecttion(ctx, downloadUrl);
				con.setConnectTimeout(30 * 1000);
				con.setReadTimeout(30 * 1000);
				con.setRequestMethod("GET");
				con.setDoInput(true);
				doingRequest = false;
				// Only a resume state with a positive offset sends a partial range; fresh and
				// PATCHING_FILE runs take the else branch and request the whole file.
				if ((download_status == PAUSE || download_status == COMPLETE || download_status == DOWNLOADING) && downSize > 0) {
					String range = "bytes=" + downSize + "-";
					con.setRequestProperty("RANGE", range);
					con.connect();
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
						downSize = 0; // 服务器忽略了RANGE，返回的是整个文件
					}
					// On resume the total comes from prefs, because a partial (206) reply's
					// Content-Length covers only the remaining bytes.
					fileSize = Long.parseLong(PrefUtil.getDownloadFileSize(ctx));
				} else {
					String range = "bytes=0-";
					con.setRequestProperty("RANGE", range);
					con.connect();

					// A fresh download learns the total here and saves it for later resumes. A
					// length of -1 (unknown) ends the task without retrying.
					if (con.getContentLength() > 0) {
						fileSize = con.getContentLength();
						PrefUtil.setDownloadFileSize(ctx, fileSize + "");
					}
					if (con.getContentLength() == -1) {
						return false;
					}
				}

				// 下载已完成
				if (fileSize == downSize && fileSize > 0) {
					download_status = COMPLETE;
					return true;
				}
				// After a 200 reply downSize is 0, so the whole file is rewritten from the start.
				raf.seek(downSize);
				InputStream is = con.getInputStream();
				byte[] bs = new byte[1024 * 16];
				int len = 0;
				// Byte count at the last checkpoint. It restarts at 0 on every pass, so a resumed
				// pass with downSize above 60 KB saves a checkpoint on its first read.
				long flagPos = 0;
				if (!bStop) {
					download_status = DOWNLOADING;
					PrefUtil.setDownloadStatus(ctx, download_status + "");
					// Ends at end of stream or on stop; a chunk read after the stop is discarded
					// unwritten.
					while (ctx != null && !bStop) {
						len = is.read(bs);
						if (len == -1)
							break;
						if (!bStop) {
							raf.write(bs, 0, len);
						} else {
							break;
						}
						downSize += len;
						if (downSize - flagPos > 60 * 1024) {// 每60K更新一次
							PrefUtil.setDownloadSize(ctx, downSize + "");
							flagPos = downSize;
							// Integer percent: 1,536,000 of 4,096,000 bytes gives 153,600,000 /
							// 4,096,000 = 37 (37.5 truncated).
							progress = (downSize * 100) / fileSize;
							PrefUtil.setDownloadProgress(ctx, progress + "");
							Util.debugMsg("------>progress:" + progress + ",downsize=" + downSize + ",len=" + len);
							mListener.updateDownloadProgress(progress);
							// Publishes bytes, not a percent; notifyUpdate converts them on the UI
							// thread.
							publishProgress(downSize);
						}
					}
					// Set whether the stream ended or a stop arrived; the checks below tell the
					// two apart.
					download_status = PAUSE;
				}

				// Saves percent and status only; the byte count was last saved at a checkpoint, so
				// a crash after this resumes from that checkpoint.
				setDownLoadData();
				// 处于暂停状态
				if (download_status == PAUSE && bStop) {
					return true;
				}
				// 下载完成
				if (downSize == fileSize && fileSize > 0) {
					PrefUtil.setDownloadSize(ctx, downSize + "");
					if (Util.isDownloadPatchFile(ctx)) {
						// PATCHING_FILE is saved before hashing, so an interrupted patch is
						// retried at the next start.
						download_status = PATCHING_FILE;
						PrefUtil.setDownloadStatus(ctx, download_status + "");
						String downMD5 = Util.getMD5(apkDownLoadfile);
						String patchFileMD5 = PrefUtil.getPatchFileMD5(ctx);

						if (downMD5 != null && downMD5.equalsIgnoreCase(patchFileMD5)) {
							File newApkFile = new File(Util.getNewApkFilePath(ctx));
							newApkFile = UpdatePatchTool.createPatchedFile(ctx, newApkFile, apkDownLoadfile);

							if (newApkFile != null && newApkFile.exists()) {
								download_status = COMPLETE;
								PrefUtil.setDownloadStatus(ctx, download_status + "");
								return true;
							} else {
								return false;
							}
						} else {
							return false;
						}

					} else {
						// The full APK's MD5 is checked later in onPostExecute.
						download_status = COMPLETE;
						PrefUtil.setDownloadStatus(ctx, download_status + "");
					}
				} else {
					// The stream ended short of the total without a stop; this returns false with
					// no retry.
					return false;
				}
				return true;
			} catch (SocketTimeoutException e) {
				if (retryTime++ > 30) {
					e.printStackTrace();
					doDownFail();
					// Leaving the loop reaches the final return false.
					break;
				}
				continue;
			} catch (SocketException e) {
				if (retryTime++ > 30) {
					e.printStackTrace();
					doDownFail();
					break;
				}
				continue;
			} catch (ConnectTimeoutException e) {
				if (retryTime++ > 30) {
					e.printStackTrace();
					doDownFail();
					break;
				}
				continue;
			} catch (UnknownHostException e) {
				if (retryTime++ > 30) {
					e.printStackTrace();
					doDownFail();
					break;
				}
				continue;
			} catch (Exception e) {
				if (retryTime++ > 30) {
					e.printStackTrace();
					doDownFail();
					break;
				}
				continue;
			} finally {
				// Cleanup errors are swallowed so that an exception thrown here cannot replace the
				// try block's return value.
				try {
					if (raf != null) {
						raf.close();
					}
					if (con != null) {
						con.getInputStream().close();
						con.disconnect();
					}
				} catch (Exception e) {
				}

			}
		}
		return false;

	}

	/**
	 * Records PAUSE only when bytes remain, so the next run takes the resume path; with downSize
	 * and fileSize both 0, nothing is saved.
	 */
	void doDownFail() {
		if (downSize < fileSize) {
			download_status = PAUSE;
			setDownLoadData();
			doingRequest = false;
		}
	}

	/**
	 * Saves the percent and status only, not the byte count.
	 */
	private void setDownLoadData() {
		PrefUtil.setDownloadProgress(ctx, progress + "");
		PrefUtil.setDownloadStatus(ctx, download_status + "");
	}

	/**
	 * Runs on the UI thread. The notification is always removed; only a COMPLETE result is
	 * verified and installed. On a match the listener is told first and then the installer opens;
	 * on a mismatch the file and saved state are cleared so the next run starts over.
	 */
	@Override
	public void onPostExecute(Boolean result) {
		if (mNotificationMgr != null) {
			mNotificationMgr.cancel(NOTIFY_UPGRADE);
		}
		if (result) {
			if (download_status == COMPLETE) {
				try {
					String fileMd5;
					File file;
					if (Util.isDownloadPatchFile(ctx)) {
						// For a patch, the checked file is the patched APK, not the downloaded
						// patch.
						file = new File(Util.getNewApkFilePath(ctx));
						fileMd5 = Util.getMD5(file);
					} else {
						file = new File(Util.getDownloadPath(ctx));
						fileMd5 = Util.getMD5(file);
					}
					String netMd5 = PrefUtil.getFileMD5(ctx);
					Util.debugMsg("fileMd5:" + fileMd5);
					Util.debugMsg("netMd5:" + netMd5);
					// 安装APK
					if (netMd5.equalsIgnoreCase(fileMd5)) {
						mListener.downloadSuccess();
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						ctx.startActivity(intent);

					} else {
						file.delete();
						PrefUtil.removeDownloadProgress(ctx);
						PrefUtil.removeDownloadFileSize(ctx);
						PrefUtil.removeDownloadStatus(ctx);
						mListener.wrongMD5();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				mListener.downloadFail();
			} catch (Exception e) {
			}
		}

		super.onPostExecute(result);
	}

	/**
	 * The worker sees this at its next read or next attempt, then saves PAUSE and returns true.
	 */
	public void stopDownload() {
		bStop = true;
	}

	/**
	 * After cancel(), AsyncTask calls this instead of onPostExecute, so the listener is not told
	 * the outcome.
	 */
	@Override
	public void onCancelled() {
		bStop = true;
		super.onCancelled();
	}

	/**
	 * values[0] is the byte count passed to publishProgress.
	 */
	@Override
	public void onProgressUpdate(Long... values) {
		notifyUpdate(values[0]);
		super.onProgressUpdate(values);
	}

	/**
	 * Text and bar share one percent on a scale of 100: 2,048,000 of 8,192,000 bytes shows 25%.
	 */
	public void notifyUpdate(long currentSize) {
		if (mNotificationMgr == null) {
			return;
		}
		notification.contentView.setTextViewText(res_noti_upgrade_download_title, appName);
		notification.contentView.setTextViewText(res_noti_upgrade_download_percent, (int) (currentSize * 100 / fileSize) + "%");
		notification.contentView.setProgressBar(res_noti_upgrade_download_progress, 100, (int) (currentSize * 100 / fileSize), false);
		mNotificationMgr.notify(NOTIFY_UPGRADE, notification);
	}

	/**
	 * The layout and view ids are looked up by name through GetResource; any failure nulls
	 * mNotificationMgr, which disables notifications for this task.
	 */
	private void initNotification(Notification notification) {// 初始化notification
		try {
			Intent intent = new Intent(ctx, mainActivityClass);
			appName = "游戏";
			CharSequence contentText = appName + " ";

			notification.icon = android.R.drawable.stat_sys_download;
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.setLatestEventInfo(ctx, appName, contentText, PendingIntent.getActivity(ctx, 0, intent, 0));
			RemoteViews rv = new RemoteViews(ctx.getPackageName(), GetResource.getLayoutResource(ctx, "upgrade_noti_event_progress_bar"));

			res_noti_upgrade_download_title = GetResource.getIdResource(ctx, "upgrade_download_title");
			res_noti_upgrade_download_percent = GetResource.getIdResource(ctx, "upgrade_download_percent");
			res_noti_upgrade_download_progress = GetResource.getIdResource(ctx, "upgrade_download_progress");

			notification.contentView = rv;
		} catch (Exception e) {
			mNotificationMgr = null;
			e.printStackTrace();
		}
	}
}
