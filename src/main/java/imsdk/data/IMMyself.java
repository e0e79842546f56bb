package imsdk.data;

import app.im.user.profile.MyselfManager;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 当前用户相关的函数
 * 
 *
 */
public class IMMyself
{
	/**
	 * 当前用户状态
	 */
	public enum LoginStatus
	{
		/**
		 * 无状态
		 */
		None(0), 
		/**
		 * 正在登录
		 */
		Logining(1), 
		/**
		 * 重新连接中
		 */
		Reconnecting(2), 
		/**
		 * 自动登录中
		 */
		AutoLogining(4), 
		/**
		 * 已登录
		 */
		Logined(11);

    	/**
    	 * Codes are not contiguous (0, 1, 2, 4, 11), so ordinal() cannot stand in for getValue().
    	 */
    	private final int value ;

    	LoginStatus(int value){
    		this.value = value;
    	}

    	/**
    	 * Returns the fixed code given to the constant, e.g. Logined gives 11, not its ordinal 4.
    	 */
    	public final int getValue(){
    		return value;
    	}
    }
	
	/**
	 * 登录成功的回调
	 * 
	 *
	 */
	public static interface OnAutoLoginListener
	{
		/**
		 * 登录开始
		 */
		public void onAutoLoginBegan();
		/**
		 * 登录成功
		 */
		public void onAutoLoginSuccess();
		/**
		 * 登录失败
		 * @param isPasswordErro 是否是密码错误导致的登录失败
		 */
		public void onAutoLoginFailure(boolean isPasswordErro);
	}
	
	/**
	 * 函数执行结果的回调
	 */
	public static interface OnActionListener
	{
		/**
		 * 执行成功
		 */
		public void onSuccess();
		/**
		 * 执行失败
		 * @param errorMessage 错误信息
		 */
		public void onFailure(String errorMessage);
	}
	
	/**
	 * 带进度的函数执行结果的回调
	 */
	public static interface OnActionProgressListener
	{
		/**
		 * 执行成功
		 */
		public void onSuccess();
		/**
		 * 执行进度
		 * @param progress 进度
		 */
		public void onProgress(double progress);
		/**
		 * 执行失败
		 * @param errorMessage 错误信息
		 */
		public void onFailure(String errorMessage);
	}
	
	/**
	 * 带结果的函数执行结果的回调
	 */
	public static interface OnActionResultListener
	{
		/**
		 * 执行成功
		 * @param result 执行结果
		 */
		public void onSuccess(Object result);
		/**
		 * 执行失败
		 * @param errorMessage 错误信息
		 */
		public void onFailure(String errorMessage);
	}
	
	/**
	 * 与服务器连接状态改变的回调
	 */
	public static interface OnConnectionChangedListener
	{
		/**
		 * 连接中断后的回调
		 * @param isAutoLogining 是否正在自动登录
		 */
		public void onDisconnected(boolean isAutoLogining);
		/**
		 * 重新连接成功的回调
		 */
		public void onReconnected();
	}
	
	/**
	 * 初始化完成的回调
	 */
	public static interface OnInitializedListener
	{
		/**
		 * 初始化完成
		 */
		public void onInitialized();
	}
	
	/**
	 * 登录状态改变的回调
	 */
	public static interface OnLoginStatusChangedListener
	{
		/**
		 * 登录状态改变
		 * @param oldLoginStatus 改变前的登录状态
		 * @param newLoginStatus 改变后的登录状态
		 */
		public void onLoginStatusChanged(LoginStatus oldLoginStatus, LoginStatus newLoginStatus);
	}
	
	/**
	 * 接收图片消息的回调
	 */
	public static interface OnReceiveBitmapListener
	{
		/**
		 * 接收到图片消息
		 * @param pSenderCustomID 发送者ID
		 * @param pReceiverCustomID 接收者ID
		 * @param pTimestamp 服务器发送的时间
		 */
		public void onReceiveBitmapMessage(String pSenderCustomID, String pReceiverCustomID, long pTimestamp);
		/**
		 * 接收到图片
		 * @param pBitmap Bitmap数据源
		 * @param pSenderCustomID 发送者ID
		 * @param pReceiverCustomID 接收者ID
		 * @param pTimestamp 服务器发送的时间
		 */
		public void onReceiveBitmap(Bitmap pBitmap, String pSenderCustomID, String pReceiverCustomID, long pTimestamp);
		/**
		 * 接收到图片的进度
		 * @param pProgress 进度
		 * @param pSenderCustomID 发送者ID
		 * @param pReceiverCustomID 接收者ID
		 * @param pTimestamp 服务器发送的时间
		 */
		public void onReceiveBitmapProgress(double pProgress, String pSenderCustomID, String pReceiverCustomID, long pTimestamp);
	}
	
