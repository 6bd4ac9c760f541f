/*
 * Robolectric tests of paying an order from a web page or from OrderPayActivity. The page's go_pay
 * call passes order id, amount, order page URL and a way. alipay and weixin end at once, as paid
 * or unpaid according to setWalletPaid, while money opens PayBalanceDialog, whose confirm asks the
 * balance API and toasts on refusal. A paid order finishes the caller and opens the order page.
 * Balance payments need register and login first, and later steps in a test rely on the order
 * state earlier steps leave.
 */
package com.brivevel.baocms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivevel.baocms.activity.CommonFirstActivity;
import com.brivevel.baocms.activity.CommonSecondActivity;
import com.brivevel.baocms.activity.MainActivity;
import com.brivevel.baocms.activity.OrderPayActivity;
import com.brivevel.baocms.dialog.PayBalanceDialog;
import com.brivevel.baocms.utils.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends AppTest {
	/**
	 * Order page URL handed to go_pay; a successful payment must load exactly this address.
	 */
	private static final String ORDER_PAGE = "http://www.portal.example/mcenter/order/detail.html";

	/**
	 * Opens a cart page and fires go_pay; the returned page is the one expected to finish on
	 * success.
	 */
	private CommonFirstActivity goPay(String order, String money, String way) throws Exception {
		CommonFirstActivity page = start(CommonFirstActivity.class, "url", "/mobile/cart.html");
		js(page, "go_pay", order, money, ORDER_PAGE, way);
		return page;
	}

	/* types the password into the balance dialog and confirms */
	private static void confirmBalance(String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PayBalanceDialog);
		((TextView) dialog.findViewById(R.id.pay_password)).setText(password);
		// Cleared just before the click, so the toast read afterwards belongs to this confirm.
		ShadowToast.reset();
		dialog.findViewById(R.id.pay_confirm).performClick();
	}

	/* the toast a balance payment ends in */
	private static String payBalance(String password) throws Exception {
		confirmBalance(password);
		// An empty password's toast is there as soon as confirm is clicked. Any other password's
		// toast follows the asynchronous API answer, so awaitToast waits for it.
		return password.isEmpty() ? ShadowToast.getTextOfLatestToast() : awaitToast();
	}

	/* a balance payment that goes through: page closes for the order page */
	private static void payBalanceAndAwaitPage(Activity page, String password) throws Exception {
		confirmBalance(password);
		// The page finishing is the sign that the API accepted the payment.
		await(page::isFinishing);
	}

	private static int radio(Activity screen, int id) {
		// The resource id the ImageView's drawable was created from, e.g. R.mipmap.radio_checked
		// for the chosen way.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void unpaidWalletPaymentsCloseTheLoadingDialogAndStay() throws Exception {
		for (String way : new String[] { "alipay", "weixin" }) {
			CommonFirstActivity page = goPay("1001", "35.50", way);
			// The loading dialog must be dismissed even when the payment is unfinished.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(page).getNextStartedActivity());
			assertFalse(page.isFinishing());
		}
	}

	@Test
	public void paidWalletPaymentsOpenTheOrderPage() throws Exception {
		setWalletPaid(true);
		for (String way : new String[] { "alipay", "weixin" }) {
			CommonFirstActivity page = goPay("1001", "35.50", way);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			Activity order = follow(page);
			assertTrue(order instanceof CommonSecondActivity);
			assertEquals(ORDER_PAGE, shadowWeb(order).getLastLoadedUrl());
			assertTrue(page.isFinishing());
		}
	}

	@Test
	public void aBalancePaymentWithTheRightPasswordOpensTheOrderPage() throws Exception {
		// Both steps are needed: a registered account that is not logged in is refused, as the
		// next test shows.
		register("13900000001", "pay1");
		login("13900000001", "pay1");
		CommonFirstActivity page = goPay("1001", "35.50", "money");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("订单号：1001", ((TextView) dialog.findViewById(R.id.pay_order_num)).getText().toString());
		payBalanceAndAwaitPage(page, "pay1");
		Activity order = follow(page);
		assertTrue(order instanceof CommonSecondActivity);
		assertEquals(ORDER_PAGE, shadowWeb(order).getLastLoadedUrl());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theBalancePaymentsRefusalsToastAndStay() throws Exception {
		register("13900000002", "pay2");
		goPay("1001", "35.50", "money");
		assertEquals("请输入支付密码", payBalance(""));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Registered but not logged in, so even the right password fails.
		assertEquals("余额支付失败！", payBalance("pay2")); // not logged in

		login("13900000002", "pay2");
		// Every refusal ends in the same toast, whatever its cause.
		assertEquals("余额支付失败！", payBalanceOf("1001", "wrong"));
		assertEquals("余额支付失败！", payBalanceOf("1003", "pay2")); // 260.00 over the balance
		// Really pays order 1001, so the next attempt on it is refused as already paid.
		payBalanceAndAwaitPage(goPay("1001", "35.50", "money"), "pay2");
		assertEquals("余额支付失败！", payBalanceOf("1001", "pay2")); // paid already
		Global.API_URL = "http://127.0.0.1:1"; // the API cannot be reached
		assertEquals("余额支付失败！", payBalanceOf("1002", "pay2"));
	}

	private String payBalanceOf(String order, String password) throws Exception {
		// The server's pay takes the amount from its own order table, so the 0 passed here has no
		// effect. Every failing route must leave the page open.
		CommonFirstActivity page = goPay(order, "0", "money");
		String toast = payBalance(password);
		assertFalse(page.isFinishing());
		return toast;
	}

	@Test
	public void theOrderPayScreenFollowsTheChosenWayAndHidesBalanceForRecharges() {
		OrderPayActivity pay = start(OrderPayActivity.class, "order_id", "1001", "mustMoney", "35.50",
				"orderDetailUrl", ORDER_PAGE, "type", "goods");
		assertEquals("1001", text(pay, R.id.tv_order_num));
		assertEquals("¥35.50", text(pay, R.id.totalprice_tv));
		assertEquals(View.VISIBLE, pay.findViewById(R.id.money_pay_layout).getVisibility());
		click(pay, R.id.wechat_pay_layout);
		// Choosing a way checks its radio image and unchecks the previous one.
		assertEquals(R.mipmap.radio_unchecked, radio(pay, R.id.alipay_iv));
		assertEquals(R.mipmap.radio_checked, radio(pay, R.id.wechatpay_img));
		click(pay, R.id.money_pay_layout);
		assertEquals(R.mipmap.radio_unchecked, radio(pay, R.id.wechatpay_img));
		assertEquals(R.mipmap.radio_checked, radio(pay, R.id.moneypay_img));

		// For the recharge types money and gold, the balance option is hidden.
		for (String recharge : new String[] { "money", "gold" }) {
			OrderPayActivity top = start(OrderPayActivity.class, "order_id", "r1", "mustMoney", "50",
					"orderDetailUrl", ORDER_PAGE, "type", recharge);
			assertEquals(View.GONE, top.findViewById(R.id.money_pay_layout).getVisibility());
		}
	}

	@Test
	public void theOrderPayScreenPaysWithAlipayOrTheBalance() throws Exception {
		OrderPayActivity pay = start(OrderPayActivity.class, "order_id", "1002", "mustMoney", "88.00",
				"orderDetailUrl", "http://www.mall.example/mcenter/", "type", "goods");
		click(pay, R.id.order_pay_btn);
		// With the wallet unpaid, the screen toasts and stays open.
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		setWalletPaid(true);
		click(pay, R.id.order_pay_btn);
		// Once paid with an /mcenter/ order URL, the screen opens MainActivity and sets Global.tag
		// to mcenter.
		assertTrue(follow(pay) instanceof MainActivity);
		assertEquals("mcenter", Global.tag);

		register("13900000003", "pay1");
		login("13900000003", "pay1");
		OrderPayActivity balance = start(OrderPayActivity.class, "order_id", "1001", "mustMoney", "35.50",
				"orderDetailUrl", ORDER_PAGE, "type", "goods");
		click(balance, R.id.money_pay_layout);
		click(balance, R.id.order_pay_btn);
		payBalanceAndAwaitPage(balance, "pay1");
		Activity order = follow(balance);
		// After a balance payment this screen opens the order page as a CommonFirstActivity,
		// whereas go_pay opens it as a CommonSecondActivity.
		assertTrue(order instanceof CommonFirstActivity);
		assertEquals(ORDER_PAGE, shadowWeb(order).getLastLoadedUrl());
	}
}
