/*
 * Checks how connection loss is handled for a logged-in user. When the server drops connections,
 * the listener hears onDisconnected(true) then onReconnected, and the user stays logged in. Next,
 * the SDK socket's output is shut while its input still reads. A send then fails with a network
 * error, and a further disconnect and reconnect follow before a later send succeeds.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.core.jni.IMProtocol;
import imsdk.ImTestBase;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest extends ImTestBase
{
	@Test
	public void droppedConnectionIsReportedAndLoggedInAgain() throws Exception
	{
		final ArrayList<String> events = new ArrayList<String>();

		assertTrue(IMMyself.init(app, "", null));
		IMMyself.setCustomUserID("dave");
		IMMyself.setPassword("pw");
		Result registered = new Result();
		IMMyself.register(10, registered);
		assertEquals("ok", registered.await());
		login("dave", "pw");
		IMMyself.setOnConnectionChangedListener(new IMMyself.OnConnectionChangedListener()
		{
			public void onDisconnected(boolean isAutoLogining)
			{
				events.add("disconnected:" + isAutoLogining);
			}

			public void onReconnected()
			{
				events.add("reconnected");
			}
		});

		server.dropConnections();
		waitFor(() -> events.size() == 2);
		assertEquals("[disconnected:true, reconnected]", events.toString());
		assertTrue(IMMyself.isLogined());

		// A send fails while the connection still reads (the server, held, has not seen it go).
		Field current = IMProtocol.class.getDeclaredField("socket");
		current.setAccessible(true);
		Result lost = new Result();

		// Event 3 must arrive while the lock is held. Event 4 is awaited only after the lock is
		// released, and the last send then goes out on the new connection.
		synchronized (server)
		{
			((Socket) current.get(null)).shutdownOutput();
			IMMyself.sendText("dave", "lost", 10, lost);
			waitFor(() -> events.size() == 3);
		}

		assertEquals("Network error: not connected to the IM server", lost.await());
		waitFor(() -> events.size() == 4);
		Result sent = new Result();
		IMMyself.sendText("dave", "sent", 10, sent);
		assertEquals("ok", sent.await());
	}
}
