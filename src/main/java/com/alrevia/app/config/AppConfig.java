/*
 * Holds the provisioning settings in static fields that the rest of the app reads. It fills them
 * by posting a form to a provisioning link and parsing the JSON answer. requestUserInfo builds
 * that form from the device details kept in Splash, so those must be set first; a null value is
 * sent as empty. The answer's status decides whether any field changes, and each field changes
 * only when the answer names it.
 */
package com.alrevia.app.config;

import com.alrevia.app.ui.Splash;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The brand's settings as the provisioning server last sent them. pollTime stays null until an
 * answer fills it, which is how callers tell that the settings arrived. The ports, the
 * registration timeout and the retry interval also stay null until an answer holds them.
 */
public class AppConfig {

	public static String actionId = "";

	public static String primaryLink = "";
	public static String primaryMethod = "";
	public static String primaryIv = "";
	public static String primaryAesKey = "";
	public static String newLink = "";
	public static String newMethod = "";
	public static String newIv = "";
	public static String newAesKey = "";

	public static String pollTime;
	public static String vpn = "";
	public static String newKey = "";
	public static String enPref = "";
	public static String pref = "";
	public static String webCdr = "";
	public static String sipPort;
	public static String rtpPort;
	public static String balance = "";
	public static String regTimeout;
	public static String sipServer = "";
	public static String retryInterval;
	public static String proxyHost = "";

	/**
	 * Posts the method, the password and the device details that Splash recorded to the link, and
	 * returns the status of the JSON answer. On status 5 the fields take the values that the answer
	 * holds and keep the others. Throws when the link cannot be reached or its answer cannot be read.
	 */
	public static int requestUserInfo(String link, String method, String password) throws Exception {
		// Each value is URL-encoded as UTF-8, so an & or = inside a value cannot split the form.
		// For example, password "a&b" is sent as password=a%26b.
		String body = "method=" + encode(method) + "&password=" + encode(password)
				+ "&country=" + encode(Splash.countryName) + "&isp=" + encode(Splash.ispName)
				+ "&imei=" + encode(Splash.imei) + "&version=" + encode(Splash.appVersion)
				+ "&os=" + encode(Splash.osVersion);
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		// Connecting and reading each get ten seconds, so a silent server makes the call throw
		// instead of blocking.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		JSONObject answer;
		try (InputStream in = connection.getInputStream()) {
			// The whole body is read before parsing. If the server returns an error status,
			// getInputStream throws, and disconnect still runs in the finally block.
			answer = new JSONObject(read(in));
		} finally {
			connection.disconnect();
		}
		// getInt throws when the answer has no numeric status, so a malformed reply reaches the
		// caller as an exception.
		int status = answer.getInt("status");
		if (status == 5) {
			// The current value is the fallback, so a key missing from the answer leaves its field
			// as it was.
			primaryLink = answer.optString("primaryLink", primaryLink);
			primaryMethod = answer.optString("primaryMethod", primaryMethod);
			primaryIv = answer.optString("primaryIv", primaryIv);
			primaryAesKey = answer.optString("primaryAesKey", primaryAesKey);
			newLink = answer.optString("newLink", newLink);
			newMethod = answer.optString("newMethod", newMethod);
			newIv = answer.optString("newIv", newIv);
			newAesKey = answer.optString("newAesKey", newAesKey);
			vpn = answer.optString("vpn", vpn);
			newKey = answer.optString("newKey", newKey);
			enPref = answer.optString("enPref", enPref);
			pref = answer.optString("pref", pref);
			webCdr = answer.optString("webCdr", webCdr);
			sipPort = answer.optString("sipPort", sipPort);
			rtpPort = answer.optString("rtpPort", rtpPort);
			balance = answer.optString("balance", balance);
			regTimeout = answer.optString("regTimeout", regTimeout);
			sipServer = answer.optString("sipServer", sipServer);
			retryInterval = answer.optString("retryInterval", retryInterval);
			proxyHost = answer.optString("proxyHost", proxyHost);
			pollTime = answer.optString("pollTime", pollTime);
		}
		return status;
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies the stream in 4 KB chunks until read stops returning data.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
