/*
 * Robolectric tests of how the web screens route the links and bridge calls their pages make. A
 * HtmlcallJava call either opens the next screen of a chain, passing url and before_url, or
 * finishes the current one. The WebViewClient decides whether a URL loads in place, dials, or
 * leaves for WebActivity or an outside app. Each test starts screens through the AppTest helpers,
 * drives the page's clients or bridge directly, and then checks the next started intent, the last
 * loaded URL and shared Global flags. Tests that loop over pageScreens() make every listed screen
 * meet the same rules.
 */
package com.brivevel.baocms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.brivevel.baocms.activity.CommonFirstActivity;
import com.brivevel.baocms.activity.CommonSecondActivity;
import com.brivevel.baocms.activity.CommonThirdActivity;
import com.brivevel.baocms.activity.CommunityActivity;
import com.brivevel.baocms.activity.CommunityDeatailActivity;
import com.brivevel.baocms.activity.ShareActivity;
import com.brivevel.baocms.activity.WebActivity;
import com.brivevel.baocms.model.UserInfos;
import com.brivevel.baocms.utils.Global;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class LinksTest extends AppTest {

	@Test
	public void aLinkOpensTheNextPageWithWhereItCameFrom() throws Exception {
		// The relative url extra is loaded on this screen's own site. With no before_url given,
		// the screen's own full address becomes what the next screen receives as before_url.
		CommonFirstActivity first = start(CommonFirstActivity.class, "url", "/mobile/index.html");
		// With "undefined" as the second argument the call acts as a plain link and opens a new
		// screen.
		js(first, "HtmlcallJava", "/mobile/shop/list.html", "undefined");
		Activity next = follow(first);
		assertTrue(next instanceof CommonSecondActivity);
		assertEquals("/mobile/shop/list.html", next.getIntent().getStringExtra("url"));
		// The next screen keeps the relative url but loads it on its own host, which in this
		// package differs from the first screen's host.
		assertEquals("http://www.portal.example/mobile/index.html",
				next.getIntent().getStringExtra("before_url"));
		assertEquals("http://www.shopsite.example/mobile/shop/list.html", shadowWeb(next).getLastLoadedUrl());
		// Opening the next page does not finish the caller.
		assertFalse(first.isFinishing());

		// the other packages chain their pages the same way
		Activity third = start(com.talderel.baocms.activity.CommonThirdActivity.class, "url",
				"/mobile/a.html", "before_url", "/mobile/");
		js(third, "HtmlcallJava", "/mobile/b.html", "undefined");
		Activity fourth = follow(third);
		// In this package the third screen is followed by CommonSixActivity, so each package has
		// its own chain order.
		assertTrue(fourth instanceof com.talderel.baocms.activity.CommonSixActivity);
		assertEquals("http://www.webshop.example/mobile/b.html", shadowWeb(fourth).getLastLoadedUrl());
	}

	@Test
	public void theCameFromLinkTheBackMarkerOrAClosingFlagCloseTheScreen() throws Exception {
		CommonSecondActivity second = start(CommonSecondActivity.class, "url", "/mobile/b.html",
				"before_url", "/mobile/a.html");
		// The link equals this screen's before_url, so the screen finishes instead of starting
		// anything and goes back to the page it came from.
		js(second, "HtmlcallJava", "/mobile/a.html", "undefined");
		assertTrue(second.isFinishing());
		assertNull(shadowOf(second).getNextStartedActivity());

		String back = "javascript:history.back(-1);";
		CommonFirstActivity first = start(CommonFirstActivity.class, "url", "/mobile/a.html");
		// The history.back marker, passed as both link and flag, also only finishes the screen,
		// even on a first screen that has no before_url.
		js(first, "HtmlcallJava", back, back);
		assertTrue(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());

		CommonThirdActivity third = start(CommonThirdActivity.class, "url", "/mobile/c.html",
				"before_url", "/mobile/b.html");
		// A flag equal to the link closes the screen and sets Global.SHOPCART_REFRESH, which
		// resumed pages consume to reload.
		js(third, "HtmlcallJava", "/mobile/cart.html", "/mobile/cart.html");
		assertTrue(third.isFinishing());
		assertTrue(Global.SHOPCART_REFRESH);

		// Reset first, so the assertion below proves that this screen set the flag itself.
		Global.SHOPCART_REFRESH = false;
		Activity nine = startPage(com.bradaro.baocms.activity.CommonNineActivity.class);
		// The bridge of this screen answers only while the current page is on the site's host, so
		// a page start on that host is reported before the call.
		shadowWeb(nine).getWebViewClient().onPageStarted(web(nine), "http://www.shop.example/mobile/a.html", null);
		js(nine, "HtmlcallJava", "/mobile/cart.html", "/mobile/cart.html");
		assertTrue(nine.isFinishing());
		assertTrue(Global.SHOPCART_REFRESH);
	}

	@Test
	public void everyChainPageHandsOnWhereItCameFrom() throws Exception {
		for (Class<? extends Activity> screen : pageScreens()) {
			Activity page = startPage(screen);
			String site = shadowWeb(page).getLastLoadedUrl();
			// Reports a page start at the screen's own loaded address, so the site check on the
			// bridge passes before the call.
			shadowWeb(page).getWebViewClient().onPageStarted(web(page), site, null);
			js(page, "HtmlcallJava", "/mobile/b.html", "undefined");
			Intent next = shadowOf(page).getNextStartedActivity();
			// For screens without a before_url field, the loop only requires that the call does
			// not throw.
			if (hasField(screen, "before_url")) {
				assertEquals(screen.getName(), "/mobile/b.html", next.getStringExtra("url"));
				assertNotNull(screen.getName(), next.getStringExtra("before_url"));
			}
		}
	}

	/**
	 * Walks up the superclass chain, so a before_url field declared in a shared base class also
	 * counts. Fields of any visibility match, and the method returns false once it passes Object.
	 */
	private static boolean hasField(Class<?> screen, String name) {
		for (Class<?> c = screen; c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Field field : c.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void theBridgeAnswersOnlyTheSitesOwnPages() throws Exception {
		Activity four = start(com.bradaro.baocms.activity.CommonFourActivity.class, "url",
				"/mobile/a.html", "before_url", "/mobile/");
		WebViewClient client = shadowWeb(four).getWebViewClient();
		// While the current page is on another host, the bridge ignores the call and nothing is
		// started.
		client.onPageStarted(web(four), "http://evil.example/page.html", null);
		js(four, "HtmlcallJava", "/mobile/b.html", "undefined");
		assertNull(shadowOf(four).getNextStartedActivity());

		// Same client instance, so the check follows the latest page start: back on the site's
		// host, the same call opens the next screen.
		client.onPageStarted(web(four), "http://www.shop.example/mobile/a.html", null);
		js(four, "HtmlcallJava", "/mobile/b.html", "undefined");
		Activity five = follow(four);
		assertTrue(five instanceof com.bradaro.baocms.activity.CommonSixActivity);
		assertEquals("http://www.shop.example/mobile/b.html", shadowWeb(five).getLastLoadedUrl());
	}

	@Test
	public void sharingAPageOpensTheSystemShareSheet() throws Exception {
		CommonFirstActivity page = start(CommonFirstActivity.class, "url", "/mobile/goods/1.html");
		// The subject comes from the received title and the text from getContent, so both must
		// reach the screen before web_share is clicked.
		shadowWeb(page).getWebChromeClient().onReceivedTitle(web(page), "好货");
		js(page, "getContent", "今日特价");
		click(page, R.id.web_share);
		Activity share = follow(page);
		assertTrue(share instanceof ShareActivity);
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("好货", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the page text, a space, then the page's full address.
		assertEquals("今日特价 http://www.portal.example/mobile/goods/1.html",
				send.getStringExtra(Intent.EXTRA_TEXT));
		// ShareActivity finishes as soon as it has fired the chooser.
		assertTrue(share.isFinishing());
	}

	@Test
	public void telLinksDialWhenAllowedAndForeignLinksLeaveTheApp() throws Exception {
		CommonFirstActivity page = start(CommonFirstActivity.class, "url", "/mobile/shop/1.html");
		WebViewClient client = shadowWeb(page).getWebViewClient();
		client.shouldOverrideUrlLoading(web(page), "tel:10086");
		// Without CALL_PHONE granted, a tel: link starts nothing. Once it is granted, it starts
		// ACTION_DIAL with the same tel: URI.
		assertNull(shadowOf(page).getNextStartedActivity());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		client.shouldOverrideUrlLoading(web(page), "tel:10086");
		Intent call = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:10086", call.getDataString());

		// A link to another host opens WebActivity with the full address, and that screen's
		// web_back button finishes it.
		client.shouldOverrideUrlLoading(web(page), "http://other.example/news.html");
		Activity other = follow(page);
		assertTrue(other instanceof WebActivity);
		assertEquals("http://other.example/news.html", shadowWeb(other).getLastLoadedUrl());
		click(other, R.id.web_back);
		assertTrue(other.isFinishing());
		client.shouldOverrideUrlLoading(web(page), "http://map.baidu.com/?q=1");
		// A link with a query string also goes out with its URL unchanged as the url extra.
		assertEquals("http://map.baidu.com/?q=1", follow(page).getIntent().getStringExtra("url"));
		// A link on the screen's own host loads in place and starts no activity.
		client.shouldOverrideUrlLoading(web(page), "http://www.portal.example/mobile/shop/2.html");
		assertEquals("http://www.portal.example/mobile/shop/2.html", shadowWeb(page).getLastLoadedUrl());
		assertNull(shadowOf(page).getNextStartedActivity());

		// EleActivity builds its address from the shop_id extra and sends off-site links to an
		// outside app with ACTION_VIEW rather than to WebActivity.
		Activity ele = start(com.valvovel.baocms.activity.EleActivity.class, "shop_id", "12");
		assertEquals("http://www.mall.example/mobile/ele/shop/shop_id/12.html", shadowWeb(ele).getLastLoadedUrl());
		shadowWeb(ele).getWebViewClient().shouldOverrideUrlLoading(web(ele), "https://pay.example/x");
		Intent view = shadowOf(ele).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://pay.example/x", view.getDataString());
	}

	@Test
	public void everyPageDialsTelLinksAndKeepsOtherSitesOffItsBridge() throws Exception {
		// Granted once, up front, so every screen's tel: link dials.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		String other = "http://other.example/x.html";
		for (Class<? extends Activity> screen : pageScreens()) {
			Activity page = startPage(screen);
			String site = shadowWeb(page).getLastLoadedUrl();
			WebViewClient client = shadowWeb(page).getWebViewClient();
			client.shouldOverrideUrlLoading(web(page), "tel:10086");
			Intent dial = shadowOf(page).getNextStartedActivity();
			assertEquals(screen.getName(), Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:10086", dial.getDataString());

			client.shouldOverrideUrlLoading(web(page), other);
			// An off-site link must leave the loaded URL unchanged.
			assertEquals(screen.getName(), site, shadowWeb(page).getLastLoadedUrl());
			Intent away = shadowOf(page).getNextStartedActivity();
			// It must start either an intent with no component whose data is the link, or
			// WebActivity with the link as the url extra.
			assertEquals(screen.getName(), other, away.getComponent() == null ? away.getDataString()
					: away.getStringExtra("url"));
			assertTrue(away.getComponent() == null || away.getComponent().getClassName().equals(
					WebActivity.class.getName()));

			String own = "http://" + Uri.parse(site).getHost() + "/mobile/b.html";
			client.shouldOverrideUrlLoading(web(page), own);
			assertEquals(screen.getName(), own, shadowWeb(page).getLastLoadedUrl());
		}
	}

	@Test
	public void aPickedImageReachesThePagesFileField() throws Exception {
		CommonFirstActivity page = start(CommonFirstActivity.class, "url", "/mcenter/info.html");
		List<Uri[]> received = new ArrayList<>();
		Uri image = Uri.parse("content://media/external/images/1");
		// Two rounds: an image returned with RESULT_OK, then a cancel with null data.
		for (Intent data : new Intent[] { new Intent().setData(image), null }) {
			// Passes received::add as the ValueCallback, so the list gets one entry per answer and
			// the second round proves a cancel still answers.
			shadowWeb(page).getWebChromeClient().onShowFileChooser(web(page), received::add, null);
			IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
			Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("image/*", pick.getType());
			shadowOf(page).receiveResult(chooser.intent, data == null ? Activity.RESULT_CANCELED
					: Activity.RESULT_OK, data);
		}
		assertArrayEquals(new Uri[] { image }, received.get(0));
		// A cancelled pick must deliver an empty array, not nothing.
		assertArrayEquals(new Uri[0], received.get(1));
	}

	@Test
	public void theCommunityScreenChangesCommunityAndOpensItsDetail() throws Exception {
		// The saved account cookie carries community_id=5, and the screen must sync it to the
		// site.
		UserInfos.getInstance().saveAccount("13800000000", "sid=s1; community_id=5");
		CommunityActivity community = start(CommunityActivity.class, "url", "/mobile/community/index.html");
		assertTrue(cookieOf("http://www.portal.example/mobile/community/detail/community_id/5.html")
				.contains("community_id=5"));
		// web_change stays hidden until a title arrives and is shown after it. Clicking it loads
		// the change-community page and hides it again.
		assertEquals(View.GONE, community.findViewById(R.id.web_change).getVisibility());
		shadowWeb(community).getWebChromeClient().onReceivedTitle(web(community), "我的小区");
		assertEquals(View.VISIBLE, community.findViewById(R.id.web_change).getVisibility());
		click(community, R.id.web_change);
		assertEquals("http://www.portal.example/mobile/community/index/change/1.html",
				shadowWeb(community).getLastLoadedUrl());
		assertEquals(View.GONE, community.findViewById(R.id.web_change).getVisibility());
		// With a community set, a news link opens an ordinary CommonFirstActivity.
		js(community, "HtmlcallJava", "/mobile/news/3.html", "undefined");
		assertTrue(follow(community) instanceof CommonFirstActivity);

		// With no community_id in the account cookie, a detail link opens CommunityDeatailActivity
		// loaded on the portal host.
		UserInfos.getInstance().saveAccount("13800000000", "sid=s1");
		CommunityActivity noCommunity = start(CommunityActivity.class, "url", "/mobile/community/index.html");
		js(noCommunity, "HtmlcallJava", "/mobile/community/detail/community_id/5.html", "undefined");
		Activity detail = follow(noCommunity);
		assertTrue(detail instanceof CommunityDeatailActivity);
		assertEquals("http://www.portal.example/mobile/community/detail/community_id/5.html",
				shadowWeb(detail).getLastLoadedUrl());
	}

	@Test
	public void theExpressPagesPublishButtonOpensTheCreatePage() throws Exception {
		CommonFirstActivity express = start(CommonFirstActivity.class, "url", "/mcenter/express/index.html");
		assertEquals("http://www.portal.example/mcenter/express/index.html",
				shadowWeb(express).getLastLoadedUrl());
		// Only the express index page shows web_fabu.
		assertEquals(View.VISIBLE, express.findViewById(R.id.web_fabu).getVisibility());
		click(express, R.id.web_right);
		Activity create = follow(express);
		assertTrue(create instanceof CommonSecondActivity);
		// The create page opens as a second screen: its before_url is the relative express
		// address, and it loads on the second screen's host.
		assertEquals("/mcenter/express/index.html", create.getIntent().getStringExtra("before_url"));
		assertEquals("http://www.shopsite.example/mcenter/express/create.html",
				shadowWeb(create).getLastLoadedUrl());

		CommonFirstActivity other = start(CommonFirstActivity.class, "url", "/mobile/index.html");
		// Any other page keeps web_fabu gone.
		assertEquals(View.GONE, other.findViewById(R.id.web_fabu).getVisibility());
	}

	@Test
	public void theLocationCookiesTheSiteSetsServePagesOpenedLater() throws Exception {
		CommonFirstActivity page = start(CommonFirstActivity.class, "url", "/mobile/index.html");
		String url = "http://www.portal.example/mobile/index.html";
		CookieManager.getInstance().setCookie(url, "community_id=7");
		CookieManager.getInstance().setCookie(url, "ele=e1");
		// onPageFinished copies the site's community_id and ele cookies into
		// Global.Dingwei_Cookie, joined by ";" with no space.
		shadowWeb(page).getWebViewClient().onPageFinished(web(page), url);
		assertEquals("community_id=7;ele=e1", Global.Dingwei_Cookie);

		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().setCookie(url, "community_id=8");
		shadowWeb(page).getWebViewClient().onPageFinished(web(page), url);
		// ele is now absent from the store yet keeps e1, while community_id takes the new value,
		// so a key missing from the cookies keeps its last value.
		assertEquals("community_id=8;ele=e1", Global.Dingwei_Cookie);

		CookieManager.getInstance().removeAllCookies(null);
		// With the store empty, a screen of another package writes both saved values onto its own
		// host.
		start(com.zalvonix.baocms.activity.CommonFirstActivity.class, "url", "/mobile/ele.html");
		assertEquals("community_id=8; ele=e1", cookieOf("http://shop.example/mobile/ele.html"));
	}
}
