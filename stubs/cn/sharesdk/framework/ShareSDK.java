// Stand-in for ShareSDK, the sign-in and share service: there is no network and no sign-in page.
// Each platform's signed-in user is kept in memory by platform name. No platform is signed in
// until a test's own call to authorizeForTest signs it in, or readyAccountForTest readies an
// account that the app's next authorize() of that platform signs in.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, PlatformDb> dbs = new HashMap<String, PlatformDb>();

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	/** Tests only: signs the platform in as this user; a null token signs it out. */
	public static void authorizeForTest(String platformName, String userId, String userName,
			String gender, String token) {
		PlatformDb db = getDb(platformName);
		db.userId = userId;
		db.userName = userName;
		db.userGender = gender;
		db.token = token;
	}

	/** Tests only: the platform stays signed out until the app's next authorize() of it signs this user in. */
	public static void readyAccountForTest(String platformName, String userId, String userName,
			String gender, String token) {
		getDb(platformName).readied = new String[] { userId, userName, gender, token };
	}

	static synchronized PlatformDb getDb(String platformName) {
		PlatformDb db = dbs.get(platformName);
		if (db == null) {
			db = new PlatformDb();
			dbs.put(platformName, db);
		}
		return db;
	}
}
