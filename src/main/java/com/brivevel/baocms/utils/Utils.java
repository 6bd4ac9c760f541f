package com.brivevel.baocms.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.brivevel.baocms.widget.ProgressHUD;

import retrofit.client.Header;
import retrofit.client.Response;

public class Utils {
	/* the latest location cookies the site set: "community_id=..." and "ele=..." */
	private static String communityCookie, eleCookie;

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/* sets each name=value part of cookie for url */
	public static void synCookies(Context context, String url, String cookie) {
		if (isEmpty(cookie)) {
			return;
		}
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		for (String part : cookie.split(";")) {
			if (part.trim().length() > 0) {
				cookieManager.setCookie(url, part.trim());
			}
		}
		cookieManager.flush();
	}

	public static void removeCookies(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
	}

	/* closes the loading dialog after ms */
	public static void delay(int ms) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				ProgressHUD.dismiss();
			}
		}, ms);
	}

	/* keeps the latest location cookies and builds Global.Dingwei_Cookie from them */
	public static void setBaocmsCookis(String community_id, String ele,
			boolean clearCommunity, boolean clearEle) {
		if (community_id != null) {
			communityCookie = community_id;
		}
		if (ele != null) {
			eleCookie = ele;
		}
		if (clearCommunity) {
			communityCookie = null;
		}
		if (clearEle) {
			eleCookie = null;
		}
		if (communityCookie == null) {
			Global.Dingwei_Cookie = eleCookie;
		} else {
			Global.Dingwei_Cookie = eleCookie == null ? communityCookie
					: communityCookie + ";" + eleCookie;
		}
	}

	/* the name=value part of each Set-Cookie header, joined with ";" (null when none) */
	public static String getCookieString(Response response) {
		StringBuilder cookies = new StringBuilder();
		for (Header header : response.getHeaders()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
				if (cookies.length() > 0) {
					cookies.append(";");
				}
				cookies.append(header.getValue().split(";")[0].trim());
			}
		}
		return cookies.length() == 0 ? null : cookies.toString();
	}
}
