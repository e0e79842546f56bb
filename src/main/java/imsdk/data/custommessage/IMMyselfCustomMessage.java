/*
 * Lets the current user send custom messages to another user and receive them from others. A
 * static initializer registers an observer on the event bus that filters incoming ChatMessage
 * objects and passes the sender ID, content and timestamp to the single stored listener. send
 * validates the recipient ID and the text, enforces a gap of at least one second between sends
 * through a shared static timestamp, then hands the message to the inherited sendMessage.
 */
package imsdk.data.custommessage;

import app.base.core.event.bus.EventBus;
import app.emoticon.EmoticonTextHelper;
import app.im.user.profile.MyselfManager;
import app.im.user.InputValidator;
import app.im.user.SessionManager;
import app.im.user.chat.ChatMessage;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/**
 * 与当前用户有关的自定义消息
 * 
 *
 */
public final class IMMyselfCustomMessage extends MyselfManager
{
	/**
	 * 接收自定义消息的回调
	 *
	 */
    public interface OnReceiveCustomMessageListener
    {
        /**
         * 接收到自定义消息
         * @param customUserIdFrom 发送者ID
         * @param customMessage 自定义消息内容
         * @param sendTimestamp 自定义消息发送的时间戳
         */
        public void onReceiveCustomMessage(String customUserIdFrom, String customMessage, long sendTimestamp);
    }
    
    /**
     * 当前用户接收自定义消息的回调
     */
    private static OnReceiveCustomMessageListener sReceiveCustomMessageListener = null;
    
    /**
     * 上一次发送自定义消息的时间
     */
    private static long sLastSendCustomMessageTime = 0;
    
    /**
     * Runs once, when the class is first loaded; MyselfManager.init loads it.
     */
    static
    {
    	//注册自定义消息通知
    	final Observer tReceiveCustomMessageObserver = new Observer()
    	{
			@Override
			public void update(Observable observable, Object data)
			{
				// The checks run in order and any failure drops the message; only the
				// not-logged-in case returns without logging an error.
				if (data instanceof ChatMessage == false)
				{
					EmoticonTextHelper.logError();
					return;
				}
				
				ChatMessage tCMObject = (ChatMessage) data;
				if (tCMObject.valid == false)
				{
					EmoticonTextHelper.logError();
					return;
				}
				
				if (tCMObject.type != ChatMessage.MessageType.Custom)
				{
					EmoticonTextHelper.logError();
					return;
				}
				
				if (IMMyselfCustomMessage.getLoginStatus() != IMMyself.LoginStatus.Logined)
				{
					return;
				}
				
				// A zero uid means no session uid, so the sender cannot be compared with the
				// current user.
				final long currentUid = SessionManager.getInstance().getUid();
				if (currentUid == 0)
				{
					EmoticonTextHelper.logError();
					return;
				}
				
				if (tCMObject.getSenderUid() == 0)
				{
					EmoticonTextHelper.logError();
					return;
				}
				
				// The current user's own message is not delivered.
				if (tCMObject.getSenderUid() == currentUid)
				{
					EmoticonTextHelper.logError();
					return;
				}
				
				// The field is read at delivery time, so a listener set later still receives later
				// messages; with none set the message is dropped.
				if (IMMyselfCustomMessage.sReceiveCustomMessageListener != null)
				{
					IMMyselfCustomMessage.sReceiveCustomMessageListener.onReceiveCustomMessage(tCMObject.senderId, tCMObject.content, tCMObject.timestamp);
				}
			}
    	};
    	
    	// This registration runs only in the static block, so the observer is added once per class
    	// load.
    	EventBus.getInstance().addObserver("IMReceiveCustomMessage", tReceiveCustomMessageObserver);
    }
    
    /**
     * 发送自定义消息给某个用户
     * @param customMessageTo 自定义消息
     * @param customUserIdTo 接收者ID
     * @return 返回函数调用时，系统时间戳
     */
    public static long send(String customMessageTo, String customUserIdTo)
    {
    	// Passes timeout 0 and a null listener to the full form, so the same checks and one-second
    	// limit apply.
    	return send(customMessageTo, customUserIdTo, 0, null);
    }
    
    /**
     * 发送自定义消息给某个用户
     * @param customMessageTo 自定义消息
     * @param customUserIdTo 接收者ID
     * @param timeoutTime 发送超时时间
     * @param pOnActionListener 发送结果的回调
     * @return 返回函数调用时，系统时间戳
     */
    public static long send(String customMessageTo, String customUserIdTo, long timeoutTime, IMMyself.OnActionListener pOnActionListener)
    {
    	// The returned timestamp is in seconds, while the interval check below works in
    	// milliseconds.
    	long tNowTimestamp = System.currentTimeMillis() / 1000;
    	// Every failure path reports under sendCustomMessage and returns the same seconds value as
    	// success, so the return value alone does not show failure.
    	if (InputValidator.isValidCustomUserId(customUserIdTo) == false)
    	{
    		commonActionFailure(pOnActionListener, "sendCustomMessage", tNowTimestamp);
    		return tNowTimestamp;
    	}
    	
    	if (InputValidator.isValidText(customMessageTo) == false)
    	{
    		commonActionFailure(pOnActionListener, "sendCustomMessage", tNowTimestamp);
    		return tNowTimestamp;
    	}

		long tCurrentTimeMillis = System.currentTimeMillis();
		// Zero means nothing has been sent yet, so the first send skips the interval check.
		if (sLastSendCustomMessageTime != 0)
		{
			// Example: last send at 10000 ms and now 10700 ms gives 700, below 1000, so it fails;
			// at 11000 ms the gap is 1000 and it proceeds.
			if (tCurrentTimeMillis - sLastSendCustomMessageTime < 1000)
			{
				InputValidator.setLastError("发送自定义消息的间隔不能少于1秒");
				commonActionFailure(pOnActionListener, "sendCustomMessage", tNowTimestamp);
				return tNowTimestamp;
			}
		}

		// Recorded before sendMessage runs, so an attempt that fails later still starts a new
		// window; rejected calls above leave it unchanged.
		sLastSendCustomMessageTime = tCurrentTimeMillis;
		sendMessage(ChatMessage.MessageType.Custom, customUserIdTo, customMessageTo, timeoutTime, pOnActionListener, "sendCustomMessage");
    	return tNowTimestamp;
    }
    
    /**
     * 设置当前用户接收自定义消息的回调
     * @param receiveCustomMessageListener 当前用户接收自定义消息的回调
     */
    public static void setOnReceiveCustomMessageListener(OnReceiveCustomMessageListener receiveCustomMessageListener)
    {
    	// Replaces any earlier listener; passing null stops delivery.
    	sReceiveCustomMessageListener = receiveCustomMessageListener;
    }
}
