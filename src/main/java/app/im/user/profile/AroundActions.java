/*
 * Fetches the users near the device from the server a page at a time and keeps them in
 * AroundUsersManager. update and nextPage each build an AroundRequest and put the manager in
 * Updating or Paging, so another call fails until the answer arrives. On success finish saves the
 * manager, sets ReachEnd or Normal from the server's end flag and reports where the page's users
 * sit in the full list. Failures found before sending reach the listener through the main handler,
 * after the caller has returned.
 */
package app.im.user.profile;

import am.sdk.im.app.util.AppUtils;
import app.emoticon.EmoticonTextHelper;
import app.im.action.ActionCallbacks;
import app.im.action.ActionRequest;
import app.im.user.AroundUsersManager;
import app.im.user.info.UserInfo;
import app.im.user.info.UserInfoManager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users around the current user, a page of 28 at a time, nearest first: update reports the
 * device's last known location to the server and starts the list again from the first page,
 * nextPage adds the next page from the same location.
 */
public final class AroundActions
{
	public static final int CMD_AROUND = 17;
	private static final int PAGE_SIZE = 28;

	/**
	 * One page of the users around a location: {"lat","lon","page"} -> {"users":[{uid,cid,lat,lon}],
	 * "end"}.
	 */
	private static final class AroundRequest extends ActionRequest
	{
		/**
		 * The location and page are set before send and written by writeJson; uids and end are
		 * filled from the answer by onResponse.
		 */
		double latitude;
		double longitude;
		int page;
		final ArrayList<Long> uids = new ArrayList<Long>();
		boolean end;

		@Override
		public int getCmdType()
		{
			return CMD_AROUND;
		}

		@Override
		protected void writeJson(JSONObject json) throws JSONException
		{
			json.put("lat", latitude);
			json.put("lon", longitude);
			json.put("page", page);
		}

		@Override
		protected void onResponse(JSONObject json)
		{
			JSONArray users = json.optJSONArray("users");

			for (int i = 0; users != null && i < users.length(); i++)
			{
				JSONObject user = users.optJSONObject(i);
				long uid = user == null ? 0 : user.optLong("uid");

				// Skips entries with no positive uid or no custom user id; a null entry gets uid 0
				// here, so optString is never called on it.
				if (uid <= 0 || user.optString("cid").length() == 0)
				{
					EmoticonTextHelper.logError();
					continue;
				}

				// Binding first lets finish turn each uid back into its custom user id to find the
				// user's place in the list.
				UserInfoManager.getInstance().bind(uid, user.optString("cid"));

				UserInfo info = UserInfoManager.getInstance().getUserInfo(uid);
				info.latitude = user.optDouble("lat");
				info.longitude = user.optDouble("lon");
				uids.add(uid);
			}

			// A missing end flag counts as the last page, so paging stops instead of asking again.
			end = json.optBoolean("end", true);
		}
	}

	public static void update(final IMMyselfAround.OnAroundActionListener listener)
	{
		final AroundUsersManager manager = AroundUsersManager.getInstance();

		// Only one request at a time; a second update or nextPage fails while the first is out.
		if (manager.state == IMMyselfAround.State.Updating || manager.state == IMMyselfAround.State.Paging)
		{
			EmoticonTextHelper.logError();
			failLater(listener, "The users around are being updated");
			return;
		}

		// Uses the last fix the system already has and asks for no new one.
		Location location = getLastKnownLocation();

		if (location == null)
		{
			EmoticonTextHelper.logError();
			failLater(listener, "The location of the device is unknown");
			return;
		}

		// Kept so a failed update puts back the earlier state, such as ReachEnd, while the list
		// from the last completed update stays.
		final IMMyselfAround.State oldState = manager.state;
		final AroundRequest request = new AroundRequest();

		request.latitude = location.getLatitude();
		request.longitude = location.getLongitude();
		request.page = 0;
		request.onActionFailedListener = new ActionCallbacks.OnActionFailedListener()
		{
			public void onActionFailed(String error)
			{
				manager.state = oldState;

				if (listener != null)
				{
					listener.onFailure(error);
				}
			}
		};
		request.onActionDoneListener = new ActionCallbacks.OnActionDoneListener()
		{
			public void onActionDoneEnd()
			{
				// The location is stored and the list replaced only on success, so nextPage
				// continues from the last update that completed.
				manager.latitude = request.latitude;
				manager.longitude = request.longitude;
				manager.setUids(request.uids);
				finish(manager, request, listener);
			}
		};
		manager.state = IMMyselfAround.State.Updating;
		request.send();
	}

