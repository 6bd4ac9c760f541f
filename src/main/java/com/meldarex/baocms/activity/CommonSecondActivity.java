/*
 * Shows a site page in a WebView, loading the path from the "url" extra under the site root after
 * copying a session cookie into the WebView, and puts the page title in the header. Links on the
 * site's own host stay in the view, tel: links open the dialer, and any other link is handed to
 * outside apps. Page scripts call back through the "jsObj" bridge to supply share text, to open
 * CommonThirdActivity or close this screen, or to open login. Image uploads from the page go
 * through a system picker, and onActivityResult hands the result to whichever WebView callback is
 * waiting. onResume reloads the page when the global cart-refresh flag is set.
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

public class CommonSecondActivity extends Activity implements View.OnClickListener{
	/**
	 * Request code for the single-Uri upload path; onActivityResult routes on it.
	 */
	private static final int REQUEST_FILE_PICKER = 1;
	/**
	 * Request code for the Uri[] upload path started from onShowFileChooser.
	 */
	public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;   
	/**
	 * Pending single-Uri upload callback, set to null after it receives a result.
	 */
	private ValueCallback<Uri> mFilePathCallback4;
    /**
     * Pending Uri[] upload callback, set to null after it receives a result.
     */
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;
	/**
	 * Path relative to the site root, reused for loading, cookie sync, reloads and sharing.
	 */
	String intent_url;
	/**
	 * Compared with the URL the page sends to HtmlcallJava, and passed on to the next screen.
	 */
	String before_url;
	/**
	 * Whole "name=value" cookie entries captured in onPageFinished and handed to
	 * Utils.setBaocmsCookis.
	 */
	String community_id;
	String ele;
	/**
	 * Title and page text given to the share screen; both stay null until the page supplies them.
	 */
	String web_title;
	String web_content;
	ImageView mBackIv,mShareIv;
	TextView mTitleTv;
	private MyWebView  mWebView = null;
	JavaScriptInterface myJavaScriptInterface;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);
             Log.e("++++Second+++", "++++Second+++");
		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv = findViewById(R.id.web_name);
		mWebView =  findViewById(R.id.first_web);
		
		myJavaScriptInterface = new JavaScriptInterface(this);
		Intent i = getIntent();
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws.
		intent_url = i.getExtras().getString("url");
		before_url = i.getExtras().getString("before_url");
		ProgressHUD.showLoadingMessage(this, "正在加载...", false);
		showWebView();
		mBackIv.setOnClickListener(this);
		mShareIv.setOnClickListener(this);
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView(){
		try{
			mWebView.requestFocus();
			// The marker is appended with no separator, so it joins directly onto the last
			// user-agent token.
			String ua = mWebView.getSettings().getUserAgentString();//获取原UA
			mWebView.getSettings().setUserAgentString(ua + "BaoCmsAppAndroid");
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//使得每次请求不走缓存
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// The page title also becomes the share title.
					mTitleTv.setText(title);
					web_title = title;
				}
				
				// These overloads carry no @Override; each stores the callback and opens an
				// image-only picker under REQUEST_FILE_PICKER, ignoring acceptType and capture.
				public void openFileChooser(ValueCallback<Uri> uploadFile) {
					mFilePathCallback4 = uploadFile;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
				}
				
	            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {  
	            	mFilePathCallback4 = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
	            }
	           
                public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                	mFilePathCallback4 = uploadFile;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
                }
				@Override
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)   
				{   
					// Returning true promises WebView that filePathCallback will be called, which
					// onActivityResult does under FILECHOOSER_RESULTCODE_FOR_ANDROID_5.
					openFileChooserImplForAndroid5(filePathCallback);   
					return true;   
				} 
            	
			});
			mWebView.setWebViewClient(new WebViewClient(){

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// For "tel:12345", substring(4) gives "12345", which is rebuilt into a dial
					// URI; the dialer opens without placing the call. Every branch returns true,
					// so WebView never loads a URL on its own.
					if(url.startsWith("tel:")){
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url.substring(4, url.length())));
						startActivity(intent);
					}
					else if("www.lifeshop.example".equalsIgnoreCase(Uri.parse(url).getHost())){
						view.loadUrl(url);
					}
					else{
						try{
							// If no app handles the URL, the exception is only printed and the tap
							// does nothing.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}catch(ActivityNotFoundException e){
							e.printStackTrace();
						}
					}
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					CookieManager cookieManager = CookieManager.getInstance();
					String CookieStr = cookieManager.getCookie(url);
					if(!Utils.isEmpty(CookieStr)){
						// For a cookie string "a=1; community_id=7; ele=x", splitting on ';' and
						// trimming stores "community_id=7" and "ele=x" whole. Each match calls
						// setBaocmsCookis with both current fields, so an entry seen first is
						// passed alongside the other field's previous value, which may be null.
						String[] split = CookieStr.split(";");
						for(int i = 0;i<split.length;i++){
							if(split[i].trim().startsWith("community_id")){
								community_id = split[i].trim();
								Utils.setBaocmsCookis(community_id,ele, false, false);
							}else if(split[i].trim().startsWith("ele")){
								ele = split[i].trim();
								Utils.setBaocmsCookis(community_id,ele, false, false);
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
			        // Only a back key press with history is consumed here; otherwise false lets
			        // the activity's default back handling run.
			        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {  
			        	mWebView.goBack();   //goBack()表示返回WebView的上一页面  
			            return true;  
			        }  
			        return false;  
			    }  
			});
			
			 // JavaScript and the bridge are set up before loadUrl so the first page can already
			 // call jsObj.
			 mWebView.getSettings().setJavaScriptEnabled(true);
			 mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");//添加JS监听 
			 // Cookie choice: a stored account uses its own cookie, or Dingwei_Cookie when it has
			 // none; with no account, Global.Cookie is used if set, else Dingwei_Cookie. The
			 // chosen cookie is synced for the exact page URL before loading.
			 if(UserInfos.getInstance().isExist()){
				 if(UserInfos.getInstance().loadAccount().cookie == null){
					 Log.e("userInfos.cookie","1");
					 Utils.synCookies(this, "http://www.lifeshop.example"+intent_url, Global.Dingwei_Cookie);
				 }else{
					 Log.e("userInfos.cookie","2");
					 Utils.synCookies(this, "http://www.lifeshop.example"+intent_url, UserInfos.getInstance().loadAccount().cookie);
				 }
			 }else{
				 if(Global.Cookie == null){
					 Log.e("userInfos.cookie","Global.Dingwei_Cookie="+Global.Dingwei_Cookie);
					 Utils.synCookies(this, "http://www.lifeshop.example"+intent_url, Global.Dingwei_Cookie);
				 }else{
					 Log.e("userInfos.cookie","Global.Cookie");
					 Utils.synCookies(this, "http://www.lifeshop.example"+intent_url, Global.Cookie);
				 }
			 }
			mWebView.loadUrl("http://www.lifeshop.example"+intent_url);
		}catch(Exception e){
			// A failure anywhere in setup is only printed, and the page is not loaded.
			e.printStackTrace();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    Uri uri = null;   
	    // 取得返回的Uri
	    File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
		cameraDataDir.mkdirs();
		// Builds a timestamped .jpg path under DCIM/browser-photos, creating the folder; it is
		// used only when the picker returns OK with no data.
		String mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
	    if (requestCode == REQUEST_FILE_PICKER) {
		    if (mFilePathCallback4 != null) {
		    	// A cancelled or empty pick yields null, which is still delivered so the pending
		    	// upload ends.
		    	uri = (data == null || resultCode != RESULT_OK) ? null : data.getData();
		    	if(uri == null && data == null && resultCode == RESULT_OK) {
					File cameraFile = new File(mCameraFilePath);
					if (cameraFile.exists()) {
						uri = Uri.fromFile(cameraFile);
						// Broadcast to the media scanner that we have a new photo
						// so it will be added into the gallery for the user.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					}
				}
		    	mFilePathCallback4.onReceiveValue(uri);
		    	mFilePathCallback4 = null;
		    }
	    } else if(requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
	        // With no pending callback the result is dropped.
	        if (null == mUploadMessageForAndroid5) {
				return;
			}
			uri = (data == null || resultCode != RESULT_OK) ? null : data.getData();
			if (uri != null) {
				mUploadMessageForAndroid5.onReceiveValue(new Uri[] { uri });
			} else {
				// On cancel the callback gets an empty array rather than null.
				mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});
			}
			mUploadMessageForAndroid5 = null;
	    } 
	}
	
	/**
	 * The callback is stored before launch so onActivityResult can answer it; the image-only
	 * GET_CONTENT intent is wrapped in a titled ACTION_CHOOSER.
	 */
	private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {   
		mUploadMessageForAndroid5 = uploadMsg;
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);   
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);   
		contentSelectionIntent.setType("image/*");   

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);   
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");   
		startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);   
	}   
	
	/**
	 * Exposed to page scripts as "jsObj"; WebView calls these methods on a background thread, not
	 * the UI thread.
	 */
	private class JavaScriptInterface{
		Context mContext;
		JavaScriptInterface(Context c) {
			mContext = c;
		}
		@JavascriptInterface
		public void getContent(String content){
			web_content = content;
		}
		
		@JavascriptInterface
		public void HtmlcallJava(String url,String url1) {
			 Log.e("++++url+++", "url="+url);
			 Log.e("++++url1+++", "url1="+url1);
			if(!url.equals("undefined")){
				if(url.equals(before_url)){
					finish();
				}else{
					Intent i = new Intent();
					i.setClass(CommonSecondActivity.this, CommonThirdActivity.class);
					i.putExtra("before_url", before_url);
					i.putExtra("url", url);
					startActivity(i);
				}
			}
			if(!url1.equals("undefined")){
				 finish();
			}
		 	
		} 
		
		@JavascriptInterface
		public void goLogin(){
			Intent i = new Intent();
			i.setClass(CommonSecondActivity.this, LoginActivity.class);
			startActivity(i);
		}
		
	}
	
	 @Override
	 protected void onResume() {
	  	super.onResume();
	  	// The flag is global and cleared on first sight, so only the first screen to resume with
	  	// it set reloads; the cookie is chosen the same way as in showWebView.
	  	if (Global.SHOPCART_REFRESH) {
			Global.SHOPCART_REFRESH = false;
			 if(UserInfos.getInstance().isExist()){
				 if(UserInfos.getInstance().loadAccount().cookie == null){
					 Log.e("++++BaoCookie+++","ele00="+Global.Dingwei_Cookie);
					 Utils.synCookies(this, "http://www.lifeshop.example"+intent_url, Global.Dingwei_Cookie);
				 }else{
					 Log.e("++++BaoCookie+++","ele11");
					 Utils.synCookies(this, "http://www.lifeshop.example"+intent_url, UserInfos.getInstance().loadAccount().cookie);
				 }
			 }else{
				 if(Global.Cookie == null){
					 Log.e("++++BaoCookie+++","ele33="+Global.Dingwei_Cookie);
					 Utils.synCookies(this, "http://www.lifeshop.example"+intent_url, Global.Dingwei_Cookie);
				 }else{
					 Log.e("++++BaoCookie+++","ele44");
					 Utils.synCookies(this, "http://www.lifeshop.example"+intent_url, Global.Cookie);
				 }
			 }
			mWebView.loadUrl("http://www.lifeshop.example"+intent_url);
		}
	 }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_back:
			// The header back button closes the screen whatever the WebView history, unlike the
			// hardware back key.
			finish();
			break;
			
		case R.id.web_share:
			// The share screen gets the full page URL, with title and content that may still be
			// null.
			Intent i = new Intent();
			i.setClass(CommonSecondActivity.this, ShareActivity.class);
			i.putExtra("title", web_title);
			i.putExtra("content", web_content);
			i.putExtra("url", "http://www.lifeshop.example"+intent_url);
			startActivity(i);
			break;
		}
		
	}
}
