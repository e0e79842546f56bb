package app.im.action.photo;

import app.im.action.ActionRequest;
import app.im.action.ConnectionManager;
import app.im.file.FileServer;
import app.im.file.photo.PhotoFileCache;
import app.im.user.chat.ChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a photo message: the message carries the file id of its photo in the file store. A photo
 * with no file id yet is kept in PhotoFileCache under the message's own key, and is put in the
 * store first.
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
	public void send()
	{
		if (message.content.length() > 0)
		{
			super.send();
			return;
		}

		final byte[] data = PhotoFileCache.getInstance().getPhotoFile(message.getFileKey()).getBuffer();

		FileServer.upload(data, timeout, new FileServer.OnUploadListener()
		{
			public void onProgress(double fraction)
			{
				if (onProgressListener != null)
				{
					onProgressListener.onProgress(fraction);
				}
			}

			public void onUploaded(String fileId)
			{
				message.content = fileId;
				PhotoFileCache.getInstance().savePhotoFile(fileId, data);
				PhotoMessageRequest.super.send();
			}

			public void onFailed(String reason)
			{
				fail(reason);
			}
		});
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
