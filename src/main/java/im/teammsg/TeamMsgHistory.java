/*
 * Records a team conversation's message order as a list of string IDs, with new entries at index
 * 0, in three forms: "R_" plus a remote id, "S_" plus a server id for a sent message, or a bare
 * local id. markMsgSent turns a local entry into its sent form in place, getMsg resolves an entry
 * through MsgCache according to its form, and indexOfMsg builds the matching form to find a
 * message.
 */
package im.teammsg;

import app.base.core.data.file.PersistentObject;
import am.sdk.im.app.util.AppUtils;
import app.emoticon.EmoticonTextHelper;
import app.im.user.SessionManager;
import app.im.user.msg.MsgCache;
import app.im.user.msg.MsgInfo;

import java.util.ArrayList;

public class TeamMsgHistory extends PersistentObject
{
	public long ownerUid;
	public long teamId;
    public long version;
    public ArrayList<String> msgIds = new ArrayList<String>();

	public TeamMsgHistory()
	{
		mLevel = 2;

		// The owner is fixed at construction from the current session; subclasses use it for their
		// directory and HistoryManager for its owner check.
		ownerUid = SessionManager.getInstance().getUid();

		addDirectory("ITM");
		addDecryptedDirectory("IMTeamMsg");
	}

    /**
     * 添加远程id
     *
     * @param remoteId  远程id
     */
	public final void addRemoteId(long remoteId)
	{
		msgIds.add(0, "R_" + remoteId);
	}

    /**
     * 添加本地id
     *
     * @param localId   本地id
     */
	public final void addLocalId(long localId)
	{
		msgIds.add(0, String.valueOf(localId));
	}

    /**
     * 标记指定消息为已发送
     *
     * @param msgInfo   消息
     */
	public final void markMsgSent(MsgInfo msgInfo)
	{
		if (msgInfo.localId == 0)
		{
			EmoticonTextHelper.logError();
			return;
		}

		if (msgInfo.serverId == 0)
		{
			EmoticonTextHelper.logError();
			return;
		}

		String id;
		long v;

		// Searches from the end for the bare local id and swaps it for the sent form at the same
		// position, e.g. ["5","R_9"] with local 5 and server 42 becomes ["S_42","R_9"]; if it is
		// absent, the sent id goes to the front.
		for (int i = msgIds.size() - 1; i >= 0; i--)
		{
			id = msgIds.get(i);

			if (id.startsWith("R_"))
				continue;

			if (id.startsWith("S_"))
				continue;

			v = Long.parseLong(id);

			if (v != msgInfo.localId)
				continue;

			msgIds.remove(i);
			msgIds.add(i, "S_" + msgInfo.serverId);
			return;
		}

		msgIds.add(0, "S_" + msgInfo.serverId);
	}

    /**
     * 以已发送id代替本地id
     *
     * @param localId   本地id
     * @param serverId  服务器id
     */
	private void replaceWithSentId(long localId, long serverId)
	{
		String id;
		long v;

		for (int i = msgIds.size() - 1; i >= 0; i--)
		{
			id = msgIds.get(i);

			if (id.startsWith("R_"))
				continue;

			if (id.startsWith("S_"))
				continue;

			v = Long.parseLong(id);

			if (v != localId)
				continue;

			msgIds.remove(i);
			msgIds.add(i, "S_" + serverId);
			return;
		}

		msgIds.add(0, "S_" + serverId);
	}

    /**
     * 取得指定下标处的消息
     *
     * @param index 指定下标
     *
     * @return 消息
     */
	public final MsgInfo getMsg(int index)
	{
		if (index >= msgIds.size())
		{
			EmoticonTextHelper.logError();
			return null;
		}

		AppUtils.trace();

		String id = msgIds.get(index);
		long v;

		// The prefix picks the MsgCache lookup, and a zero id in any form is logged and returns
		// null.
		if (id.startsWith("R_"))
		{
			v = Long.parseLong(id.substring(2));

			if (v == 0)
			{
				EmoticonTextHelper.logError();
				return null;
			}

			return MsgCache.getInstance().getByRemoteId(teamId, v);
		}

		if (id.startsWith("S_"))
		{
			v = Long.parseLong(id.substring(2));

			if (v == 0)
			{
				EmoticonTextHelper.logError();
				return null;
			}

			return MsgCache.getInstance().getByServerId(teamId, v);
		}

		v = Long.parseLong(id);

		if (v == 0)
		{
			EmoticonTextHelper.logError();
			return null;
		}

		return MsgCache.getInstance().getByLocalId(teamId, v);
	}

    public final String getNotificationKey()
	{
		if (teamId == 0)
		{
			EmoticonTextHelper.logError();
			return "";
		}

		// For example, teamId 7 gives "newTeamMsgNotificationKey:7".
		return "newTeamMsgNotificationKey:" + teamId;
	}

    /**
     * 取得消息条数
     *
     * @return 消息条数
     */
	public final int getMsgCount()
	{
		return msgIds.size();
	}

    /**
     * 取得指定消息的下标位置
     *
     * @param msgInfo   消息
     *
     * @return 指定消息的下标位置
     */
	public final int indexOfMsg(MsgInfo msgInfo)
	{
		// A remote message is stored under its serverId with the "R_" prefix; -1 means the message
		// is not in the list.
		if (msgInfo.fromRemote)
		{
			return msgIds.indexOf("R_" + msgInfo.serverId);
		}

		if (msgInfo.serverId != 0)
		{
			return msgIds.indexOf("S_" + msgInfo.serverId);
		}

		return msgIds.indexOf(String.valueOf(msgInfo.localId));
	}
}
