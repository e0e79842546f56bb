/*
 * Reports fixed version values and the last validation error, and declares two callback interfaces
 * used elsewhere: a progress listener for transfers and a listener for changes to watched data.
 */
package imsdk.data;

import app.im.user.InputValidator;

/**
 * 与IMSDK使用相关的函数
 * 
 *
 */
public final class IMSDK
{
	/**
	 * 获取IMSDK的版本ID
	 * @return 获取IMSDK的当前版本ID
	 */
	public static int getVersionID()
	{
		return 134;
	}
	
	/**
	 * 获取IMSDK的版本号
	 * @return 获取IMSDK的当前版本号
	 */
	public static String getVersionNumber()
	{
		return "1.3.4";
	}
	
	/**
	 * 获取版本更新名
	 * @return 版本更新名
	 */
	public static String getVersionName()
	{
		return "通知消息";
	}
    
    /**
     * 获取上一个错误
     * @return 上一个错误
     */
    public static String getLastError()
    {
    	// Delegates to InputValidator, so this returns whatever the last failed check or
    	// setLastError call stored, such as the send-interval message set in
    	// IMMyselfCustomMessage.
    	return InputValidator.getLastError();
    }

	/**
	 * 文件传输进度回调
	 */
	public interface OnActionProgressListener
	{
		public void onSuccess();
		public void onProgress(double progress);
		public void onFailure(String errorMessage);
	}
	
	/**
	 * 当关注的数据发生改变时的回调
	 * 
	 *
	 */
	public interface OnDataChangedListener
	{
		/**
		 * 数据改变时的回调
		 */
		public void onDataChanged();
	}
}
