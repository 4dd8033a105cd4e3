// Stand-in for ShareSDK's Tencent Weibo platform; its profile carries openid, nick, head and sex
// (1 male, 0 female, 2 not known).
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;

import java.util.HashMap;

public class TencentWeibo extends Platform {
	public static final String NAME = TencentWeibo.class.getSimpleName();

	public TencentWeibo(Context context) {
		super(NAME);
	}

	@Override
	protected HashMap<String, Object> userInfo(PlatformDb db) {
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("openid", db.getUserId());
		user.put("nick", db.getUserName());
		// Always "" here, since getUserIcon returns ""; the real profile gives an avatar URL.
		user.put("head", db.getUserIcon());
		user.put("sex", "m".equals(db.getUserGender()) ? 1 : "f".equals(db.getUserGender()) ? 0 : 2);
		return user;
	}
}
