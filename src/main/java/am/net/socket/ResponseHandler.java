package am.net.socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a packet of the server: a push (sequence 0) for one command type, or an answer.
 */
public interface ResponseHandler
{
	public void onResponse(JSONObject json) throws JSONException;
}
