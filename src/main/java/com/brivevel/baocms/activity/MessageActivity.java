package com.brivevel.baocms.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.brivevel.baocms.R;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.Global;
import com.brivevel.baocms.utils.Utils;
import com.brivevel.baocms.widget.MyWebView;
import com.brivevel.baocms.widget.ProgressHUD;

public class MessageActivity extends Activity implements View.OnClickListener {
	private MyWebView mWebView = null;
	ImageView mBackIv;
	ImageView mShareIv;
	TextView mTitleTv;
    String url;
    JavaScriptInterface myJavaScriptInterface;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);
		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv = findViewById(R.id.web_name);
		mWebView = findViewById(R.id.first_web);
        myJavaScriptInterface=new JavaScriptInterface(this);
		ProgressHUD.showLoadingMessage(MessageActivity.this,"正在加载...",false);
		Intent i = getIntent();
		url = i.getExtras().getString("url");
		showWebView();
		mBackIv.setOnClickListener(this);
		mShareIv.setOnClickListener(this);
	}
	@SuppressLint("SetJavaScriptEnabled")
    private void showWebView() {
    	try {
    		mWebView.requestFocus();
    		String ua = mWebView.getSettings().getUserAgentString();
    		WebSettings webSettings=mWebView.getSettings();

			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//设置 缓存模式

			webSettings.setJavaScriptEnabled(true); // enable javascript
			webSettings.setDomStorageEnabled(true);//设置DOM缓存
            webSettings.setDefaultTextEncodingName("utf-8");//设置默认编码
    		// 设置UA
    		mWebView.getSettings().setUserAgentString(ua + "BaoCmsAppAndroid");
    		mWebView.setOnKeyListener(new View.OnKeyListener() {

    			public boolean onKey(View v, int keyCode, KeyEvent event) {

    				// Back is consumed only on key down and only while there is web history.
    				// Otherwise false is returned, so the activity handles Back itself and closes.
    				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {

    					mWebView.goBack();

    					return true;

    				}
    				return false;
    			}

    		});

    		/*tel: 链接打开拨号盘，本站链接在本 WebView 内打开，站外链接用 WebActivity 打开*/
    		mWebView.setWebViewClient(new WebViewClient() {
    			@Override
    	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every branch returns true, so the WebView never navigates on its own, and
					// same-host links load only through view.loadUrl below. For example,
					// "tel:10086" has its first four characters cut and re-added, giving a dial
					// intent for 10086.
					if(url.startsWith("tel:")){
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" +
										url.substring(4,url.length())));
						startActivity(intent);
					}else if(!"www.mall.example".equalsIgnoreCase(Uri.parse(url).getHost())){
						Intent intent = new Intent();
						intent.setClass(MessageActivity.this, WebActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
					}else{
						view.loadUrl(url);
					}

    				return true;

    			}
    			@Override
    			public void onPageFinished(WebView view, String url) {
    				Utils.delay(1000);
    				super.onPageFinished(view, url);
    			}
    		});
    		/*注册监听事件*/
    		mWebView.setWebChromeClient(new WebChromeClient() {
    			/*重写 onReceivedTitle*/
    			@Override
    			public void onReceivedTitle(WebView view, String title) {

    				super.onReceivedTitle(view, title);

    				/*取得标题来使用*/
    				mTitleTv.setText(title);
    				web_title=title;
    			}
    		});


			/*WebView 绑定JavaScript*/
            mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");
			// Cookies are synced before loadUrl so the first request carries them. A saved account
			// uses its own cookie, or Global.Dingwei_Cookie when that cookie is null. With no
			// account, Global.Cookie is synced if it is set; otherwise all cookies are removed.
			if(UserInfos.getInstance().isExist()){
				if(UserInfos.getInstance().loadAccount().cookie==null){
					Utils.synCookies(this, "http://www.mall.example"+url, Global.Dingwei_Cookie);
				}else{
					Utils.synCookies(this, "http://www.mall.example"+url, UserInfos.getInstance().loadAccount().cookie);
				}
			}else{
				if(Global.Cookie==null){
					Utils.removeCookies(MessageActivity.this);
				}else{
					Utils.synCookies(this, "http://www.mall.example"+url, Global.Cookie);
				}
			}
			mWebView.loadUrl("http://www.mall.example"+url);

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}

    protected void onResume() {
		super.onResume();
		// Clearing the flag before reloading limits the refresh to one resume per setting. Unlike
		// showWebView, this path always syncs Global.Cookie, whatever the login state.
		if(Global.SHOPCART_REFRESH){
			Global.SHOPCART_REFRESH=false;
            Utils.synCookies(this, "http://www.mall.example"+url, Global.Cookie);
			mWebView.loadUrl("http://www.mall.example"+url);
		}

	}
	/*许多自定义的JsInterface */
	private class JavaScriptInterface {
		Context mContext;
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void HtmlcallJava(String url,String url1) { // Must match Javascript
			// Page scripts pass the string "undefined" for an unused argument. A real first
			// argument opens CommonFirstActivity with that URL, and a real second argument closes
			// this screen; both can happen in one call.
			if(!url.equals("undefined")){
				Intent i=new Intent();
				i.setClass(MessageActivity.this, CommonFirstActivity.class);
				i.putExtra("url", url);
				startActivity(i);
			}
			if(!url1.equals("undefined")){
				finish();
			}

		}
        @JavascriptInterface
        public void getContent(String content) { // Must match Javascript
            // This value is stored for the share button; until the page calls this method, the
            // share intent carries null content.
            web_content=content;
        }
		@JavascriptInterface
		public void goLogin() { // Must match Javascript
			// Opens LoginActivity on top of this screen, which stays in the back stack.
			Intent i=new Intent();
			i.setClass(MessageActivity.this, LoginActivity.class);
			startActivity(i);
		}
	}

    String web_title;
    String web_content;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.web_back:
				finish();
				break;
			case R.id.web_share:
				Intent i=new Intent();
				i.setClass(this, ShareActivity.class);
				// The title comes from onReceivedTitle and is still null if the page has not
				// reported one yet.
				i.putExtra("title", web_title);
				i.putExtra("content", web_content);
				i.putExtra("url", "http://www.mall.example"+url);
                startActivity(i);
				break;
			default:
				break;
		}

	}
}
