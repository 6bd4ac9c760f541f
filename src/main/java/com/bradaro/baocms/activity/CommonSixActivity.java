/*
 * Shows one page of the shop site in a WebView as a step in a chain of screens. onCreate reads the
 * page path and the return path from the launching intent, and showWebView sets up the view, syncs
 * the account cookie and loads the page. Page scripts then drive navigation through the jsObj
 * bridge and report content for the share button. onResume reloads the page when the static
 * Global.SHOPCART_REFRESH flag has been raised elsewhere.
 */
package com.bradaro.baocms.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradaro.baocms.R;
import com.brivevel.baocms.activity.LoginActivity;
import com.brivevel.baocms.activity.ShareActivity;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.Global;
import com.brivevel.baocms.utils.Utils;
import com.brivevel.baocms.widget.MyWebView;
import com.brivevel.baocms.widget.ProgressHUD;

public class CommonSixActivity extends Activity implements View.OnClickListener {
	ImageView mBackIv,mShareIv;
	TextView mTitleTv;
	private MyWebView mWebView = null;
	JavaScriptInterface myJavaScriptInterface;
	/**
	 * intent_url is a path appended to the fixed http host prefix. before_url is compared with
	 * paths the page sends, to decide when to close. community_id and ele hold whole "name=value"
	 * cookie pairs.
	 */
	String intent_url, before_url,web_title,web_content,community_id,ele;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);
		Log.e("++++Six+++", "++++Six+++");
		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv = findViewById(R.id.web_name);
		
		mWebView = findViewById(R.id.first_web);
		ProgressHUD.showLoadingMessage(this, "正在加载...", false);
		 myJavaScriptInterface = new JavaScriptInterface(this);
		final Intent i = getIntent();
		intent_url = i.getExtras().getString("url");
		before_url = i.getExtras().getString("before_url");
		showWebView();
		mBackIv.setOnClickListener(this);
		mShareIv.setOnClickListener(this);

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView() {
		try {
			mWebView.requestFocus();
			String ua = mWebView.getSettings().getUserAgentString();
			mWebView.getSettings().setUserAgentString(ua + "BaoCmsAppAndroid");
			 mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					mTitleTv.setText(title);
					web_title = title;
				}

			});
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// "tel:555" is rebuilt from the text after the four-character scheme and opens
					// the dialer with that number, without placing a call.
					if(url.startsWith("tel:")){
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+url.substring(4, url.length())));
						startActivity(intent);
					}else if("www.shop.example".equalsIgnoreCase(Uri.parse(url).getHost())){
						view.loadUrl(url);
					}else{
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
					// Every branch returns true, so the WebView never navigates by itself; in-site
					// pages load only through the loadUrl above.
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					CookieManager cookieManager = CookieManager.getInstance(); 		
					String CookieStr = cookieManager.getCookie(url); 
					if(!Utils.isEmpty(CookieStr)){
						// The cookie header is split on ";" and each part trimmed, so "a=1;
						// community_id=7" yields "community_id=7". Each match passes both current
						// values on, so ele may still be null at that point.
						String[] split = CookieStr.split(";");
						for (int i = 0; i < split.length; i++) {
						    if(split[i].trim().startsWith("community_id")) {
						    	community_id = split[i].trim();
						    	Utils.setBaocmsCookis(community_id, ele, false, false);
							}else if(split[i].trim().startsWith("ele")) {
								ele = split[i].trim();		
								Utils.setBaocmsCookis(community_id, ele, false, false);
							}
						}
					}
					Utils.delay(1000);
					super.onPageFinished(view, url);
				}
				
			});
			mWebView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
						mWebView.goBack();// goBack()转到上一个页面
						return true;
					}
					return false;
				}
			});
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			// The bridge is registered and the cookie synced before loadUrl, so the first request
			// carries the cookie and the page's scripts can reach jsObj.
			mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");
			Utils.synCookies(this, "http://www.shop.example" + intent_url, UserInfos.getInstance().loadAccount().cookie); 
			mWebView.loadUrl("http://www.shop.example" + intent_url);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void HtmlcallJava(String url,String url1) {

			if (url.equals(before_url)) {
				finish();
				
			} else {
				Intent i = new Intent();
				i.setClass(CommonSixActivity.this, CommonSevenActivity.class);	
				i.putExtra("before_url", before_url);
				i.putExtra("url", url);
				startActivity(i);
				
			}
			if(!url1.equals("undefined")){
				finish();
			}
		}

		@JavascriptInterface
		public void getContent(String content) {
			web_content = content;
		}
		@JavascriptInterface
		public void goLogin() {
			Intent i = new Intent();
			i.setClass(CommonSixActivity.this, LoginActivity.class);
			startActivity(i);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is static and is cleared before reloading, so only the first resumed screen
		// that sees it reloads.
		if (Global.SHOPCART_REFRESH) {
			Global.SHOPCART_REFRESH = false;
			Utils.synCookies(this, "http://www.shop.example" + intent_url, UserInfos.getInstance().loadAccount().cookie); 
			mWebView.loadUrl("http://www.shop.example" + intent_url);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.web_back:
			finish();
			break;
		case R.id.web_share:
			Intent i = new Intent();
			i.setClass(this, ShareActivity.class);
			i.putExtra("title", web_title);
			i.putExtra("content", web_content);
			i.putExtra("url", "http://www.shop.example" + intent_url);
			startActivity(i);
		default:
			break;
		}
	}

}
