/*
 * Holds a group's owner id and its member ids, turning a null owner into an empty string and a
 * null list into an empty list.
 */
package imsdk.data.group;

import java.util.ArrayList;

/**
 * 群信息：群主和成员
 */
public final class IMGroupInfo
{
	private final String ownerCustomUserID;
	private final ArrayList<String> memberList;

	public IMGroupInfo(String ownerCustomUserID, ArrayList<String> memberList)
	{
		this.ownerCustomUserID = ownerCustomUserID == null ? "" : ownerCustomUserID;
		this.memberList = memberList == null ? new ArrayList<String>() : memberList;
	}

	/**
	 * 获取群主的customUserID
	 * @return 群主的customUserID
	 */
	public final String getOwnerCustomUserID()
	{
		return ownerCustomUserID;
	}

	/**
	 * 获取群成员的customUserID列表
	 * @return 群成员的customUserID列表
	 */
	public final ArrayList<String> getMemberList()
	{
		// Returns a new copy on each call, so adding or removing entries on the returned list
		// never changes the stored list.
		return new ArrayList<String>(memberList);
	}
}
