/*
 * Runs one payment through PaymentService and reports the result. A refusal toasts and calls back
 * false, and a paid Alipay order calls back true. A paid WeChat order answers through RefreshEvent
 * instead of the listener.
 */
package com.brivevel.baocms.utils;

import android.app.Activity;
import android.widget.Toast;

import com.brivevel.baocms.R;
import com.brivevel.baocms.model.LoadEvent;
import com.brivevel.baocms.model.RefreshEvent;

import de.greenrobot.event.EventBus;
import standin.PaymentService;

/* pays an order (type 1 Alipay, 2 WeChat) or a recharge (3 Alipay, 4 WeChat) */
public class BaoCmsPay {

	public interface OnPayListener {
		void onFinish(boolean success);
	}

	private final Activity activity;
	private final OnPayListener listener;

	public BaoCmsPay(Activity activity, OnPayListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void pay(String ids, float money, String from, int type) {
		// Types 2 and 4 go to WeChat. Every other value, not just 1 and 3, goes to Alipay.
		boolean wechat = type == 2 || type == 4;
		boolean paid = PaymentService.pay(wechat ? PaymentService.WECHAT
				: PaymentService.ALIPAY, ids, money, from);
		// Posted before any outcome is handled, so loading dialogs close whatever the result.
		EventBus.getDefault().post(new LoadEvent());
		if (!paid) {
			Toast.makeText(activity, R.string.pay_not_done, Toast.LENGTH_SHORT).show();
			listener.onFinish(false);
		} else if (wechat) {
			/* the wallet's result screen reports back through RefreshEvent */
			EventBus.getDefault().post(new RefreshEvent());
		} else {
			listener.onFinish(true);
		}
	}
}
