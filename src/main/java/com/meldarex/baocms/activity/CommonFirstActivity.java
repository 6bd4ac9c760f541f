/*
 * Shows one path of the site in a WebView and routes what the page asks for. onCreate reads the
 * "url" extra into before_url and sets up the header. For the express index path it sets up a
 * publish action; for any other path it sets up a share action. showWebView then configures the
 * WebView, syncs a cookie for host + before_url and loads that URL. The page drives navigation
 * through the "jsObj" bridge, which opens CommonSecondActivity or closes this screen. File uploads
 * park the WebView's callback in a field, start an image picker, and onActivityResult answers that
 * callback and clears the field.
 */
package com.meldarex.baocms.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarex.baocms.R;
import com.brivevel.baocms.activity.LoginActivity;
import com.brivevel.baocms.activity.ShareActivity;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.Global;
import com.brivevel.baocms.utils.Utils;
import com.brivevel.baocms.widget.MyWebView;
import com.brivevel.baocms.widget.ProgressHUD;

import java.io.File;

public class CommonFirstActivity extends Activity implements View.OnClickListener {
	ImageView mBackIv, mShareIv;
	LinearLayout mRightLl;
	TextView mFabuTv, mTitleTv;
	private MyWebView mWebView = null;

	/**
	 * Request codes tell the two picker flows apart in onActivityResult: 1 answers
	 * mFilePathCallback4 with a single Uri, and 2 answers mUploadMessageForAndroid5 with an array.
	 */
	private final static int REQUEST_FILE_PICKER = 1;
	private ValueCallback<Uri> mFilePathCallback4;
	public ValueCallback<Uri[]> mUploadMessageForAndroid5;
	public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 0x02;

