package app.im.action;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose body is given as it is; the server's answer is kept in response.
 */
public final class CommandRequest extends ActionRequest
{
	private final int cmdType;
	private final JSONObject body;
	public JSONObject response = new JSONObject();

	public CommandRequest(int cmdType, JSONObject body)
	{
		this.cmdType = cmdType;
		this.body = body;
	}

	@Override
	public int getCmdType()
	{
		return cmdType;
	}

	@Override
	protected void writeJson(JSONObject json) throws JSONException
	{
		for (Iterator<String> keys = body.keys(); keys.hasNext();)
		{
			String key = keys.next();
			json.put(key, body.get(key));
		}
	}

	@Override
	protected void onResponse(JSONObject json)
	{
		response = json;
	}
}
