/*
 * Checks that a login kept from an earlier run is replayed on a new start. init with the recorder
 * asks for the service with loginType AutoLogin, and the recorder reports began, then success or
 * failure. Between two restarts a second client changes the password, so the next auto login fails
 * as a password error and leaves the status None.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.im.action.ConnectionManager;
import imsdk.ImTestBase;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.im.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest extends ImTestBase
{
	/**
	 * Filled by recorder in call order. restartApp clears it and waits until it holds two entries:
	 * began and one outcome.
	 */
	private final ArrayList<String> events = new ArrayList<String>();

	private final IMMyself.OnAutoLoginListener recorder = new IMMyself.OnAutoLoginListener()
	{
		public void onAutoLoginBegan()
		{
			events.add("began");
		}

		public void onAutoLoginSuccess()
		{
			events.add("success");
		}

		public void onAutoLoginFailure(boolean isPasswordError)
		{
			events.add("failure:" + isPasswordError);
		}
	};

	/**
	 * A new start of the app: init starts the service with the kept login, as the host would.
	 */
	private void restartApp() throws Exception
	{
		events.clear();
		assertTrue(IMMyself.init(app, "", recorder));
		// Robolectric only records started services and does not run them. The intent that init
		// asked for is therefore taken from the shadow, and the service is built, created and
		// started by hand with it.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals("AutoLogin", intent.getStringExtra("loginType"));
		IMSDKService service = Robolectric.buildService(IMSDKService.class, intent).create().startCommand(0, 1).get();
		assertEquals(service, IMSDKService.getInstance());
		assertEquals(service, ((IMSDKService.IMSDKBinder) service.onBind(intent)).getService());
		assertTrue(service.isAppOnForeground());
		// An auto login always gives exactly two events, so waiting for two means the outcome is
		// in.
		waitFor(() -> events.size() == 2);
	}

	@Test
	public void keptLoginLogsInAgainUntilThePasswordChangesElsewhere() throws Exception
	{
		assertTrue(IMMyself.init(app, "", recorder));
		IMMyself.setCustomUserID("carol");
		IMMyself.setPassword("pw1");
		Result registered = new Result();
		IMMyself.register(10, registered);
		assertEquals("ok", registered.await());
		login("carol", "pw1");

		restartApp();
		assertEquals("[began, success]", events.toString());
		assertTrue(IMMyself.isLogined());

		// A raw client logs in as the same user and sets pw2, so the login kept by the SDK, made
		// with pw1, no longer matches.
		ImPeer elsewhere = new ImPeer("127.0.0.1", server.getTcpPort());
		elsewhere.request(ConnectionManager.CMD_LOGIN, new JSONObject().put("appKey", APP_KEY).put("cid", "carol").put("pwd", "pw1"));
		elsewhere.request(ConnectionManager.CMD_MODIFY_PASSWORD, new JSONObject().put("cid", "carol").put("pwd", "pw2"));
		elsewhere.close();

		restartApp();
		assertEquals("[began, failure:true]", events.toString());
		assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
	}
}
