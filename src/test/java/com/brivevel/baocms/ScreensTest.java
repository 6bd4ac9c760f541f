package com.brivevel.baocms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.CookieManager;

import com.brivevel.baocms.activity.CommonFirstActivity;
import com.brivevel.baocms.activity.CommonSecondActivity;
import com.brivevel.baocms.activity.MainActivity;
import com.brivevel.baocms.activity.MessageActivity;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.Global;
import com.brivevel.baocms.utils.Utils;

import org.junit.Test;

public class ScreensTest extends AppTest {

	@Test
	public void aScreenOfEachPackageShowsItsPage() {
		Utils.setBaocmsCookis("community_id=9", "ele=e1", false, false);
		Object[][] screens = {
				{ CommonFirstActivity.class, "http://www.portal.example" },
				{ com.bradaro.baocms.activity.CommonFirstActivity.class, "http://www.shop.example" },
				{ com.talderel.baocms.activity.CommonFirstActivity.class, "http://www.webshop.example" },
				{ com.valvovel.baocms.activity.CommonFirstActivity.class, "http://www.mall.example" },
				{ com.talmetia.baocms.activity.CommonFirstActivity.class, "http://www.shop.example" },
				{ com.meldarex.baocms.activity.CommonFirstActivity.class, "http://www.lifeshop.example" },
				{ com.zalvonix.baocms.activity.CommonFirstActivity.class, "http://shop.example" } };
		for (Object[] screen : screens) {
			CookieManager.getInstance().removeAllCookies(null);
			@SuppressWarnings("unchecked")
			Activity page = start((Class<? extends Activity>) screen[0], "url", "/mobile/index.html",
					"before_url", "/mobile/");
			String address = screen[1] + "/mobile/index.html";
			assertEquals(address, shadowWeb(page).getLastLoadedUrl());
			assertTrue(web(page).getSettings().getUserAgentString().endsWith("BaoCmsAppAndroid"));
			assertEquals("community_id=9; ele=e1", cookieOf(address));
			shadowWeb(page).getWebChromeClient().onReceivedTitle(web(page), "首页");
			assertEquals("首页", text(page, R.id.web_name));
		}
	}

	@Test
	public void theCookieSyncedFollowsWhoIsLoggedIn() {
		String page = "http://www.portal.example/mobile/index.html";
		Utils.setBaocmsCookis("community_id=9", null, false, false);
		CookieManager.getInstance().setCookie(page, "stale=1");
		start(CommonFirstActivity.class, "url", "/mobile/index.html");
		assertEquals("community_id=9", cookieOf(page));

		Global.Cookie = "sid=global";
		start(CommonFirstActivity.class, "url", "/mobile/index.html");
		assertTrue(cookieOf(page).contains("sid=global"));

		UserInfos.getInstance().saveAccount("13800000000", "sid=account");
		start(CommonFirstActivity.class, "url", "/mobile/index.html");
		assertTrue(cookieOf(page).contains("sid=account"));
	}

	@Test
	public void aRefreshReloadsTheOpenPagesOnceOnResume() {
		CommonSecondActivity page = start(CommonSecondActivity.class, "url", "/mobile/cart.html",
				"before_url", "/mobile/");
		MessageActivity message = start(MessageActivity.class, "url", "/mobile/message.html");
		web(page).loadUrl("about:blank");
		web(message).loadUrl("about:blank");
		resume(page);
		assertEquals("about:blank", shadowWeb(page).getLastLoadedUrl());

		Global.SHOPCART_REFRESH = true;
		Global.Cookie = "sid=fresh";
		UserInfos.getInstance().saveAccount("13800000000", "sid=fresh");
		resume(page);
		assertFalse(Global.SHOPCART_REFRESH);
		assertEquals("http://www.shopsite.example/mobile/cart.html", shadowWeb(page).getLastLoadedUrl());
		assertEquals("sid=fresh", cookieOf("http://www.shopsite.example/mobile/cart.html"));
		resume(message);
		assertEquals("about:blank", shadowWeb(message).getLastLoadedUrl());
	}

	@Test
	public void theLauncherShowsHomeThenTheMemberCentreAfterAPayment() throws Exception {
		MainActivity home = start(MainActivity.class);
		assertEquals("http://www.portal.example/mobile/", shadowWeb(home).getLastLoadedUrl());

		setWalletPaid(true);
		CommonFirstActivity order = start(CommonFirstActivity.class, "url", "/mobile/order.html");
		js(order, "go_pay", "1001", "35.50", "http://www.portal.example/mcenter/", "weixin");
		assertEquals("mcenter", Global.tag);
		Activity centre = follow(order);
		assertTrue(centre instanceof MainActivity);
		assertEquals("http://www.portal.example/mcenter/", shadowWeb(centre).getLastLoadedUrl());
		assertTrue(order.isFinishing());
	}
}
