/*
 * Holds a user id taken from UserInfo.currentUid at construction; each getter looks that user up
 * again through UserInfoManager and reads the custom ID, latitude or longitude, logging an error
 * and returning an empty string or 0.0 when no info exists.
 */
package imsdk.data;

import app.emoticon.EmoticonTextHelper;
import app.im.user.info.UserInfo;
import app.im.user.info.UserInfoManager;

/**
 * 用户的位置信息
 * 
 *
 */
public final class IMUserLocation
{
	/**
	 * Stays 0 if currentUid was 0 at construction; the getters then look up uid 0.
	 */
	private long mUID = 0;
	
	public IMUserLocation()
	{
		final long currentUid = UserInfo.currentUid;
		if (currentUid == 0)
		{
			EmoticonTextHelper.logError();
			return;
		}
		
		this.mUID = currentUid;
	}
	
	/**
	 * 获取UserID
	 * 
	 * @return 获取UserID
	 */
	public final String getCustomUserID()
	{
		UserInfo tUserInfo = UserInfoManager.getInstance().getUserInfo(this.mUID);
		if (tUserInfo == null)
		{
			EmoticonTextHelper.logError();
			return "";
		}
		
		return tUserInfo.getCustomUserId();
	}
    
    /**
     * 获取UserLatitude
     * @return 获取UserLatitude
     */
    public final double getLatitude()
    {
    	UserInfo tUserInfo = UserInfoManager.getInstance().getUserInfo(this.mUID);
		if (tUserInfo == null)
		{
			EmoticonTextHelper.logError();
			// 0.0 is also a real coordinate, so a missing user and one on the equator look alike
			// to callers.
			return 0.0;
		}
		
		return tUserInfo.latitude;
    }
    
    /**
     * 获取UserLongitude
     * @return 获取UserLongitude
     */
    public final double getLongitude()
    {
    	UserInfo tUserInfo = UserInfoManager.getInstance().getUserInfo(this.mUID);
		if (tUserInfo == null)
		{
			EmoticonTextHelper.logError();
			return 0.0;
		}
		
		return tUserInfo.longitude;
    }
}
