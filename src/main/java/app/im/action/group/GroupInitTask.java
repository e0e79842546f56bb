package app.im.action.group;

import app.im.action.ActionRequest;
import app.im.action.ConnectionManager;
import app.im.user.data.IMDataManager;

import org.json.JSONObject;

/**
 * Fetches the groups the current user is in, and keeps them in IMDataManager.
 */
public final class GroupInitTask extends ActionRequest
{
	@Override
	public int getCmdType()
	{
		return ConnectionManager.CMD_GROUP_INIT;
	}

	@Override
	protected void writeJson(JSONObject json)
	{
	}

	@Override
	protected void onResponse(JSONObject json)
	{
		IMDataManager.getInstance().setGroups(json.optJSONArray("groups"));
	}
}
