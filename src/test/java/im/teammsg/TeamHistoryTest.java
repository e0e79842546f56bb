/*
 * Checks that team chat history and the recent groups are stored per logged-in user. The state ted
 * saves is absent for uma and comes back when ted logs in again.
 */
package im.teammsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.im.user.msg.MsgInfo;
import im.recentgroups.RecentGroups;
import imsdk.ImTestBase;
import imsdk.data.IMMyself;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeamHistoryTest extends ImTestBase
{
	private static void loggedOut(String customUserId) throws Exception
	{
		IMMyself.logout();
		// Returns only once the stub server no longer reports the user online.
		waitFor(() -> !server.isOnline(customUserId));
	}

	@Test
	public void historyAndRecentGroupsAreKeptPerUser() throws Exception
	{
		assertTrue(IMMyself.init(app, "", null));
		registerAndLogin("ted");
		TeamMsgHistory history = HistoryManager.getInstance().getTeamChatHistory(7);
		// msgIds lists the newest first: R_101, then local 42, then R_100. markMsgSent replaces
		// local 42 with S_900 in the same place, which is index 1.
		history.addRemoteId(100);
		history.addLocalId(42);
		history.addRemoteId(101);
		MsgInfo sent = new MsgInfo();
		sent.localId = 42;
		sent.serverId = 900;
		history.markMsgSent(sent);
		assertEquals("[R_101, S_900, R_100]", history.msgIds.toString());
		assertEquals(1, history.indexOfMsg(sent));
		assertTrue(history.saveFile());
		RecentGroups groups = RecentGroups.getInstance();
		// "7" is accepted, while "7x" and "0" are refused.
		assertTrue(groups.insertGroupId("7"));
		assertFalse(groups.insertGroupId("7x"));
		assertFalse(groups.insertGroupId("0"));
		assertTrue(groups.saveFile());

		loggedOut("ted");
		registerAndLogin("uma");
		// uma sees no messages for team 7 and no group "7".
		assertEquals(0, HistoryManager.getInstance().getTeamChatHistory(7).getMsgCount());
		assertFalse(RecentGroups.getInstance().containsGroupId("7"));

		loggedOut("uma");
		// Uses login rather than registerAndLogin, because ted is already registered.
		login("ted", "pw");
		assertEquals("[R_101, S_900, R_100]", HistoryManager.getInstance().getTeamChatHistory(7).msgIds.toString());
		assertTrue(RecentGroups.getInstance().containsGroupId("7"));
		assertFalse(RecentGroups.getInstance().containsGroupId("7x"));
	}
}
