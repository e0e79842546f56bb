/*
 * Validates identifiers and text entered at the application layer: user ids, customer-service ids,
 * passwords, message and reason text, app keys, file ids, group ids and group names. Each check
 * returns true or false. On the first failing rule it writes a message to one static lastError,
 * which callers read through getLastError right after the call. The rules run in a fixed order per
 * method, so the recorded message names the earliest rule that failed. A successful call does not
 * clear lastError. The field is shared by all callers and threads.
 */
package app.im.user;

import app.base.core.common.util.NumberUtils;
import app.emoticon.EmoticonTextHelper;

//应用层输入验证器
public final class InputValidator {
    /**
     * Holds the last failure message. It keeps its value until the next failure, or until
     * setLastError is called.
     */
    private static String lastError;

    public static String getLastError() {
        return lastError;
    }

    public static void setLastError(String lastError) {
        InputValidator.lastError = lastError;
    }

    //群ID验证
    public static boolean isValidTeamId(long teamID) {
        if (teamID == 0) {
            lastError = "teamID不能为零";
            return false;
        }

        return true;
    }

    //CustomUserID合法性验证助手
    public static boolean isValidCustomUserId(String customUserId) {
        if (customUserId == null) {
            lastError = "customUserID不能为null";
            return false;
        }

        if (!(customUserId instanceof String)) {
            lastError = "customUserID不是String类型";
            return false;
        }

        if(customUserId.length() == 0){
            lastError = "customUserID不能为空字符串";
            return false;
        }

        if (customUserId.contains(" ")) {
            lastError = "customUserID不得包含空格";
            return false;
        }

        // This literal contains '#', which the pattern below rejects, so it is let through before
        // the pattern runs. The space check above still applies to it.
        if (customUserId.equals("#CustomerService"))
            return true;

        // String.matches must match the whole string, so one disallowed character anywhere fails.
        // For example, "a-b" fails on '-'.
        String reg = "^[a-zA-Z0-9_@.]+$"; //只能由字母、数字、下划线、@或.组成
        boolean bValid = customUserId.matches(reg);
        if (!bValid) {
            lastError = "customUserID只能由字母、数字、下划线或@符组成";
            return false;
        }

        // Length is checked after the pattern. A 40-character id of illegal characters therefore
        // reports the character error, not the length error.
        if(customUserId.length() > 32){
            lastError = "customUserID长度不得超过32";
            return false;
        }

        return true;
    }

    //CustomerServiceID合法性验证助手
    public static boolean isValidCustomerServiceId(String customerServiceId){
        if (customerServiceId == null) {
            lastError = "customerServiceID不能为null";
            return false;
        }

        if (!(customerServiceId instanceof String)) {
            lastError = "customerServiceID不是String类型";
            return false;
        }

        if(customerServiceId.length() == 0){
            lastError = "customerServiceID不能为空字符串";
            return false;
        }

        if (customerServiceId.contains(" ")) {
            lastError = "customerServiceID不得包含空格";
            return false;
        }

        String reg = "^[a-zA-Z0-9_@.]+$"; //只能由字母、数字、下划线、@或.组成
        boolean bValid = customerServiceId.matches(reg);
        if (!bValid) {
            lastError = "customerServiceID只能由字母、数字、下划线或@符组成";
            return false;
        }

        if(customerServiceId.length() > 32){
            lastError = "customerServiceID长度不得超过32";
            return false;
        }

        return true;
    }

    //自定义用户信息合法性验证
    public static boolean isValidCustomUserInfo(String customUserInfo) {
        // There is no separate null test. A null value fails instanceof and is rejected with the
        // type message. An empty string is accepted.
        if (!(customUserInfo instanceof String)) {
            lastError = "customUserInfo不是String类型";
            return false;
        }

        if(customUserInfo.length() > 40){
            lastError = "customUserInfo长度不得超过40";
            return false;
        }

        return true;
    }

    //登陆密码合法性验证助手
    public static boolean isValidPassword(String password){
        if (password == null) {
            lastError = "password不能为null";
            return false;
        }

        if (!(password instanceof String)) {
            lastError = "password不是String类型";
            return false;
        }

        // The upper bound is tested before emptiness, so the two failures give different messages.
        // Any length from 1 to 32 is accepted.
        if(password.length() > 32){
            lastError = "password长度不得超过32";
            return false;
        }

        if(password.length() == 0){
            lastError = "password不能为空字符串";
            return false;
        }

        return true;
    }

