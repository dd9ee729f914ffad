/*
 * Sends the upgrade module's GET and POST requests with the Apache HttpClient and wraps the result
 * in an UpgradeResponse. Each call gets a fresh client from create(), sets the Ext-System and
 * Ext-User headers from shared static fields, applies timeouts and the retry handler, and routes
 * through the system default proxy when isMobileActive reports true. The connection manager is
 * shut down after each call. Both methods return null when the request itself throws, so callers
 * must check for null before reading status or content.
 */
package com.oppo.upgrade.util.http;

import android.content.Context;
import android.net.Proxy;

import com.oppo.upgrade.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class UpgradeHttpClient extends MyHttpClient {
	public static final int CONNECTION_TIMEOUT = 30000;
	/**
	 * These are shared by all instances and read at request time, so they must be set before
	 * httpGet or httpPost is called.
	 */
	public static String ExtSystem = "";
	public static String ExtUser = "";

	public UpgradeHttpClient(Context ctx) {
		super(ctx);
	}

	public UpgradeResponse httpGet(String url, String queryString)
			throws Exception {
		UpgradeResponse upgradeResponse = null;
		if (queryString != null && !queryString.equals("")) {
			// The query string is appended exactly as given, with no encoding.
			url = url + "?" + queryString;
		}

		Util.debugMsg("Ext-System:" + ExtSystem);
		Util.debugMsg("Ext-User:" + ExtUser);

		DefaultHttpClient httpClient = create();
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Ext-System", ExtSystem);
		httpGet.addHeader("Ext-User", ExtUser);
		httpGet.addHeader("User-Agent","oppox903");
		HttpConnectionParams.setConnectionTimeout(httpGet.getParams(),
				CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpGet.getParams(),
				CONNECTION_TIMEOUT);

		httpClient.setHttpRequestRetryHandler(requestRetryHandler);
		// The proxy applies only when the mobile check passes and the system reports a default
		// host.
		if (isMobileActive(ctx)) {
			String proxyHost = Proxy.getDefaultHost();
			int proxyPort = Proxy.getDefaultPort();
			if (proxyHost != null) {
				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}

		try {
			// Any status is accepted and its body read as text; if execute or reading throws,
			// upgradeResponse stays null.
			HttpResponse hr = httpClient.execute(httpGet);
			upgradeResponse = new UpgradeResponse();
			upgradeResponse.statusCode = hr.getStatusLine().getStatusCode();
			upgradeResponse.content = EntityUtils.toString(hr.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Shutting down releases the client's connections, so the client cannot be reused; that is
		// why each call builds its own.
		if (httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
		return upgradeResponse;
	}

	public UpgradeResponse httpPost(String url, String requestBody,
			boolean isGetServerStatus) throws Exception {
		UpgradeResponse upgradeResponse = null;

		DefaultHttpClient httpClient = create();
		HttpPost httpPost = new HttpPost(url);

		Util.debugMsg("Ext-System:" + ExtSystem);
		Util.debugMsg("Ext-User:" + ExtUser);
		httpPost.addHeader("Ext-System", ExtSystem);
		httpPost.addHeader("Ext-User", ExtUser);
		httpPost.addHeader("User-Agent","oppox903");
		StringEntity postEntity = new StringEntity(requestBody);
		httpPost.setEntity(postEntity);

		Util.debugMsg("post_url=" + url);
		Util.debugMsg("post_request=" + requestBody);
		int timeOut;
		// isGetServerStatus selects 3-second connect and read timeouts for quick status probes
		// instead of the 30-second default.
		if (isGetServerStatus) {
			timeOut = 3000;
			httpPost.getParams().setParameter("http.socket.timeout",
					timeOut);

			HttpConnectionParams.setConnectionTimeout(httpPost.getParams(),
					timeOut);
			HttpConnectionParams
					.setSoTimeout(httpPost.getParams(), timeOut);
		} else {
			timeOut = CONNECTION_TIMEOUT;
			httpPost.getParams().setParameter("http.socket.timeout",
					timeOut);

			HttpConnectionParams.setConnectionTimeout(httpPost.getParams(),
					CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpPost.getParams(),
					CONNECTION_TIMEOUT);
		}
		
		httpClient.setHttpRequestRetryHandler(requestRetryHandler);
		if (isMobileActive(ctx)) {
			String proxyHost = Proxy.getDefaultHost();
			int proxyPort = Proxy.getDefaultPort();
			if (proxyHost != null) {
				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
		try {
			HttpResponse hr = httpClient.execute(httpPost);
			if (hr != null) {
				upgradeResponse = new UpgradeResponse();
				int statusCode = hr.getStatusLine().getStatusCode();
				upgradeResponse.statusCode = statusCode;
				// The body is read only for HTTP 200; for other statuses, statusCode is still set
				// but content keeps its empty-string default.
				if (statusCode == UpgradeResponse.HTTP_STATUSCODE_OK) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int count = 0;
					byte[] b = new byte[2048];
					InputStream is = hr.getEntity().getContent();
					// Reads in 2 KB chunks until end of stream, then decodes the whole body at
					// once as UTF-8, so multi-byte characters split across chunks stay intact.
					while ((count = is.read(b)) != -1) {
						baos.write(b, 0, count);
					}
					byte[] responseBody = baos.toByteArray();
					upgradeResponse.content = Util.getUTF8String(responseBody);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}

		if (upgradeResponse != null) {
			Util.debugMsg("post_statusCode=" + upgradeResponse.statusCode);
			Util.debugMsg("post_response=" + upgradeResponse.content);
		}

		return upgradeResponse;
	}

}
