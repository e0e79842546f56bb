package app.im.user.conversation;

import app.base.core.data.file.PersistentObject;
import app.base.core.event.bus.EventBus;
import app.emoticon.EmoticonTextHelper;
import app.im.user.chat.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages between the current user and one peer, newest first, in one file. A message sent
 * from here is listed by its local id ("l" + id), a received one by its server id ("r" + id).
 */
public final class Conversation extends PersistentObject
{
	private long ownerUid;
	private String peerId;
	public ArrayList<String> messageIds = new ArrayList<String>();
	private JSONObject messages = new JSONObject();
	private final transient HashMap<String, ChatMessage> loaded = new HashMap<String, ChatMessage>();

	Conversation(long ownerUid, String peerId)
	{
		this.ownerUid = ownerUid;
		this.peerId = peerId;
		addDirectory("ICV");
		setDirectory(Long.toHexString(ownerUid), 1);
		readFromFile();
	}

	@Override
	public boolean generateLocalFullPath()
	{
		if (ownerUid == 0 || peerId.length() == 0)
		{
			return false;
		}

		mLocalFileName = peerId;
		return true;
	}

	private static String idOf(ChatMessage message)
	{
		return message.fromRemote ? "r" + message.serverId : "l" + message.localId;
	}

	/**
	 * Adds the message as the newest, at index 0; a received message already kept is not added again.
	 */
	public final boolean add(ChatMessage message)
	{
		String id = idOf(message);

		if (messageIds.contains(id))
		{
			return false;
		}

		messageIds.add(0, id);
		loaded.put(id, message);
		update(message);
		return true;
	}

	/**
	 * Drops the message from the conversation.
	 */
	public final void remove(ChatMessage message)
	{
		String id = idOf(message);

		messageIds.remove(id);
		messages.remove(id);
		loaded.remove(id);
		saveFile();
	}

	/**
	 * Saves the message as it is now and posts its channel.
	 */
	public final void update(ChatMessage message)
	{
		try
		{
			messages.put(idOf(message), message.toJson());
		}
		catch (JSONException e)
		{
			EmoticonTextHelper.logError();
			return;
		}

		saveFile();
		EventBus.getInstance().post(message.getChannelKey(), message);
	}

	public final int size()
	{
		return messageIds.size();
	}

	/**
	 * The message at index, newest first; null past the end.
	 */
	public final ChatMessage getMessage(int index)
	{
		if (index < 0 || index >= messageIds.size())
		{
			EmoticonTextHelper.logError();
			return null;
		}

		String id = messageIds.get(index);
		ChatMessage message = loaded.get(id);

		if (message == null && messages.optJSONObject(id) != null)
		{
			message = ChatMessage.fromJson(messages.optJSONObject(id));
			loaded.put(id, message);
		}

		return message;
	}
}
