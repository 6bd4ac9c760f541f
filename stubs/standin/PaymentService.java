/*
 * Stand-in for the Alipay and WeChat payment services, which are not rebuilt here.
 * It takes what the app hands a wallet (the order ids, the amount and what is paid for)
 * and always answers unpaid: nothing is charged. Nothing in the app switches it to paid;
 * only test code does, to follow the app's paid path.
 */
package standin;

public final class PaymentService {
	public static final String ALIPAY = "alipay";
	public static final String WECHAT = "wechat";

	private static boolean paid;

	private PaymentService() {
	}

	/* the wallet's answer for one payment: true when it went through */
	public static boolean pay(String service, String ids, float money, String from) {
		System.out.println("[payment stand-in] " + service + " " + ids + " ¥" + money
				+ " (" + from + "): " + (paid ? "paid" : "unpaid"));
		return paid;
	}
}
