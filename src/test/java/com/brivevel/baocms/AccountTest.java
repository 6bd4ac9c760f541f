/*
 * Drives the register and login screens end to end against the in-process ApiServer. Sent codes
 * are read back through smsCode and toasts through awaitToast. The cases are a full registration
 * followed by a login, field checks that stop a request, server refusal of a wrong code or a taken
 * mobile, a page that asks for login and later reloads signed in, and refused logins that store
 * nothing.
 */
package com.brivevel.baocms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brivevel.baocms.activity.CommonFirstActivity;
import com.brivevel.baocms.activity.CommonSecondActivity;
import com.brivevel.baocms.activity.LoginActivity;
import com.brivevel.baocms.activity.RegisterActivity;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	@Test
	public void aCodeIsSentAndTheAccountRegistered() throws Exception {
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.register_username, "13800000001");
		click(register, R.id.register_verification_btn);
		// The send-code answer arrives as a toast, and the button stays disabled while its
		// countdown runs.
		assertEquals("验证码已发送", awaitToast());
		assertFalse(register.findViewById(R.id.register_verification_btn).isEnabled());
		type(register, R.id.register_verification, smsCode("13800000001"));
		type(register, R.id.register_password, "secret1");
		type(register, R.id.register_password_again, "secret1");
		click(register, R.id.register_registerbtn);
		assertEquals("注册成功", awaitToast());
		assertTrue(register.isFinishing());
		assertTrue(login("13800000001", "secret1").isFinishing());
	}

	@Test
	public void registrationRefusesEmptyFieldsAndAMismatch() {
		RegisterActivity register = start(RegisterActivity.class);
		click(register, R.id.register_verification_btn);
		// These toasts come straight from the click, so the latest one is read without waiting for
		// the server.
		assertEquals("手机号为空", ShadowToast.getTextOfLatestToast());
		// Each row holds mobile, code, password, repeat and the expected toast. Together the rows
		// show the check order: mobile, code, password, repeat, then whether the two passwords
		// match.
		String[][] cases = { { "", "1", "a", "a", "手机号为空" }, { "138", "", "a", "a", "验证码为空" },
				{ "138", "1", "", "a", "密码为空" }, { "138", "1", "a", "", "密码为空" },
				{ "138", "1", "a", "b", "前后输入密码不一致" } };
		for (String[] c : cases) {
			type(register, R.id.register_username, c[0]);
			type(register, R.id.register_verification, c[1]);
			type(register, R.id.register_password, c[2]);
			type(register, R.id.register_password_again, c[3]);
			click(register, R.id.register_registerbtn);
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// No code was sent for that mobile, since send-code was clicked only while the mobile
		// field was empty.
		assertNull(smsCode("138"));
		assertFalse(register.isFinishing());
	}

	@Test
	public void theServerRefusesAWrongCodeAndATakenMobile() throws Exception {
		register("13800000002", "pw");
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.register_username, "13800000003");
		click(register, R.id.register_verification_btn);
		awaitToast();
		String code = smsCode("13800000003");
		// Picks a code sure to differ from the one sent: 000000, or 000001 when 000000 is the code
		// that was sent.
		type(register, R.id.register_verification, code.equals("000000") ? "000001" : "000000");
		type(register, R.id.register_password, "pw");
		type(register, R.id.register_password_again, "pw");
		click(register, R.id.register_registerbtn);
		assertEquals("验证码错误", awaitToast());

		// The same screen is reused, and its password fields still hold the earlier pw.
		type(register, R.id.register_username, "13800000002");
		click(register, R.id.register_verification_btn);
		awaitToast();
		type(register, R.id.register_verification, smsCode("13800000002"));
		click(register, R.id.register_registerbtn);
		assertEquals("该手机号已注册", awaitToast());
		assertFalse(register.isFinishing());
	}

	@Test
	public void aPageAsksForLoginAndOpenPagesReloadLoggedIn() throws Exception {
		register("13800000004", "pw4");
		// This page is opened first so that its reload after the login can be checked.
		CommonSecondActivity open = start(CommonSecondActivity.class, "url", "/mobile/cart.html",
				"before_url", "/mobile/");
		CommonFirstActivity page = start(CommonFirstActivity.class, "url", "/mcenter/index.html");
		js(page, "goLogin");
		assertTrue(page.isFinishing());
		// goLogin finished the page and asked for LoginActivity; follow starts the screen it asked
		// for.
		Activity login = follow(page);
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.login_username, "13800000004");
		type(login, R.id.login_password, "pw4");
		click(login, R.id.login_btn);
		assertEquals("登录成功", awaitToast());
		assertTrue(login.isFinishing());

		String session = BaoCMSApplication.cookieStore;
		assertTrue(session.startsWith("sid="));
		assertEquals(session, Global.Cookie);
		assertEquals(session, UserInfos.getInstance().loadAccount().cookie);
		resume(open);
		// Resuming the first page must put the session cookie into the WebView's cookie jar for
		// that page's url and lower SHOPCART_REFRESH.
		assertEquals(session, cookieOf("http://www.shopsite.example/mobile/cart.html"));
		assertFalse(Global.SHOPCART_REFRESH);
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		register("13800000005", "right");
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login_btn);
		assertEquals("手机号为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_username, "13800000005");
		click(login, R.id.login_btn);
		assertEquals("密码为空", ShadowToast.getTextOfLatestToast());
		// The reset makes awaitToast wait for the server's answer instead of returning the
		// empty-password toast.
		ShadowToast.reset();
		type(login, R.id.login_password, "wrong");
		click(login, R.id.login_btn);
		assertEquals("手机号或密码错误", awaitToast());
		assertFalse(login.isFinishing());
		// A refused login stores no account and leaves the session unset.
		assertFalse(UserInfos.getInstance().isExist());
		assertNull(Global.Cookie);
	}
}
