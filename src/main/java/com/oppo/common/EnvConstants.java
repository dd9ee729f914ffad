/*
 * Compile-time constants that choose the server set and the debug mode.
 */
package com.oppo.common;

public class EnvConstants {

	/**
	 * Which servers are used: 0 release, 1 test, 2 dev, 3 gamma.
	 */
	public static final int ENV = 0;

	public static final boolean DEBUG = false;
}
