/*
 * Signs a user in with mobile and password. Clicks on the back arrow, the register link and the
 * login button all arrive in one onClick, which checks the fields and passes them to requestLogin.
 * That method posts them to the app API and takes the session cookie from the answer. On ret 0 it
 * also saves the account, copies the cookie to Global and closes the screen.
 */
package com.brivevel.baocms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevel.baocms.BaoCMSApplication;
import com.brivevel.baocms.R;
import com.brivevel.baocms.model.LoginRepo;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.ApiModule;
import com.brivevel.baocms.utils.Global;
import com.brivevel.baocms.utils.MD5;
import com.brivevel.baocms.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends Activity implements View.OnClickListener {
	EditText mUsernameEt, mPasswordEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		((TextView) findViewById(R.id.title_name)).setText("登录");
		mUsernameEt = findViewById(R.id.login_username);
		mPasswordEt = findViewById(R.id.login_password);
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.login_register).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.login_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.login_btn:
			// Mobile is checked before password, so with both empty only the empty-mobile toast
			// shows and no request goes out.
			String username = mUsernameEt.getText().toString();
			String password = mPasswordEt.getText().toString();
			if (Utils.isEmpty(username)) {
				Toast.makeText(this, "手机号为空", Toast.LENGTH_SHORT).show();
			} else if (Utils.isEmpty(password)) {
				Toast.makeText(this, "密码为空", Toast.LENGTH_SHORT).show();
			} else {
				requestLogin(username, password);
			}
			break;
		default:
			break;
		}
	}

	private void requestLogin(final String username, String password) {
		// Path values are given in ctl, act, client order, which makes the path
		// /appv2/index/login.html. The password is sent as its MD5 hex, not as typed.
		ApiModule.apiService().requestLogin("index", "login", "appv2", username,
				MD5.getMD5(password), new Callback<LoginRepo>() {
					@Override
					public void failure(RetrofitError error) {
					}

					@Override
					public void success(LoginRepo jhRepo, Response response) {
						// Only the first answer that carries Set-Cookie sets the session, and
						// later logins reuse it. A null from getCookieString leaves it for the
						// next answer to fill.
						if (BaoCMSApplication.cookieStore == null) {
							BaoCMSApplication.cookieStore = Utils
									.getCookieString(response);
						}
						// The account and cookie are stored before the screen closes. The server's
						// msg is toasted for either result, so after a refused login the screen
						// stays open and shows the server's text.
						if (jhRepo.ret == 0) {
							UserInfos.getInstance().saveAccount(username,
									BaoCMSApplication.cookieStore);
							Global.Cookie = BaoCMSApplication.cookieStore;
							Global.SHOPCART_REFRESH = true;
							finish();
						}
						Toast.makeText(LoginActivity.this, "" + jhRepo.msg,
								Toast.LENGTH_SHORT).show();
					}
				});
	}
}
