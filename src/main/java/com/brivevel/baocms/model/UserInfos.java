/*
 * Holds one shared account record. saveAccount writes mobile and cookie to the user_infos
 * preferences, loadAccount copies them into the public fields, and isExist tests only for a saved
 * mobile.
 */
package com.brivevel.baocms.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivevel.baocms.BaoCMSApplication;

/* the logged-in account, kept in SharedPreferences */
public class UserInfos {
	private static final String PREFS = "user_infos";
	private static final UserInfos instance = new UserInfos();

	public String mobile;
	/* the session cookie of the account; null when nobody is logged in */
	public String cookie;

	public static UserInfos getInstance() {
		return instance;
	}

	/**
	 * Reopened on each call through the application context, so BaoCMSApplication.onCreate must
	 * have run first.
	 */
	private SharedPreferences prefs() {
		return BaoCMSApplication.getContext().getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
	}

	public boolean isExist() {
		return prefs().contains("mobile");
	}

	public UserInfos loadAccount() {
		mobile = prefs().getString("mobile", null);
		cookie = prefs().getString("cookie", null);
		return this;
	}

	/**
	 * apply() updates memory now and disk later. The public fields stay stale until loadAccount is
	 * called.
	 */
	public void saveAccount(String mobile, String cookie) {
		prefs().edit().putString("mobile", mobile).putString("cookie", cookie)
				.apply();
	}
}
