/*
 * Appends device and app details as query parameters to request URLs, reading static fields that
 * must be set beforehand.
 */
package com.seldevel.sdk.api.url;

import android.os.Build;

import com.seldevel.sdk.logic.SeldevelSDK;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlHelper {
	public static String androidVersion;
	public static String appVersion;
	public static String urlPrefix;

	public static String addAppParams(String url) {
		// Only URLs that start with urlPrefix change, and only when all three fields are
		// non-empty. The text added starts with an ampersand, so the URL should already have a
		// query.
		if (androidVersion != null && !androidVersion.isEmpty()) {
			if (appVersion != null && !appVersion.isEmpty()) {
				if (urlPrefix != null && !urlPrefix.isEmpty()) {
					if (url.startsWith(UrlHelper.urlPrefix)) {
						try {
							// Only the model is URL-encoded; if encoding fails, the URL is
							// returned unchanged.
							url += "&Andv=" + androidVersion + "&Appv=" + appVersion + "&brand=" + Build.MANUFACTURER + "&dev=" + Build.DEVICE + "&model=" + URLEncoder.encode(Build.MODEL, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return url;
	}

	public static String addDeviceParams(String url) {
		
		try {
			// A question mark starts the query when the URL has none, for example path becomes
			// path?device=...
			url += (url.contains("?") ? "&" : "?") + "device=" + Build.MANUFACTURER + "&model=" + URLEncoder.encode(Build.MODEL, "utf-8") + "&udid=" + SeldevelSDK.getApiClient().deviceId.toString();
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		return url;
	}

}