	/**
	 * 接收文本消息的回调
	 */
	public static interface OnReceiveTextListener
	{
		/**
		 * 接收到文字消息的回调
		 * @param senderCustomUserID 发送者的ID
		 * @param text 发送者发送的文字消息
		 * @param timestamp 发送时的时间戳
		 */
		public void onReceiveText(String senderCustomUserID, String text, long timestamp);
		/**
		 * 接收到系统文字消息的回调
		 * @param text 系统文字消息
		 * @param timestamp 发送时的时间戳
		 */
		public void onReceiveSystemText(String text, long timestamp);
	}
	
	/**
	 * 初始化
	 * @param context 建议使用ApplicationContext
	 * @param pPushNotificationCertificate 通知证书的名字
	 * @param pOnAutoLoginListener 自动登录的回调
	 * @return 初始化是否成功
	 */
	public static boolean init(Context context, String pPushNotificationCertificate, OnAutoLoginListener pOnAutoLoginListener)
	{
		// Every static method in this class forwards its arguments unchanged to MyselfManager, so
		// return values, validation and callbacks come from there.
		return MyselfManager.init(context, pPushNotificationCertificate, pOnAutoLoginListener);
	}
    
    /**
     * 设置用户的自定义ID
     * 设置失败的原因是参数不合法
     * @param customUserID 用户的自定义ID（账号）
     * @return 设置是否成功
     */
    public static boolean setCustomUserID(String customUserID)
    {
    	// Returns MyselfManager's result as is; per the doc above, false means the argument was
    	// rejected.
    	return MyselfManager.setCustomUserID(customUserID);
    }
    
    /**
     * 设置当前用户的密码
     * 设置失败的原因是参数不合法
     * @param password 用户的密码
     * @return 设置是否成功
     */
    public static boolean setPassword(String password)
    {
    	return MyselfManager.setPassword(password);
    }
    
    /**
     * 修改用户的密码
     * @param customUserID 用户的ID
     * @param newPassword 新密码
     * @param pOnActionListener 该函数执行结果的回调对象
     */
    public static void modifyPassword(String customUserID, String newPassword, OnActionListener pOnActionListener)
    {
    	// This overload has no inviteUID; use the four-argument form to pass one.
    	MyselfManager.modifyPassword(customUserID, newPassword, pOnActionListener);
    }
    
    /**
     * 修改用户的密码，并给用户的其他设备推送通知
     * @param customUserID 用户的ID
     * @param newPassword 新密码
     * @param inviteUID 收到密码被修改推送的用户的uid
     * @param pOnActionListener 该函数执行结果的回调对象
     */
    public static void modifyPassword(String customUserID, String newPassword, long inviteUID, OnActionListener pOnActionListener)
    {
    	// Same as the three-argument form, plus inviteUID, which is passed through unchanged.
    	MyselfManager.modifyPassword(customUserID, newPassword, inviteUID, pOnActionListener);
    }
    
    /**
     * 获取当前用户的登录密码
     * @return 返回当前的密码
     */
    public static String getPassword()
    {
    	return MyselfManager.getPassword();
    }
    
    /**
     * 是否已经登录
     * 登录是指登录成功，其余状态返回false
     * @return 是否已经登录
     */
    public static boolean isLogined()
    {
    	// Per the doc above, only a completed login counts, so in-progress states such as Logining
    	// or AutoLogining give false.
    	return MyselfManager.isLogined();
    }
    
