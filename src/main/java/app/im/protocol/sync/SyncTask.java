package app.im.protocol.sync;

import app.im.action.ActionRequest;
import app.im.action.ConnectionManager;
import app.im.user.profile.MyselfManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The heartbeat's fetch of what the server kept while the user was away; it asks again while more
 * is waiting.
 */
public final class SyncTask extends ActionRequest
{
	@Override
	public int getCmdType()
	{
		return ConnectionManager.CMD_SYNC;
	}

	@Override
	protected void writeJson(JSONObject body)
	{
	}

	@Override
	protected void onResponse(JSONObject json) throws JSONException
	{
		JSONArray messages = json.optJSONArray("msgs");

		for (int i = 0; messages != null && i < messages.length(); i++)
		{
			MyselfManager.receiveMessage(messages.getJSONObject(i));
		}

		if (json.optBoolean("more"))
		{
			new SyncTask().send();
		}
	}
}
