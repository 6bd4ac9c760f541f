/*
 * Hosts a site page in a WebView, opened with a path or full URL from the "url" extra, and links
 * that page to native screens. onCreate picks the header buttons, then showWebView sets up the
 * WebView, syncs a login or fallback cookie and loads the page. Page script calls the jsObj bridge
 * to open further screens, hand over share text, ask for login or start a payment. Payment
 * requests pass through mHandler to the main thread. The Alipay and WeChat routes then go through
 * PayActivity.pay, and the balance route goes through requestPayWay. EventBus events "Refresh" and
 * "Load" finish a payment flow, and file-picker results come back through onActivityResult.
 */
package com.brivevel.baocms.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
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
import android.widget.Toast;

import com.brivevel.baocms.R;
import com.brivevel.baocms.dialog.PayBalanceDialog;
import com.brivevel.baocms.model.LoadEvent;
import com.brivevel.baocms.model.LoginRepo;
import com.brivevel.baocms.model.RefreshEvent;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.ApiModule;
import com.brivevel.baocms.utils.BaoCmsPay;
import com.brivevel.baocms.utils.Global;
import com.brivevel.baocms.utils.Utils;
import com.brivevel.baocms.widget.MyWebView;
import com.brivevel.baocms.widget.ProgressHUD;