    /**
     * 注册当前用户账号
     * @param timeoutTime 超时时间
     * @param pOnActionListener 该函数执行结果的回调
     * @return 返回该函数的执行时间戳
     */
    public static long register(long timeoutTime, OnActionListener pOnActionListener)
    {
    	// The returned timestamp comes from MyselfManager and is the one later reported to
    	// IMMyselfListener callbacks for this call.
    	return MyselfManager.register(timeoutTime, pOnActionListener);
    }
    
    /**
     * 登录IMSDK
     * @return 返回该函数的执行时间戳
     */
    public static long login()
    {
    	// Takes no arguments, so the automatic flag, timeout and listener are left to
    	// MyselfManager.
    	return MyselfManager.login();
    }
    
    /**
     * 登录IMSDK
     * @param avtomatic 是否为自动登录
     * @param timeoutTime 超时时间
     * @param pOnActionListener 该函数的执行结果的回调对象
     */
    public static long login(boolean avtomatic, long timeoutTime, OnActionListener pOnActionListener)
    {
    	// avtomatic is forwarded under that name unchanged.
    	return MyselfManager.login(avtomatic, timeoutTime, pOnActionListener);
    }
    
    /**
     * 登出IMSDK
     */
    public static void logout()
    {
    	MyselfManager.logout();
    }
    
    /**
     * 给某个用户发送文字消息
     * @param customUserID 接收消息者的ID
     * @param text 发送的文字
     * @return 返回该函数的执行时间戳
     */
    public static long sendText(String customUserID, String text)
    {
    	return MyselfManager.sendText(customUserID, text);
    }
    
    /**
     * 给某个用户发送文字消息
     * @param customUserID 接收消息者的ID
     * @param text 发送的文字
     * @param timeoutTime 发送超时时间
     * @param pOnActionListener 该函数执行结果的回调
     * @return 返回该函数的执行时间戳
     */
    public static long sendText(String customUserID, String text, long timeoutTime, OnActionListener pOnActionListener)
    {
    	return MyselfManager.sendText(customUserID, text, timeoutTime, pOnActionListener);
    }
    
	/**
	 * 开始录音
	 * @param customUserID 接收语音的用户ID
	 * @return 录音是否成功
	 */
	public static boolean startRecording(String customUserID)
	{
		// The recipient is fixed when recording starts; stopRecording takes no user ID.
		return MyselfManager.startRecording(customUserID);
	}
	
	/**
	 * 结束录音
	 * @param isSend 是否发送语音到服务器并发给接收者
	 * @param timeoutTime 发送语音的超时时长
	 * @param pOnActionListener 该函数执行结果的回调对象
	 * @return 发送的时间戳
	 */
	public static long stopRecording(boolean isSend, long timeoutTime, OnActionListener pOnActionListener)
	{
		// isSend chooses whether the recording is sent to the recipient given to startRecording.
		return MyselfManager.stopRecording(isSend, timeoutTime, pOnActionListener);
	}
    
    /**
     * 给某个用户发送图片消息
     * @param image 图片
     * @param customUserID 接收图片用户的ID
     * @param sendTimeoutTime 超时时间
     * @param pOnActionProgressListener 该函数执行结果的回调
     * @return 返回发送时的时间戳
     */
    public static long sendBitmap(Bitmap image, String customUserID, long sendTimeoutTime, OnActionProgressListener pOnActionProgressListener)
    {
    	// Argument order differs from sendText: the image comes before the recipient ID.
    	return MyselfManager.sendBitmap(image, customUserID, sendTimeoutTime, pOnActionProgressListener);
    }
	
	/**
	 * 设置IMSDK与我有关的消息接收回调
	 * @param pIMMyselfListener 回调对象
	 */
	public static void setListener(IMMyselfListener pIMMyselfListener)
    {
	    // IMMyselfListener's methods repeat those of the narrower listeners below, so one
	    // implementation can serve either registration.
	    MyselfManager.setListener(pIMMyselfListener);
    }
	
	/**
     * 与当前用户有关的IMSDK回调
     * 
     *
     */
    public static interface IMMyselfListener
    {
    	/**
    	 * 内部执行某个函数后的回调
    	 * @param functionName 函数的名字
    	 * @param timestamp 函数执行的时间戳
    	 */
        public void onActionSuccess(String functionName, long timestamp);
        /**
         * 内部执行某个函数后的回调
         * @param functionName 函数的名字
         * @param errorMessage 函数执行的错误信息
         * @param timestamp 函数执行的时间戳
         */
        public void onActionFailure(String functionName, String errorMessage, long timestamp);
        
