/*
 * Robolectric tests that every web screen loads its page on its package's host, carries the app's
 * user agent and cookies, handles the back key, and reloads on resume when asked. Cookies come
 * from Utils.setBaocmsCookis, Global.Cookie and the saved UserInfos account. The tests clear the
 * WebView CookieManager before a screen starts, so each check sees only what that screen synced.
 * Global.SHOPCART_REFRESH is the shared flag a resume consumes to reload its page.
 */
package com.brivevel.baocms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.brivevel.baocms.activity.CommonFirstActivity;
import com.brivevel.baocms.activity.CommonSecondActivity;
import com.brivevel.baocms.activity.MainActivity;
import com.brivevel.baocms.activity.MessageActivity;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.Global;
import com.brivevel.baocms.utils.Utils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ScreensTest extends AppTest {

	@Test
	public void aScreenOfEachPackageShowsItsPage() {
		// Sets the location cookie values once; each screen must write them onto its own host.
		Utils.setBaocmsCookis("community_id=9", "ele=e1", false, false);
		// Pairs each package's first screen with the host it must load relative urls on.
		Object[][] screens = {
				{ CommonFirstActivity.class, "http://www.portal.example" },
				{ com.bradaro.baocms.activity.CommonFirstActivity.class, "http://www.shop.example" },
				{ com.talderel.baocms.activity.CommonFirstActivity.class, "http://www.webshop.example" },
				{ com.valvovel.baocms.activity.CommonFirstActivity.class, "http://www.mall.example" },
				{ com.talmetia.baocms.activity.CommonFirstActivity.class, "http://www.shop.example" },
				{ com.meldarex.baocms.activity.CommonFirstActivity.class, "http://www.lifeshop.example" },
				{ com.zalvonix.baocms.activity.CommonFirstActivity.class, "http://shop.example" } };
		for (Object[] screen : screens) {
			// Cleared per screen, so the cookie read back is the one this screen set.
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
		// A cookie from an earlier visit is replaced rather than merged, so only the location
		// cookie remains.
		CookieManager.getInstance().setCookie(page, "stale=1");
		start(CommonFirstActivity.class, "url", "/mobile/index.html");
		assertEquals("community_id=9", cookieOf(page));

		// With no account saved, Global.Cookie's sid is synced; once an account is saved, the
		// account's sid is synced.
		Global.Cookie = "sid=global";
		start(CommonFirstActivity.class, "url", "/mobile/index.html");
		assertTrue(cookieOf(page).contains("sid=global"));

		UserInfos.getInstance().saveAccount("13800000000", "sid=account");
		start(CommonFirstActivity.class, "url", "/mobile/index.html");
		assertTrue(cookieOf(page).contains("sid=account"));
	}

	@Test
	public void everyPageGoesBackOnePageAPressAndNeverReadsTheCacheFirst() {
		for (Class<? extends Activity> screen : pageScreens()) {
			Activity page = startPage(screen);
			shadowWeb(page).setCanGoBack(true);
			// The key listener is read through View's internal mListenerInfo field.
			View.OnKeyListener keys = ReflectionHelpers.getField(
					ReflectionHelpers.getField(web(page), "mListenerInfo"), "mOnKeyListener");
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) { // one press
				keys.onKey(web(page), KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK));
			}
			// A down event and an up event make one press, and together they must give exactly one
			// goBack.
			assertEquals(screen.getName(), 1, shadowWeb(page).getGoBackInvocations());
			if (screen != MessageActivity.class) { // the message page alone reads from the cache first
				assertNotEquals(screen.getName(), WebSettings.LOAD_CACHE_ELSE_NETWORK,
						web(page).getSettings().getCacheMode());
			}
		}
	}

	@Test
	public void theSessionPagesSyncTheAccountOrTheGuestCookieOnOpeningAndOnResume() {
		// Space-padded names, so contains(" " + name + " ") matches whole names only:
		// brivevel.Community does not match brivevel.CommunityDeatail.
		String sessionPages = " bradaro.CommonThird bradaro.Community bradaro.CommunityDeatail brivevel.CommonFirst"
				+ " brivevel.CommonSecond brivevel.CommonThird brivevel.Community brivevel.Message brivevel.PanicBuy"
				+ " meldarex.CommonFirst meldarex.CommonSecond meldarex.CommonThird meldarex.Community"
				+ " meldarex.CommunityDeatail talderel.CommonThird talderel.Community talderel.CommunityDeatail"
				+ " talmetia.CommonFirst talmetia.CommonSecond talmetia.CommonThird talmetia.Community"
				+ " talmetia.CommunityDeatail valvovel.CommonThird valvovel.Community valvovel.CommunityDeatail"
				+ " zalvonix.CommonFirst zalvonix.CommonThird zalvonix.Community zalvonix.CommunityDeatail ";
		Utils.setBaocmsCookis("community_id=9", null, false, false);
		// The guest round runs before any account is saved; the account round then saves one.
		for (String who : new String[] { "sid=guest", "sid=account" }) { // nobody is logged in at first
			Global.Cookie = who;
			if (who.equals("sid=account")) {
				UserInfos.getInstance().saveAccount("13800000000", who);
			}
			for (Class<? extends Activity> screen : pageScreens()) {
				// Shortens e.g. com.bradaro.baocms.activity.CommunityActivity to
				// bradaro.Community.
				String name = screen.getName().replaceAll("com\\.(\\w+)\\.baocms\\.activity\\.(\\w+)Activity", "$1.$2");
				if (!sessionPages.contains(" " + name + " ")) {
					continue;
				}
				CookieManager.getInstance().removeAllCookies(null);
				Activity page = startPage(screen);
				String site = shadowWeb(page).getLastLoadedUrl();
				// String.valueOf turns a missing cookie into "null", so the check fails with a
				// message instead of throwing.
				assertTrue(name + " " + who, String.valueOf(cookieOf(site)).contains(who));

				if (who.equals("sid=account") || !name.endsWith("CommonFirst")) { // a guest's first page keeps its cookie
					CookieManager.getInstance().removeAllCookies(null);
					// With the cookies cleared and the refresh flag set, a resume must reload the
					// same address and sync the cookie again.
					Global.SHOPCART_REFRESH = true;
					resume(page);
					assertEquals(name, site, shadowWeb(page).getLastLoadedUrl());
					assertTrue(name + " " + who, String.valueOf(cookieOf(site)).contains(who));
				}
			}
		}
	}

	@Test
	public void aRefreshReloadsTheOpenPagesOnceOnResume() {
		CommonSecondActivity page = start(CommonSecondActivity.class, "url", "/mobile/cart.html",
				"before_url", "/mobile/");
		MessageActivity message = start(MessageActivity.class, "url", "/mobile/message.html");
		// Pages pointed at about:blank reveal whether a resume reloads; without the flag, nothing
		// does.
		web(page).loadUrl("about:blank");
		web(message).loadUrl("about:blank");
		resume(page);
		assertEquals("about:blank", shadowWeb(page).getLastLoadedUrl());

		Global.SHOPCART_REFRESH = true;
		Global.Cookie = "sid=fresh";
		UserInfos.getInstance().saveAccount("13800000000", "sid=fresh");
		resume(page);
		// One resume reloads the cart page with the account cookie and clears the flag, so the
		// message page's later resume sees no flag and keeps about:blank.
		assertFalse(Global.SHOPCART_REFRESH);
		assertEquals("http://www.shopsite.example/mobile/cart.html", shadowWeb(page).getLastLoadedUrl());
		assertEquals("sid=fresh", cookieOf("http://www.shopsite.example/mobile/cart.html"));
		resume(message);
		assertEquals("about:blank", shadowWeb(message).getLastLoadedUrl());
	}

	@Test
	public void theLauncherShowsHomeThenTheMemberCentreAfterAPayment() throws Exception {
		MainActivity home = start(MainActivity.class);
		// The launcher loads the portal's /mobile/ home.
		assertEquals("http://www.portal.example/mobile/", shadowWeb(home).getLastLoadedUrl());

		setWalletPaid(true);
		CommonFirstActivity order = start(CommonFirstActivity.class, "url", "/mobile/order.html");
		// A paid weixin payment whose order URL is the member centre sets Global.tag, reopens
		// MainActivity on that URL and finishes the order page.
		js(order, "go_pay", "1001", "35.50", "http://www.portal.example/mcenter/", "weixin");
		assertEquals("mcenter", Global.tag);
		Activity centre = follow(order);
		assertTrue(centre instanceof MainActivity);
		assertEquals("http://www.portal.example/mcenter/", shadowWeb(centre).getLastLoadedUrl());
		assertTrue(order.isFinishing());
	}
}
