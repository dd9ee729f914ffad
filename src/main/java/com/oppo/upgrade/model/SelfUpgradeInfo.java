/*
 * Data holder for one available version: full-package and patch URLs, sizes and MD5 digests, plus
 * an upgradeFlag meant to be compared with the FLAG_ constants below.
 */
package com.oppo.upgrade.model;

/**
 * 版本更新属性
 * 
 */
public class SelfUpgradeInfo {

	//版本号
	public int versionCode;
	//版本名称
	public String versionName;
	//该版本比无需版本更新的差异包大小
	public long patchSize;
	//该版本升级到无需版本更新以后的新安装包大小
	public long newApkFileSize;

	public String downloadUrl;
	public String patchUrl;
	public String patchMD5;
	public int upgradeFlag;
	//主要是对升级方式进行说明
	public String upgradeComment;
	//该版本全量包 MD5
	public String fileMD5;

	public static final int FLAG_NEW = 0;
	public static final int FLAG_OLD = 1;
	public static final int FLAG_FORCE = 2;
}
