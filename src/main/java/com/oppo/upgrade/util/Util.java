/*
 * Static helpers for the upgrade module: building file paths under external storage, parsing XML
 * replies into DOM elements and reading their children and attributes, lenient number parsing,
 * device and locale descriptors, elapsed-time checks against values saved in preferences,
 * free-space and MD5 checks for downloaded files, and size formatting. The path and timing helpers
 * read values held by PrefUtil, so their results depend on what earlier code saved there. Most
 * helpers catch exceptions and return null, an empty string or zero instead, so callers must check
 * those values rather than catch errors.
 */
package com.oppo.upgrade.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.oppo.common.EnvConstants;
import com.oppo.upgrade.main.CheckUpgrade;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {

	/**
	 * Gates debugMsg; it is public and non-final, so it can be switched at runtime.
	 */
	public static boolean debug = EnvConstants.DEBUG;

	/**
	 * Returns null when the node is not an Element, because the cast fails; for an Element without
	 * the attribute, DOM returns an empty string rather than null.
	 */
	public static String getAttributeValue(Node item, String key) {
		try {
			Element element = (Element) item;
			return element.getAttribute(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * All four path helpers build on the same hidden .sysdir folder under the external storage
	 * root and the app directory from PrefUtil, e.g. <root>/<appDir>/.sysdir/file; getDownloadDir
	 * is their shared parent with a trailing slash.
	 */
	public static String getDownloadPath(Context context) {

		return Environment.getExternalStorageDirectory() + "/"
				+ PrefUtil.getAppDir(context) + "/" + ".sysdir/file";

	}

	public static String getPatchFileDownloadPath(Context context) {

		return Environment.getExternalStorageDirectory() + "/"
				+ PrefUtil.getAppDir(context) + "/" + ".sysdir/patchFile.patch";

	}

	public static String getNewApkFilePath(Context context) {

		return Environment.getExternalStorageDirectory() + "/"
				+ PrefUtil.getAppDir(context) + "/" + ".sysdir/newApk";

	}

	public static String getDownloadDir(Context context) {

		return Environment.getExternalStorageDirectory() + "/"
				+ PrefUtil.getAppDir(context) + "/" + ".sysdir/";

	}

	/**
	 * Leaves characters 0–255 as they are, including spaces and reserved URL characters, and
	 * percent-encodes only the UTF-8 bytes of higher characters, e.g. '€' (U+20AC) becomes
	 * "%E2%82%AC".
	 */
	public static String Utf8URLencode(String text) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 0 && c <= 255) {
				result.append(c);
			} else {
				byte[] b = new byte[0];
				try {
					b = Character.toString(c).getBytes("UTF-8");
				} catch (Exception ex) {
				}
				for (int j = 0; j < b.length; j++) {
					// Java bytes are signed, so adding 256 maps e.g. -30 to 226 (E2) before hex
					// formatting; without it toHexString would print FFFFFFE2.
					int k = b[j];
					if (k < 0)
						k += 256;
					result.append("%" + Integer.toHexString(k).toUpperCase());
				}
			}
		}
		return result.toString();
	}

	/**
	 * A null array yields an empty string instead of an exception.
	 */
	public static String getUTF8String(byte[] b) {
		if (b == null) {
			return "";
		}
		return getUTF8String(b, 0, b.length);
	}

	public static String getUTF8String(byte[] b, int start, int length) {
		if (b == null) {
			return "";
		}
		try {
			return new String(b, start, length, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return "";
		}
	}

	/**
	 * Returns the root element, or null if the string is not well-formed XML or parsing fails for
	 * any reason; coalescing merges CDATA sections into adjacent text so a field reads as one text
	 * node.
	 */
	public static Element parseXmlStr(String xmlStr) {
		Element root = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setCoalescing(true);
			// Do not resolve DOCTYPE declarations or external entities
			factory.setExpandEntityReferences(false);
			// Not every parser supports this feature name; when it is rejected, the factory is
			// used without it rather than failing.
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(new ByteArrayInputStream(xmlStr
					.getBytes("utf-8")));
			root = dom.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}

	/**
	 * Searches only direct children, compares names case-insensitively and returns the first match
	 * or null; text and whitespace nodes are named #text, so they match only that key.
	 */
	public static Node getChildNode(Node item, String key) {
		NodeList data = item.getChildNodes();
		for (int i = 0; i < data.getLength(); i++) {
			Node temp = data.item(i);
			if (temp.getNodeName().equalsIgnoreCase(key)) {
				return temp;
			}
		}
		return null;
	}

	/**
	 * Returns 0 for null, an empty string, the literal "null" or non-numeric text, so a 0 result
	 * cannot be told apart from a real zero.
	 */
	public static int parseInt(String str) {
		int rs = 0;
		if (isEmpty(str)) {
			return rs;
		}
		try {
			rs = Integer.parseInt(str);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rs;
	}

	/**
	 * Same lenient rules as parseInt, with 0L as the fallback.
	 */
	public static long parseLong(String str) {
		long rs = 0L;
		if (isEmpty(str)) {
			return rs;
		}
		try {
			rs = Long.parseLong(str);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rs;
	}

	/**
	 * Compares toString(), so the four-character text "null" counts as empty along with null and
	 * "".
	 */
	public static boolean isEmpty(Object o) {
		if (o == null || o.toString().equals("") || o.toString().equals("null")) {
			return true;
		}
		return false;
	}

	/**
	 * Joins language and country with a hyphen, e.g. "en-US"; getSystemLanguage2 joins them
	 * without one, "enUS". With no country set, the result ends in "-".
	 */
	public static String getSystemLanguage() {
		return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
	}
	
	public static String getSystemLanguage2() {
		return Locale.getDefault().getLanguage() + Locale.getDefault().getCountry();
	}
	
	/**
	 * Puts the longer side first, so portrait 1080x1920 and landscape 1920x1080 both give
	 * "1920*1080" and the value does not depend on orientation.
	 */
	public static String getScreenSize(Context ctx){
		DisplayMetrics dm = new DisplayMetrics();        
		WindowManager windowManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);        
		windowManager.getDefaultDisplay().getMetrics(dm);
		String screenSize = "";
		if (dm.heightPixels>dm.widthPixels) {
			screenSize = dm.heightPixels + "*" + dm.widthPixels;
		} else {
			screenSize = dm.widthPixels + "*" + dm.heightPixels;
		}
		return screenSize;
	}
	
	/**
	 * Reads the product code from manifest meta-data or, when useSetFlag is true, from the value
	 * set on CheckUpgrade. Numeric codes below 7 are left-padded with zeros to three digits, e.g.
	 * "5" becomes "005", while "12" is returned unchanged; a null or non-numeric code throws
	 * inside the try and yields an empty string.
	 */
	public static String getRightProduct(Context context, boolean useSetFlag) {
		try {
			String code = "";
			if(!useSetFlag) {
				code = ManifestData.getString(context, "upgrade_product_code");
			} else {
				code = CheckUpgrade.product_code;
			}
			if (Integer.parseInt(code) < 7) {
				int len = code.length();
				for (int i = 0; i < 3 - len; i++) {
					code = "0" + code;
				}
				return code;
			} else {
				return code;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void debugMsg(String msg) {
		try {
			if (debug) {
				Log.d("upgrade", "-->" + msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getIMEI(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Returns whole days since the last dialog day saved as yyyyMMdd, or 100 when no day has been
	 * saved.
	 */
	public static int getRemindInervalDay(Context context) {
		// "yyyyMMdd"
		String lastDay = PrefUtil.getLastShowDialogDay(context);
		if (lastDay == null || lastDay.equals("") || lastDay.equals("null")) {
			return 100;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Date oldDate = null;
		try {
			oldDate = format.parse(lastDay);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date nowDate = Calendar.getInstance().getTime();
		// 86400000 ms is one day; the saved day parses to local midnight, so a day saved as
		// yesterday gives 1 at any time today.
		int interval = Math.toIntExact((nowDate.getTime() - oldDate.getTime()) / 86400000);
		
		return interval;
	}

	/**
	 * Seconds elapsed since the last saved notice time.
	 */
	public static int getTimeInterval(Context context) {
		// Parsing at second precision and dividing by 1000 gives whole seconds; an unparsable
		// saved value, or a gap too large for int (toIntExact throws), leaves interval at 0.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		long second = 1000;
		String oldDateStr = PrefUtil.getLastNoticeTime(context);

		if (oldDateStr == null) {
			// 表示第一次通知
		    return 0;
		}
		int interval = 0;
		try {
			Date oldDate = format.parse(oldDateStr);
			Date nowDate = Calendar.getInstance().getTime();
			interval = Math.toIntExact((nowDate.getTime() - oldDate.getTime()) / second);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return interval;
	}

	/**
	 * Requires more free space than 3000 blocks; with 4096-byte blocks, that is just over
	 * 12,288,000 bytes (about 11.7 MB).
	 */
	public static boolean hasEnoughMusicSpace() {

		if (getSDCardAvailable() > getSDCardBlockSize() * 3000) {
			return true;
		}
		return false;

	}

	public static long getSDCardAvailable() {

		String sdcard = Environment.getExternalStorageDirectory().getPath();
		File file = new File(sdcard);
		StatFs statFs = new StatFs(file.getPath());
		// blockSize and availableBlocks are both int, so the cast to long comes first to keep the
		// product from overflowing on large storage.
		return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
	}

	public static int getSDCardBlockSize() {
		String sdcard = Environment.getExternalStorageDirectory().getPath();
		File file = new File(sdcard);
		StatFs statFs = new StatFs(file.getPath());
		return statFs.getBlockSize();
	}

	public static void shortToast(Context context, int resId) {
		Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT)
				.show();
	}
	
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	/**
	 * Each byte becomes two lowercase hex digits, high nibble first, e.g. 0xA7 gives "a7"; masking
	 * before the shift keeps the sign bits of negative bytes out of the index.
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Streams the file in 1 KB chunks into the digest and returns 32 lowercase hex characters; it
	 * returns null on any read error or OutOfMemoryError, and the stream is closed in every case.
	 */
	public static String getMD5(File file) {
		byte[] buffer = new byte[1024];
		int numRead = 0;
		InputStream fis = null;
		try {
		fis = new FileInputStream(file);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
			while ((numRead = fis.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}
			return toHexString(md5.digest());
		}catch(Exception e) {
			debugMsg("getMd5Exception:" + e.getMessage());
		}catch(OutOfMemoryError e) {
			debugMsg("getMd5OutOfMemoryError:" + e.getMessage());
		}finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
		return null;
	}
    
	
	/**
	 * These three values are what getMobileRom returns.
	 */
	public static final int ROM_OPPO_OLD = 0;
	public static final int ROM_OPPO_NEW = 1;
	public static final int ROM_OTHER = 2;

	/**
	 * Either system feature marks the newer ROM; otherwise Build.BRAND is compared exactly and
	 * case-sensitively with a fixed brand name to tell the older ROM from other devices.
	 */
	public static int getMobileRom(Context context) {
		boolean rom_flag = context.getPackageManager().hasSystemFeature("oppo.sw.solution.rom");
		boolean device_flag = context.getPackageManager().hasSystemFeature("oppo.sw.solution.device");
		if(rom_flag || device_flag){
			return ROM_OPPO_NEW;
		}else{//not equal
			if(Util.getMobileBrand().equals("OPPO")){
				return ROM_OPPO_OLD;
			}else{
				return ROM_OTHER;
			}
		}
	}

	
	public static String getMobileBrand() {
		return Build.BRAND;
	}
	
	/**
	 * Returns null if loading the icon throws.
	 */
	public static Drawable getAppIcon(Context context) {
		try {
			return context.getApplicationInfo().loadIcon(context.getPackageManager());
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * true->down the patchfile ;false->down the apkfile
	 */
	public static boolean isDownloadPatchFile(Context ctx) {
		// A patch download needs both the URL and the MD5 to be present, and the literal "null"
		// also counts as absent; otherwise the full APK is fetched.
		if (!isEmpty(PrefUtil.getPatchFileUrl(ctx))
				&& !isEmpty(PrefUtil.getPatchFileMD5(ctx))) {
			return true;
		}
		return false;

	}
	
	/**
	 * Uses binary units and up to two decimals, dropping trailing zeros, e.g. 1536 gives "1.5KB"
	 * and 1048576 gives "1MB"; 1024 GB and above stay in GB. The float division can round large
	 * values slightly.
	 */
	public static String getSizeString(long size){
		
		if(size<1024){
			return size + "B";
			
		}else if(size<1024*1024){
			
			return new DecimalFormat("###0.##").format((float)size/1024) + "KB";
			
		}else if(size<1024*1024*1024){
			
			return new DecimalFormat("###0.##").format((float)size/(1024*1024)) + "MB";
			
		}else{
			
			return new DecimalFormat("#######0.##").format((float)size/(1024*1024*1024)) + "GB";
			
		}
		
		
	}

}
