/*
 * Checks the paged list of nearby users. Twenty-nine peers report positions north of (10, 20), and
 * the SDK user's last GPS fix is set to that point. update fetches a first page of 28, nearest
 * first. nextPage appends the last user and marks the end, and a new update starts over from page
 * one.
 */
package imsdk.data.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.im.user.profile.AroundActions;
import imsdk.ImTestBase;
import imsdk.data.IMMyself;
import imsdk.data.IMUserLocation;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AroundTest extends ImTestBase
{
	/** Keeps what an around action reported: "ok" and the indexes it added, or its failure's reason. */
	private static String await(boolean next) throws InterruptedException
	{
		final String[] outcome = new String[1];
		IMMyselfAround.OnAroundActionListener listener = new IMMyselfAround.OnAroundActionListener()
		{
			public void onSuccess(ArrayList added)
			{
				outcome[0] = "ok " + added;
			}

			public void onFailure(String error)
			{
				outcome[0] = error;
			}
		};
		// next selects nextPage, otherwise update. Both report to the same listener, and the
		// helper then waits for either callback.
		if (next)
		{
			IMMyselfAround.nextPage(listener);
		}
		else
		{
			IMMyselfAround.update(listener);
		}
		waitFor(() -> outcome[0] != null);
		return outcome[0];
	}

	@Test
	public void updateListsTheNearestFirstAndNextPageTheRest() throws Exception
	{
		assertTrue(IMMyself.init(app, "", null));
		// 29 peers, one more than a page, north of (10, 20) at 0.01 degree steps, the farthest registered first.
		for (int i = 29; i >= 1; i--)
		{
			// Each peer reports its position through CMD_AROUND: near1 is 0.01 degree north,
			// near29 is 0.29.
			peer("near" + i).request(AroundActions.CMD_AROUND, new JSONObject().put("lat", 10 + i * 0.01).put("lon", 20));
		}
		registerAndLogin("me");
		// nextPage before any update fails with its own message.
		assertEquals("Call update first", await(true));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(10);
		here.setLongitude(20);
		here.setTime(System.currentTimeMillis());
		// The SDK user's position is given as the last known GPS fix at (10, 20), the point the
		// peers lie north of.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		String outcome = await(false);
		// The success lists the indexes it added, 0 to 27, which is 28 users on one page. Only the
		// start and end of the list are checked.
		assertTrue(outcome, outcome.startsWith("ok [0, 1, 2,") && outcome.endsWith(", 27]"));
		assertEquals(28, IMMyselfAround.getUsersCount());
		ArrayList<IMUserLocation> locations = IMMyselfAround.getAllUserLocations();
		for (int i = 0; i < 28; i++)
		{
			// Index i holds near(i+1): index 0 is near1 at latitude 10.01, the nearest, although
			// near29 registered first.
			assertEquals("near" + (i + 1), IMMyselfAround.getUser(i));
			assertEquals("near" + (i + 1), locations.get(i).getCustomUserID());
			assertEquals(10 + (i + 1) * 0.01, locations.get(i).getLatitude(), 1e-6);
			assertEquals(20, locations.get(i).getLongitude(), 1e-6);
		}
		assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());

		// the second page is added after the first; update starts again from the first page
		assertEquals("ok [28]", await(true));
		assertEquals(29, IMMyselfAround.getAllUsers().size());
		assertEquals(29, IMMyselfAround.getUsersCount());
		assertEquals("near29", IMMyselfAround.getUser(28));
		assertEquals(10.29, ((IMUserLocation) IMMyselfAround.getAllUserLocations().get(28)).getLatitude(), 1e-6);
		// After the short last page the state is ReachEnd, and a further nextPage fails.
		assertEquals(IMMyselfAround.State.ReachEnd, IMMyselfAround.getState());
		assertEquals("There is no next page", await(true));
		assertTrue(await(false).endsWith(", 27]"));
		// update replaces the list with page one again, so the count drops from 29 back to 28.
		assertEquals(28, IMMyselfAround.getUsersCount());
	}
}
