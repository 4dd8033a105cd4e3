// Stand-in for the Alipay secure-pay client (billing): no money moves. pay() answers on the
// caller's handler with a result in the form the shop parses,
// resultStatus={status};memo={...};result={order}. Every payment is answered unpaid (4000); only a
// test's own call to setPaidForTest(true) makes it answer paid (9000).
package com.vallavia.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	private static boolean paidForTest = false;
	static String lastResult;

	/** Tests only. */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		String result = paidForTest ? "resultStatus={9000};memo={paid}"
				: "resultStatus={4000};memo={not paid}";
		result += ";result={" + orderInfo + "}";
		lastResult = result;
		// The answer is queued at once with no payment screen, while the real Alipay client
		// answers only after the user ends the payment flow.
		callback.obtainMessage(what, result).sendToTarget();
		return true;
	}
}
