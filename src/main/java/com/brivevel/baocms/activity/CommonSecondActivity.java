/*
 * Shows a web page of the shop site inside a WebView, and lets the page talk back to the app
 * through a JavaScript bridge. onCreate reads the "url" and "before_url" extras and registers the
 * EventBus handlers Refresh and Load. It then calls showWebView, which sets up the clients, syncs
 * the chosen cookie and loads the page. Image upload requests from the page open a system chooser,
 * and onActivityResult hands the picked Uri back to the stored callback. When the page calls
 * go_pay, the bridge stores the order fields and posts message 1 to mHandler. The handler then
 * pays through the inherited pay method or through a balance-password dialog, and on success opens
 * the order detail page.
 */
package com.brivevel.baocms.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;
import android.widget.Toast;

import com.brivevel.baocms.BaoCMSApplication;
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

import retrofit.RetrofitError;
import retrofit.client.Response;

/*
 * 页面跳转（页面的统一跳转）
 */

@SuppressLint("NewApi")
public class CommonSecondActivity extends PayActivity implements View.OnClickListener {
	ImageView mBackIv, mShareIv;
	TextView mTitleTv;
	private MyWebView mWebView = null;
	/**
	 * Strings shared across callbacks: go_pay fills order_id, mustMoney, orderDetailUrl and type,
	 * which mHandler, Pay, requestPayWay and Refresh read later. web_title and web_content are
	 * kept only so the share button can forward them.
	 */
	String community_id, ele, before_url, intent_url, order_id, mustMoney,
			type, orderDetailUrl, web_content, web_title;

