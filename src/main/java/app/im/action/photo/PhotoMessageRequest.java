package app.im.action.photo;

import app.im.action.ActionRequest;
import app.im.action.ConnectionManager;
import app.im.user.chat.ChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a photo message whose photo is in the file store: the message carries the file id.
 */
public final class PhotoMessageRequest extends ActionRequest
{
	public ChatMessage message;
	/** When the message was sent, in seconds. */
	public long sendTime;

	@Override
	public int getCmdType()
	{
		return ConnectionManager.CMD_SEND_MESSAGE;
	}

	@Override
	protected void writeJson(JSONObject body) throws JSONException
	{
		body.put("to", message.peerId).put("type", ChatMessage.MessageType.Photo.getValue()).put("content", message.getFileKey()).put("lid", message.localId);
	}

	@Override
	protected void onResponse(JSONObject json)
	{
		message.markSent(json.optLong("msgId"), sendTime);
	}

	@Override
	protected void fail(String reason)
	{
		message.markFailed();
		super.fail(reason);
	}
}
