package am.sdk.im.config;

import app.base.core.data.file.PersistentObject;

import java.util.ArrayList;

/**
 * The addresses the socket client has learned: the IM servers from the address lookup, the last
 * one that connected, and the ones the domain names resolved to.
 */
public final class ConfigStore extends PersistentObject
{
	public String lastConnectedAddress = "";
	public String sisAddressCache = "";
	public String imAddressCache = "";
	public ArrayList<String> imAddressList = new ArrayList<String>();

	private static volatile ConfigStore instance;

	private ConfigStore()
	{
		addDirectory("ICS");
		mLocalFileName = "IMConfig";
		readFromFile();
	}

	public static ConfigStore getInstance()
	{
		if (instance == null)
		{
			synchronized (ConfigStore.class)
			{
				if (instance == null)
				{
					instance = new ConfigStore();
				}
			}
		}

		return instance;
	}
}