	public static void nextPage(final IMMyselfAround.OnAroundActionListener listener)
	{
		final AroundUsersManager manager = AroundUsersManager.getInstance();

		if (manager.state == IMMyselfAround.State.Updating || manager.state == IMMyselfAround.State.Paging)
		{
			EmoticonTextHelper.logError();
			failLater(listener, "The users around are being updated");
			return;
		}

		// After the server has said a page was the last, only update can start the list again.
		if (manager.state == IMMyselfAround.State.ReachEnd)
		{
			EmoticonTextHelper.logError();
			failLater(listener, "There is no next page");
			return;
		}

		// With no users kept there is no location or page to continue from.
		if (manager.getUidList().size() == 0)
		{
			EmoticonTextHelper.logError();
			failLater(listener, "Call update first");
			return;
		}

		final AroundRequest request = new AroundRequest();

		request.latitude = manager.latitude;
		request.longitude = manager.longitude;
		// The page number is the number of full or partial pages kept, rounded up: 28 users give
		// page 1, 30 users give page 2, 56 users give page 2.
		request.page = (manager.getUidList().size() + PAGE_SIZE - 1) / PAGE_SIZE;
		request.onActionFailedListener = new ActionCallbacks.OnActionFailedListener()
		{
			public void onActionFailed(String error)
			{
				// Paging is dropped so nextPage can be tried again; the users kept so far stay.
				manager.state = IMMyselfAround.State.Normal;

				if (listener != null)
				{
					listener.onFailure(error);
				}
			}
		};
		request.onActionDoneListener = new ActionCallbacks.OnActionDoneListener()
		{
			public void onActionDoneEnd()
			{
				manager.addUids(request.uids);
				finish(manager, request, listener);
			}
		};
		manager.state = IMMyselfAround.State.Paging;
		request.send();
	}

	/**
	 * Keeps the list and tells the listener where this page's users are in
	 * IMMyselfAround.getAllUsers().
	 */
	private static void finish(AroundUsersManager manager, AroundRequest request, IMMyselfAround.OnAroundActionListener listener)
	{
		// The end flag of the page just received decides whether nextPage may go on.
		manager.state = request.end ? IMMyselfAround.State.ReachEnd : IMMyselfAround.State.Normal;
		manager.saveFile();

		ArrayList users = manager.getCustomUserIdList();
		ArrayList addedIndexes = new ArrayList();

		// indexOf gives the first place of each user's custom id in the full list; a repeated
		// index is reported once, and a user whose id is not in the list is left out.
		for (Long uid : request.uids)
		{
			int index = users.indexOf(UserInfoManager.getInstance().getCustomUserId(uid));

			if (index >= 0 && !addedIndexes.contains(index))
			{
				addedIndexes.add(index);
			}
		}

		if (listener != null)
		{
			listener.onSuccess(addedIndexes);
		}
	}

	/**
	 * The newer of the last locations GPS and the network gave; null when neither gave one.
	 */
	private static Location getLastKnownLocation()
	{
		Context context = AppUtils.getContext();

		if (context == null)
		{
			return null;
		}

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager == null)
		{
			return null;
		}

		Location best = null;

		// GPS is tried first, then the network; the fix with the later time wins, so GPS at time
		// 1000 and network at 2000 gives the network one, and on equal times GPS stays because the
		// test is strict.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
		{
			try
			{
				Location location = locationManager.getLastKnownLocation(provider);

				if (location != null && (best == null || location.getTime() > best.getTime()))
				{
					best = location;
				}
			}
			catch (SecurityException e)
			{
				// Thrown when the app lacks the location permission; the other provider is still
				// tried.
				EmoticonTextHelper.logError();
			}
			catch (IllegalArgumentException e)
			{
				// The device has no such provider.
			}
		}

		return best;
	}

	private static void failLater(final IMMyselfAround.OnAroundActionListener listener, final String error)
	{
		if (listener == null)
		{
			return;
		}

		// Posted to the handler so the failure arrives after update or nextPage has returned,
		// never inside the call.
		AppUtils.getHandler().post(new Runnable()
		{
			public void run()
			{
				listener.onFailure(error);
			}
		});
	}
}
