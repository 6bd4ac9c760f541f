/*
 * Shows an order's number and amount and collects the balance-payment password. Confirm passes
 * non-empty input to the caller's OnInputListener, then closes the dialog.
 */
package com.brivevel.baocms.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevel.baocms.R;
import com.brivevel.baocms.utils.Utils;

/* asks the balance-payment password of an order */
public class PayBalanceDialog extends Dialog {

	/**
	 * Receives the password unhashed, exactly as typed, just before the dialog closes.
	 */
	public interface OnInputListener {
		void input(String password);
	}

	public PayBalanceDialog(Context context, String orderId, String money,
			final OnInputListener listener) {
		super(context);
		setContentView(R.layout.dialog_pay_balance);
		((TextView) findViewById(R.id.pay_order_num)).setText(context
				.getString(R.string.order_num) + orderId);
		((TextView) findViewById(R.id.pay_money)).setText(context
				.getString(R.string.total_price) + "¥" + money);
		final EditText passwordEt = findViewById(R.id.pay_password);
		findViewById(R.id.pay_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String password = passwordEt.getText().toString();
						// An empty password only toasts and keeps the dialog open. listener is
						// called without a null check, so it must be given.
						if (Utils.isEmpty(password)) {
							Toast.makeText(getContext(), R.string.pay_password_empty,
									Toast.LENGTH_SHORT).show();
						} else {
							listener.input(password);
							dismiss();
						}
					}
				});
	}
}
