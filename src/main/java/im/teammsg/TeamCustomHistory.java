/*
 * Uses the same owner and team directory layout as the chat history, but its own file names let
 * both histories exist side by side for each team.
 */
package im.teammsg;

import app.emoticon.EmoticonTextHelper;

public final class TeamCustomHistory extends TeamMsgHistory
{
	@Override
    public final boolean generateLocalFullPath()
	{
		if (ownerUid == 0)
			return false;

		if (teamId == 0)
		{
			EmoticonTextHelper.logError();
			return false;
		}

		setDirectory(Long.toHexString(ownerUid), 1);
		setDecryptedDirectory(String.valueOf(ownerUid), 1);

		setDirectory(Long.toHexString(teamId), 2);
		setDecryptedDirectory(String.valueOf(teamId), 2);

		mLocalFileName = "ITCUMH";
		mDecryptedLocalFileName = "IMTeamCustomMsgHistory";
		return true;
	}
}
