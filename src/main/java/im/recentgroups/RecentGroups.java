/*
 * Keeps an ordered list of unique group IDs for each signed-in user, saved in a file under that
 * user's directory. The constructor reads the list only when SessionManager reports a positive
 * uid; otherwise no directories are set and generateLocalFullPath returns false. insertGroupId
 * puts new IDs at the front and addGroupId at the end, and every adding method refuses duplicates.
 * resetInstance rebuilds the singleton, which picks up the current session uid.
 */
package im.recentgroups;

import app.base.core.data.file.PersistentObject;
import app.emoticon.EmoticonTextHelper;
import app.im.user.InputValidator;
import app.im.user.SessionManager;

import java.util.ArrayList;

public final class RecentGroups extends PersistentObject
{
    private long mOwnerId;
    private ArrayList<String> mAryGroupIDs = new ArrayList<String>();

	/**
	 * 单例
	 */
	private static volatile RecentGroups instance;

	public RecentGroups()
	{
        addRenameField("mAryGroupIDs", "mGroupIDsList");

		if (SessionManager.getInstance().getUid() <= 0)
			return;

        mOwnerId = SessionManager.getInstance().getUid();

		this.addDirectory("ITM");
		this.addDecryptedDirectory("IMTeamMsg");

		// The owner uid becomes a further directory level, in hex for one copy and in decimal for
		// the decrypted one.
		this.addDirectory(Long.toHexString(mOwnerId));
		this.addDecryptedDirectory(String.valueOf(mOwnerId));

		mLocalFileName = "IRG";
		mDecryptedLocalFileName = "IMRecentGroups";

		this.readFromFile();
	}

	/**
	 * Directories and file names are already set in the constructor, so only the owner check is
	 * needed here.
	 */
	@Override
    public final boolean generateLocalFullPath()
	{
	    if (mOwnerId <= 0)
	        return false;

	    return true;
	}

	/**
	 * 获取单例
	 */
	public static RecentGroups getInstance()
	{
		if (instance == null)
		{
			synchronized (RecentGroups.class)
			{
				if (instance == null)
				{
					instance = new RecentGroups();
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
		synchronized (RecentGroups.class)
		{
			instance = new RecentGroups();
		}
	}

    /**
     * 添加群id
     *
     * @param groupId   群id
     */
	private boolean addGroupId(String groupId)
	{
		if (!InputValidator.isValidGroupId(groupId))
		{
			EmoticonTextHelper.logError();
			return false;
		}

		if (groupId.length() == 0)
		{
			EmoticonTextHelper.logError();
			return false;
		}

		if (mAryGroupIDs.contains(groupId))
			return false;

		mAryGroupIDs.add(groupId);
		return true;
	}

    /**
     * 添加群id
     *
     * @param groupIds 保存群id数组
     *
     * @return  成功返回true；失败返回false。
     */
	private boolean addGroupIds(ArrayList<String> groupIds)
	{
		// Skips IDs already present without validating them, and returns true if at least one was
		// appended; an empty input returns false.
		if (groupIds.size() == 0)
			return false;

		boolean retVal = false;

		for (String groupId : groupIds)
		{
			if (mAryGroupIDs.contains(groupId))
				continue;

			mAryGroupIDs.add(groupId);
			retVal = true;
		}

		return retVal;
	}

    /**
     * 插入群id
     *
     * @param groupId   群id
     */
	public final boolean insertGroupId(String groupId)
	{
		if (!InputValidator.isValidGroupId(groupId))
		{
			EmoticonTextHelper.logError();
			return false;
		}

		if (mAryGroupIDs.contains(groupId))
			return false;

		// New IDs go to the front, unlike addGroupId, which appends.
		mAryGroupIDs.add(0, groupId);
		return true;
	}

    /**
     * 取得指定下标处的群id
     *
     * @param index 指定下标
     *
     * @return 群id
     */
	private String getGroupIdAt(int index)
	{
		if (index < 0)
		{
			EmoticonTextHelper.logError();
			return "";
		}

		if (index >= mAryGroupIDs.size())
		{
			EmoticonTextHelper.logError();
			return "";
		}

		return mAryGroupIDs.get(index);
	}

    /**
     * 删除群id
     *
     * @param groupId   群id
     */
	public final boolean removeGroupId(String groupId)
	{
		if (!InputValidator.isValidGroupId(groupId))
		{
			EmoticonTextHelper.logError();
			return false;
		}

		if (mAryGroupIDs.contains(groupId) == false)
			return false;

		mAryGroupIDs.remove(groupId);
		return true;
	}

    /**
     * 检查群id是否已保存
     *
     * @param groupId   群id
     *
     * @return boolean
     */
	public final boolean containsGroupId(String groupId)
	{
		if (!InputValidator.isValidGroupId(groupId))
		{
			EmoticonTextHelper.logError();
			return false;
		}

		return mAryGroupIDs.contains(groupId);
	}

    /**
     * 清空群id
     *
     * @return boolean
     */
	private boolean clearGroupIds()
	{
		if (mAryGroupIDs.size() == 0)
			return false;

		mAryGroupIDs.clear();
		return true;
	}

    /**
     * 获取群id数组
     *
     * @return 群id数组
     */
	private ArrayList getGroupIds()
	{
		// Returns the live list, so changes by the caller alter this object's list.
		return mAryGroupIDs;
	}

    /**
     * 设置拥有人id
     *
     * @param uid   拥有人id
     */
	private void setOwnerId(long uid)
	{
		// Changing the owner drops the old owner's IDs; setting the same owner keeps them.
		if (mOwnerId == uid)
			return;

		mOwnerId = uid;
		mAryGroupIDs.clear();
	}

    /**
     * 以新的群id数组替换旧的群id数组
     *
     * @param groupIds  群id数组
     *
     * @return boolean
     */
	private boolean replaceGroupIds(ArrayList<String> groupIds)
	{
		// Returns false when nothing would change: both lists empty, or the same size with every
		// ID equal in order, e.g. [a,b] against [a,b]. [a,b] against [a,c] differs at index 1, so
		// it is copied in. IDs are validated only while equal-size lists are compared, and the
		// copy stops with false at the first repeated ID, keeping the IDs copied so far.
		if (groupIds.size() == 0 && mAryGroupIDs.size() == 0)
			return false;

		if (mAryGroupIDs.size() == groupIds.size())
		{
			boolean isDifferent = false;

			for (int i = 0; i < groupIds.size(); i++)
			{
				if (InputValidator.isValidGroupId(groupIds.get(i)) == false)
				{
					EmoticonTextHelper.logError();
					return false;
				}

				if (groupIds.get(i).equals(mAryGroupIDs.get(i)))
					continue;

				isDifferent = true;
				break;
			}

			if (isDifferent == false)
				return false;
		}

		mAryGroupIDs.clear();

		for (String groupId : groupIds)
		{
			if (mAryGroupIDs.contains(groupId))
			{
				EmoticonTextHelper.logError();
				return false;
			}

			mAryGroupIDs.add(groupId);
		}

		return true;
	}

    /**
     * 获取拥有者id
     *
     * @return  拥有者id
     */
	private long getOwnerId()
	{
		return mOwnerId;
	}
}
