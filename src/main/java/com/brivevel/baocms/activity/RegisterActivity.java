/*
 * Registers an account with a phone number, an SMS code and a password typed twice. The
 * verification button starts the TimeCount bound to it and asks the server to send an SMS. The
 * register button checks the fields in order, then sends the phone number, the code and an MD5
 * digest of the password. Both server replies may record the response cookie in
 * BaoCMSApplication.cookieStore and show the server's message. A successful registration closes
 * the screen.
 */
package com.brivevel.baocms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevel.baocms.BaoCMSApplication;
import com.brivevel.baocms.R;
import com.brivevel.baocms.model.LoginRepo;
import com.brivevel.baocms.utils.ApiModule;
import com.brivevel.baocms.utils.MD5;
import com.brivevel.baocms.utils.TimeCount;
import com.brivevel.baocms.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterActivity extends Activity implements View.OnClickListener {
	EditText mUsernameEt,mPasswordEt,mPasswordAgainEt,mVerificationEt;
	Button mVerificationBtn;
	private TextView mRegisterBtnTv,mTitleTv;
	private ImageView mBackIv;

	private TimeCount time;
    String username;
    String code;
    String password;
    String pwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mBackIv = findViewById(R.id.title_back);
		mTitleTv = findViewById(R.id.title_name);
		mUsernameEt = findViewById(R.id.register_username);
		mPasswordEt = findViewById(R.id.register_password);
		mPasswordAgainEt = findViewById(R.id.register_password_again);
		mVerificationEt = findViewById(R.id.register_verification);
		mVerificationBtn = findViewById(R.id.register_verification_btn);
		mRegisterBtnTv = findViewById(R.id.register_registerbtn);
		mTitleTv.setText("注册");

		// The TimeCount is built once with the verification button. Each SMS request with a
		// non-empty number calls start on it.
		time = new TimeCount(60000, 1000, mVerificationBtn,this);

		mBackIv.setOnClickListener(this);
		mVerificationBtn.setOnClickListener(this);
		mRegisterBtnTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back:
				finish();
				break;
			case R.id.register_verification_btn:
				username = mUsernameEt.getText().toString();
				if (Utils.isEmpty(username)) {
					Toast.makeText(RegisterActivity.this, "手机号为空",
							Toast.LENGTH_SHORT).show();
				} else {
					// The timer starts as soon as the request is sent, whatever the server answers
					// later.
					time.start();
					requestSms(username);
				}
				break;
			case R.id.register_registerbtn:
				username = mUsernameEt.getText().toString();
				code = mVerificationEt.getText().toString();
				password = mPasswordEt.getText().toString();
				pwd = mPasswordAgainEt.getText().toString();
				// The checks run in order and stop at the first empty or mismatched field, each
				// with its own toast. For example, a filled number with an empty code shows only
				// the empty-code message. Both password boxes share one empty-field message.
				if (Utils.isEmpty(username)) {
					Toast.makeText(RegisterActivity.this, "手机号为空",
							Toast.LENGTH_SHORT).show();
				} else if (Utils.isEmpty(code)) {
					Toast.makeText(RegisterActivity.this, "验证码为空",
							Toast.LENGTH_SHORT).show();
				} else if (Utils.isEmpty(password)) {
					Toast.makeText(RegisterActivity.this, "密码为空",
							Toast.LENGTH_SHORT).show();
				} else if (Utils.isEmpty(pwd)) {
					Toast.makeText(RegisterActivity.this, "密码为空",
							Toast.LENGTH_SHORT).show();
				} else if (!password.equals(pwd)) {
					Toast.makeText(RegisterActivity.this, "前后输入密码不一致",
							Toast.LENGTH_SHORT).show();
				} else{
					requestRegister(username,code,password);
				}
				break;
			default:
				break;
		}

	}


	private void requestRegister(String username,String code,String password) {
		// Only the digest from getMD5 is sent, not the typed password.
		MD5 md5 = new MD5();
		ApiModule.apiService().requestRegister("index", "register", "appv2",
				username, code, md5.getMD5(password), new Callback<LoginRepo>() {
					// A network failure shows nothing and leaves the form as it was filled in.
					@Override
					public void failure(RetrofitError error) {

					}

					@Override
					public void success(LoginRepo jhRepo,
							Response response) {
						/*保存cookie 对象*/
						if (BaoCMSApplication.cookieStore == null) {
							BaoCMSApplication.cookieStore = Utils
									.getCookieString(response);
						}
						// A ret of 0 means success and closes the screen; any other ret keeps the
						// form open. Prefixing "" turns a null msg into the text null instead of
						// throwing.
						if (jhRepo.ret == 0) {
							Toast.makeText(RegisterActivity.this, "" + jhRepo.msg,
									Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(RegisterActivity.this, "" + jhRepo.msg,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
	private void requestSms(String username) {
		ApiModule.apiService().requestSms("index", "sendsms", "appv2",
				username, new Callback<LoginRepo>() {
					@Override
					public void failure(RetrofitError error) {

					}

					@Override
					public void success(LoginRepo jhRepo,
										Response response) {
						/*保存cookie 对象*/
						if (BaoCMSApplication.cookieStore == null) {
							BaoCMSApplication.cookieStore = Utils
									.getCookieString(response);
						}
						// Both outcomes show the server's msg, and the countdown started earlier
						// keeps running even when ret is not 0.
						if (jhRepo.ret == 0) {
							Toast.makeText(RegisterActivity.this, "" + jhRepo.msg,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(RegisterActivity.this, "" + jhRepo.msg,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}


}
