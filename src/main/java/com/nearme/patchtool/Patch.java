/*
 * Loads the bspatch native library when the class is first used and exposes a synchronized call
 * into its command-line entry point.
 */
package com.nearme.patchtool;

public class Patch {

	static {
		try {
			System.loadLibrary("bspatch");
		} catch (Exception e) {

		}
	}

	/**
	 * 增量升级包
	 * @return  success:0
	 */
	private static native int JNImain(String commandLine);

	
	/**
	 * 增量升级包
	 * @return  success:0
	 */
	public static synchronized int fnExecute(String stringLine) {
		return JNImain(stringLine);
	}

	

}
