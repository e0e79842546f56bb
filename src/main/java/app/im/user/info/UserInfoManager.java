package app.im.user.info;

import app.base.core.data.file.PersistentObject;
import app.emoticon.EmoticonTextHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The users the SDK has met: uid and custom user id of each, kept in a file, and their UserInfo
 * while the app runs.
 */
public final class UserInfoManager extends PersistentObject
{
	/**
	 * Keyed by the uid's decimal string.
	 */
	private HashMap customUserIds = new HashMap();
	private final transient HashMap<Long, UserInfo> infos = new HashMap<Long, UserInfo>();

	private static volatile UserInfoManager instance;

	private UserInfoManager()
	{
		addDirectory("IUIM");
		mLocalFileName = "IUIM";
		readFromFile();

		if (customUserIds == null)
		{
			customUserIds = new HashMap();
		}
	}

	public static UserInfoManager getInstance()
	{
		if (instance == null)
		{
			synchronized (UserInfoManager.class)
			{
				if (instance == null)
				{
					instance = new UserInfoManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Records that uid belongs to customUserId, and saves it when it is new.
	 */
	public final void bind(long uid, String customUserId)
	{
		if (uid <= 0 || customUserId == null || customUserId.length() == 0)
		{
			EmoticonTextHelper.logError();
			return;
		}

		String key = String.valueOf(uid);

		if (customUserId.equals(customUserIds.get(key)))
		{
			return;
		}

		customUserIds.put(key, customUserId);
		getUserInfo(uid).setCustomUserId(customUserId);
		saveFile();
	}

	/**
	 * Takes a user's info as the server sends it: uid, cid, nickname, fid, info.
	 */
	public final UserInfo update(JSONObject json)
	{
		long uid = json.optLong("uid");

		bind(uid, json.optString("cid"));

		UserInfo info = getUserInfo(uid);
		info.setNickname(json.optString("nickname"));
		info.setMainPhotoFileId(json.optString("fid"));
		info.setCustomInfo(json.optString("info"));
		return info;
	}

	public final long getUid(String customUserId)
	{
		for (Object entry : customUserIds.entrySet())
		{
			if (((Map.Entry) entry).getValue().equals(customUserId))
			{
				return Long.parseLong((String) ((Map.Entry) entry).getKey());
			}
		}

		return 0;
	}

	public final String getCustomUserId(long uid)
	{
		Object customUserId = customUserIds.get(String.valueOf(uid));

		return customUserId == null ? "" : (String) customUserId;
	}

	/**
	 * The info of uid, made when first asked for; null for uid 0.
	 */
	public final UserInfo getUserInfo(long uid)
	{
		if (uid <= 0)
		{
			EmoticonTextHelper.logError();
			return null;
		}

		synchronized (infos)
		{
			UserInfo info = infos.get(uid);

			if (info == null)
			{
				info = new UserInfo();
				info.setUid(uid);
				info.setCustomUserId(getCustomUserId(uid));
				infos.put(uid, info);
			}

			return info;
		}
	}

	public final UserInfo getUserInfo(String customUserId)
	{
		return getUserInfo(getUid(customUserId));
	}
}