import de.greenrobot.event.EventBus;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommonFirstActivity extends PayActivity implements
		View.OnClickListener {
	ImageView mBackIv;
	ImageView mShareIv;
	TextView mTitleTv;
	TextView mFabuTv;
	LinearLayout mRightLl;

	/**
	 * web_title follows the page title, and web_content holds whatever text the page passes to
	 * getContent; both go to ShareActivity.
	 */
	String web_title, web_content;
	private MyWebView mWebView = null;
	/**
	 * order_id, orderDetailUrl, type and mustMoney are written only by go_pay. mHandler, Pay,
	 * requestPayWay and Refresh read them, so they are null until the page has started a payment.
	 */
	String before_url, orderDetailUrl, order_id, type, mustMoney;
	String community_id, ele;
	JavaScriptInterface myJavaScriptInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);

		Log.e("++++First+++", "++++First+++");

		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv = findViewById(R.id.web_name);
		mWebView = findViewById(R.id.first_web);
		mFabuTv = findViewById(R.id.web_fabu);
		mRightLl = findViewById(R.id.web_right);

		myJavaScriptInterface = new JavaScriptInterface(this);

		Intent i = getIntent();
		// The launching intent must carry extras with a "url" string, or the equals call below
		// throws.
		before_url = i.getExtras().getString("url");
		// The older greenrobot API binds handlers by method name, so these strings must match the
		// Refresh and Load methods below.
		EventBus.getDefault().register(this, "Refresh", RefreshEvent.class);
		EventBus.getDefault().register(this, "Load", LoadEvent.class);

		Log.e("+++before_url+++", "before_url=" + before_url);

		// Only the express index path gets the publish button, whose right-hand area opens the
		// create page in CommonSecondActivity. before_url stays relative in this branch, which is
		// why each later use adds the host prefix when the value lacks "http".
		if (before_url.equals("/mcenter/express/index.html")) {
			mFabuTv.setVisibility(View.VISIBLE);
			mShareIv.setImageResource(R.mipmap.icon_fabu);
			mRightLl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(CommonFirstActivity.this,
							CommonSecondActivity.class);
					i.putExtra("before_url", before_url);
					i.putExtra("url", "/mcenter/express/create.html");
					startActivity(i);
				}
			});
		} else {
			// A relative path such as "/mobile/x.html" becomes absolute here, so share and reload
			// can use it directly.
			if (!before_url.startsWith("http")) {
				before_url = "http://www.portal.example" + before_url;
			}
			mFabuTv.setVisibility(View.GONE);
			mShareIv.setOnClickListener(this);
			mShareIv.setImageResource(R.mipmap.icon_share);
		}

		showWebView();
		mBackIv.setOnClickListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView() {

		try {
			mWebView.requestFocus();
			final String ua = mWebView.getSettings().getUserAgentString();

			WebSettings webSettings = mWebView.getSettings();

			mWebView.getSettings().setCacheMode(
					WebSettings.LOAD_DEFAULT);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDefaultTextEncodingName("utf-8");

			// The suffix is added to the stock agent string so the page can tell it runs inside
			// this app.
			mWebView.getSettings().setUserAgentString(
					ua + "BaoCmsAppAndroid"); // 设置自己的userAgent
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back steps through WebView history first. Returning false on the first page
					// lets the activity handle Back, which closes it.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
							&& mWebView.canGoBack()) {
						mWebView.goBack(); // goBack()表示返回webView的上一页面
						return true;
					}
					return false;
				}
			});

			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.e("++++++++++++", "shouldOverrideUrlLoading:url=" + url);

					if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:"
										+ url.substring(4, url.length())));
						if (ActivityCompat.checkSelfPermission(
								CommonFirstActivity.this,
								Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
							startActivity(intent);
						}
					} else if (url.startsWith("http://map.baidu.com")
							|| isOtherSite(url)) {
						Intent intent = new Intent();
						intent.setClass(CommonFirstActivity.this,
								WebActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
					} else {
						view.loadUrl(url);
					}
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					// Reads the page's cookies to pick up community_id and ele. Given "a=1;
					// community_id=5; ele=x", the trimmed pieces give community_id
					// "community_id=5" and ele "ele=x", so each field holds the whole name=value
					// pair. Utils.setBaocmsCookis is called on every match with both fields, so on
					// the first match the other one may still be null.
					CookieManager cookieManager = CookieManager.getInstance();

					String CookieStr = cookieManager.getCookie(url);

					if (!Utils.isEmpty(CookieStr)) {
						String[] split = CookieStr.split(";");
						for (int i = 0; i < split.length; i++) {
							if (split[i].trim().startsWith("community_id")) {
								community_id = split[i].trim();
								Utils.setBaocmsCookis(community_id, ele, false,
										false);
							} else if (split[i].trim().startsWith("ele")) {
								ele = split[i].trim();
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

				// These three overloads are not overrides. Older WebView versions look them up by
				// signature on the chrome client. Each one stores the single-Uri callback, ignores
				// acceptType and capture, and asks for images only.
				public void openFileChooser(ValueCallback<Uri> uploadMsg) {
					mFilePathCallback4 = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					startActivityForResult(
							Intent.createChooser(i, "File Chooser"),
							REQUEST_FILE_PICKER);
				}

				public void openFileChooser(ValueCallback<Uri> uploadMsg,
						String acceptType) {
					mFilePathCallback4 = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					startActivityForResult(
							Intent.createChooser(i, "File Chooser"),
							REQUEST_FILE_PICKER);
				}

				public void openFileChooser(ValueCallback<Uri> uploadMsg,
						String acceptType, String capture) {
					mFilePathCallback4 = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					startActivityForResult(
							Intent.createChooser(i, "File Chooser"),
							REQUEST_FILE_PICKER);
				}

				// For Android >= 5.0
				@Override
				public boolean onShowFileChooser(WebView webView,
						ValueCallback<Uri[]> filePathCallback,
						FileChooserParams fileChooserParams) {

					openFileChooserImplForAndroid5(filePathCallback);
					return true;
				}

			});
			// Page script reaches JavaScriptInterface under the name jsObj.
			mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");

			// A logged-in user's own cookie is used when one exists, otherwise
			// Global.Dingwei_Cookie. A guest gets Global.Cookie if set; if not, stored cookies are
			// cleared first and Dingwei_Cookie is used.
			if (UserInfos.getInstance().isExist()) {
				if (UserInfos.getInstance().loadAccount().cookie == null) {
					Log.e("userInfos.cookie", "1");
					Utils.synCookies(this, before_url, Global.Dingwei_Cookie);
				} else {

					Log.e("userInfos.cookie", "2");
					Utils.synCookies(this, before_url, UserInfos.getInstance()
							.loadAccount().cookie);
				}
			} else {
				if (Global.Cookie == null) {
					Log.e("userInfos.cookie",
							"Global.Dingwei_Cookie=" + Global.Dingwei_Cookie);
					Utils.removeCookies(this);
					Utils.synCookies(this, before_url, Global.Dingwei_Cookie);
				} else {
					Log.e("userInfos.cookie", "Global.Cookie=" + Global.Cookie);
					Utils.synCookies(this, before_url, Global.Cookie);
				}

			}

			Log.e("userInfos.cookie", "before_url=" + before_url);

			mWebView.loadUrl(before_url.startsWith("http") ? before_url
					: "http://www.portal.example" + before_url);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Decides whether a link leaves the site. Non-http(s) schemes return false and are loaded in
	 * place. An http(s) URL with no host returns true. Any other URL returns true only when its
	 * host matches neither the portal host nor the host of before_url, with case ignored.
	 */
	private boolean isOtherSite(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (!"http".equalsIgnoreCase(scheme)
				&& !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		String host = uri.getHost();
		if (host == null) {
			return true;
		}
		String startHost = Uri.parse(before_url).getHost();
		return !host.equalsIgnoreCase("www.portal.example")
				&& !(startHost != null && host.equalsIgnoreCase(startHost));
	}

	/**
	 * Holds the Android 5+ callback until onActivityResult answers it under request code
	 * FILECHOOSER_RESULTCODE_FOR_ANDROID_5.
	 */
	private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
		mUploadMessageForAndroid5 = uploadMsg;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

		startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);

	}

	private static final int REQUEST_FILE_PICKER = 1;
	private ValueCallback<Uri> mFilePathCallback4;
	public ValueCallback<Uri[]> mUploadMessageForAndroid5;
	public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The camera path is rebuilt on every call with the current time, and the DCIM subfolder
		// is created if missing. The file is used only when a successful pick returns no intent.
		File externalDataDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath()
				+ File.separator + "browser-photos");
		cameraDataDir.mkdirs();
		String mCameraFilePath = cameraDataDir.getAbsolutePath()
				+ File.separator + System.currentTimeMillis() + ".jpg";

		if (requestCode == REQUEST_FILE_PICKER) {
			if (mFilePathCallback4 != null) {
				Uri result = null;
				if (intent != null && resultCode == RESULT_OK) {
					result = intent.getData();
				}
				if (result == null && intent == null && resultCode == RESULT_OK) {
					File cameraFile = new File(mCameraFilePath);
					if (cameraFile.exists()) {
						result = Uri.fromFile(cameraFile);
						// Broadcast to the media scanner that we have a new
						// photo
						// so it will be added into the gallery for the user.
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
					}
				}
				// The callback is answered with the picked Uri, the camera file or null, then
				// cleared so a later result cannot reach a used callback.
				mFilePathCallback4.onReceiveValue(result);
				mFilePathCallback4 = null;
			}
		} else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
			if (mUploadMessageForAndroid5 != null) {
				Uri result = null;
				if (intent != null && resultCode == RESULT_OK) {
					result = intent.getData();
				}

				// A cancelled or empty pick still answers with an empty array; the WebView waits
				// on the callback until it gets a value.
				if (result != null) {
					mUploadMessageForAndroid5
							.onReceiveValue(new Uri[] { result });
				} else {
					mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});
				}
				mUploadMessageForAndroid5 = null;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the reload, so one setting causes one reload. In the guest
		// branch with Global.Cookie set, no cookie is synced and the stored one stays.
		if (Global.SHOPCART_REFRESH) {
			Global.SHOPCART_REFRESH = false;

			if (UserInfos.getInstance().isExist()) {
				if (UserInfos.getInstance().loadAccount().cookie == null) {
					Utils.synCookies(this, before_url, Global.Dingwei_Cookie);
				} else {
					Utils.synCookies(this, before_url, UserInfos.getInstance()
							.loadAccount().cookie);
				}
			} else {
				if (Global.Cookie == null) {
					Utils.synCookies(this, before_url, Global.Dingwei_Cookie);
				}

			}

			// before_url may already be absolute (see onCreate)
			mWebView.loadUrl(before_url.startsWith("http") ? before_url
					: "http://www.portal.example" + before_url);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_back:
			finish();
			break;

		// The share URL gets the same host prefix as page loading, so a relative before_url is
		// never shared.
		case R.id.web_share:
			Intent i = new Intent();
			i.setClass(this, ShareActivity.class);
			i.putExtra("title", web_title);
			i.putExtra("content", web_content);
			i.putExtra("url", before_url.startsWith("http") ? before_url
					: "http://www.portal.example" + before_url);
			startActivity(i);
			break;

		}
	}

	/**
	 * The WebView calls these methods on its own background thread, not the UI thread.
	 */
	private class JavaScriptInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void HtmlcallJava(String url, String url1) {
			Log.e("+++url1111+++", "url=" + url);
			// For url "/a.html" and url1 "x", CommonSecondActivity opens with "/a.html". If url
			// equals before_url or the post index path, the activity closes instead. The back
			// script as url does nothing, and the back script as url1 closes the activity whatever
			// url was.
			if (!url.equals("javascript:history.back(-1);")) {
				if ((url.equals(before_url)) || url.equals("/mobile/post/index.html")) {
					finish();
				} else {
					Intent i = new Intent();
					i.setClass(CommonFirstActivity.this,
							CommonSecondActivity.class);
					i.putExtra("before_url", before_url);
					i.putExtra("url", url);
					startActivity(i);
				}
			}

			if (url1.equals("javascript:history.back(-1);")) {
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
			i.setClass(CommonFirstActivity.this, LoginActivity.class);
			startActivity(i);
			// Finishing after starting LoginActivity takes this page off the back stack, so Back
			// from login does not return to it.
			finish();
		}

		@JavascriptInterface
		public void go_pay(String id, String money, String url, String from) {
			Log.e("go_pay----1", "order_id==" + order_id);
			Log.e("go_pay----1", "mustMoney==" + mustMoney);
			Log.e("go_pay----1", "orderDetailUrl==" + orderDetailUrl);
			Log.e("go_pay----1", "type==" + type);
			Log.e("go_pay----1", "Global.token=" + Global.token);

			// The fields are set before the message is sent, so the handler reads this call's
			// values.
			order_id = id;
			orderDetailUrl = url;
			mustMoney = money;
			type = from;
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Created during construction on the main thread, so go_pay's message runs there and payment
	 * UI can be shown. "alipay" and "weixin" map to pay types 1 and 2, and mustMoney must parse as
	 * a float. "money" asks for a password and pays from balance; any other type does nothing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Log.e("go_pay----1", "msg.what=1");
				if (type.equals("alipay")) {
					Pay(Float.parseFloat(mustMoney), 1);
				} else if (type.equals("weixin")) {
					Pay(Float.parseFloat(mustMoney), 2);
				} else if (type.equals("money")) {
					PayBalanceDialog payBalanceDialog = new PayBalanceDialog(
							CommonFirstActivity.this, order_id, mustMoney,
							new PayBalanceDialog.OnInputListener() {
								@Override
								public void input(String password) {
									requestPayWay(order_id, type, password);
								}
							});
					payBalanceDialog.show();

				}
			}
		}
	};

	/**
	 * Success opens the order detail URL and closes this screen. A false result leaves the
	 * activity as it is.
	 */
	private void Pay(final float amount, int pay_type) {
		ProgressHUD.showLoadingMessage(this, "正在支付...", true);
		pay(order_id, amount, type, pay_type, new BaoCmsPay.OnPayListener() {
			@Override
			public void onFinish(boolean succeed) {
				if (succeed) {
					Intent intent = new Intent();
					intent.setClass(CommonFirstActivity.this,
							CommonSecondActivity.class);
					intent.putExtra("url", orderDetailUrl);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	private void requestPayWay(String order_id, String code, String password) {
		ApiModule.apiService().requestPay(order_id, code, password,
				new Callback<LoginRepo>() {
					@Override
					public void success(LoginRepo jhRepo, Response response) {
						// ret 0 means the balance payment went through. The /mcenter/ detail
						// address goes to MainActivity with Global.tag set to "mcenter"; any other
						// address opens in CommonSecondActivity.
						if (jhRepo.ret == 0) {

							Log.e("++++++++++++++++++", "orderDetailUrl="
									+ orderDetailUrl);

							Intent intent = new Intent();
							if (orderDetailUrl
									.equals("http://www.portal.example/mcenter/")) {
								intent.setClass(CommonFirstActivity.this,
										MainActivity.class);
								Global.tag = "mcenter";

								startActivity(intent);
							} else {
								intent.setClass(CommonFirstActivity.this,
										CommonSecondActivity.class);
								intent.putExtra("url", orderDetailUrl);
								startActivity(intent);
							}

							finish();

						} else {
							Toast.makeText(CommonFirstActivity.this, "余额支付失败！",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						Toast.makeText(CommonFirstActivity.this, "余额支付失败！",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Runs the same navigation as a successful balance payment, so orderDetailUrl must have been
	 * set by go_pay before this event arrives.
	 */
	public void Refresh(RefreshEvent event) {

		Intent intent = new Intent();
		if (orderDetailUrl.equals("http://www.portal.example/mcenter/")) {
			intent.setClass(this, MainActivity.class);
			Global.tag = "mcenter";

			startActivity(intent);
		} else {
			intent.setClass(this, CommonSecondActivity.class);
			intent.putExtra("url", orderDetailUrl);
			startActivity(intent);
		}

		finish();

	}

	public void Load(LoadEvent event) {

		// Hides the loading overlay that Pay shows.
		ProgressHUD.dismiss();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering lets the bus drop this activity once it is destroyed, so Refresh cannot
		// run on a dead screen.
		EventBus.getDefault().unregister(this);
	}

}
