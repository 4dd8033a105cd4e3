// Stand-in for ShareSDK's PlatformDb: the signed-in user of one platform, kept in memory.
package cn.sharesdk.framework;

public class PlatformDb {
	String userId;
	String userName;
	String userGender;
	String token;
	/** userId, userName, gender and token of an account ShareSDK.readyAccountForTest readied. */
	String[] readied;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/** "m", "f" or anything else for not known. */
	public String getUserGender() {
		return userGender;
	}

	/** The stand-in users have no avatar. */
	public String getUserIcon() {
		return "";
	}

	public String getToken() {
		return token;
	}
}
