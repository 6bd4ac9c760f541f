/*
 * Hosts a portal page in a WebView inside a payment-capable screen, and lets the page drive
 * navigation and payment through a JavaScript bridge named jsObj. onCreate reads the url and
 * before_url extras and puts the portal host in front of relative urls; showWebView then sets
 * cookies for that url before loading it. When the page calls go_pay, the order fields are stored
 * and control passes to mHandler on the main thread, which runs Pay, or the balance dialog
 * followed by requestPayWay. EventBus events and the shared Global.SHOPCART_REFRESH flag let other
 * screens close the loading indicator, leave after payment, or force a reload on resume.
 */
package com.brivevel.baocms.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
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

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommonThirdActivity extends PayActivity implements View.OnClickListener {
    ImageView mBackIv, mShareIv;
    TextView mTitleTv;
    /**
     * order_id, orderDetailUrl, mustMoney and type are written only by go_pay, so Pay,
     * requestPayWay and Refresh depend on the page having called go_pay first. ele and
     * community_id hold whole trimmed "name=value" cookie entries taken in onPageFinished.
     */
    String
            order_id,
            orderDetailUrl,
            type,
            mustMoney,
            web_title,
            web_content,
            ua,
            ele, community_id,
            intent_url,
            before_url;
    private MyWebView mWebView = null;
    JavaScriptInterface myJavaScriptInterface;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_first);
        Log.e("++++Third+++", "++++Third+++");
        mWebView = findViewById(R.id.first_web);
        mBackIv = findViewById(R.id.web_back);
        mShareIv = findViewById(R.id.web_share);
        mTitleTv = findViewById(R.id.web_name);

        // No page-load callback here dismisses this indicator; it stays until a LoadEvent reaches
        // Load.
        ProgressHUD.showLoadingMessage(CommonThirdActivity.this, "正在加载...", false);
        myJavaScriptInterface=new JavaScriptInterface(this);
        // This greenrobot register overload takes a method name, so the public methods Refresh and
        // Load below receive RefreshEvent and LoadEvent; onDestroy unregisters them.
        EventBus.getDefault().register(this, "Refresh", RefreshEvent.class);
        EventBus.getDefault().register(this, "Load", LoadEvent.class);
        Intent i = getIntent();
        intent_url = i.getExtras().getString("url");
        before_url = i.getExtras().getString("before_url");
        // A relative path is joined to the portal host, so "/mobile/cart.html" becomes the host
        // url followed by that path. Absolute http and https urls pass unchanged, since both start
        // with "http".
        if (!intent_url.startsWith("http")) {
            intent_url = "http://www.portal.example" + intent_url;
        }
        showWebView();

        mBackIv.setOnClickListener(this);
        mShareIv.setOnClickListener(this);
    }


    private class JavaScriptInterface {
        Context mContext;
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Called from page script, where a missing JavaScript argument arrives as the string
         * "undefined". If url equals before_url the page is asking to go back, so this screen
         * closes; any other real url opens in a new CommonFirstActivity that carries before_url
         * forward. A real url1 sets Global.SHOPCART_REFRESH so the screen resumed next reloads,
         * then closes this one. Both checks can act in the same call.
         */
        @JavascriptInterface
        public void HtmlcallJava(String url,String url1) {
            if (url.equals(before_url)){
                finish();
            }else if (!url.equals("undefined")) {
                Intent i = new Intent();
                i.setClass(CommonThirdActivity.this, CommonFirstActivity.class);
                i.putExtra("before_url", before_url);
                i.putExtra("url", url);
                startActivity(i);
            }
            if (!url1.equals("undefined")){
                Global.SHOPCART_REFRESH = true;
                finish();
            }
        }
        @JavascriptInterface
        public void getContent(String cont) {
            web_content = cont;
        }
        @JavascriptInterface
        public void go_pay(String order_id_, String total_, String orderUrl_,String way_){
            Log.e("go_pay----1",  "order_id=="+order_id);
            Log.e("go_pay----1",  "mustMoney=="+mustMoney);
            Log.e("go_pay----1",  "orderDetailUrl=="+orderDetailUrl);
            Log.e("go_pay----1",  "type=="+type);
            order_id=order_id_;
            orderDetailUrl=orderUrl_;
            mustMoney=total_;
            type=way_;
            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }
    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on the
     * main looper. Message 1 picks the payment route from type: "alipay" calls Pay with code 1,
     * "weixin" with code 2, and "money" opens the balance password dialog; any other value does
     * nothing. For example, total "9.90" with "weixin" gives Pay(9.9f, 2).
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Log.e("go_pay----1",  "msg.what=1");
                if (type.equals("alipay")) {
                    Pay(Float.parseFloat(mustMoney), 1);
                } else if (type.equals("weixin")) {
                    Pay(Float.parseFloat(mustMoney), 2);
                } else if (type.equals("money")) {
                    //弹出余额支付对话框
                    final PayBalanceDialog payBalanceDialog=new PayBalanceDialog(CommonThirdActivity.this, order_id, mustMoney, new PayBalanceDialog.OnInputListener() {
                        @Override
                        public void input(String password) {
                            // The entered password goes to the server with the order id and type,
                            // which is "money" on this path.
                            requestPayWay(order_id, type, password);
                        }
                    });
                    payBalanceDialog.show();
                }
            }
        };
    };
    @SuppressLint("SetJavaScriptEnabled")
    private void showWebView() {
        try {
            mWebView.requestFocus();
            // Appends a marker to the default user agent, so every request from this view carries
            // it.
            ua=mWebView.getSettings().getUserAgentString();
            mWebView.getSettings().setUserAgentString(ua+"BaoCmsAppAndroid");

            // Pages are always fetched from the network, never from the WebView cache.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.setWebChromeClient(new WebChromeClient() {
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    web_title = title;
                    mTitleTv.setText(title);
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {
                // Every url is handled here and true is returned, so the WebView never navigates
                // on its own. tel: links open the dialer with the number after the four-character
                // prefix, but only when CALL_PHONE is granted. A host that is neither the portal
                // host nor the host of intent_url opens in WebActivity; anything else loads in
                // this view.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url.substring(4, url.length())));
                        if (ActivityCompat.checkSelfPermission(CommonThirdActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(intent);
                        }
                    } else if (!"www.portal.example".equalsIgnoreCase(Uri.parse(url).getHost())
                            && !Uri.parse(intent_url).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                        Intent intent = new Intent();
                        intent.setClass(CommonThirdActivity.this, WebActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }

                // Scans the cookies for the finished url and keeps any entry whose name starts
                // with community_id or ele as the full trimmed "name=value" text. After each match
                // both current values go to Utils.setBaocmsCookis. For "a=1; community_id=7;
                // ele=x", the first call passes "community_id=7" with the earlier ele value, and
                // the second passes both new values.
                public void onPageFinished(WebView view, String url) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    String CookieStr = cookieManager.getCookie(url);
                    if (!Utils.isEmpty(CookieStr)){
                        String[] split = CookieStr.split(";");
                        for (int i = 0; i < split.length; i++) {
                            if (split[i].trim().startsWith("community_id")) {
                                community_id = split[i].trim();
                                Utils.setBaocmsCookis(community_id, ele, false, false);
                            } else if (split[i].trim().startsWith("ele")) {
                                ele = split[i].trim();
                                Utils.setBaocmsCookis(community_id, ele, false, false);
                            }
                        }
                    }
                    Utils.delay(1000);
                    super.onPageFinished(view, url);
                }
            });
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // The back key walks the page history first; when there is no history,
                    // returning false lets the activity handle the key and close.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                    return false;
                }
            });

            // Page scripts reach the inner class as jsObj, and only its @JavascriptInterface
            // methods can be called.
            mWebView.addJavascriptInterface(myJavaScriptInterface, "jsObj");

            // Cookies are synced for intent_url before the load. With an account, its cookie is
            // used, or Global.Dingwei_Cookie when that cookie is null. Without an account,
            // Global.Cookie is used; when it is null, stored cookies are removed and
            // Global.Dingwei_Cookie is used instead.
            if (UserInfos.getInstance().isExist()) {
                if (UserInfos.getInstance().loadAccount().cookie == null){
                    Log.e("userInfos.cookie", "1");
                    Utils.synCookies(CommonThirdActivity.this, intent_url, Global.Dingwei_Cookie);
                }else {
                    Log.e("userInfos.cookie", "2");
                    Utils.synCookies(CommonThirdActivity.this, intent_url, UserInfos.getInstance().loadAccount().cookie);
                }
            } else {
                if (Global.Cookie == null){
                    Utils.removeCookies(CommonThirdActivity.this);
                    Utils.synCookies(CommonThirdActivity.this, intent_url, Global.Dingwei_Cookie);
                }else {
                    Log.e("userInfos.cookie", "Global.Cookie");
                    Utils.synCookies(CommonThirdActivity.this, intent_url, Global.Cookie);
                }
            }
            mWebView.loadUrl(intent_url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Global.SHOPCART_REFRESH is shared between screens, and clearing it before the reload
        // means one set flag causes one reload. The cookie choice matches showWebView, except that
        // no cookies are removed.
        if (Global.SHOPCART_REFRESH) {
            Global.SHOPCART_REFRESH=false;
            if (UserInfos.getInstance().isExist()){
                if (UserInfos.getInstance().loadAccount().cookie == null){
                    Utils.synCookies(CommonThirdActivity.this, intent_url, Global.Dingwei_Cookie);
                }else {
                    Utils.synCookies(CommonThirdActivity.this, intent_url, UserInfos.getInstance().loadAccount().cookie);
                }
            }else {
                if (Global.Cookie == null){
                    Utils.synCookies(CommonThirdActivity.this, intent_url, Global.Dingwei_Cookie);
                }else {
                    Utils.synCookies(CommonThirdActivity.this, intent_url, Global.Cookie);
                }
            }
            mWebView.loadUrl(intent_url);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.web_back:
                finish();
                break;
            case R.id.web_share:
                Intent i=new Intent();
                i.setClass(this, ShareActivity.class);
                i.putExtra("title", web_title);
                i.putExtra("content", web_content);
                i.putExtra("url", intent_url);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a cancellable progress indicator, then calls the inherited pay with the order fields
     * and the numeric channel. Only a successful result navigates: it opens orderDetailUrl in
     * CommonFirstActivity and closes this screen. A failure leaves the page as it is.
     */
    private void Pay(float money, int pay_type) {
        ProgressHUD.showLoadingMessage(CommonThirdActivity.this, "正在支付...", true);
        pay(order_id, money, type, pay_type, new BaoCmsPay.OnPayListener(){
            @Override
            public void onFinish(boolean success) {
                if (success) {
                    Intent intent = new Intent();
                    intent.setClass(CommonThirdActivity.this, CommonFirstActivity.class);
                    intent.putExtra("url", orderDetailUrl);
                    startActivity(intent);
                    finish();
                }
            }
        });

    }

    private void requestPayWay(String order_id, String type, String pay_pwd) {
        // On a successful response, the first session cookie string is kept on the application if
        // none is stored yet. A ret of 0 counts as paid. The member-center url leads to
        // MainActivity with Global.tag set to "mcenter"; any other url opens in
        // CommonFirstActivity; either way this screen then closes. Any other ret, or a network
        // failure, shows a toast.
        ApiModule.apiService().requestPay(order_id, type, pay_pwd, new Callback<LoginRepo>() {
            @Override
            public void success(LoginRepo jhRepo, Response response) {
                if (BaoCMSApplication.cookieStore == null) {
                    BaoCMSApplication.cookieStore = Utils.getCookieString(response);
                }
                if (jhRepo.ret == 0) {
                    Intent intent = new Intent();
                    if (orderDetailUrl.equals("http://www.portal.example/mcenter/")) {
                        intent.setClass(CommonThirdActivity.this, MainActivity.class);
                        Global.tag = "mcenter";
                        startActivity(intent);
                    }else {
                        intent.setClass(CommonThirdActivity.this, CommonFirstActivity.class);
                        intent.putExtra("url", orderDetailUrl);
                        startActivity(intent);
                    }
                    finish();
                } else {
                    Toast.makeText(CommonThirdActivity.this,"余额支付失败！",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                Toast.makeText(CommonThirdActivity.this,"余额支付失败！",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Delivered by EventBus for a RefreshEvent; it leaves the screen the same way a successful
     * balance payment does.
     */
    public void Refresh(RefreshEvent event) {
        Intent intent = new Intent();
        if (orderDetailUrl.equals("http://www.portal.example/mcenter/")) {
            intent.setClass(CommonThirdActivity.this, MainActivity.class);
            Global.tag = "mcenter";
            startActivity(intent);
        }else {
            intent.setClass(CommonThirdActivity.this, CommonFirstActivity.class);
            intent.putExtra("url", orderDetailUrl);
            startActivity(intent);
        }
        finish();
    }
    /**
     * Delivered for a LoadEvent; this is where the loading indicator shown in onCreate is closed.
     */
    public void Load(LoadEvent event) {
        ProgressHUD.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops EventBus from delivering Refresh and Load to this finished activity.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
