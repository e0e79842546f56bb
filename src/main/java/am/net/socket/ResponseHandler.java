package am.net.socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a packet that the server pushes (sequence 0) for one command type.
 */
public interface ResponseHandler
{
	public void onResponse(JSONObject json) throws JSONException;
}
