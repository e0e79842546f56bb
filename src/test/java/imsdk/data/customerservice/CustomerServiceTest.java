/*
 * Seeds the server with two customer-service accounts before init, then logs a user in and checks
 * the customer-service module. The module reports initialized once, lists both IDs, and answers a
 * request for one of them with its profile. A request for an unknown ID fails. Requested collects
 * one request's result. Its outcome field is volatile because the waiting test polls it while a
 * callback writes it.
 */
package imsdk.data.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imsdk.ImTestBase;
import imsdk.data.IMMyself;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest extends ImTestBase
{
	/** Keeps what a request reported: the info, or its failure's reason. */
	private static final class Requested implements IMMyself.OnActionResultListener
	{
		volatile String outcome;
		IMSDKCustomerService.IMCustomerServiceInfo info;

		public void onSuccess(Object result)
		{
			// info is written before the volatile outcome, so once await sees a non-null outcome,
			// info is visible too.
			info = (IMSDKCustomerService.IMCustomerServiceInfo) result;
			outcome = "ok";
		}

		public void onFailure(String error)
		{
			outcome = error;
		}

		String await() throws InterruptedException
		{
			waitFor(() -> outcome != null);
			return outcome;
		}
	}

	@Test
	public void seededServicesAreListedAndRequested() throws Exception
	{
		final int[] inited = new int[1];
		final int[] listed = new int[1];
		File seed = File.createTempFile("seed", ".json");
		Files.writeString(seed.toPath(), "{\"customerServices\":[{\"cid\":\"help1\",\"pwd\":\"pw\",\"nickname\":\"Helen\","
			+ "\"email\":\"helen@example.com\",\"tel\":\"1\"},{\"cid\":\"help2\",\"pwd\":\"pw\",\"nickname\":\"Hal\"}]}");
		server.loadSeed(seed);
		seed.delete();

		assertTrue(IMMyself.init(app, "", null));
		IMSDKCustomerService.setOnInitializedListener(() -> inited[0]++);
		IMSDKCustomerService.setOnDataChangedListener(() -> listed[0]++);
		registerAndLogin("cora");
		waitFor(() -> inited[0] == 1);
		assertTrue(IMSDKCustomerService.isInitialized());
		ArrayList ids = IMSDKCustomerService.getList();
		// The IDs are sorted so that the check does not depend on the order getList returns.
		Collections.sort(ids);
		assertEquals("[help1, help2]", ids.toString());

		Requested one = new Requested();
		IMSDKCustomerService.request("help1", 10, one);
		assertEquals("ok", one.await());
		assertEquals("help1 Helen helen@example.com", one.info.getID() + " " + one.info.getNickName() + " " + one.info.getEmail());

		Requested unknown = new Requested();
		IMSDKCustomerService.request("nobody", 10, unknown);
		assertEquals("customUserID not registered", unknown.await());
		// Neither request, even the failed one, repeats initialization, and the data-changed
		// listener fired once, for the list loaded after login.
		assertEquals(1, inited[0]);
		assertEquals(1, listed[0]);
	}
}
