// Stand-in for ShareSDK's Platform: one sign-in and share platform. A platform signed in (see
// ShareSDK.authorizeForTest) completes authorize, showUser and share at once; authorize first
// signs in an account ShareSDK.readyAccountForTest readied. Otherwise nobody signs in, so
// authorize and showUser end in onCancel and share in onError.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	private static final int ACTION_AUTHORIZING = 1;
	private static final int ACTION_USER_INFO = 2;
	private static final int ACTION_SHARE = 3;

	private final String name;
	private PlatformActionListener listener;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return ShareSDK.getDb(name);
	}

	public boolean isValid() {
		return getDb().getToken() != null;
	}

	/** Signs the user out: the platform forgets its user. */
	public void removeAccount() {
		PlatformDb db = getDb();
		db.userId = null;
		db.userName = null;
		db.userGender = null;
		db.token = null;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		String[] account = getDb().readied;
		if (account != null) {
			getDb().readied = null;
			ShareSDK.authorizeForTest(name, account[0], account[1], account[2], account[3]);
		}
		end(ACTION_AUTHORIZING, new HashMap<String, Object>());
	}

	public void showUser() {
		end(ACTION_USER_INFO, userInfo(getDb()));
	}

	/**
	 * Here share takes text and an image path and returns them unchanged in the onComplete map;
	 * the real Platform.share takes a ShareParams.
	 */
	public void share(String text, String imagePath) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("text", text);
		res.put("imagePath", imagePath);
		end(ACTION_SHARE, res);
	}

	/** The profile as this platform reports it; the platforms the app reads override it. */
	protected HashMap<String, Object> userInfo(PlatformDb db) {
		return new HashMap<String, Object>();
	}

	private void end(int action, HashMap<String, Object> res) {
		if (listener == null) {
			return;
		}
		if (isValid()) {
			listener.onComplete(this, action, res);
		} else if (action == ACTION_SHARE) {
			listener.onError(this, action, new IllegalStateException(name + " is not signed in"));
		} else {
			listener.onCancel(this, action);
		}
	}
}
