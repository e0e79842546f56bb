/*
 * Holds one user's ids, nicknames, photo id, custom info and coordinates, with file names taken
 * from the uid. Getters turn null fields into empty strings. The custom user id is fetched from
 * UserInfoManager only when empty. setCustomInfo parses the custom info to derive the stored
 * nickname, and getLocation passes the uid to IMUserLocation through the static currentUid.
 */
package app.im.user.info;

import app.base.core.data.file.PersistentObject;
import app.emoticon.EmoticonTextHelper;

import imsdk.data.IMUserLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK knows of one user: ids, nickname, main photo and location. The custom info is a
 * JSON text whose "p" is the nickname the user stored.
 */
public class UserInfo extends PersistentObject
{
	/**
	 * The uid an IMUserLocation takes while getLocation builds it, 0 otherwise.
	 */
	public static long currentUid = 0;

	protected long userId;
	protected String customUserId = "";
	protected String nickname = "";
	protected String storedNickname = "";
	protected String mainPhotoFileId = "";
	protected String customInfo = "";
	protected JSONObject customInfoJson = new JSONObject();
	public double latitude;
	public double longitude;

	public UserInfo()
	{
		addDirectory("IUI");
		addDecryptedDirectory("IMUserInfo");
	}

	@Override
	public boolean generateLocalFullPath()
	{
		// With no uid set there is no path, so nothing can be read or saved; uid 255 gives the
		// names "ff" and "255".
		if (userId == 0)
		{
			return false;
		}

		mLocalFileName = Long.toHexString(userId);
		mDecryptedLocalFileName = String.valueOf(userId);
		return true;
	}

	public final long getUid()
	{
		return userId;
	}

	public final void setUid(long uid)
	{
		userId = uid;
	}

	public final String getCustomUserId()
	{
		// Asked for only while empty and the uid is known; an empty result leaves the field empty,
		// so the next call asks again.
		if ((customUserId == null || customUserId.length() == 0) && userId != 0)
		{
			customUserId = UserInfoManager.getInstance().getCustomUserId(userId);
		}

		return customUserId == null ? "" : customUserId;
	}

	public final void setCustomUserId(String id)
	{
		customUserId = id == null ? "" : id;
	}

	public String getNickname()
	{
		return nickname == null ? "" : nickname;
	}

	public void setNickname(String newNickname)
	{
		nickname = newNickname == null ? "" : newNickname;
	}

	public final String getStoredNickname()
	{
		return storedNickname == null ? "" : storedNickname;
	}

	public final String getMainPhotoFileId()
	{
		return mainPhotoFileId == null ? "" : mainPhotoFileId;
	}

	public final void setMainPhotoFileId(String fileId)
	{
		mainPhotoFileId = fileId == null ? "" : fileId;
	}

	public final String getCustomInfo()
	{
		return customInfo == null ? "" : customInfo;
	}

	/**
	 * Takes the custom info text; its "p" becomes the stored nickname.
	 */
	public final void setCustomInfo(String info)
	{
		customInfo = info == null ? "" : info;

		try
		{
			// Empty text is taken as an empty object without parsing; text that is not a JSON
			// object is logged and also becomes an empty object, so the stored nickname turns "".
			// The info {"p":"Ann"} gives the stored nickname "Ann".
			customInfoJson = customInfo.length() == 0 ? new JSONObject() : new JSONObject(customInfo);
		}
		catch (JSONException e)
		{
			EmoticonTextHelper.logError();
			customInfoJson = new JSONObject();
		}

		storedNickname = customInfoJson.optString("p");
	}

	public final IMUserLocation getLocation()
	{
		// Set just for the constructor call and cleared straight after, so an IMUserLocation built
		// anywhere else sees 0.
		currentUid = userId;

		IMUserLocation location = new IMUserLocation();

		currentUid = 0;
		return location;
	}
}
