package app.im.action;

import app.emoticon.EmoticonTextHelper;
import app.im.user.SessionManager;
import app.im.user.info.UserInfo;
import app.im.user.info.UserInfoManager;

import org.json.JSONObject;

/**
 * Fetches the current user's custom info from the server and keeps it on the user's UserInfo
 * (the session's, and the one UserInfoManager holds for customUserId, the user's custom user id).
 */
public final class CustomUserInfoTask extends ActionRequest
{
	public String customUserId = "";

	@Override
	public int getCmdType()
	{
		return ConnectionManager.CMD_CUSTOM_USER_INFO;
	}

	@Override
	protected void writeJson(JSONObject json)
	{
	}

	@Override
	protected void onResponse(JSONObject json)
	{
		String info = json.optString("info");

		// The answer is the logged-in user's, whose UserInfo the session is.
		SessionManager.getInstance().setCustomInfo(info);

		if (customUserId == null || customUserId.length() == 0)
		{
			EmoticonTextHelper.logError();
			return;
		}

		UserInfo user = UserInfoManager.getInstance().getUserInfo(customUserId);

		if (user != null)
		{
			user.setCustomInfo(info);
		}
	}
}
