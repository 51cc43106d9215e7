/*
 * Runs a payment through PaymentProvider off the UI thread and reports the outcome to a listener
 * on the UI thread. The listener must be set before performPay, which reads the listener, its
 * order ID and the amount immediately. Setter calls made later therefore do not affect a payment
 * already started.
 */
package com.cylalix.hosa.pay;

import android.app.Activity;

import payment.provider.PaymentProvider;

/**
 * 支付：订单交给支付服务，结果在UI线程回调
 */
public class Pay {
	private Activity activity;
	private PayResultListener payResultListener;
	private String payMoney;

	public Pay(Activity activity) {
		this.activity = activity;
	}

	public void setPayResultListener(PayResultListener payResultListener) {
		this.payResultListener = payResultListener;
	}

	public void setPayMoney(String payMoney) {
		this.payMoney = payMoney;
	}

	public void performPay() {
		final PayResultListener listener = payResultListener;
		final String orderID = listener.getOrderID();
		final String money = payMoney;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A fresh thread per payment keeps the provider call off the UI thread; its paid
				// flag and text are handed back through runOnUiThread.
				final PaymentProvider.Result result = PaymentProvider.pay(orderID, money);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.payResult(result.isPaid(), result.getText());
					}
				});
			}
		}).start();
	}

	public interface PayResultListener {
		void setOrderID(String orderID);

		String getOrderID();

		void payResult(boolean isSucceed, String payResultInfo);
	}
}
