package app.im.action;

import im.customerservice.CustomerServiceMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for one customer service of the app, and keeps its answer in
 * CustomerServiceMgr.
 */
public final class CustomerServiceRequest extends ActionRequest
{
	public String appKey = "";
	public String customerServiceId = "";

	@Override
	public int getCmdType()
	{
		return ConnectionManager.CMD_CUSTOMER_SERVICE_REQUEST;
	}

	@Override
	protected void writeJson(JSONObject json) throws JSONException
	{
		json.put("appKey", appKey);
		json.put("cid", customerServiceId);
	}

	@Override
	protected void onResponse(JSONObject json)
	{
		CustomerServiceMgr.getInstance().saveInfoFromJson(json);
	}
}
