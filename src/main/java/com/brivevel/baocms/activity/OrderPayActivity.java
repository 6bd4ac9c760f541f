/*
 * Lets the user pay one order by Alipay, WeChat or account balance. The order id, amount text, a
 * return URL and an order type arrive as extras. Tapping a row sets paycode and moves the checked
 * mark. The pay button turns paycode and type into a numeric payment type for PayActivity.pay, or,
 * for balance, asks for a password and calls requestPay. Every route reports through the paid
 * listener, which on success moves to MainActivity or CommonFirstActivity and finishes this
 * screen.
 */
package com.brivevel.baocms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevel.baocms.R;
import com.brivevel.baocms.dialog.PayBalanceDialog;
import com.brivevel.baocms.model.LoginRepo;
import com.brivevel.baocms.utils.ApiModule;
import com.brivevel.baocms.utils.BaoCmsPay;
import com.brivevel.baocms.utils.Global;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderPayActivity extends PayActivity implements View.OnClickListener {
	Button mPayBtn;
	TextView mOrderIdTv,mTotalPriceTv,mTitleTv;
	LinearLayout mAlipayLl,mWechatLl,mMoneyLl;
	private ImageView mAlipayIv, mWechatIv, mMoneyIv, mBackIv;
	String order_id;
	String mustMoney;
	String paycode;
	int[] imags = { R.mipmap.icon_zhifubao, R.mipmap.icon_wechat,
			R.mipmap.icon_pay_balance };
	String[] infos = { "支付宝", "微信", "余额" };
	private int paySelect = 0;
	String orderDetailUrl;
	String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay);
		order_id = getIntent().getStringExtra("order_id");
		mustMoney = getIntent().getStringExtra("mustMoney");
		orderDetailUrl = getIntent().getStringExtra("orderDetailUrl");
		// The type extra must be present, because initView and the pay button call equals on it
		// directly.
		type=getIntent().getStringExtra("type");
		initView();
	}

	private void initView() {
		mBackIv=findViewById(R.id.title_back);
		mTitleTv=findViewById(R.id.title_name);
		mOrderIdTv = findViewById(R.id.tv_order_num);
		mAlipayIv = findViewById(R.id.alipay_iv);
		mWechatIv = findViewById(R.id.wechatpay_img);
		mMoneyIv = findViewById(R.id.moneypay_img);
		mAlipayLl=findViewById(R.id.ali_pay_layout);
		mWechatLl=findViewById(R.id.wechat_pay_layout);
		mMoneyLl=findViewById(R.id.money_pay_layout);
		// Balance payment is hidden for "money" and "gold" orders, so only Alipay and WeChat can
		// be tapped for them.
		if(type.equals("money")||type.equals("gold")){
			mMoneyLl.setVisibility(View.GONE);
		}
		mTotalPriceTv=findViewById(R.id.totalprice_tv);
		mPayBtn=findViewById(R.id.order_pay_btn);
		mOrderIdTv.setText(order_id);
		mTotalPriceTv.setText("¥"+mustMoney);
		mTitleTv.setText("支付页面");
		// Alipay is the starting choice, so pressing pay without tapping a row pays by Alipay.
		paycode="alipay";
		mPayBtn.setOnClickListener(this);
		mBackIv.setOnClickListener(this);
		mAlipayLl.setOnClickListener(this);
		mWechatLl.setOnClickListener(this);
		mMoneyLl.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ali_pay_layout:
			paycode = "alipay";
			// All three marks are cleared first and then only the chosen one is set, which keeps a
			// single checked row.
			reverseView();
			mAlipayIv.setImageResource(R.mipmap.radio_checked);
			break;
		case R.id.wechat_pay_layout:
			paycode = "wechat";
			reverseView();
			mWechatIv.setImageResource(R.mipmap.radio_checked);
			break;
		case R.id.money_pay_layout:
			paycode = "money";
			reverseView();
			mMoneyIv.setImageResource(R.mipmap.radio_checked);
			break;
		case R.id.order_pay_btn:
			// Payment type codes are: Alipay 1, or 3 for "money" and "gold" orders; WeChat 2, or 4
			// for those orders. For example, a "gold" order paid by WeChat calls Pay with 4.
			// mustMoney must be numeric text, since parseFloat throws otherwise; "12.50" becomes
			// 12.5.
			if(paycode.equals("alipay")){
				if(type.equals("money")||type.equals("gold")){
					Pay(Float.parseFloat(mustMoney),3);
				}else{
					Pay(Float.parseFloat(mustMoney),1);
				}

			}else if(paycode.equals("wechat")){
				//走本地微信支付
				if(type.equals("money")||type.equals("gold")){
					Pay(Float.parseFloat(mustMoney),4);
				}else{
					Pay(Float.parseFloat(mustMoney),2);
				}
			}else if(paycode.equals("money")){
				//输入密码 余额支付
				PayBalanceDialog payBalanceDialog = new PayBalanceDialog(this,
						order_id, mustMoney,
						new PayBalanceDialog.OnInputListener() {

							@Override
							public void input(String password) {
								ApiModule.apiService().requestPay(order_id, paycode, password, new Callback<LoginRepo>() {
									@Override
									public void success(LoginRepo jhRepo, Response response) {
										// A ret of 0 means the balance payment went through, and
										// it reuses the same success path as the other methods.
										// Any other ret, or a network failure, only shows a toast
										// and keeps the screen open.
										if (jhRepo.ret == 0) {
											paid.onFinish(true);
										} else {
											Toast.makeText(OrderPayActivity.this, "余额支付失败！", Toast.LENGTH_SHORT).show();
										}
									}

									@Override
									public void failure(RetrofitError error) {
										Toast.makeText(OrderPayActivity.this, "余额支付失败！", Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
				payBalanceDialog.show();
			}
			break;
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}

	}
	private void Pay(float tmoney,int paytype) {
		pay(order_id, tmoney,type,paytype, paid);
	}
	/**
	 * As an instance field, this listener is built with the activity, before any click can call
	 * Pay. On failure it does nothing, so the user stays on this screen and can retry.
	 */
	private final BaoCmsPay.OnPayListener paid = new BaoCmsPay.OnPayListener() {

			@Override
			public void onFinish(boolean success) {
				if (success) {
					Intent intent = new Intent();
					// An exact match with the member-center URL returns to MainActivity with
					// Global.tag set to "mcenter". Any other URL is opened in CommonFirstActivity.
					if(orderDetailUrl.equals("http://www.mall.example/mcenter/")){
						intent.setClass(OrderPayActivity.this, MainActivity.class);
						Global.tag="mcenter";
						startActivity(intent);
					}else{
						intent.setClass(OrderPayActivity.this, CommonFirstActivity.class);
						intent.putExtra("url", orderDetailUrl);
						startActivity(intent);
					}

					finish();
				}

			}
		};
	private void reverseView() {
		mAlipayIv.setImageResource(R.mipmap.radio_unchecked);
		mWechatIv.setImageResource(R.mipmap.radio_unchecked);
		mMoneyIv.setImageResource(R.mipmap.radio_unchecked);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
