package app.im.user.chat;

import am.sdk.im.app.util.AppUtils;
import app.emoticon.EmoticonTextHelper;
import app.im.user.RecentContacts;
import app.im.user.SessionManager;
import app.im.user.conversation.Conversation;
import app.im.user.conversation.ConversationManager;
import app.im.user.info.UserInfoManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a conversation, kept in the conversation's file. A message the user sends has a
 * local id until the server gives it its id; a received one has the server's id.
 */
public final class ChatMessage
{
	public enum MessageType
	{
		Text(0), Custom(1), Photo(2), Audio(3), System(9);

		private final int value;

		MessageType(int value)
		{
			this.value = value;
		}

		public final int getValue()
		{
			return value;
		}

		public static MessageType fromValue(int value)
		{
			for (MessageType type : values())
			{
				if (type.value == value)
				{
					return type;
				}
			}

			return null;
		}
	}

	public static final int SEND_FAILED = -1;
	public static final int SENDING = 0;
	public static final int SENT = 1;

	private static long lastLocalId = 0;

	public long localId;
	public long serverId;
	public boolean fromRemote;
	public boolean valid = true;
	public MessageType type = MessageType.Text;
	public String content = "";
	public long timestamp;
	/** The sender's custom user id. */
	public String senderId = "";
	private long senderUid;
	/** The other user of the conversation. */
	public String peerId = "";
	public int sendState = SENT;
	/** An audio message's length in seconds. */
	public long duration;

	private static synchronized long nextLocalId()
	{
		lastLocalId = Math.max(lastLocalId + 1, System.currentTimeMillis());
		return lastLocalId;
	}

	public final long getSenderUid()
	{
		return senderUid;
	}

	/**
	 * The file id of a photo or audio message, which the message's content carries; until the file
	 * is in the file store, a key of the message's own, under which a sent photo is kept.
	 */
	public final String getFileKey()
	{
		return content.length() > 0 ? content : getChannelKey();
	}

	public final String getLocalAudioPath()
	{
		return new File(new File(AppUtils.getBaseDir(), "IAF"), content).getPath();
	}

	public final long getAudioDuration()
	{
		return duration;
	}

	/**
	 * The event channel on which changes of this message are posted.
	 */
	public final String getChannelKey()
	{
		return "ChatMessage_" + peerId + "_" + (fromRemote ? "r" + serverId : "l" + localId);
	}

	/**
	 * A message the current user sends to peer, kept at once with send state SENDING.
	 */
	public static ChatMessage outgoing(MessageType type, String sender, String peer, String content, long timestamp)
	{
		ChatMessage message = new ChatMessage();

		message.localId = nextLocalId();
		message.type = type;
		message.content = content;
		message.timestamp = timestamp;
		message.senderId = sender;
		message.senderUid = SessionManager.getInstance().getUid();
		message.peerId = peer;
		message.sendState = SENDING;
		message.keep();
		return message;
	}

	/**
	 * A message the server delivered: {from, fromUid, to, type, content, msgId, ts, duration}; null when it
	 * can't be read. A system text is kept in no conversation.
	 */
	public static ChatMessage received(JSONObject json)
	{
		ChatMessage message = new ChatMessage();

		message.type = MessageType.fromValue(json.optInt("type", -1));

		if (message.type == null)
		{
			EmoticonTextHelper.logError();
			return null;
		}

		message.fromRemote = true;
		message.serverId = json.optLong("msgId");
		message.content = json.optString("content");
		message.timestamp = json.optLong("ts");
		message.senderId = json.optString("from");
		message.senderUid = json.optLong("fromUid");
		message.peerId = message.senderId;
		message.duration = json.optLong("duration");

		if (message.type != MessageType.System)
		{
			UserInfoManager.getInstance().bind(message.senderUid, message.senderId);
			message.keep();
		}

		return message;
	}

	/**
	 * Keeps the message in the conversation with its peer and moves the peer to the front of the
	 * recent contacts.
	 */
	private void keep()
	{
		Conversation conversation = ConversationManager.getInstance().getConversation(peerId);

		if (conversation == null)
		{
			return;
		}

		conversation.add(this);
		RecentContacts.getInstance().touch(peerId);
	}

	public final void markSent(long newServerId, long serverTime)
	{
		serverId = newServerId;
		timestamp = serverTime;
		sendState = SENT;
		changed();
		RecentContacts.getInstance().touch(peerId);
	}

	public final void markFailed()
	{
		sendState = SEND_FAILED;
		changed();
	}

	private void changed()
	{
		Conversation conversation = ConversationManager.getInstance().getConversation(peerId);

		if (conversation != null)
		{
			conversation.update(this);
		}
	}

	public final JSONObject toJson() throws JSONException
	{
		return new JSONObject().put("lid", localId).put("sid", serverId).put("remote", fromRemote)
				.put("type", type.getValue()).put("content", content).put("ts", timestamp)
				.put("from", senderId).put("fromUid", senderUid).put("peer", peerId).put("state", sendState).put("duration", duration);
	}

	public static ChatMessage fromJson(JSONObject json)
	{
		ChatMessage message = new ChatMessage();

		message.localId = json.optLong("lid");
		message.serverId = json.optLong("sid");
		message.fromRemote = json.optBoolean("remote");
		message.type = MessageType.fromValue(json.optInt("type"));
		message.valid = message.type != null;
		message.content = json.optString("content");
		message.timestamp = json.optLong("ts");
		message.senderId = json.optString("from");
		message.senderUid = json.optLong("fromUid");
		message.peerId = json.optString("peer");
		message.sendState = json.optInt("state");
		message.duration = json.optLong("duration");
		return message;
	}
}
