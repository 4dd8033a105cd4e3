// Stand-in for ShareSDK's Sina Weibo platform; its profile carries id, name, gender and
// profile_image_url.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;

import java.util.HashMap;

public class SinaWeibo extends Platform {
	public static final String NAME = SinaWeibo.class.getSimpleName();

	public SinaWeibo(Context context) {
		super(NAME);
	}

	@Override
	protected HashMap<String, Object> userInfo(PlatformDb db) {
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("id", db.getUserId());
		user.put("name", db.getUserName());
		user.put("gender", db.getUserGender());
		// Always "" here, since getUserIcon returns ""; the real profile gives the avatar's URL.
		user.put("profile_image_url", db.getUserIcon());
		return user;
	}
}
