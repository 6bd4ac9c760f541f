/*
 * Opens the page named by the url extra in the activity_common_first layout. The right button is
 * hidden, back finishes the screen, and the header follows the page's title.
 */
package com.brivevel.baocms.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brivevel.baocms.R;
import com.brivevel.baocms.widget.MyWebView;

/* shows a page of another site (or the map), without the app's bridge */
public class WebActivity extends Activity {
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);
		final TextView titleTv = findViewById(R.id.web_name);
		findViewById(R.id.web_right).setVisibility(View.GONE);
		findViewById(R.id.web_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		MyWebView webView = findViewById(R.id.first_web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps link clicks inside this view instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleTv.setText(title);
			}
		});
		// The url extra must be set; the page loads with JavaScript and DOM storage on.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
