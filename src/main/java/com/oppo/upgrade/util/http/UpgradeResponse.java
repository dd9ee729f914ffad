/*
 * Holds one server reply: the HTTP status and body text, plus code and message fields with their
 * named values.
 */
package com.oppo.upgrade.util.http;

public class UpgradeResponse {

	public static final int CODE_OK = 0;
	public static final int CODE_ERROR = -1;
	public static final int CODE_SAME_NAME = 2;
	public static final int CODE_NO_DATA = 204;
	public static final int CODE_NO_NEW_DATA = 304;
	public static final int HTTP_STATUSCODE_OK = 200;
	public static final int HTTP_STATUSCODE_NO_DATA = 204;
	public static final int HTTP_STATUSCODE_CODE_NO_NEW_DATA = 304;
	public String content = "";
	public String message = "";
	/**
	 * Starts equal to CODE_ERROR until set.
	 */
	public int code = -1;
	public int statusCode = 0;

}