	/**
	 * before_url is the path appended to the host for every load and share. community_id and ele
	 * hold whole "name=value" cookie pairs captured after each page load. web_content is filled by
	 * the page through getContent, and web_title comes from onReceivedTitle; both feed the share
	 * screen.
	 */
	String before_url, community_id, ele, web_content, web_title;
	JavaScriptInterface myJavaScriptInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);
		Log.e("++++First+++", "++++First+++");
		ProgressHUD.showLoadingMessage(this, "正在加载...", false);
		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv = findViewById(R.id.web_name);
		mWebView = findViewById(R.id.first_web);
		mFabuTv = findViewById(R.id.web_fabu);
		mRightLl = findViewById(R.id.web_right);
		myJavaScriptInterface = new JavaScriptInterface(this);
		Intent i = getIntent();
		// before_url must be non-null, since equals is called on it next.
		before_url = i.getExtras().getString("url");
		Log.e("+++before_url+++", "before_url=" + before_url);
		// Only this exact path gets the publish layout, where the whole right area opens the
		// create page. The share click is then never registered on mShareIv.
		if (before_url.equals("/mcenter/express/index.html")) {
			mFabuTv.setVisibility(View.VISIBLE);
			mShareIv.setImageResource(R.mipmap.icon_fabu);
			mRightLl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(CommonFirstActivity.this,
							CommonSecondActivity.class);
					// Passing before_url along lets the next screen compare page requests against
					// the path that started the chain.
					i.putExtra("before_url", before_url);
					i.putExtra("url", "/mcenter/express/create.html");
					startActivity(i);
				}
			});
		} else {
			mFabuTv.setVisibility(View.GONE);
			mShareIv.setOnClickListener(this);
			mShareIv.setImageResource(R.mipmap.icon_share);
		}
		showWebView();
		mBackIv.setOnClickListener(this);
	}

	// 链接WEB网站
	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView() {
		try {
			mWebView.requestFocus();
			String ua = mWebView.getSettings().getUserAgentString();
			WebSettings webSettings = mWebView.getSettings();
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDefaultTextEncodingName("utf-8");
			// The suffix is added with no separator to the default user agent, so every request
			// from this WebView carries it.
			mWebView.getSettings().setUserAgentString(ua + "BaoCmsAppAndroid");
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				// 返回键：WebView 有浏览记录时逐页回退
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// The key is consumed only when the WebView has history. Returning false lets
					// the activity's own back handling close the screen.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						if (mWebView.canGoBack()) {
							mWebView.goBack();
							return true;
						}
					}

					return false;
				}
			});
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.e("+++url+++", "url=" + url);
					// Routing is decided by the link's scheme and host. For a "tel:" link, the
					// text after the 4-character prefix is re-wrapped, so "tel:12345" opens the
					// dialer with 12345. The site's own host loads in place. Anything else goes to
					// an outside app, and a missing handler is only logged. Returning true means
					// the WebView never loads a URL on its own here.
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
					// Cookies for the finished URL are split on ';' and each part is trimmed
					// before being matched by name prefix. For "a=1; community_id=7; ele=x",
					// community_id becomes "community_id=7" and ele becomes "ele=x".
					// setBaocmsCookis runs after each match, so the first call can still pass the
					// other pair as null or stale.
					CookieManager cookieManager = CookieManager.getInstance();
					String CookieStr = cookieManager.getCookie(url);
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
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					mTitleTv.setText(title);
					web_title = title;
				}

				// These overloads carry no @Override and chain 1-arg → 2-arg → 3-arg. The last one
				// stores the single-Uri callback and opens an image chooser under
				// REQUEST_FILE_PICKER.
				public void openFileChooser(ValueCallback<Uri> uploadMsg,
						String acceptType, String capture) {
					mFilePathCallback4 = uploadMsg;
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(
							Intent.createChooser(intent, "File Chooser"),
							REQUEST_FILE_PICKER);
				}

				@Override
				public boolean onShowFileChooser(WebView webView,
						ValueCallback<Uri[]> filePathCallback,
						WebChromeClient.FileChooserParams fileChooserParams) {
					// Returning true tells the WebView this callback will be answered later, which
					// onActivityResult does with a Uri array.
					openFileChooserImplForAndroid5(filePathCallback);
					return true;
				}

				public void openFileChooser(ValueCallback<Uri> filePathCallback) {
					openFileChooser(filePathCallback, "");
				}

				public void openFileChooser(ValueCallback filePathCallback,
						String acceptType) {
					openFileChooser(filePathCallback, acceptType, "");
				}
			});
			// Page scripts reach JavaScriptInterface as window.jsObj.
			mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");
			// Cookie choice: with a saved account, its cookie is used, or Global.Dingwei_Cookie
			// when that cookie is null. Without an account, Global.Cookie is used, or
			// Global.Dingwei_Cookie when it is null. The sync runs before loadUrl so that the
			// first request carries the cookie.
			if (UserInfos.getInstance().isExist()) {
				if (UserInfos.getInstance().loadAccount().cookie == null) {
					Log.e("userInfos.cookie", "1");
					Utils.synCookies(CommonFirstActivity.this, "http://www.lifeshop.example"
							+ before_url, Global.Dingwei_Cookie);
				} else {
					Log.e("userInfos.cookie", "2");
					Utils.synCookies(CommonFirstActivity.this, "http://www.lifeshop.example"
							+ before_url, UserInfos.getInstance().loadAccount().cookie);
				}
			} else {
				if (Global.Cookie == null) {
					Log.e("userInfos.cookie", "Global.Dingwei_Cookie");
					Utils.synCookies(CommonFirstActivity.this, "http://www.lifeshop.example"
							+ before_url, Global.Dingwei_Cookie);
				} else {
					Log.e("userInfos.cookie", "Global.Cookie");
					Utils.synCookies(CommonFirstActivity.this, "http://www.lifeshop.example"
							+ before_url, Global.Cookie);
				}
			}
			mWebView.loadUrl("http://www.lifeshop.example" + before_url);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Keeps the array callback so onActivityResult can answer it once the chooser returns.
	 */
	private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
		mUploadMessageForAndroid5 = uploadMsg;
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("image/*");
		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
		startActivityForResult(chooserIntent,
				FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri result;
		File externalDataDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator
				+ "browser-photos");
		cameraDataDir.mkdirs();
		String mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator
				+ System.currentTimeMillis() + ".jpg";
		if (requestCode == REQUEST_FILE_PICKER) {
			if (null == mFilePathCallback4)
				return;
			// A cancelled pick, or one with no result Intent, yields null, and the callback then
			// receives null.
			result = (data == null || resultCode != Activity.RESULT_OK) ? null
					: data.getData();
			if (result == null && data == null
					&& resultCode == Activity.RESULT_OK) {
				File cameraFile = new File(mCameraFilePath);
				if (cameraFile.exists()) {
					result = Uri.fromFile(cameraFile);
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
				}
			}
			// The callback is cleared after answering so a later result cannot reach a stale
			// callback.
			mFilePathCallback4.onReceiveValue(result);
			mFilePathCallback4 = null;
		} else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
			if (null == mUploadMessageForAndroid5)
				return;
			// On cancel, this flow answers with an empty array instead of null.
			result = data == null || resultCode != RESULT_OK ? null : data
					.getData();
			if (result != null) {
				mUploadMessageForAndroid5.onReceiveValue(new Uri[] { result });
			} else {
				mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});
			}
			mUploadMessageForAndroid5 = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before reloading, so each time it is set causes one reload across
		// whichever screen resumes first. With no account and a non-null Global.Cookie, no cookie
		// is synced here and the reload uses the cookies already stored.
		if (Global.SHOPCART_REFRESH) {
			Global.SHOPCART_REFRESH = false;
			if (UserInfos.getInstance().isExist()) {
				if (UserInfos.getInstance().loadAccount().cookie == null) {
					Utils.synCookies(CommonFirstActivity.this, "http://www.lifeshop.example"
							+ before_url, Global.Dingwei_Cookie);
				} else {
					Utils.synCookies(CommonFirstActivity.this, "http://www.lifeshop.example"
							+ before_url, UserInfos.getInstance()
							.loadAccount().cookie);
				}
			} else {
				if (Global.Cookie == null) {
					Utils.synCookies(CommonFirstActivity.this, "http://www.lifeshop.example"
							+ before_url, Global.Dingwei_Cookie);
				}
			}
			mWebView.loadUrl("http://www.lifeshop.example" + before_url);// 开始加载用户指定的网页
		}
	}

	@Override
	public void onClick(View v) {
		// Share sends the page title, the content the page reported (null if the page never called
		// getContent) and the full site URL.
		switch (v.getId()) {
		case R.id.web_back:
			finish();
			break;
		case R.id.web_share:
			Intent i = new Intent();
			i.setClass(CommonFirstActivity.this, ShareActivity.class);
			i.putExtra("title", web_title);
			i.putExtra("content", web_content);
			i.putExtra("url", "http://www.lifeshop.example" + before_url);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * Exposed to page JavaScript as "jsObj". Bridge methods run on the WebView's background
	 * thread, not the UI thread.
	 */
	private class JavaScriptInterface {
		Context mContext;

		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void goLogin() {
			Intent i = new Intent();
			i.setClass(CommonFirstActivity.this, LoginActivity.class);
			startActivity(i);
			finish();
		}

		@JavascriptInterface
		public void getContent(String content) {
			web_content = content;
		}

		@JavascriptInterface
		public void HtmlcallJava(String url, String url1) {
			Log.e("+++url1111+++", "url=" + url);
			if (url.equals("javascript:history.back(-1);")) {

			} else if (url.equals(before_url) || url.equals("/mobile/post/index.html")) {
				finish();
			} else {
				Intent i = new Intent();
				i.setClass(CommonFirstActivity.this, CommonSecondActivity.class);
				i.putExtra("before_url", before_url);
				i.putExtra("url", url);
				startActivity(i);
			}
			if (url1.equals("javascript:history.back(-1);"))
				finish();
		}
	}
}
