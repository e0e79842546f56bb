package example;

import app.im.action.ConnectionManager;
import imsdk.ImTestBase;
import imsdk.data.IMMyself;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.im.ImPeer;

/**
 * The README's example, no test: a host app's part under Robolectric. ImTestBase starts the stub
 * server and puts its address in the app's manifest meta-data; "bob" is played by the server's
 * protocol client. Run it with: mvn -B -q test -Dtest=ChatExample 2>/dev/null (the SDK logs to stderr)
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample extends ImTestBase
{
	private volatile String reply;

	@Test
	public void run() throws Exception
	{
		ImPeer bob = peer("bob");

		IMMyself.init(app, "", null);
		IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener()
		{
			public void onReceiveText(String sender, String text, long timestamp)
			{
				reply = sender + ": " + text;
			}

			public void onReceiveSystemText(String text, long timestamp)
			{
			}
		});
		registerAndLogin("alice");

		Result sent = new Result();
		IMMyself.sendText("bob", "Hello Bob, this is Alice.", 10, sent);
		System.out.println("alice sent a text: " + sent.await());
		JSONObject push = bob.nextPush(ConnectionManager.CMD_MESSAGE, 5000);
		System.out.println("bob received from " + push.getString("from") + ": " + push.getString("content"));

		bob.request(ConnectionManager.CMD_SEND_MESSAGE, new JSONObject().put("to", "alice").put("type", 0).put("content", "Hi Alice, Bob here."));
		waitFor(() -> reply != null);
		System.out.println("alice received from " + reply);
	}
}
