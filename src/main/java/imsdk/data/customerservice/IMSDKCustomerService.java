/*
 * Customer-service API that forwards initialization state, listeners, list retrieval, lookup by ID
 * and service requests to CustomerService. IMCustomerServiceInfo holds the pending
 * CustomerServiceInfo captured at construction and exposes its ID, nickname and email. Each getter
 * logs an error and returns an empty string when the held info is null or the field is empty.
 */
package imsdk.data.customerservice;

import app.profile.CustomerService;
import im.customerservice.CustomerServiceInfo;

import app.emoticon.EmoticonTextHelper;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * 客服相关API
 * 
 *
 */
public final class IMSDKCustomerService
{
	/**
	 * 获取当前IMSDK客服对象
	 * 
	 *
	 */
	public static final class IMCustomerServiceInfo
	{
		private CustomerServiceInfo mPrivateCSInfo = null;
		
		public IMCustomerServiceInfo()
		{
			// The reference is fixed here; if getPendingInfo returns null, every getter of this
			// object returns an empty string.
			this.mPrivateCSInfo = CustomerServiceInfo.getPendingInfo();
			if (this.mPrivateCSInfo == null)
			{
				EmoticonTextHelper.logError();
				return;
			}
		}
		
		/**
		 * 获取客服ID
		 * 
		 * @return 获取客服ID
		 */
		public final String getID()
		{
			if (this.mPrivateCSInfo == null)
			{
				EmoticonTextHelper.logError();
				return "";
			}
			
			// An empty ID is logged as an error and then returned as the same empty string as the
			// null case.
			if (this.mPrivateCSInfo.getCid().length() == 0)
			{
				EmoticonTextHelper.logError();
				return "";
			}
			
			return this.mPrivateCSInfo.getCid();
		}

		/**
		 * 获取客服昵称
		 * 
		 * @return 获取客服昵称
		 */
		public final String getNickName()
		{
			if (this.mPrivateCSInfo == null)
			{
				EmoticonTextHelper.logError();
				return "";
			}
			
			if (this.mPrivateCSInfo.getNickname().length() == 0)
			{
				EmoticonTextHelper.logError();
				return "";
			}
			
			return this.mPrivateCSInfo.getNickname();
		}

		/**
		 * 获取客服邮箱
		 * 
		 * @return 获取客服邮箱
		 */
		public final String getEmail()
		{
			if (this.mPrivateCSInfo == null)
			{
				EmoticonTextHelper.logError();
				return "";
			}
			
			if (this.mPrivateCSInfo.getEmail().length() == 0)
			{
				EmoticonTextHelper.logError();
				return "";
			}
			
			return this.mPrivateCSInfo.getEmail();
		}
	}
	
	/**
	 * 获取客服系统是否已经初始化好
	 * @return 客服系统是否已经初始化好
	 */
	public static boolean isInitialized()
	{
		return CustomerService.isInitialized();
	}
	
	/**
	 * 设置System初始化好后的回调
	 * @param onInitializedListener System初始化好后的回调
	 */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener onInitializedListener)
	{
		// The listener type is declared in IMMyself; storing and calling it is left to
		// CustomerService.
		CustomerService.setOnInitializedListener(onInitializedListener);
	}
	
	/**
	 * 设置客服列表更新后的回调
	 * @param onDataChangedListener 客服列表更新后的回调
	 */
	public static void setOnDataChangedListener(IMSDK.OnDataChangedListener onDataChangedListener)
	{
		// Called when the customer-service list changes, according to CustomerService's handling
		// of this listener.
		CustomerService.setOnDataChangedListener(onDataChangedListener);
	}
	
	/**
	 * 获取所有的客服信息
	 * @return IMCustomerServiceInfo的列表
	 */
	public static ArrayList getList()
	{
		// The list is unparameterized, so callers must cast each element themselves.
		ArrayList tCSInfos = CustomerService.getCustomerServiceList();
		return tCSInfos;
	}
	
	/**
	 * 通过ID获取客服
	 * @param customUserID 客服的customUserID
	 * @return 客服信息
	 */
	public static IMCustomerServiceInfo getCustomerServiceInfo(String customUserID)
	{
		// What comes back for an unknown ID is decided entirely by CustomerService.
		return CustomerService.getCustomerServiceInfo(customUserID);
	}
	
	/**
	 * 请求客服customUserID
	 * @param customUserID 与哪个客服建立联系
	 * @param timeoutTime 超时时间（未使用）
	 * @param pOnActionResultListener 请求结果的回调
	 * @return 函数执行的时间戳
	 */
	public static long request(String customUserID, long timeoutTime, IMMyself.OnActionResultListener pOnActionResultListener)
	{
		// timeoutTime is not passed on; the request carries only the ID and the listener.
		return CustomerService.requestCustomerService(customUserID, pOnActionResultListener);
	}
}
