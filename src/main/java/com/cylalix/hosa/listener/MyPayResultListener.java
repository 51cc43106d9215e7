/*
 * Delivers a payment result to the web page currently shown in an AnimationViewFlipper by calling
 * a JavaScript function on it. The flipper and the function name must be set before payResult
 * runs. The order ID is stored through the Pay listener interface and passed back with the result.
 */
package com.cylalix.hosa.listener;

import com.cylalix.hosa.pay.Pay;
import com.cylalix.hosa.view.AnimationViewFlipper;
import com.cylalix.hosa.view.WebPage;

public class MyPayResultListener implements Pay.PayResultListener {
	String orderID;
	String callBackMethodName;
	AnimationViewFlipper viewFlipper;
	
	public void setAnimationViewFlipper(AnimationViewFlipper viewFlipper) {
		this.viewFlipper = viewFlipper;
	}
	
	public void setCallBackMethodName(String callBackMethodName) {
		this.callBackMethodName = callBackMethodName;
	}
	
	@Override
	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}
	
	@Override
	public String getOrderID() {
		return orderID;
	}
	
	@Override
	public void payResult(boolean isSucceed, String payResultInfo) {
		// The JavaScript arguments are the outcome as the string "true" or "false", the result
		// text, then the order ID.
		WebPage mWebPage = (WebPage) viewFlipper.getCurrentWebPage(viewFlipper.getCurrentTag());
		
		if (isSucceed) {
			mWebPage.invokeJavascript(callBackMethodName, 
					new String[] { "true", payResultInfo, orderID });
		} else {
			mWebPage.invokeJavascript(callBackMethodName,
					new String[] { "false", payResultInfo, orderID });
		}
	}
}
