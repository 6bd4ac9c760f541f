package com.brivevel.baocms.activity;

import android.os.Bundle;

import com.brivevel.baocms.utils.Global;

/* the launcher: the site's home page, or the member centre after a payment */
public class MainActivity extends CommonFirstActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", "mcenter".equals(Global.tag) ? "/mcenter/" : "/mobile/");
		super.onCreate(savedInstanceState);
	}
}
