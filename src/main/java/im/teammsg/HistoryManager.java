/*
 * Caches per-team chat and custom message histories for the signed-in user, creating each one on
 * first request and loading it from its file. Lookups scan the cache in insertion order; if an
 * entry belonging to another user comes before the team is found, the lookup logs and returns
 * null. resetInstance replaces the singleton with empty caches.
 */
package im.teammsg;

import app.emoticon.EmoticonTextHelper;
import app.im.user.SessionManager;

import java.util.ArrayList;

public final class HistoryManager
{
	/* 所有历史消息 */
    private ArrayList teamChatHistories = new ArrayList();  // 群聊历史消息
    private ArrayList teamCustomHistories = new ArrayList();    // 群自定义历史消息

	/**
	 * 单例
	 */
	private static volatile HistoryManager instance;

	private HistoryManager()
	{
	}

    /**
     * 获取单例
     */
	public static HistoryManager getInstance()
	{
		if (instance == null)
		{
			synchronized (HistoryManager.class)
			{
				if (instance == null)
				{
					instance = new HistoryManager();
				}
			}
		}

		return instance;
	}

    /**
     * 重置实例
     */
	public static void resetInstance()
	{
		synchronized (HistoryManager.class)
		{
			instance = new HistoryManager();
		}
	}

    /**
     * 获取群聊历史
     *
     * @param teamId    群id
     *
     * @return 群聊历史
     */
	public final TeamChatHistory getTeamChatHistory(long teamId)
	{
		TeamChatHistory history;

		for (Object obj : teamChatHistories)
		{
			history = (TeamChatHistory) obj;

			// An entry from another uid stops the search, so after a user switch the caches serve
			// again once resetInstance clears them.
			if (history.ownerUid != SessionManager.getInstance().getUid())
			{
				EmoticonTextHelper.logError();
				return null;
			}

			if (history.teamId == teamId)
				return history;
		}

		history = new TeamChatHistory();
		history.teamId = teamId;

		// The read result is ignored, so a team with no saved file gets an empty history that is
		// still cached.
		history.readFromFile();
		teamChatHistories.add(history);

		return history;
	}

    /**
     * 获取群自定义历史
     *
     * @param teamId    群id
     *
     * @return 群自定义历史
     */
	private TeamCustomHistory getTeamCustomHistory(long teamId)
	{
		TeamCustomHistory history;

		for (Object obj : teamCustomHistories)
		{
			history = (TeamCustomHistory) obj;

			if (history.ownerUid != SessionManager.getInstance().getUid())
			{
				EmoticonTextHelper.logError();
				return null;
			}

			if (history.teamId == teamId)
				return history;
		}

		history = new TeamCustomHistory();
		history.teamId = teamId;

		history.readFromFile();
		teamCustomHistories.add(history);

		return history;
	}
}
