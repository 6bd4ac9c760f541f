/*
 * Shows one page of the shop site in a WebView, built from a relative path in the launching
 * Intent's "url" extra with the shop host put in front. onCreate picks the header's right-hand
 * action from that path. showWebView then sets up the view, picks a cookie string from the stored
 * account or from the Global fields, hands it to Utils.synCookies and loads the page. Page script
 * calls back through the object registered as "jsObj" to open further screens, store share text or
 * finish. Picked images come back through onActivityResult to whichever WebView callback was saved
 * when the chooser opened.
 */
package com.talmetia.baocms.activity;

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

import com.talmetia.baocms.R;
import com.brivevel.baocms.activity.LoginActivity;
import com.brivevel.baocms.activity.ShareActivity;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.Global;
import com.brivevel.baocms.utils.Utils;
import com.brivevel.baocms.widget.MyWebView;
import com.brivevel.baocms.widget.ProgressHUD;

import java.io.File;

public class CommonFirstActivity extends Activity implements View.OnClickListener {
	
	ImageView mBackIv,mShareIv;
	TextView mTitleTv,mFabuTv;
	LinearLayout mRightLl;
	/**
	 * before_url is this page's relative path and the base of every load and share link. web_title
	 * and web_content are filled by the title callback and by page script. community_id and ele
	 * hold the last matching cookie entries seen after a page finished.
	 */
	String before_url,web_title,web_content,community_id,ele;
	private MyWebView mWebView = null;
	/**
	 * These request codes tell onActivityResult which saved callback should receive the picked
	 * file: the single-Uri one or the Uri-array one.
	 */
	private static final int REQUEST_FILE_PICKER = 1;
	public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
	JavaScriptInterface myJavaScriptInterface;
	public ValueCallback<Uri[]> mUploadMessageForAndroid5;
	private ValueCallback<Uri> mFilePathCallback4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);
		Log.e("++++First+++", "++++First+++");
		ProgressHUD.showLoadingMessage(CommonFirstActivity.this, "正在加载...", false);
		
		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv = findViewById(R.id.web_name);
		mWebView = findViewById(R.id.first_web);
		mFabuTv = findViewById(R.id.web_fabu);
		mRightLl = findViewById(R.id.web_right);
		
		myJavaScriptInterface = new JavaScriptInterface(CommonFirstActivity.this);
		Intent i = this.getIntent();
		// getExtras() is null when the Intent has no extras, and before_url.equals below fails if
		// "url" is missing, so any launcher must always supply it.
		before_url = i.getExtras().getString("url");
		
		Log.e("+++before_url+++", "before_url="+before_url);
		
		// Only the express index path swaps the share icon for a publish icon and makes the
		// right-hand area open the create form in CommonSecondActivity. Every other path wires the
		// share icon to onClick instead.
		if (before_url.equals("/mcenter/express/index.html")) {
			mFabuTv.setVisibility(View.VISIBLE);
			mShareIv.setImageResource(R.mipmap.icon_fabu);
			
			mRightLl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(CommonFirstActivity.this, CommonSecondActivity.class);
					i.putExtra("before_url", before_url);
					i.putExtra("url", "/mcenter/express/create.html");
					startActivity(i);
				}
			});
			
		}else {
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
			// The stock user-agent is read first so the app tag is appended to it rather than
			// replacing it.
			String ua = mWebView.getSettings().getUserAgentString();
			final WebSettings webSettings = mWebView.getSettings();
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不读取缓存
			webSettings.setJavaScriptEnabled(true); //启用JS
			webSettings.setDomStorageEnabled(true);
			webSettings.setDefaultTextEncodingName("utf-8");
			
			mWebView.getSettings().setUserAgentString(ua+"BaoCmsAppAndroid");
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back is consumed only while the WebView has history. Otherwise false lets
					// the key reach the Activity, whose default handling closes the screen.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
						mWebView.goBack(); // go back in webview history
						return true; // mark as handled
					}
					return false;
				}
			});
			
			mWebView.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.e("+++url+++", "url="+url);
					// Every branch returns true, so the WebView never navigates on its own. tel:
					// links are rebuilt (e.g. "tel:123" keeps "123") and sent to the dialer.
					// Shop-host links are loaded here explicitly, and anything else goes to
					// another app; a missing handler is only logged.
					if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+url.substring(4, url.length())));
						startActivity(intent);
					}else if ("www.shop.example".equalsIgnoreCase(Uri.parse(url).getHost())) {
						view.loadUrl(url);
					}else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
					
					return true;
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					//获取cookis
					CookieManager cookieManager = CookieManager.getInstance();
					String CookieStr = cookieManager.getCookie(url);

					// After each load the cookie string is split on ";" and scanned for entries
					// starting with community_id or ele; any name beginning with "ele" matches.
					// Each entry is kept whole, name and value, e.g. "ele=5". On every match the
					// current pair is passed to Utils.setBaocmsCookis, so an early call can pass
					// null for the one not yet seen.
					if (!Utils.isEmpty(CookieStr)) {
						String[] split = CookieStr.split(";");
						for (int i = 0; i < split.length; i++) {
							if (split[i].trim().startsWith("community_id")) {
								community_id = split[i].trim();
								Utils.setBaocmsCookis(community_id, ele, false, false);
							}else if (split[i].trim().startsWith("ele")) {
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
				public void onReceivedTitle(WebView view, String title) {
					 super.onReceivedTitle(view, title);
					 mTitleTv.setText(title);
					 web_title=title;
				 }

			       // These three overloads have no @Override because they are not in the public
			       // WebChromeClient API; only a WebView that looks them up by name calls them.
			       // Each saves the single-Uri callback and opens an image-only chooser under
			       // REQUEST_FILE_PICKER.
			       public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			           mFilePathCallback4 = uploadMsg;
			           Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			           i.addCategory(Intent.CATEGORY_OPENABLE);
			           i.setType("image/*");
			           startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
			       }

			       public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			            mFilePathCallback4 = uploadMsg;
			           Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			           i.addCategory(Intent.CATEGORY_OPENABLE);
			           i.setType("image/*");
			           startActivityForResult(Intent.createChooser(i,"File Chooser"), REQUEST_FILE_PICKER);
			       }

			       public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			           mFilePathCallback4 = uploadMsg;
			           Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			           i.addCategory(Intent.CATEGORY_OPENABLE);
			           i.setType("image/*");
			           startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
			       }
			       
			       // Returning true tells the WebView the callback is taken and will be answered
			       // later in onActivityResult. The accept types in fileChooserParams are not
			       // read, and images are always requested.
			       @Override
			       public boolean onShowFileChooser(WebView webView,
			    		   ValueCallback<Uri[]> uploadMsg,
			    		   FileChooserParams fileChooserParams) {

			    	   openFileChooserImplForAndroid5(uploadMsg);
			    	   return true;
			       }

			   });
			
			// This is registered before loadUrl, so the first page can already call HtmlcallJava,
			// getContent and goLogin.
			mWebView.addJavascriptInterface(myJavaScriptInterface,"jsObj");

			// A stored account uses its own cookie, or Global.Dingwei_Cookie when that is null.
			// With no account, Global.Cookie is used when set, and Global.Dingwei_Cookie
			// otherwise. The cookie is handed over before loadUrl so the first request can carry
			// it.
			if (UserInfos.getInstance().isExist()) {
				if (UserInfos.getInstance().loadAccount().cookie==null) {
					Log.e("userInfos.cookie", "1");
					Utils.synCookies(this, "http://www.shop.example"+before_url, Global.Dingwei_Cookie);
				}else {
					Log.e("userInfos.cookie", "2");
					Utils.synCookies(this, "http://www.shop.example"+before_url, UserInfos.getInstance().loadAccount().cookie);
				}

			}else {
				if(Global.Cookie==null){
					Log.e("userInfos.cookie", "Global.Dingwei_Cookie="+Global.Dingwei_Cookie);
					Utils.synCookies(this, "http://www.shop.example"+before_url, Global.Dingwei_Cookie);
				} else {
					Log.e("userInfos.cookie", "Global.Cookie="+Global.Cookie);
					Utils.synCookies(this, "http://www.shop.example"+before_url, Global.Cookie);
				}

			}
			mWebView.loadUrl("http://www.shop.example"+before_url);
		
		} catch (Exception e) {
			// A failure anywhere in setup is only logged, leaving the view with whatever was
			// configured before it.
			e.printStackTrace();
		}
	}
	
	private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg){
		
	     // Only one pending callback is kept; a second chooser opened before the first returns
	     // replaces it.
	     mUploadMessageForAndroid5 = uploadMsg;
	     Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
	     contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
	     contentSelectionIntent.setType("image/*");

	     Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
	     chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
	     chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
	     startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
	 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       final File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
       final File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
       cameraDataDir.mkdirs();
       // The path is built from the current time, e.g. DCIM/browser-photos/<millis>.jpg. It is
       // only checked when a successful result carries no Intent.
       String mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
       
	    if (requestCode==REQUEST_FILE_PICKER) {
	        if (mFilePathCallback4 != null) {
	            // A cancelled or failed pick yields null, but the callback is still answered and
	            // then cleared so the WebView can open another chooser.
	            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			    if (result == null && data == null && resultCode == RESULT_OK) {
			        File cameraFile = new File(mCameraFilePath);
			        if (cameraFile.exists()) {
			            result = Uri.fromFile(cameraFile);
			            // Broadcast to the media scanner that we have a new photo
			            // so it will be added into the gallery for the user.
			            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
			        }
			    }
	            mFilePathCallback4.onReceiveValue(result);
	            mFilePathCallback4 = null;
	        }

		}else if (requestCode==FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
	    	 if(mUploadMessageForAndroid5 == null)
	             return;
	    	 // On cancel, an empty array rather than null still completes the request. Clearing
	    	 // the field lets a later onShowFileChooser store a new one.
	    	 Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
	         if (result != null) {
	             mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
	         } else {
	             mUploadMessageForAndroid5.onReceiveValue(new Uri[0]);
	         }
	         mUploadMessageForAndroid5 = null; 

	    }
	    

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Global.SHOPCART_REFRESH is a one-shot flag, cleared before use, so only the first
		// resumed screen that sees it reloads. The cookie choice matches showWebView, except that
		// a guest with Global.Cookie set gets no new cookie, only the reload.
		if (Global.SHOPCART_REFRESH) {
			Global.SHOPCART_REFRESH=false;
			if (UserInfos.getInstance().isExist()) {//已经登录
				if (UserInfos.getInstance().loadAccount().cookie==null) {
					Utils.synCookies(this, "http://www.shop.example"+before_url, Global.Dingwei_Cookie);
				}else {
					Utils.synCookies(this, "http://www.shop.example"+before_url, UserInfos.getInstance().loadAccount().cookie);
				}
			}else {//用户没有登录
				if (Global.Cookie==null){
					Utils.synCookies(this, "http://www.shop.example"+before_url, Global.Dingwei_Cookie);
				}
			}
			
			mWebView.loadUrl("http://www.shop.example"+before_url);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_back:
			finish();
			break;
		case R.id.web_share:
			// Share passes the last received title, the script-supplied content (null until
			// getContent runs) and the absolute page URL.
			Intent i = new Intent();
			i.setClass(CommonFirstActivity.this, ShareActivity.class);
			i.putExtra("title", web_title);
			i.putExtra("content", web_content);
			i.putExtra("url", "http://www.shop.example"+before_url);
			startActivity(i);
			break;

		default:
			break;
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
			Log.e("+++url1111+++", "url="+url);
			// The first argument is either the back command or a relative path. A path equal to
			// before_url or to the post index closes this screen; any other path opens in
			// CommonSecondActivity along with before_url. Both checks always run, so a new screen
			// can open and this one still finish when the second argument is the back command.
			if (!url.equals("javascript:history.back(-1);")) {//goback
				if (url.equals(before_url)|| url.equals("/mobile/post/index.html")) {
					finish();
				}else {
					Intent i = new Intent();
					i.setClass(CommonFirstActivity.this, CommonSecondActivity.class);
					i.putExtra("before_url", before_url);
					i.putExtra("url", url);
					startActivity(i);
				}
			}
			if (url1.equals("javascript:history.back(-1);")) {//goback
				finish();
			}
		}
		@JavascriptInterface
		public void getContent(String content) {
			web_content=content;
		}
		@JavascriptInterface
		public void goLogin() {
			Intent i = new Intent();
			i.setClass(CommonFirstActivity.this, LoginActivity.class);
			startActivity(i);
			finish();
		}
	}

}
