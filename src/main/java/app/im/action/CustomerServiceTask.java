/*
 * Asks, with the app key, for the list of customer services, saves each entry and then posts
 * CustomerServiceListUpdated.
 */
package app.im.action;

import app.base.core.event.bus.EventBus;
import app.emoticon.EmoticonTextHelper;
import im.customerservice.CustomerServiceMgr;

import imsdk.data.IMMyself;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the app's customer services and keeps each in CustomerServiceMgr.
 */
public final class CustomerServiceTask extends ActionRequest
{
	@Override
	public int getCmdType()
	{
		return ConnectionManager.CMD_CUSTOMER_SERVICE_LIST;
	}

	@Override
	protected void writeJson(JSONObject json) throws JSONException
	{
		json.put("appKey", IMMyself.getAppKey());
	}

	@Override
	protected void onResponse(JSONObject json)
	{
		JSONArray list = json.optJSONArray("list");

		// A missing list ends here after logging, and no update is posted.
		if (list == null)
		{
			EmoticonTextHelper.logError();
			return;
		}

		for (int i = 0; i < list.length(); i++)
		{
			JSONObject entry = list.optJSONObject(i);

			// A non-object entry is logged and skipped; the rest are still saved.
			if (entry == null)
			{
				EmoticonTextHelper.logError();
				continue;
			}

			CustomerServiceMgr.getInstance().saveInfoFromJson(entry);
		}

		// Posted once, after all entries are saved, even when the list is empty.
		EventBus.getInstance().post("CustomerServiceListUpdated");
	}
}
