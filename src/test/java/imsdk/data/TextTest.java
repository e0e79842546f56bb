/*
 * Exercises text messaging with raw peers. The first test sends to bob, then receives a text from
 * eve and a system text that follow an unhandled push type. It then checks what the SDK kept: the
 * sent message marked SENT with the server's msgId, and recent contacts with the latest first. The
 * second test checks each validator's failure reason, and that a message to an unregistered ID is
 * kept as SEND_FAILED. The third shows that a message sent while the user was logged out arrives
 * on the next login.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.im.action.ConnectionManager;
import app.im.user.RecentContacts;
import app.im.user.chat.ChatMessage;
import app.im.user.conversation.Conversation;
import app.im.user.conversation.ConversationManager;
import imsdk.ImTestBase;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.im.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class TextTest extends ImTestBase
{
	@Test
	public void textsGoBothWaysAndAreKept() throws Exception
	{
		final ArrayList<String> received = new ArrayList<String>();

		assertTrue(IMMyself.init(app, "", null));
		ImPeer bob = peer("bob");
		ImPeer eve = peer("eve");
		registerAndLogin("alice");
		IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener()
		{
			public void onReceiveText(String sender, String text, long timestamp)
			{
				received.add(sender + ":" + text);
			}

			public void onReceiveSystemText(String text, long timestamp)
			{
				received.add("system:" + text);
			}
		});

		Result sent = new Result();
		IMMyself.sendText("bob", "hello bob", 10, sent);
		assertEquals("ok", sent.await());
		JSONObject push = bob.nextPush(ConnectionManager.CMD_MESSAGE, 5000);
		assertEquals("alice", push.getString("from"));
		assertEquals("hello bob", push.getString("content"));

		server.push("alice", 99); // no handler: skipped, the pushes after it are still read
		eve.request(ConnectionManager.CMD_SEND_MESSAGE, new JSONObject().put("to", "alice").put("type", 0).put("content", "hi from eve"));
		server.pushSystemText("alice", "maintenance");
		waitFor(() -> received.size() == 2);
		// Exactly two callbacks: the type 99 push produced none, and the peer's text came before
		// the system text.
		assertEquals("[eve:hi from eve, system:maintenance]", received.toString());

		Conversation withBob = ConversationManager.getInstance().getConversation("bob");
		ChatMessage kept = withBob.getMessage(0);
		assertEquals(ChatMessage.SENT, kept.sendState);
		// The kept message takes the msgId from bob's push as its serverId, which ties the local
		// copy to the server's.
		assertEquals(push.getLong("msgId"), kept.serverId);
		// eve, the latest to exchange a message, is listed before bob.
		assertEquals("[eve, bob]", RecentContacts.getInstance().getCustomUserIdList().toString());
	}

	@Test
	public void badInputFailsWithTheValidatorsReason() throws Exception
	{
		final ArrayList<String> failures = new ArrayList<String>();

		assertTrue(IMMyself.init(app, "", null));
		registerAndLogin("frank");
		// The general listener is added after login, so it sees only the failing sends below.
		IMMyself.setListener(new ListenerAdapter()
		{
			public void onActionFailure(String functionName, String errorMessage, long timestamp)
			{
				failures.add(functionName + ":" + errorMessage);
			}
		});

		Result empty = new Result();
		IMMyself.sendText("bob", "", 10, empty);
		assertEquals("text不能为空字符串", empty.await());
		Result badRecipient = new Result();
		IMMyself.sendText("no one", "hi", 10, badRecipient);
		assertEquals("customUserID不得包含空格", badRecipient.await());
		Result unknown = new Result();
		IMMyself.sendText("nobody", "hi", 10, unknown);
		// A well-formed but unregistered ID still gets a conversation entry, and that entry ends
		// as SEND_FAILED.
		assertEquals("customUserID not registered", unknown.await());
		assertEquals(ChatMessage.SEND_FAILED, ConversationManager.getInstance().getConversation("nobody").getMessage(0).sendState);
		// Validation failures also reach the general listener, as functionName:message.
		assertEquals("sendText:text不能为空字符串", failures.get(0));
	}

	@Test
	public void textToOfflineUserArrivesAfterLogin() throws Exception
	{
		final ArrayList<String> received = new ArrayList<String>();

		assertTrue(IMMyself.init(app, "", null));
		registerAndLogin("gina");
		IMMyself.logout();
		// Waiting until the server sees gina offline makes hank's text a message the server must
		// hold.
		waitFor(() -> !server.isOnline("gina"));
		ImPeer hank = peer("hank");
		hank.request(ConnectionManager.CMD_SEND_MESSAGE, new JSONObject().put("to", "gina").put("type", 0).put("content", "while you were away"));
		IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener()
		{
			public void onReceiveText(String sender, String text, long timestamp)
			{
				received.add(sender + ":" + text);
			}

			public void onReceiveSystemText(String text, long timestamp)
			{
			}
		});

		login("gina", "pw");
		// The held text arrives through the listener set before this login, and it is also kept in
		// the conversation with hank.
		waitFor(() -> received.size() == 1);
		assertEquals("hank:while you were away", received.get(0));
		assertNotNull(ConversationManager.getInstance().getConversation("hank").getMessage(0));
	}
}
