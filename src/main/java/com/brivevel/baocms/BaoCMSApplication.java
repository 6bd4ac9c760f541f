package com.brivevel.baocms;

import android.app.Application;
import android.content.Context;

public class BaoCMSApplication extends Application {
	/* the app API's session cookie (name=value; ...), sent with every API request */
	public static String cookieStore;

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
