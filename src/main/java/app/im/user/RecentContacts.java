package app.im.user;

import app.base.core.event.bus.EventBus;

/**
 * The current user's recent contacts, the latest first: each peer a message went to or came from
 * moves to the front; the list is saved and its path posted on the event bus.
 */
public final class RecentContacts extends RecentUserList
{
	private static volatile RecentContacts instance;

	private RecentContacts()
	{
		addDirectory("IRC");
		addDecryptedDirectory("IMRecentContacts");

		userId = SessionManager.getInstance().getUid();
		if (userId != 0)
		{
			readFromFile();
		}
	}

	public static RecentContacts getInstance()
	{
		if (instance == null)
		{
			synchronized (RecentContacts.class)
			{
				if (instance == null)
				{
					instance = new RecentContacts();
				}
			}
		}

		return instance;
	}

	public static void resetInstance()
	{
		synchronized (RecentContacts.class)
		{
			instance = new RecentContacts();
		}
	}

	/**
	 * Moves the peer to the front, saves the list and announces it by its path.
	 */
	public final boolean touch(String customUserId)
	{
		if (!moveToFront(customUserId))
		{
			return false;
		}

		saveFile();
		EventBus.getInstance().post(getPath());
		return true;
	}
}
