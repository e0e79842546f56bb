package app.im.user.msg;

import app.emoticon.EmoticonTextHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The team messages of the current user while the app runs, by team; reset when the user changes.
 */
public final class MsgCache
{
	private final HashMap<Long, ArrayList<MsgInfo>> msgsByTeam = new HashMap<Long, ArrayList<MsgInfo>>();

	private static volatile MsgCache instance;

	private MsgCache()
	{
	}

	public static MsgCache getInstance()
	{
		if (instance == null)
		{
			synchronized (MsgCache.class)
			{
				if (instance == null)
				{
					instance = new MsgCache();
				}
			}
		}

		return instance;
	}

	public static void resetInstance()
	{
		synchronized (MsgCache.class)
		{
			instance = new MsgCache();
		}
	}

	/**
	 * Keeps msgInfo under its team; a message already kept (the same object) is not added twice.
	 */
	public synchronized boolean put(MsgInfo msgInfo)
	{
		if (msgInfo == null || msgInfo.teamId == 0)
		{
			EmoticonTextHelper.logError();
			return false;
		}

		ArrayList<MsgInfo> msgs = msgsByTeam.get(msgInfo.teamId);

		if (msgs == null)
		{
			msgs = new ArrayList<MsgInfo>();
			msgsByTeam.put(msgInfo.teamId, msgs);
		}

		if (msgs.contains(msgInfo))
		{
			return false;
		}

		msgs.add(msgInfo);
		return true;
	}

	/**
	 * A message received from another member, by its server id; null when not kept.
	 */
	public synchronized MsgInfo getByRemoteId(long teamId, long remoteId)
	{
		return findByServerId(teamId, true, remoteId);
	}

	/**
	 * A message this user sent, by the server id it got; null when not kept.
	 */
	public synchronized MsgInfo getByServerId(long teamId, long serverId)
	{
		return findByServerId(teamId, false, serverId);
	}

	private MsgInfo findByServerId(long teamId, boolean fromRemote, long serverId)
	{
		ArrayList<MsgInfo> msgs = msgsByTeam.get(teamId);

		for (int i = 0; msgs != null && i < msgs.size(); i++)
		{
			if (msgs.get(i).fromRemote == fromRemote && msgs.get(i).serverId == serverId)
			{
				return msgs.get(i);
			}
		}

		return null;
	}

	/**
	 * A message of this user not sent yet, by its local id; null when not kept.
	 */
	public synchronized MsgInfo getByLocalId(long teamId, long localId)
	{
		ArrayList<MsgInfo> msgs = msgsByTeam.get(teamId);

		for (int i = 0; msgs != null && i < msgs.size(); i++)
		{
			if (!msgs.get(i).fromRemote && msgs.get(i).localId == localId)
			{
				return msgs.get(i);
			}
		}

		return null;
	}
}
