/*
 * Android Service that records its live instance in a static field when created and hands that
 * same instance to bound clients through its binder. A start command whose loginType extra is
 * "AutoLogin" sets the session status to AutoLogining and then starts an auto-login. It can also
 * report whether the app's process is in the foreground. getInstance returns null until onCreate
 * has run.
 */
package imsdk.data;

import app.im.service.ServiceManager;
import app.im.user.SessionManager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

/**
 * 后台服务
 * 
 *
 */
public class IMSDKService extends Service
{
	/**
	 * IMSDK对外的Service对象
	 * 
	 *
	 */
	public class IMSDKBinder extends Binder
	{
		/**
		 * 获取IMSDKService
		 * @return 获取IMSDKService对象
		 */
		public IMSDKService getService()
		{
			return IMSDKService.this;
		}
	}
	
	/**
	 * Null until the system creates the service; onCreate sets it.
	 */
	private static IMSDKService sInstance = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder, but every binder's getService resolves to this one
		// service.
		return new IMSDKBinder();
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		sInstance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// 系统重启服务时intent可能为null
		String loginType = intent == null ? null : intent.getStringExtra("loginType");
		// Calling equals on the literal means a null intent or missing extra simply skips
		// auto-login.
		if ("AutoLogin".equals(loginType))
		{
			// The status is set first, so it already reads AutoLogining when autoLogin begins.
			SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);
			
			ServiceManager.getInstance().autoLogin();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 是否是Android App在前台运行
	 * 
	 * @return 是否是Android App在前台运行
	 */
	public boolean isAppOnForeground()
	{
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        
		// getRunningAppProcesses can return null; that counts as not in the foreground.
		if (appProcesses == null)
			return false;

		for (RunningAppProcessInfo appProcess : appProcesses)
		{
			// Only a process named exactly like the package counts; other processes of the app are
			// not matched.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取当前Service对象
	 * 
	 * @return 获取当前软件执行的Service对象
	 */
	public static IMSDKService getInstance()
	{
		return sInstance;
	}
}
