/*
 * Hands out one Conversation per peer for the user whose uid the session had when this manager was
 * built, making each on first request and keeping it for later calls. The owner uid is final, so a
 * manager made while no user is logged in holds 0 and returns null from getConversation until
 * resetInstance replaces it.
 */
package app.im.user.conversation;

import app.emoticon.EmoticonTextHelper;
import app.im.user.InputValidator;
import app.im.user.SessionManager;

import java.util.HashMap;

/**
 * The current user's conversations, one a peer.
 */
public final class ConversationManager
{
	private final long ownerUid;
	private final HashMap<String, Conversation> conversations = new HashMap<String, Conversation>();

	/**
	 * Volatile, so with the second null check under the lock only one thread builds the manager
	 * and others see it fully made.
	 */
	private static volatile ConversationManager instance;

	private ConversationManager()
	{
		ownerUid = SessionManager.getInstance().getUid();
	}

	public static ConversationManager getInstance()
	{
		if (instance == null)
		{
			synchronized (ConversationManager.class)
			{
				if (instance == null)
				{
					instance = new ConversationManager();
				}
			}
		}

		return instance;
	}

	public static void resetInstance()
	{
		synchronized (ConversationManager.class)
		{
			// Replaces the manager outright, dropping every cached Conversation and reading the
			// session's uid afresh.
			instance = new ConversationManager();
		}
	}

	/**
	 * The conversation with customUserId; null for an invalid id or when no user is logged in.
	 */
	public final synchronized Conversation getConversation(String customUserId)
	{
		if (!InputValidator.isValidCustomUserId(customUserId) || ownerUid == 0)
		{
			EmoticonTextHelper.logError();
			return null;
		}

		Conversation conversation = conversations.get(customUserId);

		if (conversation == null)
		{
			conversation = new Conversation(ownerUid, customUserId);
			conversations.put(customUserId, conversation);
		}

		return conversation;
	}
}
