/*
 * Checks custom messages between the SDK user carol and a raw peer. Three sends go out back to
 * back. The first succeeds as a type 1 message, the second is refused for following within a
 * second, and the third is refused by the recipient check. Custom messages from the peer then
 * arrive in order: one while carol is online, and one sent during a logout that arrives on the
 * next login.
 */
package imsdk.data.custommessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.im.action.ConnectionManager;
import imsdk.ImTestBase;
import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.im.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class CustomMessageTest extends ImTestBase
{
	@Test
	public void customMessagesGoBothWaysOnceASecond() throws Exception
	{
		final ArrayList<String> received = new ArrayList<String>();

		assertTrue(IMMyself.init(app, "", null));
		ImPeer bob = peer("bob");
		registerAndLogin("carol");
		IMMyselfCustomMessage.setOnReceiveCustomMessageListener(new IMMyselfCustomMessage.OnReceiveCustomMessageListener()
		{
			public void onReceiveCustomMessage(String sender, String message, long timestamp)
			{
				received.add(sender + ":" + message);
			}
		});

		Result first = new Result();
		Result tooSoon = new Result();
		Result badRecipient = new Result();
		IMMyselfCustomMessage.send("ping", "bob", 10, first);
		IMMyselfCustomMessage.send("again", "bob", 10, tooSoon);
		// Though this send also comes within a second, it reports the ID check's message, so that
		// check runs before the interval check.
		IMMyselfCustomMessage.send("ping", "no one", 10, badRecipient);
		assertEquals("ok", first.await());
		assertEquals("发送自定义消息的间隔不能少于1秒", tooSoon.await());
		assertEquals("customUserID不得包含空格", badRecipient.await());
		JSONObject push = bob.nextPush(ConnectionManager.CMD_MESSAGE, 5000);
		assertEquals("carol:1:ping", push.getString("from") + ":" + push.getInt("type") + ":" + push.getString("content"));

		bob.request(ConnectionManager.CMD_SEND_MESSAGE, new JSONObject().put("to", "carol").put("type", 1).put("content", "pong"));
		waitFor(() -> received.size() == 1);
		IMMyself.logout();
		// Waiting until the server sees carol offline makes the next message one that the server
		// holds for her.
		waitFor(() -> !server.isOnline("carol"));
		bob.request(ConnectionManager.CMD_SEND_MESSAGE, new JSONObject().put("to", "carol").put("type", 1).put("content", "while away"));
		login("carol", "pw");
		waitFor(() -> received.size() == 2);
		assertEquals("[bob:pong, bob:while away]", received.toString());
	}
}
