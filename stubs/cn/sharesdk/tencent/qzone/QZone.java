// Stand-in for ShareSDK's QQ Zone platform.
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * showUser completes with an empty map here; the real platform reports a profile.
 */
public class QZone extends Platform {
	public static final String NAME = QZone.class.getSimpleName();

	public QZone(Context context) {
		super(NAME);
	}
}
