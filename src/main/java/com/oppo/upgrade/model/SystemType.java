/*
 * Chipset platform codes, kept as strings rather than ints.
 */
package com.oppo.upgrade.model;

/**
 * 手机平台，MTK平台：3 ，高通平台：0
 */
public class SystemType {
	
	public static final String QUALCOMM = "0";
	
	public static final String MTK = "3";
}
