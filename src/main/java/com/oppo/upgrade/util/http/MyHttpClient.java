/*
 * Provides the upgrade code's HTTP connections: a plain DefaultHttpClient from create(), or an
 * HttpURLConnection from getUrlConnecttion. getUrlConnecttion sends the request through the
 * system's default HTTP proxy only when the active network is a connected mobile one and a proxy
 * host is set; otherwise it connects directly.
 */
package com.oppo.upgrade.util.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

/**
 * Base of the upgrade HTTP clients. On a mobile connection the system proxy is used, as
 * UpgradeHttpClient does for its requests.
 */
public class MyHttpClient {

	protected Context ctx;

	protected HttpRequestRetryHandler requestRetryHandler = new DefaultHttpRequestRetryHandler();

	public MyHttpClient(Context ctx) {
		this.ctx = ctx;
	}

	public DefaultHttpClient create() {
		return new DefaultHttpClient();
	}

	public static boolean isMobileActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns false when there is no active network, or when Wi-Fi or any other non-mobile
		// type is active.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static HttpURLConnection getUrlConnecttion(Context context, String url) throws IOException {
		URL u = new URL(url);
		// UpgradeRun sets the http.proxyHost and http.proxyPort properties along with a mobile
		// network, so its server receives these requests.
		String proxyHost = Proxy.getDefaultHost();
		if (isMobileActive(context) && proxyHost != null) {
			java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
					new InetSocketAddress(proxyHost, Proxy.getDefaultPort()));
			return (HttpURLConnection) u.openConnection(proxy);
		}
		return (HttpURLConnection) u.openConnection();
	}
}
