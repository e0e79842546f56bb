package app.im.action;

import am.net.socket.Request;
import app.emoticon.EmoticonTextHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request of the SDK's actions: it reads the server's answer in onResponse, then reports its end
 * to onActionDoneListener; a failure (no answer in time, not sent, or refused by the server with
 * its reason) goes to onActionFailedListener and onErrorListener.
 */
public abstract class ActionRequest extends Request
{
	public ActionCallbacks.OnActionDoneListener onActionDoneListener;
	public ActionCallbacks.OnActionFailedListener onActionFailedListener;
	public ActionCallbacks.OnErrorListener onErrorListener;
	public ActionCallbacks.OnProgressListener onProgressListener;
	public long timeout = 10;

	protected ActionRequest()
	{
		callback = new Callback()
		{
			public void onCommonFailed(FailureType type, long errorCode, JSONObject json)
			{
				String reason;

				if (type == FailureType.NoRecv)
				{
					reason = "Timeout";
				}
				else if (type == FailureType.SendFailed)
				{
					reason = "Network error: not connected to the IM server";
				}
				else
				{
					reason = json == null ? "" : json.optString("error");

					if (reason.length() == 0)
					{
						reason = "IM server error " + errorCode;
					}
				}

				fail(reason);
			}
		};
	}

	/**
	 * Reads the server's answer; the action is done when it returns.
	 */
	protected void onResponse(JSONObject json) throws JSONException
	{
	}

	/**
	 * Reads the answer, then reports the end; a request that ends later overrides this.
	 */
	@Override
	public void handleResponse(JSONObject json) throws JSONException
	{
		onResponse(json == null ? new JSONObject() : json);
		done();
	}

	@Override
	public int getTimeoutSeconds()
	{
		return timeout > 0 ? (int) timeout : 10;
	}

	protected void done()
	{
		if (onActionDoneListener != null)
		{
			onActionDoneListener.onActionDoneEnd();
		}
	}

	protected void fail(String reason)
	{
		EmoticonTextHelper.logErrorMessage(getClass().getSimpleName() + ": " + reason);

		if (onActionFailedListener != null)
		{
			onActionFailedListener.onActionFailed(reason);
		}

		if (onErrorListener != null)
		{
			onErrorListener.onError(reason);
		}
	}
}