	JavaScriptInterface myJavaScriptInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);

		Log.e("++++Second+++", "++++Second+++");
		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv = findViewById(R.id.web_name);
		mWebView = findViewById(R.id.first_web);
		myJavaScriptInterface = new JavaScriptInterface(this);
		Intent i = getIntent();
		// The "url" extra must be present, since startsWith is called on it right away.
		intent_url = i.getExtras().getString("url");
		before_url = i.getExtras().getString("before_url");
		if (!intent_url.startsWith("http")) {
			intent_url = "http://www.shopsite.example" + intent_url;
		}
		// Registering with method names binds the public methods Refresh and Load below to these
		// event types. onDestroy removes the registration.
		EventBus.getDefault().register(this, "Refresh", RefreshEvent.class);
		EventBus.getDefault().register(this, "Load", LoadEvent.class);
		// This loading message stays up until a LoadEvent arrives and Load dismisses it.
		ProgressHUD.showLoadingMessage(CommonSecondActivity.this, "正在加载...",
				false);

		showWebView();

		mBackIv.setOnClickListener(this);
		mShareIv.setOnClickListener(this);

	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void showWebView() {
		try {
			mWebView.requestFocus(); // 获取焦点
			// The default agent is read before any settings change, so the app marker is appended
			// to it exactly once.
			String ua = mWebView.getSettings().getUserAgentString(); // 原UA处理
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					mTitleTv.setText(title);
					// Kept so the share screen can send the current page title.
					web_title = title;
				}

				// pick an image
				public void openFileChooser(ValueCallback<Uri> filePathCallback) {
					mFilePathCallback4 = filePathCallback;
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "File Chooser"),
							REQUEST_FILE_PICKER);
				}

				// pick an image
				@SuppressWarnings({ "unused", "unchecked" })
				public void openFileChooser(ValueCallback<?> filePathCallback,
						String acceptType) {
					mFilePathCallback4 = (ValueCallback<Uri>) filePathCallback;
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "File Chooser"),
							REQUEST_FILE_PICKER);
				}

				// pick an image
				public void openFileChooser(ValueCallback<Uri> filePathCallback,
						String acceptType, String capture) {
					mFilePathCallback4 = filePathCallback;
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "File Chooser"),
							REQUEST_FILE_PICKER);
				}

				// For Android 5.0+
				@SuppressLint("NewApi")
				@Override
				public boolean onShowFileChooser(WebView webView,
						ValueCallback<Uri[]> uploadMsg,
						FileChooserParams fileChooserParams) {
					// Returning true means this activity owns uploadMsg and must call
					// onReceiveValue on it, which happens in onActivityResult.
					openFileChooserImplForAndroid5(uploadMsg);
					return true;
				}

			});
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// "tel:123" is split to "123" and rebuilt as a dial intent, so the dialer
					// opens with the number without placing the call.
					if (url.startsWith("tel:")) {
						Intent intent = new Intent(
								Intent.ACTION_DIAL,
								Uri.parse("tel:" + url.substring(4, url.length())));
						startActivity(intent);
					} else if (url.startsWith("http://map.baidu.com")
							|| !"www.shopsite.example".equalsIgnoreCase(Uri.parse(url).getHost())
							&& !Uri.parse(intent_url).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
						Intent intent = new Intent();
						intent.setClass(CommonSecondActivity.this, WebActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
					} else {
						view.loadUrl(url);
					}
					// Always true, so the WebView never navigates by itself; same-site links are
					// loaded explicitly above.
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					// After every page, the cookie string for that URL is split on ";". The
					// trimmed "community_id=..." and "ele=..." pairs are kept as whole name=value
					// strings. Each match calls setBaocmsCookis with both current values, so one
					// of them may still hold an earlier page's value or null.
					CookieManager cookieManager = CookieManager.getInstance();
					String CookieStr = cookieManager.getCookie(url);

					if (!Utils.isEmpty(CookieStr)) {
						String[] split = CookieStr.split(";");
						for (int i = 0; i < split.length; i++) {
							if (split[i].trim().startsWith("community_id")) {
								community_id = split[i].trim();
								Utils.setBaocmsCookis(community_id, ele,
										false, false);
							} else if (split[i].trim().startsWith("ele")) {
								ele = split[i].trim();
								Utils.setBaocmsCookis(community_id, ele,
										false, false);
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
					// Back walks the page history first. Once there is none, returning false
					// leaves the key to the activity, which closes it.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
						mWebView.goBack();
						return true;
					}
					return false;
				}
			});

			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true); // 是否支持js
			webSettings.setUserAgentString(ua + "BaoCmsAppAndroid");
			// LOAD_NO_CACHE makes each load go to the network rather than the HTTP cache.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置缓存模式
			webSettings.setSupportZoom(true); // 支持缩放
			webSettings.setBuiltInZoomControls(true); // 设置缩放按钮
			webSettings.setUseWideViewPort(true); // 将图片调整到合适的大小
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setAppCacheEnabled(true);
			webSettings.setDomStorageEnabled(true);

			// The page reaches the bridge as window.jsObj; only the @JavascriptInterface methods
			// are callable.
			mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");

			// Cookie choice before the first load: a logged-in user gets the account cookie, or
			// Dingwei_Cookie if the account has none. A guest gets Global.Cookie, or, when that is
			// null, the store is cleared and Dingwei_Cookie is used.
			if (UserInfos.getInstance().isExist()) {
				if (UserInfos.getInstance().loadAccount().cookie == null) {
					Log.e("userInfos.cookie", "1");
					Utils.synCookies(CommonSecondActivity.this, intent_url,
							Global.Dingwei_Cookie);
				} else {
					Log.e("userInfos.cookie", "2");
					Utils.synCookies(CommonSecondActivity.this, intent_url,
							UserInfos.getInstance().loadAccount().cookie);
				}
			} else {
				if (Global.Cookie == null) {
					Utils.removeCookies(CommonSecondActivity.this);
					Utils.synCookies(CommonSecondActivity.this, intent_url,
							Global.Dingwei_Cookie);
				} else {
					Log.e("userInfos.cookie", "Global.Cookie set");
					Utils.synCookies(CommonSecondActivity.this, intent_url,
							Global.Cookie);
				}
			}
			Log.e("++++++++++++++++++", "orderDetailUrl=" + intent_url);
			mWebView.loadUrl(intent_url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 兼容低版本（包括4.0以下）
	private ValueCallback<Uri> mFilePathCallback4;
	/**
	 * Request codes 1 and 2 tell onActivityResult which of the two callbacks to answer.
	 */
	private static final int REQUEST_FILE_PICKER = 1;

	// For Android > 5.0
	public ValueCallback<Uri[]> mUploadMessageForAndroid5;
	public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Builds a DCIM/browser-photos path named by the current millisecond and creates the
		// directory. The path is only consulted when a REQUEST_FILE_PICKER result is OK but
		// carries no Intent.
		File externalDataDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath()
				+ File.separator + "browser-photos");
		cameraDataDir.mkdirs();
		String mCameraFilePath = cameraDataDir.getAbsolutePath()
				+ File.separator + System.currentTimeMillis() + ".jpg";

		if (requestCode == REQUEST_FILE_PICKER) {
			if (mFilePathCallback4 != null) {
				// A cancelled pick, or a result without data, yields a null Uri.
				Uri result = data == null || resultCode != RESULT_OK ? null : data
						.getData();

				if (result == null && data == null && resultCode == RESULT_OK) {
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
				// The callback is answered even with null, then cleared so the same callback is
				// not used again by a later result.
				mFilePathCallback4.onReceiveValue(result);
				mFilePathCallback4 = null;
			}
		} else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
			if (mUploadMessageForAndroid5 != null) {
				Uri result = data == null || resultCode != RESULT_OK ? null : data
						.getData();

				// On this path a cancelled pick is reported as an empty array rather than null.
				if (result != null) {
					mUploadMessageForAndroid5.onReceiveValue(new Uri[] { result });
				} else {
					mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});
				}
				mUploadMessageForAndroid5 = null;
			}
		}
	}

	// 以下方法为兼容Android 5.0以上大于的webview，获取文件路径
	@SuppressLint("NewApi")
	private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
		// Stored so onActivityResult can answer the WebView's request.
		mUploadMessageForAndroid5 = uploadMsg;
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("image/*");
		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
		startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
	}

	private class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/**
		 * The page passes the literal text "undefined" for an argument it leaves out. If url
		 * equals before_url, the activity closes; any other url opens CommonThirdActivity,
		 * carrying before_url along. A real url1 closes this page as well, so both actions can
		 * happen in one call.
		 */
		@JavascriptInterface
		public void HtmlcallJava(String url, String url1) {
			Log.e("++++url+++", "url=" + url);
			Log.e("++++url1+++", "url1=" + url1);
			if (!(url.equals("undefined"))) {
				if (url.equals(before_url)) {
					// 关闭页面
					finish();
				} else {
					Intent i = new Intent();
					i.setClass(CommonSecondActivity.this,
							CommonThirdActivity.class);
					i.putExtra("before_url", before_url);
					i.putExtra("url", url);
					startActivity(i);
				}
			}
			if (!(url1.equals("undefined"))) {
				finish();
			}
		}

		@JavascriptInterface
		public void getContent(String content) {
			// Saved only for the share button.
			web_content = content;
		}

		@JavascriptInterface
		public void goLogin() {
			Intent i = new Intent();
			i.setClass(CommonSecondActivity.this, LoginActivity.class);
			startActivity(i);
		}

		/**
		 * Bridge calls arrive on a WebView background thread. The fields are stored first, and
		 * message 1 is posted so the payment UI starts on the main thread. The logs print the
		 * values from the previous call, before they are overwritten.
		 */
		@JavascriptInterface
		public void go_pay(String id, String money, String url, String from) {

			Log.e("go_pay----1", "order_id==" + order_id);
			Log.e("go_pay----1", "mustMoney==" + mustMoney);
			Log.e("go_pay----1", "orderDetailUrl==" + orderDetailUrl);
			Log.e("go_pay----1", "type==" + type);
			Log.e("go_pay----1", "Global.token set=" + (Global.token != null));
			order_id = id;
			orderDetailUrl = url;
			mustMoney = money;
			type = from;

			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}

	}

	// -------------------------------------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared first, so each time it is set the page reloads once.
		if (Global.SHOPCART_REFRESH) {
			Global.SHOPCART_REFRESH = false;
			if (UserInfos.getInstance().isExist()) {
				if (UserInfos.getInstance().loadAccount().cookie == null) {
					Log.e("++++BaoCookie+++", "ele00=" + Global.Dingwei_Cookie);
					Utils.synCookies(CommonSecondActivity.this, intent_url,
							Global.Dingwei_Cookie);
				} else {
					Log.e("++++BaoCookie+++", "ele11");
					Utils.synCookies(CommonSecondActivity.this, intent_url,
							UserInfos.getInstance().loadAccount().cookie);
				}
			} else {
				if (Global.Cookie == null) {
					Log.e("++++BaoCookie+++", "ele33=" + Global.Dingwei_Cookie);
					Utils.synCookies(CommonSecondActivity.this, intent_url,
							Global.Dingwei_Cookie);
				} else {
					Log.e("++++BaoCookie+++", "ele44");
					Utils.synCookies(CommonSecondActivity.this, intent_url,
							Global.Cookie);
				}
			}
			// Reloads the original URL after the cookie sync, not whatever page is currently
			// shown.
			mWebView.loadUrl(intent_url);
		}
	}

	@Override
	public void onClick(View v) {
		// The back button closes the activity. The share button forwards the title, content and
		// page URL saved earlier.
		switch (v.getId()) {

		case R.id.web_back:
			// 关闭页面
			finish();
			break;

		case R.id.web_share:
			Intent i = new Intent();
			i.setClass(CommonSecondActivity.this, ShareActivity.class);
			i.putExtra("title", web_title);
			i.putExtra("content", web_content);
			i.putExtra("url", intent_url);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	// 支付

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// type selects the payment route: "alipay" maps to pay_type 1 and "weixin" to pay_type
			// 2, while "money" opens the balance dialog; any other value does nothing. mustMoney
			// is parsed, so "12.50" becomes 12.5f.
			if (msg.what == 1) {

				Log.e("go_pay----1", "msg.what=1");

				if (type.equals("alipay")) {
					Pay(Float.parseFloat(mustMoney), 1);
				} else if (type.equals("weixin")) {
					Pay(Float.parseFloat(mustMoney), 2);
				} else if (type.equals("money")) {
					PayBalanceDialog payBalanceDialog = new PayBalanceDialog(
							CommonSecondActivity.this, order_id, mustMoney,
							new PayBalanceDialog.OnInputListener() {

								@Override
								public void input(String payPwd) {
									// The password entered in the dialog is sent with the stored
									// order id and type.
									requestPayWay(order_id, type, payPwd);
								}
							});
					payBalanceDialog.show();
				}
			}
		}
	};

	/**
	 * Shows a progress message, then delegates to the inherited pay method. Only on success does
	 * it open the order detail page and close this one; on failure the current page stays.
	 */
	private void Pay(float amount, int pay_type) {
		ProgressHUD.showLoadingMessage(CommonSecondActivity.this, "正在支付...",
				true);
		pay(order_id, amount, type, pay_type, new BaoCmsPay.OnPayListener() {
			@Override
			public void onFinish(boolean isSuccess) {
				if (isSuccess) {
					Intent intent = new Intent();
					intent.setClass(CommonSecondActivity.this,
							CommonThirdActivity.class);
					intent.putExtra("url", orderDetailUrl);
					startActivity(intent);
					finish();
				}
			}
		});

	}

	@SuppressWarnings("deprecation")
	private void requestPayWay(String orderId, String paytype, String pwd) {

		ApiModule.apiService().requestPay(orderId, paytype, pwd,
				new retrofit.Callback<LoginRepo>() {
					@Override
					public void success(LoginRepo jhRepo, Response response) {
						// The cookie store is taken from the first successful response and never
						// replaced here.
						if (BaoCMSApplication.cookieStore == null) {
							BaoCMSApplication.cookieStore = Utils
									.getCookieString(response);
						}
						// ret 0 means the balance payment went through. The member-center URL
						// returns to MainActivity with Global.tag "mcenter"; any other detail URL
						// opens in CommonThirdActivity.
						if (jhRepo.ret == 0) {
							// 支付成功
							Intent intent = new Intent();

							if (orderDetailUrl.equals("http://www.shopsite.example/mcenter/")) {
								intent.setClass(CommonSecondActivity.this, MainActivity.class);
								Global.tag = "mcenter";
								startActivity(intent);
							} else {
								intent.setClass(CommonSecondActivity.this,
										CommonThirdActivity.class);
								intent.putExtra("url", orderDetailUrl);
								startActivity(intent);
							}
							finish();
						} else {
							Toast.makeText(CommonSecondActivity.this, "余额支付失败！",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						Toast.makeText(CommonSecondActivity.this, "余额支付失败！",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Reopens orderDetailUrl in a new CommonSecondActivity without a before_url extra.
	 * orderDetailUrl is only set by go_pay, so it holds a value only after the page has started a
	 * payment.
	 */
	public void Refresh(RefreshEvent event) {
		Intent intent = new Intent();

		if (orderDetailUrl.equals("http://www.shopsite.example/mcenter/")) {
			intent.setClass(CommonSecondActivity.this, MainActivity.class);
			Global.tag = "mcenter";
			startActivity(intent);
		} else {
			intent.setClass(CommonSecondActivity.this, CommonSecondActivity.class);
			intent.putExtra("url", orderDetailUrl);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Closes the loading message shown in onCreate or Pay.
	 */
	public void Load(LoadEvent event) {
		ProgressHUD.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the two registrations made in onCreate.
		EventBus.getDefault().unregister(this);
	}

}
