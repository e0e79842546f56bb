package imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import app.im.action.ConnectionManager;
import app.im.file.FileServer;
import app.im.user.profile.MyselfManager;
import imsdk.data.IMMyself;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stub.im.ImPeer;
import stub.im.ImServer;

/**
 * Starts the stub IM server on free loopback ports and points the host app's settings at it.
 */
public abstract class ImTestBase
{
	protected static final String APP_KEY = "abcdefghijklmnopqrstuv12";

	/** One server for the test class, since the SDK's state lasts as long as the JVM. */
	protected static ImServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception
	{
		app = RuntimeEnvironment.getApplication();

		if (server == null)
		{
			server = new ImServer(APP_KEY);
			server.start(0, 0, 0);
		}

		setSettings(APP_KEY);
	}

	@After
	public void logout()
	{
		IMMyself.logout();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void setSettings(String appKey)
	{
		Bundle settings = new Bundle();
		settings.putString(MyselfManager.META_APP_KEY, appKey);
		settings.putString(MyselfManager.META_SIS_ADDRESS, "127.0.0.1:" + server.getUdpPort());
		settings.putString(MyselfManager.META_SIS_DOMAIN, "sis.invalid");
		settings.putString(FileServer.META_FILE_SERVER, "127.0.0.1:" + server.getHttpPort());
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = settings;
	}

	/**
	 * Keeps what an action reported: its progress, then "ok" or its failure's reason.
	 */
	public static final class Result implements IMMyself.OnActionListener, IMMyself.OnActionProgressListener
	{
		public volatile String outcome;
		public final ArrayList<Double> progress = new ArrayList<Double>();

		public void onProgress(double fraction)
		{
			progress.add(fraction);
		}

		public void onSuccess()
		{
			outcome = "ok";
		}

		public void onFailure(String error)
		{
			outcome = error;
		}

		public String await() throws InterruptedException
		{
			waitFor(() -> outcome != null);
			return outcome;
		}
	}

	/**
	 * Sets the current user and logs in; fails the test unless the login succeeds.
	 */
	protected static void login(String customUserId, String password) throws InterruptedException
	{
		IMMyself.setCustomUserID(customUserId);
		IMMyself.setPassword(password);
		Result result = new Result();
		IMMyself.login(false, 10, result);
		assertEquals("ok", result.await());
	}

	/**
	 * A second user, registered and logged in on the stub server by its protocol client.
	 */
	protected static ImPeer peer(String customUserId) throws Exception
	{
		ImPeer peer = new ImPeer("127.0.0.1", server.getTcpPort());
		JSONObject account = new JSONObject().put("appKey", APP_KEY).put("cid", customUserId).put("pwd", "pw");
		peer.request(ConnectionManager.CMD_REGISTER, account);
		assertEquals(0L, peer.request(ConnectionManager.CMD_LOGIN, account).getLong("_code"));
		return peer;
	}

	/**
	 * Registers the current user, then logs in.
	 */
	protected static void registerAndLogin(String customUserId) throws Exception
	{
		IMMyself.setCustomUserID(customUserId);
		IMMyself.setPassword("pw");
		Result registered = new Result();
		IMMyself.register(10, registered);
		assertEquals("ok", registered.await());
		login(customUserId, "pw");
	}

	/**
	 * Runs the main looper, the clock going on, until the condition holds; fails after 20 s.
	 */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 20000;

		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
		}
	}
}
