package app.im.user.data;

import app.base.core.data.file.PersistentObject;
import app.emoticon.EmoticonTextHelper;
import app.im.user.SessionManager;
import app.im.user.info.UserInfoManager;
import im.customerservice.CustomerServiceMgr;

import imsdk.data.group.IMGroupInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the current user's chat ids stand for: the groups the server gave at login (kept in a file
 * per user), and the users and customer services the SDK has met.
 */
public final class IMDataManager extends PersistentObject
{
	private long ownerUid;
	/**
	 * Keyed by the group id's decimal string; each value holds "owner" (a custom user id) and
	 * "members" (a list of custom user ids).
	 */
	private HashMap groups = new HashMap();

	private static volatile IMDataManager instance;

	private IMDataManager(long uid)
	{
		addDirectory("IDM");
		ownerUid = uid;

		if (ownerUid > 0)
		{
			readFromFile();
			ownerUid = uid;
		}

		if (groups == null)
		{
			groups = new HashMap();
		}
	}

	@Override
	public boolean generateLocalFullPath()
	{
		if (ownerUid <= 0)
		{
			return false;
		}

		mLocalFileName = Long.toHexString(ownerUid);
		return true;
	}

	/**
	 * The data of the session's user; a new user gets its own.
	 */
	public static IMDataManager getInstance()
	{
		long uid = SessionManager.getInstance().getUid();

		synchronized (IMDataManager.class)
		{
			if (instance == null || instance.ownerUid != uid)
			{
				instance = new IMDataManager(uid);
			}

			return instance;
		}
	}

	/**
	 * Takes the groups as the server sends them ({gid, name, owner, members}), in place of the
	 * ones kept before.
	 */
	public synchronized void setGroups(JSONArray list)
	{
		if (list == null)
		{
			EmoticonTextHelper.logError();
			return;
		}

		HashMap newGroups = new HashMap();

		for (int i = 0; i < list.length(); i++)
		{
			JSONObject json = list.optJSONObject(i);
			long groupId = json == null ? 0 : json.optLong("gid");

			if (groupId <= 0)
			{
				EmoticonTextHelper.logError();
				continue;
			}

			ArrayList members = new ArrayList();
			JSONArray memberArray = json.optJSONArray("members");

			for (int j = 0; memberArray != null && j < memberArray.length(); j++)
			{
				members.add(memberArray.optString(j));
			}

			HashMap group = new HashMap();
			group.put("owner", json.optString("owner"));
			group.put("members", members);
			newGroups.put(String.valueOf(groupId), group);
		}

		groups = newGroups;
		saveFile();
	}

	public synchronized SessionInfo getSessionInfo(long id)
	{
		if (id == 0)
		{
			EmoticonTextHelper.logError();
			return new SessionInfo(id, SessionInfo.SessionType.Unknown);
		}

		if (groups.containsKey(String.valueOf(id)))
		{
			return new SessionInfo(id, SessionInfo.SessionType.Group);
		}

		if (id > 0 && CustomerServiceMgr.getInstance().getCidByUid(id).length() > 0)
		{
			return new SessionInfo(id, SessionInfo.SessionType.CustomerService);
		}

		if (UserInfoManager.getInstance().getCustomUserId(id).length() > 0)
		{
			return new SessionInfo(id, SessionInfo.SessionType.User);
		}

		return new SessionInfo(id, SessionInfo.SessionType.Unknown);
	}

	/**
	 * The group of groupId, or null when the user is in no such group.
	 */
	public synchronized IMGroupInfo getGroupInfo(long groupId)
	{
		Object group = groups.get(String.valueOf(groupId));

		if (!(group instanceof HashMap))
		{
			return null;
		}

		Object owner = ((HashMap) group).get("owner");
		Object members = ((HashMap) group).get("members");
		ArrayList<String> memberList = new ArrayList<String>();

		if (members instanceof ArrayList)
		{
			for (Object member : (ArrayList) members)
			{
				memberList.add(String.valueOf(member));
			}
		}

		return new IMGroupInfo(owner == null ? "" : String.valueOf(owner), memberList);
	}
}
