/*
 * Creates one BaoCmsPay on the first pay call and forwards every later call to it; listeners
 * passed on later calls are ignored.
 */
package com.brivevel.baocms.activity;

import com.brivevel.baocms.utils.BaoCmsPay;

public class PayActivity extends BaseActivity {
	
	private BaoCmsPay pay;

	public void pay(final String ids, final float money,final String from,final int type,BaoCmsPay.OnPayListener l) {
		if (pay == null)
			pay = new BaoCmsPay(this, l);

		pay.pay(ids, money,from,type);
	}
}
