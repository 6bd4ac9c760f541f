/*
 * Shows one shop page, built from the "shop_id" extra as "/mobile/ele/shop/shop_id/<id>.html", in
 * a WebView with JavaScript on and no cache. Links, the back key and the jsObj bridge behave as in
 * the community screens. No cookies are pushed or read. The page title fills the header text and
 * is passed, with content set by the page, to ShareActivity.
 */
package com.meldarex.baocms.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarex.baocms.R;
import com.brivevel.baocms.activity.ShareActivity;
import com.brivevel.baocms.utils.Utils;
import com.brivevel.baocms.widget.ProgressHUD;

public class EleActivity extends Activity  implements View.OnClickListener{
	ImageView mBackIv,mShareIv;
	TextView mTitleTv;
	private WebView mWebView = null;
	String shop_id,web_title,web_content;
	JavaScriptInterface myJavaScriptInterface;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);
		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv  = findViewById(R.id.web_name);
		mWebView=findViewById(R.id.first_web);
		ProgressHUD.showLoadingMessage(this, "正在加载...", false);
		myJavaScriptInterface = new JavaScriptInterface(this);
		Intent i = getIntent();
		// The intent must carry extras; with shop_id "12" the page loaded is
		// ".../mobile/ele/shop/shop_id/12.html", and the same URL is shared.
		shop_id = i.getExtras().getString("shop_id");
		showWebView();

		mBackIv.setOnClickListener(this);
		mShareIv.setOnClickListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled") 
	private void showWebView(){
		try {
			mWebView.requestFocus();
			String ua = mWebView.getSettings().getUserAgentString(); 
			// The marker is appended to the default user agent without a separating space.
			mWebView.getSettings().setUserAgentString(ua+"BaoCmsAppAndroid");
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.setWebChromeClient(new WebChromeClient(){
				// This sets the activity's own window title and progress, not mTitleTv:
				// "Loading..." on every update until progress reaches 80, then a fixed title.
				public void onProgressChanged(WebView view, int progress) {
					EleActivity.this.setTitle("Loading...");
					EleActivity.this.setProgress(progress);
					if(progress >= 80){
						EleActivity.this.setTitle("JsAndroid Test");
					}
				}

				@Override
				public void onReceivedTitle(WebView view, String title) 
				{
					super.onReceivedTitle(view, title);
					// The header text and share title both follow the latest page title.
					mTitleTv.setText(title);
					web_title = title;
				}
			});

			mWebView.setWebViewClient(new WebViewClient(){  

				@Override  
				public boolean shouldOverrideUrlLoading(WebView view, String url) { 
					// tel: links open the dialer, links to the site host stay in this WebView, and
					// other links go to an external app. Returning true in every case keeps the
					// WebView from navigating by itself.
					if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
					}else if (isSiteUrl(url)) {
						view.loadUrl(url); 
					}else{
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
					return true;
				}
				@Override
				public void onPageFinished(WebView view, String url) 
				{
					Utils.delay(1000);
					super.onPageFinished(view, url);
				}
			});  
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {  
					// Back walks the WebView history first; false is returned once nothing is
					// left, so the activity closes normally.
					if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) { 
						mWebView.goBack();// 返回前一个页面 
						return true;
					}
					return false;


				}
			});
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);  
			webSettings.setDefaultTextEncodingName("utf-8");
			// All settings, clients and the bridge are in place before loadUrl, so the first page
			// already sees them.
			mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");
			mWebView.loadUrl("http://www.lifeshop.example/mobile/ele/shop/shop_id/"+ shop_id+".html" ); 
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_back:
			finish();
			break;
		case R.id.web_share:
			Intent i = new Intent();
			i.setClass(this, ShareActivity.class);
			i.putExtra("title", web_title);
			i.putExtra("content", web_content);
			i.putExtra("url", "http://www.lifeshop.example/mobile/ele/shop/shop_id/"+ shop_id+".html");
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * True only for http or https on the site host, ignoring case; other hosts, and URLs whose
	 * scheme is null, are opened outside.
	 */
	private static boolean isSiteUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "www.lifeshop.example".equalsIgnoreCase(uri.getHost());
	}

	private class JavaScriptInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}
		@JavascriptInterface
		public void HtmlcallJava(String url,String closeFlag) {
			// An omitted argument arrives as the string "undefined". A real url opens
			// CommonFirstActivity, and a real closeFlag finishes this activity; both can happen in
			// one call.
			if (!url.equals("undefined")) {
				Intent i = new Intent();
				i.setClass(EleActivity.this, CommonFirstActivity.class);
				i.putExtra("url", url);
				startActivity(i);
			}
			if (!closeFlag.equals("undefined")) {
				finish();
			}
		}
		@JavascriptInterface
		public void getContent(String content) {
			// Kept so the share button can pass it as content.
			web_content = content;
		}
	}
}
