package imsdk.data.around;

import app.im.user.profile.AroundActions;
import app.im.user.AroundUsersManager;
import app.im.user.info.UserInfo;
import app.im.user.info.UserInfoManager;
import app.emoticon.EmoticonTextHelper;
import imsdk.data.IMUserLocation;

import java.util.ArrayList;

/**
 * 当前登录用户的附近用户管理
 * 
 *
 */
public final class IMMyselfAround
{
	/**
	 * 当前用户附近的人状态
	 */
	public enum State
	{
		/**
		 * 待命状态
		 */
		Normal(0), 
		/**
		 * 正在从第一页更新
		 */
		Updating(1), 
		/**
		 * 正在刷新下一页
		 */
		Paging(2),
		/**
		 * 已经到达尽头，无下一页
		 */
		ReachEnd(3);

    	private final int value ;

    	/**
    	 * Codes 0 to 3 follow declaration order.
    	 */
    	State(int value){
    		this.value = value;
    	}

    	public final int getValue(){
    		return value;
    	}
    }
	
	/**
	 * 更新或者分页完成的回调
	 * 
	 *
	 */
	public interface OnAroundActionListener
	{
		/**
		 * 分页或者更新成功的回调
		 * @param pAddedIndexs 本次更新或者分页新增的用户索引
		 */
		public void onSuccess(ArrayList pAddedIndexs);
		
		/**
		 * 分页或者更新失败的回调
		 * @param errorMessage 附近用户列表更新失败的错误信息
		 */
		public void onFailure(String errorMessage);
	}
	
	/**
	 * 返回当前的用户状态
	 * @return 当前用户的状态
	 */
	public static State getState()
	{
		// Reads the manager's state field directly, so the value can change between calls.
		return AroundUsersManager.getInstance().state;
	}
	
	/**
	 * 查询附近的人，并且从头开始更新
	 * 确认结果使用回调
	 * @param pOnAroundActionListener 该函数更新结果的回调对象
	 */
	public static void update(OnAroundActionListener pOnAroundActionListener)
	{
		AroundActions.update(pOnAroundActionListener);
	}
	
	/**
	 * 查询附近的人，往下一页走
	 * 确认结果使用回调
	 * @param pOnAroundActionListener 该函数分页结果的回调对象
	 */
	public static void nextPage(OnAroundActionListener pOnAroundActionListener)
	{
		AroundActions.nextPage(pOnAroundActionListener);
	}
	
	/**
	 * 获取所有的customUserIDs
	 * @return 获取所有的customUserIDs
	 */
	public static ArrayList getAllUsers()
	{
		// Every accessor here reads getCustomUserIdList(), the pages loaded since the last update,
		// so counts and indexes all refer to that one list; this returns a copy of it.
		ArrayList tCustomIDs = new ArrayList(AroundUsersManager.getInstance().getCustomUserIdList());
		return tCustomIDs;
	}
	
	/**
	 * 获取总共的customUserID个数
	 * @return 总共customUserID的个数
	 */
	public static int getUsersCount()
	{
		ArrayList tCustomIDs = AroundUsersManager.getInstance().getCustomUserIdList();
		return tCustomIDs.size();
	}
	
    /**
     * 根据索引获取用户ID
     * @param index 索引
     * @return userID，索引超出范围时返回空字符串
     */
	public static String getUser(int index)
    {
    	ArrayList<String> tCustomIDs = AroundUsersManager.getInstance().getCustomUserIdList();
    	
    	// Out-of-range indexes give "" instead of throwing; with 3 users, only 0 to 2 are valid.
    	if (index < 0 || index >= tCustomIDs.size())
    	{
    		return "";
    	}
    	
    	return tCustomIDs.get(index);
    }
	
	/**
	 * 获取所有用户的位置
	 * @return 所有用户的位置
	 */
	public static ArrayList getAllUserLocations()
	{
		ArrayList<String> tCustomIDs = AroundUsersManager.getInstance().getCustomUserIdList();
		ArrayList<IMUserLocation> tIMLocations = new ArrayList<IMUserLocation>();
		// Assumes the list holds only Strings; any other element throws ClassCastException here.
		for (String customID : tCustomIDs)
		{
			final UserInfo tUserInfo = UserInfoManager.getInstance().getUserInfo(customID);
			// Users without info are skipped, so this list can be shorter than getUsersCount() and
			// its indexes may not line up with getUser().
			if (tUserInfo == null)
			{
				EmoticonTextHelper.logError();
				continue;
			}
			
			tIMLocations.add(tUserInfo.getLocation());
		}
		
		return tIMLocations;
	}
}
