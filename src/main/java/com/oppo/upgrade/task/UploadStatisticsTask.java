/*
 * Posts one upgrade-statistics record on a background thread. It joins uid, IMEI, model, OS
 * release, product code, network code, installed version code and the discovered new version code
 * with a separator. The record goes to an environment-selected host plus the method name. The uid
 * comes from an account content provider, falling back to a main account cached in a static field.
 * Lookup failures become placeholder values instead of stopping the upload.
 */
package com.oppo.upgrade.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.oppo.common.EnvConstants;
import com.oppo.upgrade.main.CheckUpgrade;
import com.oppo.upgrade.util.PrefUtil;
import com.oppo.upgrade.util.Util;
import com.oppo.upgrade.util.http.UpgradeHttpClient;

public class UploadStatisticsTask extends AsyncTask<Void, Long, Boolean> {
	
	Context ctx;
			
	public UploadStatisticsTask(Context context) {
		this.ctx = context;
	}
	
	private String method = "ClientUpgradeUpload";
	
	@Override
	public Boolean doInBackground(Void... params) {
		
		String url = getHost()+method;
		StringBuilder buf = new StringBuilder();
		
		// If one field throws, the remaining appends are skipped but the partial buffer is still
		// posted below; the last field gets no trailing separator.
		try {
			buf.append(getUid(ctx)+separator);          /* uid */
			buf.append(Util.getIMEI(ctx)+separator);    /* IMEI */
			buf.append(Build.MODEL+separator);          /* 型号 */
			buf.append(Build.VERSION.RELEASE+separator);/* 系统版本 */
			buf.append(Util.getRightProduct(ctx, CheckUpgrade.produtCodeFlag)+separator);      /* Product Code */
			buf.append(netType()+separator);     /* 网络 */
			buf.append(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).versionCode + separator); /* 应用当前版本号 */
			buf.append(PrefUtil.getNewVersionCode(ctx));                        /* 发现的新版本号 */
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			UpgradeHttpClient client = new UpgradeHttpClient(ctx);
			client.httpPost(url, buf.toString(),false);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// Always true, even when building or posting failed.
		return true;
	}
	
	public String getHost(){
		String HOST = "";
		// Unknown ENV values fall back to the same host as case 0.
		switch(EnvConstants.ENV){
		case 0:
			HOST = "http://stat.upgrade.example/statistics/";
			break;
		case 1:
			HOST = "http://203.0.113.10:8080/statistics/";
			break;
		case 2:
			HOST = "http://203.0.113.11:8089/statistics/";
			break;
		case 3:
			HOST = "http://stat2.upgrade.example/statistics/";
			break;
		default:
			HOST = "http://stat.upgrade.example/statistics/";
			break;
		}
		return HOST;
	}
	
	private static final String separator = "#\t#";
	public final static String USERDATA_UID  = "user.data.uid";
	public final static String USERDATA_MAIN_ACCOUNT  = "SystemAccount";
	public final static String FLAG_USERDATA_MAIN_ACCOUNT  = "true";
	public final static String ACCOUNT_TYPE = "com.oppo";
	
	/**
	 * Static, so it is shared by every caller of getUid and overwritten by each initMainAccount
	 * call.
	 */
	static Account  mainAccount;
	/**
	 * 从账户信息获取uid，查询失败时读取主账户的user.data.uid
	 */
	public static String getUid(Context ctx){
		int uid = -1;
		String result="-1";
		Cursor cur = null;
		try{
			cur=ctx.getContentResolver().query(Uri.parse("content://com.oppo.usercenter.accountinfo"), null, null, null, null);
			if(cur!=null){
				// The result of moveToFirst is ignored: an empty cursor makes getString throw,
				// which leads to the account fallback.
				cur.moveToFirst();
				String str = cur.getString(1);
				if(TextUtils.isEmpty(str)){
					return result;
				}
				uid = Integer.parseInt(str);
				// Zero or negative ids keep "-1"; a non-numeric string throws and takes the
				// account fallback.
				if(uid>0)
					result = str;
			}else{
				return result;
			}
		}catch(Exception e){
			e.printStackTrace();
			initMainAccount(ctx);
			if(mainAccount==null){
				return result;
			}else{
				try{
					AccountManager am = AccountManager.get(ctx);
					// AccountManager returns null when the account has no such key, so the result
					// can be null.
					result = am.getUserData(mainAccount, USERDATA_UID);
				}catch(Exception ee){
					return result;
				}
				return result;
			}
		}finally{
			// A null cursor throws here and the exception is swallowed.
			try{cur.close();}catch(Exception ignoreE){}
		}
		return result;
	}
	
	public static void initMainAccount(Context ctx){
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
		// Cleared first so an account found by an earlier call is never reused; the first account
		// flagged "true" wins.
		mainAccount = null;
		if(accounts!=null){
			for(Account a : accounts){
				String flag = am.getUserData(a, USERDATA_MAIN_ACCOUNT);
				if(flag!=null && FLAG_USERDATA_MAIN_ACCOUNT.equals(flag)){
					mainAccount = a;
					break;
				}
			}
		}else{
			return ;
		}
	}
	
	
	private int netType() {
		try{
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// With no active network, info is null, the call throws, and the catch returns 0.
			String type = info.getTypeName().toLowerCase();
			if(type.equals("mobile")){
				// For mobile links the lowercased extra info decides the code, e.g. "CMNET"
				// becomes "cmnet" and yields 7; unmatched names yield 0.
				type=info.getExtraInfo().toLowerCase();
			}
			int netType = 0;
			if(type.equals("3gnet")){
				netType = 3;
			}else if(type.equals("3gwap")){
				netType = 4;
			}else if(type.equals("uninet")){
				netType = 5;
			}else if(type.equals("uniwap")){
				netType = 6;
			}else if(type.equals("cmnet")){
				netType = 7;
			}else if(type.equals("cmwap")){
				netType = 8;
			}else if(type.equals("ctnet")){
				netType = 9;
			}else if(type.equals("ctwap")){
				netType = 10;
			}else if(type.equals("wifi")){
				netType = 2;
			}
			return netType;
		}catch(Exception e){
			return 0;
		}
	}

}
