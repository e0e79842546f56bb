/*
 * Checks, as a fixed chain, whether a group id names a group the current user may use. The id must
 * be non-zero and the session must be of Group type. The SDK's group info must exist, with a valid
 * owner and a non-empty member list in which every id is valid. The group must also appear in the
 * local chat ids and in the SDK's group chat ids, and its decimal form must pass InputValidator.
 * The first failing check stops the chain, returns false and records a message in the static
 * lastError. SDK-side failures are also logged.
 */
package app.im.user;

import app.emoticon.EmoticonTextHelper;
import app.im.user.data.IMDataManager;
import app.im.user.data.SessionInfo;

import imsdk.data.group.IMGroupInfo;

import java.util.ArrayList;
import java.util.Iterator;

//群合法性验证助手类
public final class GroupMemberValidator {
    /**
     * Static and shared by every call. A success leaves the message from an earlier failure in
     * place.
     */
    private static String lastError;

    private static String getLastError(){
        return lastError;
    }

    private static void setLastError(String error){
        lastError = error;
    }

    //群成员合法性验证 验证失败返回false并设置LastError成员
    public static boolean isValidGroupMember(long groupId){
        if (groupId == 0) {
            lastError = "teamID不能为0";
            return false;
        }

        //验证会话类型是否为群
        SessionInfo sessionInfo = IMDataManager.getInstance().getSessionInfo(groupId);
        // The session info is used without a null check, so IMDataManager is expected to return an
        // object for any non-zero id.
        if (sessionInfo.type != SessionInfo.SessionType.Group) {
            lastError = "不是Group类型";
            return false;
        }

        //从SDK取出groupInfo及成员列表
        IMGroupInfo groupInfo = IMDataManager.getInstance().getGroupInfo(groupId);
        if (groupInfo == null) {
            lastError = "IMSDK Error";
            EmoticonTextHelper.logError();
            return false;
        }

        //验证群主合法性
        if (!InputValidator.isValidCustomUserId(groupInfo.getOwnerCustomUserID())) {
            lastError = "ownerCustomUserID不合法";
            return false;
        }

        //验证成员基本合法性
        if (groupInfo.getMemberList().size() == 0) {
            lastError = "成员列表为空";
            return false;
        }

        // One malformed member id rejects the whole group. Checking stops at that member.
        Iterator<String> itor = groupInfo.getMemberList().iterator();
        while (itor.hasNext()) {
            String strCustomUserId = itor.next();
            if (!InputValidator.isValidCustomUserId(strCustomUserId)) {
                lastError = "成员CustomUserID不合法";
                return false;
            }
        }

        //验证是否是本地群
        ArrayList aryGroupIDs = SessionManager.getInstance().getChatIds();
        // contains is called with a long, which autoboxes to Long. A match therefore needs Long
        // elements in the returned list.
        if (!aryGroupIDs.contains(groupId)) {
            lastError = "不是我的群";
            return false;
        }

        //验证群id长度合法性
        String strGroupId = String.valueOf(groupId);
        if (!InputValidator.isValidGroupId(strGroupId)) {
            // The message from InputValidator is copied here, because later InputValidator calls
            // overwrite its own static field.
            lastError = InputValidator.getLastError();
            return false;
        }

        //验证SDK群列表是否也有本群
        aryGroupIDs = SessionManager.getInstance().getGroupChatIds();
        // This runs after the local check, so a group known locally but absent from the SDK's list
        // counts as an SDK error, not as a foreign group.
        if (!aryGroupIDs.contains(groupId)) {
            lastError = "IMSDK Error";
            EmoticonTextHelper.logError();
            return false;
        }
        return true;
    }
}
