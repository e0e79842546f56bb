/*
 * Covers parts that need no server. Rejected customUserIDs report their reason through
 * IMSDK.getLastError. Customer-service info saved from JSON by one CustomerServiceMgr is read back
 * by a new one, so the data outlives the manager that saved it.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.sdk.im.app.util.AppUtils;
import im.customerservice.CustomerServiceInfo;
import im.customerservice.CustomerServiceMgr;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest
{
	@Test
	public void rejectedCustomUserIdShowsInLastError()
	{
		// Each rule sets its own last error. The space in "two words" gives one message, and the
		// '#' in "a#b" gives the character-set message.
		assertFalse(IMMyself.setCustomUserID("two words"));
		assertEquals("customUserID不得包含空格", IMSDK.getLastError());
		assertFalse(IMMyself.setCustomUserID("a#b"));
		assertEquals("customUserID只能由字母、数字、下划线或@符组成", IMSDK.getLastError());
	}

	@Test
	public void customerServiceInfoIsFoundAgainByNewManager() throws Exception
	{
		// The customer-service storage is reached through AppUtils' context, so that context is
		// set before any manager is created.
		AppUtils.setContext(RuntimeEnvironment.getApplication());
		JSONObject json = new JSONObject().put("uid", 255L).put("cid", "help_desk").put("email", "help@example.com")
				.put("nickname", "Help").put("tel", "123").put("v", 3L).put("fid", "");

		new CustomerServiceMgr().saveInfoFromJson(json);

		CustomerServiceMgr again = new CustomerServiceMgr();
		assertEquals(255L, again.getUidByCid("help_desk"));
		assertEquals("Help", again.getInfo(255L).getNickname());
		assertEquals(3L, again.getInfo(255L).getVersion());
		// A uid that was never saved gives null rather than an exception.
		assertNull(again.getInfo(256L));
	}

	@Test
	public void customerServiceInfoWithoutUidIsNeitherWrittenNorRead()
	{
		AppUtils.setContext(RuntimeEnvironment.getApplication());
		CustomerServiceInfo info = new CustomerServiceInfo();
		info.setCid("nobody");

		// With only a cid and no uid, no local path can be built. Saving and reading both fail,
		// and a new manager lists no IDs.
		assertFalse(info.generateLocalFullPath());
		assertFalse(info.saveFile());
		assertFalse(info.readFromFile());
		assertTrue(new CustomerServiceMgr().getCustomerServiceIds().isEmpty());
	}
}
