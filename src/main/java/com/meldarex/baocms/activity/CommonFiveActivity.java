/*
 * Shows a deeper site page opened with "url" and "before_url" extras, loading host + url with the
 * saved account's cookie. Link routing, the back key and cookie capture after each page load work
 * as on the first-level screen. The "jsObj" bridge either closes this screen or opens
 * CommonSixActivity, forwarding before_url unchanged. onResume reloads once each time
 * Global.SHOPCART_REFRESH is set, clearing the flag.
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

public class CommonFiveActivity extends Activity implements View.OnClickListener {
	ImageView mBackIv, mShareIv;
	TextView mTitleTv;
	private MyWebView mWebView = null;
	/**
	 * intent_url is this page's own path, used for loading, cookie sync and share. before_url is
	 * only compared and passed on.
	 */
	String intent_url, before_url, community_id, ele, web_content, web_title;
	JavaScriptInterface myJavaScriptInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);
		Log.e("++++Five+++", "++++Five+++");
		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv = findViewById(R.id.web_name);
		mWebView = findViewById(R.id.first_web);
		ProgressHUD.showLoadingMessage(this, "正在加载...", false);
		myJavaScriptInterface = new JavaScriptInterface(this);
		Intent i = getIntent();
		intent_url = i.getExtras().getString("url");
		before_url = i.getExtras().getString("before_url");
		showWebView();
		mBackIv.setOnClickListener(this);
		mShareIv.setOnClickListener(this);
	}

	// 链接WEB网站
	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView() {
		try {
			mWebView.requestFocus();
			String ua = mWebView.getSettings().getUserAgentString();
			// The marker is appended straight onto the default user agent string, so it is sent
			// with every request.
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
					// Same routing as the first screen: "tel:" links go to the dialer, the site
					// host loads in place, and anything else goes to an outside app. Returning
					// true keeps the WebView from loading a URL itself.
					if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:"
										+ url.substring(4, url.length())));
						startActivity(intent);
					} else if ("www.lifeshop.example".equalsIgnoreCase(Uri.parse(url).getHost())) {
						view.loadUrl(url);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) { // 网页加载完毕
					CookieManager cookieManager = CookieManager.getInstance();
					String CookieStr = cookieManager.getCookie(url);
					// The pairs are matched by trimmed name prefix and stored whole, for example
					// "ele=x". setBaocmsCookis runs after each match with whatever the other field
					// holds at that point.
					if (!Utils.isEmpty(CookieStr)) {
						String[] temp = CookieStr.split(";");
						for (int i = 0; i < temp.length; i++) {
							if (temp[i].trim().startsWith("community_id")) {
								community_id = temp[i].trim();
								Utils.setBaocmsCookis(community_id, ele, false,
										false);
							} else if (temp[i].trim().startsWith("ele")) {
								ele = temp[i].trim();
								Utils.setBaocmsCookis(community_id, ele, false,
										false);
							}
						}
					}
					Utils.delay(1000);
					super.onPageFinished(view, url);
				}
			});
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				// 返回键：WebView 有浏览记录时逐页回退
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Back steps through WebView history first. Returning false once history is
					// empty lets the activity close.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						if (mWebView.canGoBack()) {
							mWebView.goBack();
							return true;
						}
					}

					return false;
				}
			});
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");
			// Unlike the first screen, this always takes the saved account's cookie, with no check
			// that an account exists and no fallback to the Global cookies.
			Utils.synCookies(CommonFiveActivity.this, "http://www.lifeshop.example"
					+ intent_url, UserInfos.getInstance().loadAccount().cookie);
			mWebView.loadUrl("http://www.lifeshop.example" + intent_url);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading and clearing the flag together limits this to one reload per time it is set.
		if (Global.SHOPCART_REFRESH) {
			Global.SHOPCART_REFRESH = false;
			Utils.synCookies(CommonFiveActivity.this, "http://www.lifeshop.example"
					+ intent_url, UserInfos.getInstance().loadAccount().cookie);
			mWebView.loadUrl("http://www.lifeshop.example" + intent_url);// 开始加载用户指定的网页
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
			i.setClass(CommonFiveActivity.this, ShareActivity.class);
			i.putExtra("title", web_title);
			i.putExtra("content", web_content);
			i.putExtra("url", "http://www.lifeshop.example" + intent_url);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	private class JavaScriptInterface {
		Context mContext;

		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void goLogin() {
			Intent i = new Intent();
			i.setClass(CommonFiveActivity.this, LoginActivity.class);
			startActivity(i);
		}

		@JavascriptInterface
		public void getContent(String content) {
			web_content = content;
		}

		@JavascriptInterface
		public void HtmlcallJava(String url, String url1) {
			// A url equal to before_url closes this screen; any other url opens CommonSixActivity
			// with the same before_url. Then any url1 other than the literal "undefined" also
			// closes this screen. For example, url "/a" with url1 "x" opens the next page and
			// finishes this one.
			if (url.equals(before_url)) {
				finish();
			} else {
				Intent i = new Intent();
				i.setClass(CommonFiveActivity.this, CommonSixActivity.class);
				i.putExtra("before_url", before_url);
				i.putExtra("url", url);
				startActivity(i);
			}
			if (!url1.equals("undefined")) {
				finish();
			}
		}
	}
}