        /**
         * 连接中断后的回调
         * @param isAutoLogining 是否正在自动登录
         */
        public void onDisconnected(boolean isAutoLogining);
        
        /**
    	 * 重新连接成功的回调
    	 */
    	public void onReconnected();
        
        /**
         * 接收到文字消息的回调
         * @param senderCustomUserID 发送者的ID
         * @param text 发送者发送的文字消息
         * @param timestamp 发送时的时间戳
         */
        public void onReceiveText(String senderCustomUserID, String text, long timestamp);
        
        /**
         * 接收到系统文字消息的回调
         * @param text 发送者发送的系统文字消息
         * @param timestamp 发送时的时间戳
         */
        public void onReceiveSystemText(String text, long timestamp);
        
        /**
    	 * 接收到图片消息
    	 * @param pSenderCustomID 发送者ID
    	 * @param pReceiverCustomID 接收者ID
    	 * @param pTimestamp 服务器发送的时间
    	 */
        public void onReceiveBitmapMessage(String pSenderCustomID, String pReceiverCustomID, long pTimestamp);
        
        /**
    	 * 接收到文件进度
    	 * @param pProgress 进度
    	 * @param pSenderCustomID 发送者ID
    	 * @param pReceiverCustomID 接收者ID
    	 * @param pTimestamp 服务器发送的时间
    	 */
        public void onReceiveBitmapProgress(double pProgress, String pSenderCustomID, String pReceiverCustomID, long pTimestamp);
        
        /**
    	 * 接收到文件
    	 * @param pBitmap Bitmap数据源
    	 * @param pSenderCustomID 发送者ID
    	 * @param pReceiverCustomID 接收者ID
    	 * @param pTimestamp 服务器发送的时间
    	 */
        public void onReceiveBitmap(Bitmap pBitmap, String pSenderCustomID, String pReceiverCustomID, long pTimestamp);
    }
    
    /**
     * 获取当前用户的自定义ID
     * @return 用户的自定义ID
     */
	public static String getCustomUserID()
    {
	    return MyselfManager.getCustomUserID();
    }
    
    /**
     * 获取当前配置的appKey
     * @return 获取当前配置的appKey
     */
    public static String getAppKey()
    {
    	return MyselfManager.getAppKey();
    }
    
    /**
	 * 获取当前的登录状态
	 * @return 获取当前IMSDK的登录状态
	 */
    public static LoginStatus getLoginStatus()
    {
    	// Use the LoginStatus constants, not getValue() codes, when comparing results.
    	return MyselfManager.getLoginStatus();
    }
    
    /**
     * 设置IMSDK接收文本消息的回调
     * @param inOnReceiveTextListener 文本消息回调
     */
    public static void setOnReceiveTextListener(OnReceiveTextListener inOnReceiveTextListener)
    {
    	MyselfManager.setOnReceiveTextListener(inOnReceiveTextListener);
    }

    /**
     * 设置IMSDK接收图片消息的回调
     * @param inOnReceiveBitmapListener 图片消息回调
     */
    public static void setOnReceiveBitmapListener(OnReceiveBitmapListener inOnReceiveBitmapListener)
    {
    	MyselfManager.setOnReceiveBitmapListener(inOnReceiveBitmapListener);
    }    
    
    /**
     * 设置与服务器连接状态改变的回调
     * @param pOnConnectionChangedListener 连接状态改变的回调
     */
    public static void setOnConnectionChangedListener(OnConnectionChangedListener pOnConnectionChangedListener)
    {
    	MyselfManager.setOnConnectionChangedListener(pOnConnectionChangedListener);
    }
    
    /**
     * 设置当前IMSDK登录状态变化的回调
     * @param inOnLoginStatusChangedListener 当前IMSDK登录状态改变的回调
     */
    public static void setOnLoginStatusChangedListener(OnLoginStatusChangedListener inOnLoginStatusChangedListener)
    {
    	MyselfManager.setOnLoginStatusChangedListener(inOnLoginStatusChangedListener);
    }
}
