/*
 * Shows a shop page from the mall host in a WebView, with the page built from the "shop_id" extra.
 * showWebView sets the user agent, cache mode, progress and title callbacks, link handling and
 * JavaScript, then loads the shop URL; unlike the community screens it does no cookie syncing.
 * Page script uses jsObj to open other pages in CommonFirstActivity, close this screen or supply
 * share text, and the share button sends the received title, that text and the shop URL.
 */
package com.valvovel.baocms.activity;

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

import com.valvovel.baocms.R;
import com.brivevel.baocms.activity.ShareActivity;
import com.brivevel.baocms.utils.Utils;
import com.brivevel.baocms.widget.ProgressHUD;

public class EleActivity extends Activity implements View.OnClickListener{
	
	/* 布局 */
	ImageView mBackIv;
	ImageView mShareIv;
	TextView mTitleTv;
	private WebView mWebView = null;
	JavaScriptInterface myJavaScriptInterface;
	
	/**
	 * Raw value from the "shop_id" extra, inserted unchanged into the shop page URL and the share
	 * link.
	 */
	String shop_id;
	String web_title;
	String web_content;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);
		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv = findViewById(R.id.web_name);
		mWebView = findViewById(R.id.first_web);
		ProgressHUD.showLoadingMessage(this, "正在加载...", false);
		myJavaScriptInterface = new JavaScriptInterface(this);
		
		Intent i = getIntent();
		shop_id = i.getExtras().getString("shop_id");
		
		showWebView();
		
		mBackIv.setOnClickListener(this);
		mShareIv.setOnClickListener(this);
		
	}
	
	/**
	 * 加载网页
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView(){
		try {
			mWebView.requestFocus();
			String ua = mWebView.getSettings().getUserAgentString();//获得webview默认UA不可省略 
			// The marker is appended to the default agent read on the line above, so the original
			// text is kept.
			mWebView.getSettings().setUserAgentString(ua + "BaoCmsAppAndroid");//设置自己定义的UA 方便在网站中判断是否是APP来源
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //关闭webview中缓存 
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					EleActivity.this.setTitle("Loading...");
					EleActivity.this.setProgress(progress);
					if (progress >= 80) {
						EleActivity.this.setTitle("JsAndroid Test");
					}
				}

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
					
					// Returning true on every branch keeps navigation under this code: "tel:"
					// opens the dialer, mall-host links (matched without case) load here, and
					// other links go to an outside app or are dropped when none exists.
					if(url.startsWith("tel:")){
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));    
						startActivity(intent);
					}else if("www.mall.example".equalsIgnoreCase(Uri.parse(url).getHost())){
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
				public void onPageFinished(WebView view, String url) {
					Utils.delay(1000);
					super.onPageFinished(view, url);
				}
			});
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back is taken by the WebView only while it has history; returning false
					// otherwise lets the activity close.
					if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK)
							&& mWebView.canGoBack()) {
						mWebView.goBack(); // goBack()表示返回WebView的上一页面
						return true;
					}
					return false;
				}
			});
			
			// Set after the clients but before loadUrl, so JavaScript is on for the first page;
			// DOM storage is not enabled here, unlike the community screens.
			WebSettings webSettings=mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDefaultTextEncodingName("utf-8");
			// Page script reaches the inner class as jsObj; unlike the community screens it offers
			// no goLogin.
			mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");
			
			//加载网址
			mWebView.loadUrl("http://www.mall.example/mobile/ele/shop/shop_id/"+shop_id+".html");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class JavaScriptInterface {
		Context mContext;
		
		JavaScriptInterface(Context c){
			mContext = c;
		}

		@JavascriptInterface
		public void HtmlcallJava(String Jsreturnurl, String finishUrl) {
			// The text "undefined" means no value: another Jsreturnurl opens it in
			// CommonFirstActivity, and another finishUrl closes this screen.
			if(!Jsreturnurl.equals("undefined")){
				Intent i = new Intent();
				i.setClass(EleActivity.this, CommonFirstActivity.class);
				i.putExtra("url", Jsreturnurl);
				EleActivity.this.startActivity(i);
			}
			if(!finishUrl.equals("undefined"))
				EleActivity.this.finish();
		}
		
		@JavascriptInterface
		public void getContent(String content){
			web_content = content;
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
			i.setClass(EleActivity.this, ShareActivity.class);
			i.putExtra("title", web_title);
			i.putExtra("content", web_content);
			// Shares the shop URL built as in showWebView, so it always names this shop's page,
			// not any page reached later.
			i.putExtra("url", "http://www.mall.example/mobile/ele/shop/shop_id/" + shop_id+".html");
			startActivity(i);
			break;

		default:
			break;
		}
	}


}
