/*
 * Tests the SDK's connection layer against the stub server that ImTestBase starts. It covers init
 * with a wrong app key, an address lookup sent to a loopback UDP socket that never answers, and a
 * connection whose address list begins with a port nobody listens on. Each wait goes through
 * waitFor, which runs the main looper until its condition holds and fails after 20 s.
 */
package am.net.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.im.action.ActionCallbacks;
import app.im.action.CommandRequest;
import app.im.action.ConnectionManager;
import imsdk.ImTestBase;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends ImTestBase
{
	@Test
	public void badAppKeyIsRefused()
	{
		// The meta-data app key becomes "short", which differs from the key the stub server was
		// built with, so init must return false.
		setSettings("short");
		assertFalse(IMMyself.init(app, "", null));
		// The last error must be the SDK's exact message for a refused key.
		assertEquals("非法appKey", IMSDK.getLastError());
	}

	@Test
	public void unansweredAddressLookupEnds() throws Exception
	{
		assertTrue(IMMyself.init(app, "", null));

		// Binding to port 0 takes a free port. The socket never reads or replies, so the lookup
		// can only end through its own timeout.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			ConnectionManager.getInstance().setSisAddress("127.0.0.1:" + silent.getLocalPort());
			ConnectionManager.getInstance().fetchImAddresses();
			// First waits until exactly one thread is blocked in the lookup's receive, then until
			// none is; the test passes only if the lookup gives up by itself.
			waitFor(() -> lookupsWaiting() == 1);
			waitFor(() -> lookupsWaiting() == 0);
		}
	}

	private static long lookupsWaiting()
	{
		// Counts live threads whose stack text has DatagramSocket.receive above a SocketClient
		// frame.
		return Thread.getAllStackTraces().values().stream()
			.filter(stack -> Arrays.toString(stack).matches(".*DatagramSocket\\.receive.*SocketClient.*")).count();
	}

	@Test
	public void skipsRefusingAddressAndTimesOutUnansweredRequest() throws Exception
	{
		int closedPort;

		// The server socket is closed straight away, so connecting to its port is refused.
		try (ServerSocket unused = new ServerSocket(0))
		{
			closedPort = unused.getLocalPort();
		}

		// The refusing port comes first in the list, so the client has to skip it and connect to
		// the stub's TCP port.
		server.setAddressList(Arrays.asList("127.0.0.1:" + closedPort, "127.0.0.1:" + server.getTcpPort()));
		assertTrue(IMMyself.init(app, "", null));

		final ConnectionManager client = ConnectionManager.getInstance();
		waitFor(() -> client.getState() == SocketClient.ConnectState.Connected);
		client.sendRequest(null); // only wakes the socket thread

		// The stub drops user-info commands, so this request never gets an answer.
		server.ignoreCommand(ConnectionManager.CMD_USER_INFO);
		final AtomicReference<String> failure = new AtomicReference<String>();
		CommandRequest request = new CommandRequest(ConnectionManager.CMD_USER_INFO, new JSONObject().put("cid", "x"));
		request.timeout = 1;
		request.onActionFailedListener = new ActionCallbacks.OnActionFailedListener()
		{
			public void onActionFailed(String error)
			{
				failure.set(error);
			}
		};
		request.send();
		// Sleeping 2100 ms lets the short timeout run out before the test waits for the failure
		// callback.
		Thread.sleep(2100);
		waitFor(() -> failure.get() != null);
		assertEquals("Timeout", failure.get());
	}
}
