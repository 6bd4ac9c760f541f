/*
 * Shows a page from the shop site in a web view under a title bar with back and share buttons.
 * onCreate reads the "url" path and "before_url" extras, then showWebView installs the clients,
 * picks one of four cookie sources depending on whether an account is saved, syncs it for the full
 * address and loads it. Page script uses the "jsObj" bridge to hand over share text or move on to
 * a CommonFourActivity. Global.SHOPCART_REFRESH is both read here, to reload once in onResume, and
 * set here just before the screen closes on a bridge call.
 */
package com.talderel.baocms.activity;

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

import com.talderel.baocms.R;
import com.brivevel.baocms.activity.ShareActivity;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.Global;
import com.brivevel.baocms.utils.Utils;
import com.brivevel.baocms.widget.MyWebView;
import com.brivevel.baocms.widget.ProgressHUD;

public class CommonThirdActivity extends Activity implements View.OnClickListener
{
	ImageView mBackIv, mShareIv;
	TextView mTitleTv;
	private MyWebView mWebView = null;
	JavaScriptInterface myJavaScriptInterface;
	/**
	 * Path appended to the fixed shop host for loading, reloading and sharing.
	 */
	String intent_url;
	/**
	 * Passed to the next screen; a bridge call with exactly this url closes the screen instead of
	 * opening another.
	 */
	String before_url;
	String web_content;
	String web_title;
	/**
	 * Holds the whole trimmed "name=value" pair found in onPageFinished; null until seen, as is
	 * ele.
	 */
	String community_id;
	String ele;
	/**
	 * The system user agent as read before the marker is appended; kept as a field but only used
	 * in showWebView.
	 */
	String ua;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_first);
		Log.e("++++Third+++", "++++Third+++");
		mWebView = findViewById(R.id.first_web);
		mBackIv = findViewById(R.id.web_back);
		mShareIv = findViewById(R.id.web_share);
		mTitleTv = findViewById(R.id.web_name);
		ProgressHUD.showLoadingMessage(this, "正在加载...", false);
		myJavaScriptInterface = new JavaScriptInterface(this);
		Intent i = getIntent();
		intent_url = i.getExtras().getString("url");
		before_url = i.getExtras().getString("before_url");
		showWebView();
		mBackIv.setOnClickListener(this);
		mShareIv.setOnClickListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView()
	{
		try
		{
			mWebView.requestFocus();
			ua = mWebView.getSettings().getUserAgentString();
			// The marker is appended with no space after the system user agent.
			mWebView.getSettings().setUserAgentString(ua + "BaoCmsAppAndroid");
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public void onReceivedTitle(WebView view, String title)
				{
					super.onReceivedTitle(view, title);
					web_title = title;
					mTitleTv.setText(title);
				}
			});
			mWebView.setWebViewClient(new WebViewClient()
			{
				// Returns true in every case, so the web view never follows a link on its own. A
				// tel link opens the dialer with the text after its four-character prefix, so
				// "tel:888" dials "tel:888". A link whose host equals the shop host, ignoring
				// case, loads here. Anything else is offered to the system, and a missing handler
				// is only printed.
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					if (url.startsWith("tel:"))
					{
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url.substring(4, url.length())));
						startActivity(intent);
					}
					else if ("www.webshop.example".equalsIgnoreCase(Uri.parse(url).getHost()))
					{
						view.loadUrl(url);
					}
					else
					{
						try
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						catch (ActivityNotFoundException e)
						{
							e.printStackTrace();
						}
					}
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					CookieManager cookieManager = CookieManager.getInstance();
					String CookieStr = cookieManager.getCookie(url);
					if (!Utils.isEmpty(CookieStr))
					{
						// Example: "community_id=9; ele=q" splits into "community_id=9" and "
						// ele=q", trimmed before testing. Any name that begins with "ele" takes
						// the second branch. Each match sends both fields to
						// Utils.setBaocmsCookis, so a field not found yet goes as null.
						String[] split = CookieStr.split(";");
						for (int i = 0; i < split.length; i++)
						{
							if (split[i].trim().startsWith("community_id"))
							{
								community_id = split[i].trim();
								Utils.setBaocmsCookis(community_id, ele, false, false);
							}
							else if (split[i].trim().startsWith("ele"))
							{
								ele = split[i].trim();
								Utils.setBaocmsCookis(community_id, ele, false, false);
							}
						}
					}
					Utils.delay(1000);
					super.onPageFinished(view, url);
				}
			});
			mWebView.setOnKeyListener(new View.OnKeyListener()
			{
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Back is consumed only on key-down and only while the page can go back;
					// otherwise false lets the activity close as usual.
					if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
					{
						mWebView.goBack();
						return true;
					}
					return false;
				}
			});
			// Script was already enabled above, before the clients were set.
			mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");
			// Picks the cookie to sync: with a saved account, its cookie unless that is null, then
			// Global.Dingwei_Cookie; with no account, Global.Cookie unless null, then
			// Global.Dingwei_Cookie. The Log.e tags only show which branch ran.
			if (UserInfos.getInstance().isExist())
			{
				if (UserInfos.getInstance().loadAccount().cookie == null)
				{
					Log.e("userInfos.cookie", "1");
					Utils.synCookies(this, "http://www.webshop.example" + intent_url, Global.Dingwei_Cookie);
				}
				else
				{
					Log.e("userInfos.cookie", "2");
					Utils.synCookies(this, "http://www.webshop.example" + intent_url, UserInfos.getInstance().loadAccount().cookie);
				}
			}
			else
			{
				if (Global.Cookie == null)
				{
					Log.e("userInfos.cookie", "Global.Dingwei_Cookie");
					Utils.synCookies(this, "http://www.webshop.example" + intent_url, Global.Dingwei_Cookie);
				}
				else
				{
					Log.e("userInfos.cookie", "Global.Cookie");
					Utils.synCookies(this, "http://www.webshop.example" + intent_url, Global.Cookie);
				}

			}
			// Loaded only after the chosen cookie has been synced for this same address.
			mWebView.loadUrl("http://www.webshop.example" + intent_url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The flag is cleared first, so only the first screen that checks it after it is set
		// reloads.
		if (Global.SHOPCART_REFRESH)
		{
			Global.SHOPCART_REFRESH = false;
			// Same four-way cookie choice as in showWebView, made again at reload time so it
			// follows the account state at that moment.
			if (UserInfos.getInstance().isExist())
			{
				if (UserInfos.getInstance().loadAccount().cookie == null)
				{
					Utils.synCookies(this, "http://www.webshop.example" + intent_url, Global.Dingwei_Cookie);
				}
				else
				{
					Utils.synCookies(this, "http://www.webshop.example" + intent_url, UserInfos.getInstance().loadAccount().cookie);
				}
			}
			else
			{
				if (Global.Cookie == null)
				{
					Utils.synCookies(this, "http://www.webshop.example" + intent_url, Global.Dingwei_Cookie);
				}
				else
				{
					Utils.synCookies(this, "http://www.webshop.example" + intent_url, Global.Cookie);
				}

			}

			mWebView.loadUrl("http://www.webshop.example" + intent_url);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.web_back:
			finish();
			break;
		case R.id.web_share:
			// web_title comes from onReceivedTitle and web_content from the bridge; either is null
			// if the page has not supplied it.
			Intent i = new Intent();
			i.setClass(this, ShareActivity.class);
			i.putExtra("title", web_title);
			i.putExtra("content", web_content);
			i.putExtra("url", "http://www.webshop.example" + intent_url);
			startActivity(i);
			break;

		default:
			break;
		}
	}

	private class JavaScriptInterface
	{
		Context mContext;

		JavaScriptInterface(Context c)
		{
			mContext = c;
		}

		/**
		 * Called from page script on a thread other than the UI thread. A url equal to before_url
		 * finishes this screen; any other url starts a CommonFourActivity with it and the same
		 * before_url. Independently, any value other than the literal string "undefined" sets
		 * Global.SHOPCART_REFRESH before finishing, so a screen beneath that checks the flag in
		 * onResume reloads once.
		 */
		@JavascriptInterface
		public void HtmlcallJava(String url, String value)
		{
			if (url.equals(before_url))
			{
				finish();
			}
			else
			{
				Intent i = new Intent();
				i.setClass(CommonThirdActivity.this, CommonFourActivity.class);
				i.putExtra("before_url", before_url);
				i.putExtra("url", url);
				startActivity(i);
			}
			if (!value.equals("undefined"))
			{
				Global.SHOPCART_REFRESH = true;
				finish();
			}
		}

		/**
		 * Stores the page's share text, later sent by the share button.
		 */
		@JavascriptInterface
		public void getContent(String content)
		{
			web_content = content;
		}
	}
}
