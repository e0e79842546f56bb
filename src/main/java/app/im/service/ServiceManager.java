package app.im.service;

import app.im.user.profile.MyselfManager;

/**
 * What the SDK's background service does for it.
 */
public final class ServiceManager
{
	private static final ServiceManager instance = new ServiceManager();

	public static ServiceManager getInstance()
	{
		return instance;
	}

	/**
	 * Logs in again with the login the SDK kept.
	 */
	public void autoLogin()
	{
		MyselfManager.autoLogin();
	}
}
