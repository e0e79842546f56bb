/*
 * Drives one account through register, a repeated register, a refused login, login, a password
 * change and logout, checking each call's Result and the listeners' traces. The status listener
 * records each change as old>new. The action listener records function@timestamp, so a success can
 * be matched to the timestamp that register returned.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import imsdk.ImTestBase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ImTestBase
{
	@Test
	public void registerLoginChangePasswordLogout() throws Exception
	{
		final ArrayList<String> statuses = new ArrayList<String>();
		final ArrayList<String> actions = new ArrayList<String>();

		assertTrue(IMMyself.init(app, "", null));
		IMMyself.setOnLoginStatusChangedListener((oldStatus, newStatus) -> statuses.add(oldStatus + ">" + newStatus));
		assertTrue(IMMyself.setCustomUserID("alice"));
		assertTrue(IMMyself.setPassword("pw1"));
		assertEquals("alice", IMMyself.getCustomUserID());
		assertEquals(APP_KEY, IMMyself.getAppKey());

		Result registered = new Result();
		long timestamp = IMMyself.register(10, registered);
		// This listener is set only after register was called, yet its first entry must be
		// register's success with the returned timestamp, so that success is delivered after this
		// call.
		IMMyself.setListener(new ListenerAdapter()
		{
			public void onActionSuccess(String functionName, long actionTime)
			{
				actions.add(functionName + "@" + actionTime);
			}
		});
		assertEquals("ok", registered.await());
		assertEquals("register@" + timestamp, actions.get(0));

		Result again = new Result();
		IMMyself.register(10, again);
		assertEquals("customUserID already registered", again.await());

		IMMyself.setPassword("wrong");
		Result refused = new Result();
		IMMyself.login(false, 10, refused);
		assertEquals("wrong password", refused.await());
		assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());

		// Cleared so that the comparison below holds only the next login's two transitions,
		// whatever the refused attempt recorded.
		statuses.clear();
		login("alice", "pw1");
		assertTrue(IMMyself.isLogined());
		assertEquals("[None>Logining, Logining>Logined]", statuses.toString());

		Result changed = new Result();
		IMMyself.modifyPassword("alice", "pw2", changed);
		assertEquals("ok", changed.await());
		IMMyself.logout();
		assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
		assertFalse(IMMyself.isLogined());

		// After modifyPassword the old password is refused and only pw2 logs in, which shows the
		// change reached the server.
		IMMyself.setPassword("pw1");
		Result oldPassword = new Result();
		IMMyself.login(false, 10, oldPassword);
		assertEquals("wrong password", oldPassword.await());
		login("alice", "pw2");
	}
}
