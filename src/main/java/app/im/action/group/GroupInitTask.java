package app.im.action.group;

import app.im.action.ActionRequest;
import app.im.action.ConnectionManager;
import app.im.user.SessionManager;
import app.im.user.data.IMDataManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the groups the current user is in, keeps them in IMDataManager and adds them to the
 * session's chats.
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
		JSONArray groups = json.optJSONArray("groups");

		IMDataManager.getInstance().setGroups(groups);

		for (int i = 0; groups != null && i < groups.length(); i++)
		{
			JSONObject group = groups.optJSONObject(i);

			if (group != null && group.optLong("gid") > 0)
			{
				SessionManager.getInstance().addChat(group.optLong("gid"));
			}
		}
	}
}
