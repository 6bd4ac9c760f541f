/*
 * Shows a community detail page in a WebView. The site-relative path comes from the "url" extra,
 * and before loading, cookies are pushed for that page from the saved account, a location cookie
 * or a global cookie. After each page finishes, its community_id and ele cookie entries are copied
 * into fields and handed to Utils.setBaocmsCookis. Page scripts use the jsObj bridge to open
 * CommonFirstActivity, store share text or open login. The change button appears once a title
 * arrives, and pressing it replaces this screen with CommunityActivity on the change page.
 */
package com.meldarex.baocms.activity;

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

import com.meldarex.baocms.R;
import com.brivevel.baocms.activity.LoginActivity;
import com.brivevel.baocms.activity.ShareActivity;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.Global;
import com.brivevel.baocms.utils.Utils;
import com.brivevel.baocms.widget.MyWebView;
import com.brivevel.baocms.widget.ProgressHUD;

public class CommunityDeatailActivity extends Activity  implements View.OnClickListener{
	ImageView mBackIv,mShareIv;
	TextView mTitleTv,mChangeTv;
	private MyWebView mWebView = null;
	/**
	 * url is the site-relative path from the intent and is appended to the site root for loading,
	 * cookie syncing and sharing; community_id and ele hold whole trimmed entries such as "ele=x".
	 */
	String  url,web_title,web_content,community_id,ele,community;
	boolean isCommunity;
	JavaScriptInterface myJavaScriptInterface;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);
		Log.e("++++Deatail+++", "++++Deatail+++");
		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv  = findViewById(R.id.web_name);
		mWebView=findViewById(R.id.first_web);
		mChangeTv = findViewById(R.id.web_change);
		ProgressHUD.showLoadingMessage(this, "正在加载...", false);
		myJavaScriptInterface = new JavaScriptInterface(this);
		Intent i = getIntent();
		// The launching intent must carry extras with "url"; showWebView reads this field, so it
		// has to be set first.
		url = i.getExtras().getString("url");
		showWebView();

		mBackIv.setOnClickListener(this);
		mShareIv.setOnClickListener(this);
		mChangeTv.setOnClickListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled") private void showWebView(){
		try {

			mWebView.requestFocus();
			// Captured before the override, so the marker is appended once to the platform default
			// with no separating space.
			final String ua = mWebView.getSettings().getUserAgentString();  
			final WebSettings webSettings = mWebView.getSettings();
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setJavaScriptEnabled(true); 


			webSettings.setDomStorageEnabled(true);
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			webSettings.setDefaultTextEncodingName("utf-8");

			mWebView.getSettings().setUserAgentString(ua+"BaoCmsAppAndroid");

			mWebView.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {  
					// Back moves through WebView history while there is any; returning false when
					// it is empty lets the activity handle the key and close.
					if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) { 
						mWebView.goBack();// 返回前一个页面 
						return true;
					}
					return false;


				}
			});
			mWebView.setWebViewClient(new WebViewClient(){  

				@Override  
				public boolean shouldOverrideUrlLoading(WebView view, String url) { 
					// tel: links open the dialer, links to the site host load in this WebView, and
					// other schemes or hosts go to another app, with a missing handler only
					// printed. Returning true in every branch keeps all navigation decided here.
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
					CookieManager cookieManager = CookieManager
							.getInstance();
					String CookieStr = cookieManager.getCookie(url);
					String[] split = null;
					// Each trimmed entry is matched by prefix, and setBaocmsCookis gets the
					// current pair on every match. For "community_id=3; ele=y" it is first called
					// with ("community_id=3", previous ele), then with both new values.
					if (!Utils.isEmpty(CookieStr)) {
						split = CookieStr.split(";");
						for (int i = 0; i < split.length; i++) {
							if (split[i].trim().startsWith("community_id")) {
								community_id = split[i].trim();
								Utils.setBaocmsCookis(community_id, ele, false, false);
							}else if(split[i].trim().startsWith("ele")){
								ele = split[i].trim();
								Utils.setBaocmsCookis(community_id, ele, false, false);
							}
						}
					}
					Utils.delay(1000);
					super.onPageFinished(view, url);
				}
			});  

			mWebView.setWebChromeClient(new WebChromeClient() { 
				@Override
				public void onReceivedTitle(WebView view, String title) 
				{
					super.onReceivedTitle(view, title);
					mTitleTv.setText(title);
					web_title = title;
					// Unlike CommunityActivity, the change button is shown on every title,
					// whatever the account.
					mChangeTv.setVisibility(View.VISIBLE);
				}
			});
			// Scripts call jsObj.HtmlcallJava, jsObj.getContent and jsObj.goLogin; only the
			// annotated methods are exposed.
			mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");
			// A user with no account cookie gets Global.Dingwei_Cookie, a user with one gets that
			// cookie, a guest gets Global.Cookie, or cookies are cleared if that is null; this
			// must come before loadUrl so the first request carries them.
			if (UserInfos.getInstance().isExist()) {
				if (UserInfos.getInstance().loadAccount().cookie == null) {
					Utils.synCookies(this, "http://www.lifeshop.example" + url,Global.Dingwei_Cookie); 
				}else{
					String[] split = UserInfos.getInstance().loadAccount().cookie.split(";");
					for (int i = 0; i < split.length; i++) {
						if (split[i].trim().startsWith("community_id")) {
							isCommunity = true;
							community = split[i].trim();
						}
					}
					Utils.synCookies(this, "http://www.lifeshop.example" + url,UserInfos.getInstance().loadAccount().cookie); 
				}
			}else {
				if (Global.Cookie == null) {
					Utils.removeCookies(this);
				}else {
					Utils.synCookies(this, "http://www.lifeshop.example" + url,Global.Cookie); 
				} 
			}
			mWebView.loadUrl("http://www.lifeshop.example" + url);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the shared flag first means a single refresh request reloads only once. Here a
		// guest with no Global.Cookie gets Global.Dingwei_Cookie rather than having the store
		// cleared.
		if (Global.SHOPCART_REFRESH) {
			Global.SHOPCART_REFRESH = false;
			if (UserInfos.getInstance().isExist()) {
				if (UserInfos.getInstance().loadAccount().cookie == null) {
					Utils.synCookies(this, "http://www.lifeshop.example" + url,Global.Dingwei_Cookie); 
				}else {
					Utils.synCookies(this, "http://www.lifeshop.example" + url,UserInfos.getInstance().loadAccount().cookie); 
				}
			} else {
				if (Global.Cookie == null) {
					Utils.synCookies(this, "http://www.lifeshop.example" + url,Global.Dingwei_Cookie); 
				}else {
					Utils.synCookies(this, "http://www.lifeshop.example" + url,Global.Cookie); 
				} 
			}
			mWebView.loadUrl("http://www.lifeshop.example" + url);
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
			i.putExtra("url", "http://www.lifeshop.example" + url);
			startActivity(i);
			break;
		// Opens CommunityActivity on the change page and finishes, so back from there does not
		// return to this detail page.
		case R.id.web_change:
			Intent intent = new Intent();
			intent.setClass(this, CommunityActivity.class);
			intent.putExtra("url", "/mobile/community/index/change/1.html");
			startActivity(intent);
			finish();
		default:
			break;
		}
	}
	/**
	 * Accepts only http or https URLs whose host equals the site host, ignoring case; a URL
	 * without a scheme has a null scheme and is rejected.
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
			// The literal "undefined" is what the page sends for an omitted argument. Opening a
			// page and closing this activity are independent, so one call may do both.
			if (!url.equals("undefined")) {
				Intent i = new Intent();
				i.setClass(CommunityDeatailActivity.this, CommonFirstActivity.class);
				i.putExtra("url", url);
				startActivity(i);
			}
			if (!closeFlag.equals("undefined")) {
				finish();
			}
		}
		@JavascriptInterface
		public void getContent(String content) {
			// Stored only for the share button's content extra.
			web_content = content;
		}
		@JavascriptInterface
		public void goLogin() {
			Intent i = new Intent();
			i.setClass(CommunityDeatailActivity.this, LoginActivity.class);
			startActivity(i);
		}
	}
}
