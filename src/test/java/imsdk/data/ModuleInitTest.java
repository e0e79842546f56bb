/*
 * Follows module state across two logins of one user. The first test shows that a group added on
 * the server while the user was away becomes a Group session after logging in again. It also shows
 * that only one SessionManager heartbeat callback stays queued on the main looper. The second test
 * refreshes another user's nickname and checks that listeners on that user's main photo are not
 * told.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.base.core.event.bus.EventBus;
import app.im.action.ConnectionManager;
import app.im.user.GroupMemberValidator;
import app.im.user.SessionManager;
import app.im.user.data.IMDataManager;
import app.im.user.data.SessionInfo;
import app.profile.MainPhotoManager;
import app.profile.NicknameManager;
import imsdk.ImTestBase;
import imsdk.data.customerservice.IMSDKCustomerService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.im.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class ModuleInitTest extends ImTestBase
{
	@Test
	public void groupAddedBetweenLoginsIsKnownAfterTheSecond() throws Exception
	{
		final int[] inited = new int[1];

		assertTrue(IMMyself.init(app, "", null));
		IMSDKCustomerService.setOnInitializedListener(() -> inited[0]++);
		registerAndLogin("ivy");
		// The customer-service initialized callback must fire once. Waiting a further second and
		// finding the count still 1 catches a late second call.
		waitFor(() -> inited[0] == 1);
		final long settled = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > settled);
		assertEquals(1, inited[0]);
		// Gid 123 is not yet known, so its session type is Unknown.
		assertEquals(SessionInfo.SessionType.Unknown, IMDataManager.getInstance().getSessionInfo(123).type);

		IMMyself.logout();
		waitFor(() -> !server.isOnline("ivy"));
		File seed = File.createTempFile("seed", ".json");
		// The seed gives the server group 123, owned by ivy, with kai as the other member. It is
		// loaded while ivy is offline, so only the second login can learn of it.
		Files.writeString(seed.toPath(), "{\"groups\":[{\"gid\":123,\"name\":\"g\",\"owner\":\"ivy\",\"members\":[\"ivy\",\"kai\"]}]}");
		server.loadSeed(seed);
		seed.delete();

		login("ivy", "pw");
		waitFor(() -> IMDataManager.getInstance().getSessionInfo(123).type == SessionInfo.SessionType.Group);
		assertTrue(GroupMemberValidator.isValidGroupMember(123));

		// Only the current session's heartbeat waits on the main looper, even after a "heartbeat"
		// event: the sessions that the logins replaced keep none.
		EventBus.getInstance().post("heartbeat");
		final int[] heartbeats = new int[1];
		// The looper dump prints each queued message, including its callback's class. Counting the
		// lines that name SessionManager gives the number of pending heartbeats.
		Looper.getMainLooper().dump(line -> heartbeats[0] += line.contains("callback=" + SessionManager.class.getName()) ? 1 : 0, "");
		assertEquals(1, heartbeats[0]);
	}

	@Test
	public void nicknameRefreshOfUserWithoutMainPhoto() throws Exception
	{
		final String[] outcome = new String[1];
		final int[] told = new int[1];
		IMSDK.OnDataChangedListener photo = () -> told[0]++;

		assertTrue(IMMyself.init(app, "", null));
		ImPeer jo = peer("jo");
		// The peer sets its nickname on the server before lia logs in, so the refresh has a stored
		// value to fetch.
		jo.request(ConnectionManager.CMD_NICKNAME, new JSONObject().put("nickname", "Jojo"));
		registerAndLogin("lia");
		MainPhotoManager.addMainPhotoListener("jo", photo);

		NicknameManager.refreshNickname("jo", 10, new IMMyself.OnActionResultListener()
		{
			public void onSuccess(Object result)
			{
				outcome[0] = "ok:" + result;
			}

			public void onFailure(String error)
			{
				outcome[0] = error;
			}
		});
		waitFor(() -> outcome[0] != null);
		assertEquals("ok:Jojo", outcome[0]);
		// The count stays 0, because a nickname refresh of a user with no main photo must not
		// notify main-photo listeners.
		assertEquals(0, told[0]);
		MainPhotoManager.removeMainPhotoListener(photo);
		jo.close();
	}
}
