/*
 * Reads a user's nickname from cached user info and sends requests that refresh or change it. A
 * static observer forwards NicknameModuleInitialized to one settable listener. getNickname follows
 * the id, uid and UserInfo chain and stores failures in the static lastError, while
 * refreshNickname and setNickname report only through their listeners. refreshNickname passes the
 * server response to UserInfoManager.update, so getNickname returns the refreshed value after that
 * request succeeds.
 */
package app.profile;

import app.base.core.event.bus.EventBus;
import app.im.action.ActionCallbacks;
import app.im.action.CommandRequest;
import app.im.action.ConnectionManager;
import app.im.action.nickname.NicknameUpdateRequest;
import app.im.user.InputValidator;
import app.im.user.SessionManager;
import app.im.user.info.UserInfo;
import app.im.user.info.UserInfoManager;

import imsdk.data.IMMyself;

import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public final class NicknameManager
{
    private static String lastError = "";
    /**
     * One listener only: setOnInitializedListener replaces it, and null turns forwarding off.
     */
    private static IMMyself.OnInitializedListener nicknameInitListener = null;

    static
    {
        EventBus.getInstance().addObserver("NicknameModuleInitialized", new Observer()
        {
            public final void update(Observable observable, Object data)
            {
                // Events that arrive while no user is logged in are dropped silently, unlike the
                // CustomerService observers, which log them.
                if (!SessionManager.getInstance().isLogined()) {
                    return;
                }
                if (NicknameManager.nicknameInitListener != null) {
                    NicknameManager.nicknameInitListener.onInitialized();
                }
            }
        });
    }

    public static String getLastError()
    {
        return lastError;
    }

    /**
     * Returns null, never an empty string: an empty nickname counts as missing and sets lastError.
     */
    public static String getNickname(String customUserId)
    {
        if (!InputValidator.isValidCustomUserId(customUserId))
        {
            lastError = InputValidator.getLastError();
            return null;
        }
        long uid = UserInfoManager.getInstance().getUid(customUserId);
        if (uid == 0L)
        {
            lastError = "uid is 0";
            return null;
        }
        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(uid);
        if (userInfo.getNickname().length() == 0)
        {
            lastError = "userInfo.mNickname is null";
            return null;
        }
        return userInfo.getNickname();
    }

    /**
     * Readiness comes from SessionManager's custom user info flag; this class keeps no state for
     * it.
     */
    public static boolean isNicknameInitialized()
    {
        return SessionManager.getInstance().isCustomUserInfoInited();
    }

    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        nicknameInitListener = listener;
    }

    /**
     * Validation failures reach the listener synchronously, and nothing is returned to the caller.
     * The request asks the server for this user's info, which needs no main photo. On completion
     * the answer updates the cached user info and the listener gets its nickname; main photo
     * listeners are not told, as no photo is fetched.
     */
    public static void refreshNickname(final String customUserId, long timeout, final IMMyself.OnActionResultListener listener)
    {
        if (!InputValidator.isValidCustomUserId(customUserId))
        {
            if (listener != null) {
                listener.onFailure(InputValidator.getLastError());
            }
            return;
        }
        // Sent as a CMD_USER_INFO command whose JSON body has the single key cid, holding the
        // custom user id.
        final CommandRequest request = new CommandRequest(ConnectionManager.CMD_USER_INFO, new JSONObject(Collections.singletonMap("cid", customUserId)));
        request.onActionFailedListener = new ActionCallbacks.OnActionFailedListener()
        {
            public final void onActionFailed(String error)
            {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        // Progress is ignored, so the listener hears only failure or success.
        request.onProgressListener = new ActionCallbacks.OnProgressListener()
        {
            public final void onProgress(double progress) {}
        };
        request.onActionDoneListener = new ActionCallbacks.OnActionDoneListener()
        {
            public final void onActionDoneEnd()
            {
                // The response goes to UserInfoManager.update before the listener runs, so
                // getNickname called inside onSuccess already reads the refreshed cache; the
                // nickname passed on comes from the UserInfo that update returns.
                UserInfo userInfo = UserInfoManager.getInstance().update(request.response);
                if (listener != null)
                {
                    listener.onSuccess(userInfo.getNickname());
                }
            }
        };
        request.timeout = timeout;
        request.send();
    }

    /**
     * The nickname is sent as given, with no check here. lastError is not touched, and the result
     * arrives only through the listener.
     */
    public static void setNickname(final String nickname, final long timeout, final IMMyself.OnActionListener listener)
    {
        NicknameUpdateRequest request = new NicknameUpdateRequest();
        request.nickname = nickname;
        request.timeout = timeout;
        request.onActionFailedListener = new ActionCallbacks.OnActionFailedListener()
        {
            public final void onActionFailed(String error)
            {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        request.onActionDoneListener = new ActionCallbacks.OnActionDoneListener()
        {
            public final void onActionDoneEnd()
            {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        request.send();
    }
}
