package app.im.action.nickname;

import app.im.action.ActionRequest;
import app.im.action.ConnectionManager;
import app.im.user.SessionManager;
import app.im.user.info.UserInfo;
import app.im.user.info.UserInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the current user's nickname on the server; once the server takes it, the session (and the
 * user's UserInfo) have it too.
 */
public final class NicknameUpdateRequest extends ActionRequest
{
	public String nickname = "";

	@Override
	public int getCmdType()
	{
		return ConnectionManager.CMD_NICKNAME;
	}

	@Override
	protected void writeJson(JSONObject json) throws JSONException
	{
		json.put("nickname", nickname == null ? "" : nickname);
	}

	@Override
	protected void onResponse(JSONObject json)
	{
		SessionManager session = SessionManager.getInstance();

		session.setNickname(nickname);
		session.saveFile();

		if (session.getUid() > 0)
		{
			UserInfo info = UserInfoManager.getInstance().getUserInfo(session.getUid());
			info.setNickname(nickname);
		}
	}
}
