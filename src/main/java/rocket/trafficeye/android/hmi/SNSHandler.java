/*
 * Wraps ShareSDK for the app: it maps the app's platform types to ShareSDK platform objects and
 * starts sign-in, sign-out, user lookup and sharing on them. Every call builds a fresh platform
 * object, so no account state is held here. The three static listeners are read when a call runs,
 * so each must be set before the call whose result it should receive. initSNS and stopSNS bracket
 * ShareSDK's own start and stop.
 */
package rocket.trafficeye.android.hmi;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

/**
 * The app's sign-in and share calls over ShareSDK. A platform is named by the app's type
 * ("sinaweibo", "qqweibo", "qzone") or by its ShareSDK name. Each call ends in the listener set
 * for it before.
 */
public class SNSHandler {
	/**
	 * One listener per kind of call, each shared by all callers, so a later set replaces the
	 * earlier one.
	 */
	private static PlatformActionListener snsListener;
	private static PlatformActionListener authListener;
	private static PlatformActionListener shareListener;

	public static void initSNS(Context context) {
		ShareSDK.initSDK(context);
	}

	public static void stopSNS(Context context) {
		ShareSDK.stopSDK(context);
	}

	public static void setSnsListener(PlatformActionListener listener) {
		snsListener = listener;
	}

	public static void setAuthListener(PlatformActionListener listener) {
		authListener = listener;
	}

	public static void setShareListener(PlatformActionListener listener) {
		shareListener = listener;
	}

	/** An unknown type gives a platform nobody can sign in to. */
	private static Platform getPlatform(Context context, String type) {
		// Either name works: "sinaweibo" and SinaWeibo.NAME give the same platform.
		if ("sinaweibo".equals(type) || SinaWeibo.NAME.equals(type)) {
			return new SinaWeibo(context);
		} else if ("qqweibo".equals(type) || TencentWeibo.NAME.equals(type)) {
			return new TencentWeibo(context);
		} else if ("qzone".equals(type) || QZone.NAME.equals(type)) {
			return new QZone(context);
		}
		return new Platform(type);
	}

	public static void authSNS(Context context, String type) {
		Platform platform = getPlatform(context, type);
		// The auth listener is read now, so a setAuthListener made after this call does not reach
		// this sign-in.
		platform.setPlatformActionListener(authListener);
		platform.authorize();
	}

	/** Signs the user out of the platform. */
	public static void removeSNSAuth(Context context, String type) {
		getPlatform(context, type).removeAccount();
	}

	public static boolean isSNSAuth(Context context, String type) {
		return getPlatform(context, type).isValid();
	}

	/** openId and token of the signed-in user. */
	public static HashMap<String, String> getPlatformToken(Context context, String type) {
		Platform platform = getPlatform(context, type);
		HashMap<String, String> token = new HashMap<String, String>();
		// Both values are read from the platform's getDb record; nothing is fetched here.
		token.put("openId", platform.getDb().getUserId());
		token.put("token", platform.getDb().getToken());
		return token;
	}

	public static void getUserInfo(Context context, String type) {
		Platform platform = getPlatform(context, type);
		platform.setPlatformActionListener(snsListener);
		platform.showUser();
	}

	/** Shares to the first platform signed in, in the order the share list shows them. */
	public static void shareSNS(Context context, String text, String imagePath) {
		Platform[] platforms = { new SinaWeibo(context), new TencentWeibo(context),
				new QZone(context), new Wechat(context), new WechatMoments(context) };
		// With none signed in, the share goes to the first entry, Sina Weibo.
		Platform platform = platforms[0];
		for (Platform p : platforms) {
			// Order matters: if several are signed in, the earliest in this array wins.
			if (p.isValid()) {
				platform = p;
				break;
			}
		}
		platform.setPlatformActionListener(shareListener);
		platform.share(text, imagePath);
	}
}
