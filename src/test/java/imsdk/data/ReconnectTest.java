package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imsdk.ImTestBase;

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
	}
}
