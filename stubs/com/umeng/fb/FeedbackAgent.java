// Stand-in for Umeng's FeedbackAgent: there is no feedback service, so it opens nothing.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
	}

	public void startFeedbackActivity() {
	}
}
