/*
 * Sends an empty body and fills friends and blacklist from the answer's arrays of the same names.
 */
package app.im.action.relation;

import app.im.action.ActionRequest;
import app.im.action.ConnectionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the current user's relations: the custom user ids of the friends and of the blacklist.
 */
public final class RelationInitTask extends ActionRequest
{
	public final ArrayList<String> friends = new ArrayList<String>();
	public final ArrayList<String> blacklist = new ArrayList<String>();

	@Override
	public int getCmdType()
	{
		return ConnectionManager.CMD_RELATION_INIT;
	}

	@Override
	protected void writeJson(JSONObject json)
	{
	}

	@Override
	protected void onResponse(JSONObject json)
	{
		readIds(json.optJSONArray("friends"), friends);
		readIds(json.optJSONArray("blacklist"), blacklist);
	}

	private static void readIds(JSONArray array, ArrayList<String> into)
	{
		// Clearing first makes each answer replace the list rather than add to it; a missing array
		// leaves it empty.
		into.clear();

		for (int i = 0; array != null && i < array.length(); i++)
		{
			into.add(array.optString(i));
		}
	}
}
