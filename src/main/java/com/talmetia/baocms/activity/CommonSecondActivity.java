/*
 * Shows a page from a fixed shop host in a WebView and keeps the browser's cookies and navigation
 * tied to the app. The path comes from the launching intent's "url" extra. A session cookie is
 * synced for the full URL before each load. It is the account cookie when a user is stored,
 * otherwise one of two global cookies. Links on the same host stay in the view, "tel:" links open
 * the dialer, and all other links go to an outside app. Pages call back through the "jsObj" bridge
 * to open CommonThirdActivity, close this screen, supply share text or open login. Page file
 * inputs open an image picker whose pending callback waits in a field until onActivityResult
 * answers it.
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

public class CommonSecondActivity extends Activity implements View.OnClickListener {
    private MyWebView mWebView = null;
    /**
     * Pending single-Uri upload callback from the openFileChooser hooks; set just before the
     * picker starts and set back to null once onActivityResult has answered it.
     */
    private ValueCallback<Uri> mFilePathCallback4;
    /**
     * Pending Uri-array upload callback from onShowFileChooser; same lifecycle as the single-Uri
     * one, but matched by request code 2 instead of 1.
     */
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
    /**
     * Path part appended to the fixed host for every load, cookie sync and share link.
     */
    String intent_url;
    ImageView mBackIv, mShareIv;
    TextView mTitleTv;
    JavaScriptInterface myJavaScriptInterface;
    /**
     * web_content comes from the page through getContent and web_title from onReceivedTitle; both
     * stay null until the page supplies them and are passed on to ShareActivity.
     */
    String web_content, web_title;
    /**
     * Received from the launching screen and forwarded unchanged to the next one; when the page
     * asks to open exactly this path, the activity finishes instead.
     */
    String before_url;
    private final static int REQUEST_FILE_PICKER = 1;
    /**
     * Last seen "name=value" cookie entries, kept across page loads so each Utils.setBaocmsCookis
     * call gets the newly found entry plus the one stored earlier.
     */
    String community_id, ele;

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
        intent_url = i.getExtras().getString("url");
        before_url = i.getExtras().getString("before_url");
        ProgressHUD.showLoadingMessage(this, "正在加载...", false);
        // Must run after the fields above are set, since it reads intent_url and registers
        // myJavaScriptInterface.
        showWebView();
        mBackIv.setOnClickListener(this);
        mShareIv.setOnClickListener(this);

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showWebView() {
        // Any exception during setup is only printed, so the page simply does not load.
        try {
            mWebView.requestFocus();
            String ua = mWebView.getSettings().getUserAgentString();
            // Every request carries the default agent string with a fixed suffix appended
            // directly, with no separating space.
            mWebView.getSettings().setUserAgentString(ua + "BaoCmsAppAndroid");
            // Loads always go to the network, so the reload in onResume shows current content.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    mTitleTv.setText(title);
                    web_title = title;
                }
                //扩展浏览器上传文件
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    // These openFileChooser overloads carry no @Override and are matched by
                    // signature. Each stores the callback and opens an image-only picker with
                    // request code 1; acceptType and capture are ignored.
                    mFilePathCallback4 = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    CommonSecondActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
                }

                public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                    mFilePathCallback4 = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    CommonSecondActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    mFilePathCallback4 = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    CommonSecondActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);

                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    // Returning true commits the app to answering filePathCallback, which
                    // onActivityResult does for request code 2.
                    openFileChooserImplForAndroid5(filePathCallback);
                    return true;
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {

                public boolean shouldOverrideUrlLoading(WebView view, String url) {// 点击链接开始执行的函数
                    // For "tel:12345", substring(4) gives "12345". ACTION_DIAL fills the number
                    // into the dialer without placing the call.
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                                + url.substring(4, url.length())));
                        startActivity(intent);
                    } else if (isSiteUrl(url)) {
                        view.loadUrl(url);
                    } else {
                        // Any other scheme or host goes to the system; if no app can handle it,
                        // the exception is printed and the click does nothing.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // True in every branch, so the WebView never navigates by itself; same-host
                    // pages load only through the explicit loadUrl above.
                    return true;
                }

                public void onPageFinished(WebView view, String url) {// 加载完成后运行的函数
                    // 获取Cookie--
                    CookieManager cookieManager = CookieManager.getInstance();
                    String CookieStr = cookieManager.getCookie(url);
                    if (!(Utils.isEmpty(CookieStr))) {
                        // A cookie string such as "a=1; community_id=5; ele=x" is split on ';' and
                        // each part trimmed. Matching is by name prefix, and the whole
                        // "name=value" entry is stored.
                        String[] strArry = CookieStr.split(";");
                        for (int i = 0; i < strArry.length; i++) {
                            if (strArry[i].trim().startsWith("community_id")) {
                                community_id = strArry[i].trim();
                                // The other value may still be null here, for example on a page
                                // that sets only one of the two cookies.
                                Utils.setBaocmsCookis(community_id, ele, false, false);
                            } else if (strArry[i].trim().startsWith("ele")) {
                                ele = strArry[i].trim();
                                Utils.setBaocmsCookis(community_id, ele, false, false);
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
                    // Back first walks the WebView history; once canGoBack is false, the key falls
                    // through (false) to the activity's default handling.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                    return false;
                }
            });

            mWebView.getSettings().setJavaScriptEnabled(true);

            // Pages reach the bridge methods as window.jsObj, e.g. jsObj.goLogin(); JavaScript
            // must be enabled first, as on the line above.
            mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");

            // Cookie choice: stored user with a cookie uses it, stored user without one uses
            // Global.Dingwei_Cookie; no stored user uses Global.Cookie, or Global.Dingwei_Cookie
            // when that is null. The sync happens before loadUrl so the first request carries it.
            if (UserInfos.getInstance().isExist()) {
                if (UserInfos.getInstance().loadAccount().cookie == null) {
                    Log.e("userInfos.cookie", "1");
                    Utils.synCookies(this, "http://www.shop.example" + intent_url, Global.Dingwei_Cookie);
                } else {
                    Log.e("userInfos.cookie", "2");
                    Utils.synCookies(this, "http://www.shop.example" + intent_url, UserInfos.getInstance().loadAccount().cookie);
                }
            } else {
                if (Global.Cookie == null) {
                    Log.e("userInfos.cookie", "Global.Dingwei_Cookie=" + Global.Dingwei_Cookie);
                    Utils.synCookies(this, "http://www.shop.example" + intent_url, Global.Dingwei_Cookie);
                } else {
                    Log.e("userInfos.cookie", "Global.Cookie");
                    Utils.synCookies(this, "http://www.shop.example" + intent_url, Global.Cookie);
                }
            }
            mWebView.loadUrl("http://www.shop.example" + intent_url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //getExternalStoragePublicDirectory (String type)返回一个File代表一个目录在外部存储设备存放特定类型的公共文件
        //该路径下是所有应用程序都可以访问的共共文件，当应用程序卸载时不会被删除
        File dataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The DCIM "browser-photos" folder is created on every result, whatever the request code.
        File mCameraDataDir = new File(dataDir.getAbsolutePath() + File.separator
                + "browser-photos");
        mCameraDataDir.mkdirs();
        // Named from the current time in milliseconds with a ".jpg" extension.
        String mCameraFilePath = mCameraDataDir.getAbsolutePath() + File.separator
                + System.currentTimeMillis() + ".jpg";
        if (requestCode == REQUEST_FILE_PICKER) {
            if (mFilePathCallback4 != null) {
                // A Uri is taken only when the picker returned data with RESULT_OK; a cancel
                // leaves it null.
                Uri result = (intent != null && resultCode == RESULT_OK) ? intent.getData() : null;
                // Only when the result is OK yet no intent came back is the timestamped camera
                // file tried instead.
                if (result == null && intent == null && resultCode == RESULT_OK) {
                    // 没有返回数据时，尝试使用拍照文件
                    File cameraFile = new File(mCameraFilePath);
                    if (cameraFile.exists()) {
                        result = Uri.fromFile(cameraFile);
                        //扫描单个媒体文件
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                }
                // The callback is answered even with null, then cleared, so one picker result is
                // never delivered twice.
                mFilePathCallback4.onReceiveValue(result);
                mFilePathCallback4 = null;
            }
        }
        // 处理onShowFileChooser发起的选择
        else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (mUploadMessageForAndroid5 != null) {
                // Cancel or missing data yields an empty array rather than null.
                Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
                if (result != null) {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
                } else {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                }
                mUploadMessageForAndroid5 = null;
            }
        }
    }

    private boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "www.shop.example".equalsIgnoreCase(uri.getHost());
    }

    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        // Replaces any callback still pending from an earlier request.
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
    protected void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so one set of the flag causes one reload here.
        if (Global.SHOPCART_REFRESH) {
            Global.SHOPCART_REFRESH = false;
            if (UserInfos.getInstance().isExist()) {
                if (UserInfos.getInstance().loadAccount().cookie == null) {
                    Log.e("++++BaoCookie+++", "ele00=" + Global.Dingwei_Cookie);
                    Utils.synCookies(this, "http://www.shop.example" + intent_url, Global.Dingwei_Cookie);
                } else {
                    Log.e("++++BaoCookie+++", "ele11");
                    Utils.synCookies(this, "http://www.shop.example" + intent_url, UserInfos.getInstance().loadAccount().cookie);
                }
            } else {
                if (Global.Cookie == null) {
                    Log.e("++++BaoCookie+++", "ele33=" + Global.Dingwei_Cookie);
                    Utils.synCookies(this, "http://www.shop.example" + intent_url, Global.Dingwei_Cookie);
                } else {
                    Log.e("++++BaoCookie+++", "ele44");
                    Utils.synCookies(this, "http://www.shop.example" + intent_url, Global.Cookie);
                }

            }
            mWebView.loadUrl("http://www.shop.example" + intent_url);

        }
    }

    @Override
    public void onClick(View v) {
        // Share sends the page title, the page-supplied content and the full URL built from
        // intent_url.
        switch (v.getId()) {
            case R.id.web_back:
                finish();
                break;
            case R.id.web_share:
                Intent i = new Intent();
                i.setClass(CommonSecondActivity.this, ShareActivity.class);
                i.putExtra("title", web_title);
                i.putExtra("content", web_content);
                i.putExtra("url", "http://www.shop.example" + intent_url);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    /**
     * Bridge exposed to page JavaScript; its methods run on a WebView background thread, not the
     * UI thread.
     */
    private class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void HtmlcallJava(String url, String url1) {
            Log.e("++++url+++", "url=" + url);
            Log.e("++++url1+++", "url1=" + url1);
            if (!url.equals("undefined")) {
                if (url.equals(before_url)) {
                    finish();
                } else {
                    Intent i = new Intent();
                    i.setClass(CommonSecondActivity.this, CommonThirdActivity.class);
                    i.putExtra("before_url", before_url);
                    i.putExtra("url", url);
                    startActivity(i);
                }
            }
            if (!url1.equals("undefined")) {
                finish();
            }

        }

        @JavascriptInterface
        public void getContent(String str) {
            // str就是网页中返回的参数
            web_content = str;
        }

        @JavascriptInterface
        public void goLogin() {
            // Opens login on top of this screen; the page reloads afterward only if
            // Global.SHOPCART_REFRESH is set when onResume runs.
            Intent i = new Intent();
            i.setClass(CommonSecondActivity.this, LoginActivity.class);
            startActivity(i);
        }

    }

}