    //消息内容合法性验证助手
    public static boolean isValidText(String strText) {
        if (strText == null) {
            lastError = "text不能为null";
            return false;
        }

        if (!(strText instanceof String)) {
            lastError = "text不是String类型";
            return false;
        }

        if(strText.length() == 0){
            lastError = "text不能为空字符串";
            return false;
        }

        // Allows up to 50000 characters, counted as UTF-16 code units by String.length.
        if (strText.length() > 50000){
            lastError = "text内容太长";
            return false;
        }

        return true;
    }

    //消息内容合法性验证助手
    public static boolean isValidShortText(String strText) {
        if (strText == null) {
            lastError = "text不能为null";
            return false;
        }

        if (!(strText instanceof String)) {
            lastError = "text不是String类型";
            return false;
        }

        if (strText.length() > 32){
            lastError = "text内容长度不能超过32";
            return false;
        }

        return true;
    }

    //原因内容合法性验证助手
    public static boolean isValidReason(String strReason) {
        if (strReason == null) {
            lastError = "reason不能为null";
            // Only a null reason is logged as an error. Overlong reasons fail quietly.
            EmoticonTextHelper.logError();
            return false;
        }

        if (!(strReason instanceof String)) {
            lastError = "reason不是String类型";
            return false;
        }

        if (strReason.length() > 32){
            lastError = "reason内容长度不能超过32";
            return false;
        }

        return true;
    }

    //AppKey合法性验证
    public static boolean isValidAppKey(String appKey){
        if(appKey == null){
            lastError = "appKey不能为null";
            return false;
        }

        if (!(appKey instanceof String)) {
            lastError = "appKey不是String类型";
            return false;
        }

        if(appKey.length() == 0){
            lastError = "appKey不能为空字符串";
            return false;
        }

        // A key must be exactly 24 characters and purely alphanumeric. A wrong length and a bad
        // character set the same message.
        if(appKey.length() != 24){
            lastError = "非法appKey";
            return false;
        }

        String reg = "^[a-zA-Z0-9]+$";
        if (!appKey.matches(reg)) {
            lastError = "非法appKey";
            return false;
        }

        return true;
    }

    //fileID合法性验证
    public static boolean isValidFileId(String fileId){
        if(fileId == null){
            lastError = "fileID不能为null";
            return false;
        }

        if(!(fileId instanceof String)){
            lastError = "fileID不是String类型";
            return false;
        }

        // The maximum of 60 is tested before the empty case, as in isValidPassword.
        if(fileId.length() > 60){
            lastError = "fileID长度不得超过60";
            return false;
        }

        if(fileId.length() == 0){
            lastError = "fileID不能为空字符串";
            return false;
        }

        return true;
    }

    //GroupID合法性验证
    public static boolean isValidGroupId(String strGroupId){
        if(strGroupId == null){
            lastError = "groupID不能为null";
            return false;
        }

        if(!(strGroupId instanceof String)){
            lastError = "groupID不是String类型";
            return false;
        }

        if(strGroupId.length() == 0){
            lastError = "groupID不能为空字符串";
            return false;
        }

        if(strGroupId.length() > 64){
            lastError = "非法groupID";
            return false;
        }

        //验证长度
        long ntGroupId = 0;
        // Any id longer than 12 characters is rejected here. This is tighter than the 64 limit
        // above, so it fixes the real bound.
        if(strGroupId.length() > 12){
            lastError = "非法groupID";
            return false;
        }

        ntGroupId = NumberUtils.parseLong(strGroupId);
        // Zero and negative results are rejected, so a group id must parse as a positive number.
        // For example, "-5" and "0" both fail.
        if (ntGroupId <= 0) {
            lastError = "非法groupID";
            return false;
        }

        return true;
    }

    //群名合法性验证
    public static boolean isValidGroupName(String strGroupName){
        if(strGroupName == null){
            lastError = "groupName不能为null";
            return false;
        }

        if(!(strGroupName instanceof String)){
            lastError = "groupName不是String类型";
            return false;
        }

        if(strGroupName.length() == 0){
            lastError = "groupName不能为空字符串";
            return false;
        }

        if(strGroupName.length() > 32){
            lastError = "groupName长度不能超过32";
            return false;
        }

        return true;
    }
}
