// Stand-in for the Alipay result check. There is no key to check a signature with: a result passes
// only when it is the one the stand-in MobileSecurePayer answered, unchanged.
package com.vallavia.alipay;

public class ResultChecker {
	private final String result;

	public ResultChecker(String result) {
		this.result = result;
	}

	/** 1: sign check failed; 0: passed. */
	public int checkSign() {
		// Unlike a signature check, only the latest pay() answer passes, so an earlier result
		// fails once a newer payment replaces lastResult.
		return result.equals(MobileSecurePayer.lastResult) ? 0 : 1;
	}
}
