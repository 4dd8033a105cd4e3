/*
 * Base class for account-screen tests. Each test gets a fresh server replacement from the rule and
 * a built, not yet set up, Main as the static Main.mInstance, and user() registers accounts on
 * that server.
 */
package rocket.trafficeye.android.hmi;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;

import stubserver.Accounts;

/** The account screens run over Main (the app's root activity, which their messages go to) against the server replacement. */
public abstract class MeTestBase {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Before
	public void setUpMain() {
		Main.mInstance = Robolectric.buildActivity(Main.class).get();
	}

	/** A user on the server. */
	Accounts.User user(int uid, String email, String name, String passwd) {
		Accounts.User u = new Accounts.User();
		u.uid = uid;
		u.email = email;
		u.username = name;
		u.passwd = passwd;
		// The server keys users by uid, so a second user with the same uid replaces the first.
		stub.server.accounts.users.put(uid, u);
		return u;
	}
}
