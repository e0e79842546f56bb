/*
 * Serves a user's main photo from the local photo cache, full size or scaled, as a Bitmap, bytes
 * or file Uri. It also sends requests that return the photo and notifies listeners registered for
 * each custom user id. Each getter follows the same chain: validate the id, map it to a uid
 * through UserInfoManager, read the user's main photo file id, then ask PhotoFileCache for the
 * file; any broken link returns null. On success the two request methods post MainPhotoUpdated
 * with the user id, and the static observer turns that event into onDataChanged calls on the
 * weakly held listeners for that id. Most failures store their text in the shared static
 * lastError, which getLastError returns until the next failure overwrites it.
 */
package app.profile;

import app.base.core.event.bus.EventBus;
import app.im.action.ActionCallbacks;
import app.im.action.photo.MainPhotoRequest;
import app.im.action.photo.ResizedMainPhotoRequest;
import app.im.file.photo.PhotoFile;
import app.im.file.photo.PhotoFileCache;
import app.im.file.photo.ScaledPhotoFile;
import app.im.user.InputValidator;
import app.im.user.info.UserInfo;
import app.im.user.info.UserInfoManager;
import app.emoticon.EmoticonTextHelper;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMSDK;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public final class MainPhotoManager
{
    /**
     * Shared by every method, so it holds only the most recent failure across all users and calls.
     */
    private static String lastError = "";
    /**
     * Keyed by custom user id. Listeners are held through WeakReference, so a listener with no
     * strong reference elsewhere can be collected, and its reference then yields null.
     */
    private static HashMap<String, ArrayList<WeakReference<IMSDK.OnDataChangedListener>>> photoListeners = new HashMap();

    static
    {
        EventBus.getInstance().addObserver("MainPhotoUpdated", new Observer()
        {
            public final void update(Observable observable, Object data)
            {
                String customUserId;
                // The payload must be the user id String that the request methods post; anything
                // else is logged and dropped.
                if (!(data instanceof String))
                {
                    EmoticonTextHelper.logError();
                    return;
                }
                customUserId = (String)data;
                if (!InputValidator.isValidCustomUserId(customUserId))
                {
                    EmoticonTextHelper.logError();
                    return;
                }
                ArrayList<WeakReference<IMSDK.OnDataChangedListener>> listeners = MainPhotoManager.photoListeners.get(customUserId);
                // No list for this id means no listener was ever registered for it, so there is
                // nothing to notify.
                if (listeners == null) {
                    return;
                }
                if (listeners.size() == 0) {
                    return;
                }
                Iterator<WeakReference<IMSDK.OnDataChangedListener>> iterator = listeners.iterator();
                while (iterator.hasNext())
                {
                    WeakReference<IMSDK.OnDataChangedListener> reference = iterator.next();
                    // Cleared references are skipped but stay in the list.
                    if (reference.get() != null) {
                        reference.get().onDataChanged();
                    }
                }
            }
        });
    }

    /**
     * Adding the same listener object twice for one id does nothing; the check compares referents
     * by identity. One listener can still be registered under several ids. An invalid id stores
     * the validator's error and registers nothing.
     */
    public static void addMainPhotoListener(String customUserId, IMSDK.OnDataChangedListener listener)
    {
        if (!InputValidator.isValidCustomUserId(customUserId))
        {
            lastError = InputValidator.getLastError();
            return;
        }
        ArrayList<WeakReference<IMSDK.OnDataChangedListener>> listeners = photoListeners.get(customUserId);
        // The list is created on the first registration for an id and is kept even after it later
        // becomes empty.
        if (listeners == null)
        {
            listeners = new ArrayList();
            photoListeners.put(customUserId, listeners);
        }
        Iterator<WeakReference<IMSDK.OnDataChangedListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<IMSDK.OnDataChangedListener>(listener));
    }

    /**
     * Null comes from four points: an invalid id, uid 0, an empty main photo file id, or no cached
     * file. The first three set lastError; the last only calls EmoticonTextHelper.logError.
     */
    public static Bitmap getMainPhotoBitmap(String customUserId)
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
        // Checked by length, so an empty file id counts as having no main photo.
        if (userInfo.getMainPhotoFileId().length() == 0)
        {
            lastError = "userInfo.mMainPhotoFileID is null";
            return null;
        }
        PhotoFile photoFile = PhotoFileCache.getInstance().getPhotoFile(userInfo.getMainPhotoFileId());
        if (photoFile == null)
        {
            EmoticonTextHelper.logError();
            return null;
        }
        return photoFile.getBitmap();
    }

    /**
     * Uses the same chain and error texts as getMainPhotoBitmap, but returns the cached file's
     * byte buffer instead of its Bitmap.
     */
    public static byte[] getMainPhotoBytes(String customUserId)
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
        if (userInfo.getMainPhotoFileId().length() == 0)
        {
            lastError = "userInfo.mMainPhotoFileID is null";
            return null;
        }
        PhotoFile photoFile = PhotoFileCache.getInstance().getPhotoFile(userInfo.getMainPhotoFileId());
        if (photoFile == null)
        {
            EmoticonTextHelper.logError();
            return null;
        }
        return photoFile.getBuffer();
    }

    public static String getLastError()
    {
        return lastError;
    }

    /**
     * Uses the same chain, but an unknown user sets lastError to "IMSDK Error". An empty file id
     * returns null and leaves lastError as it was, so getLastError may then report an older
     * failure.
     */
    public static Uri getMainPhotoUri(String customUserId)
    {
        if (!InputValidator.isValidCustomUserId(customUserId))
        {
            lastError = InputValidator.getLastError();
            return null;
        }
        long uid = UserInfoManager.getInstance().getUid(customUserId);
        if (uid == 0L)
        {
            lastError = "IMSDK Error";
            return null;
        }
        UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(uid);
        if (userInfo.getMainPhotoFileId().length() == 0) {
            return null;
        }
        PhotoFile photoFile = PhotoFileCache.getInstance().getPhotoFile(userInfo.getMainPhotoFileId());
        if (photoFile == null)
        {
            EmoticonTextHelper.logError();
            return null;
        }
        // Wraps the cache's local full path in a file Uri; the file's existence is not checked
        // here.
        return Uri.fromFile(new File(photoFile.getLocalFullPath()));
    }

    /**
     * Width and height go to PhotoFileCache.getScaledPhotoFile with no range check here, so zero
     * or negative sizes reach the cache as given.
     */
    public static Bitmap getScaledMainPhotoBitmap(String customUserId, int width, int height)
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
        if (userInfo.getMainPhotoFileId().length() == 0)
        {
            lastError = "userInfo.mMainPhotoFileID is null";
            return null;
        }
        ScaledPhotoFile scaledPhotoFile = PhotoFileCache.getInstance().getScaledPhotoFile(userInfo.getMainPhotoFileId(), width, height);
        if (scaledPhotoFile == null)
        {
            EmoticonTextHelper.logError();
            return null;
        }
        return scaledPhotoFile.getBitmap();
    }

    /**
     * Scaled variant that returns bytes; its chain and error texts match getScaledMainPhotoBitmap.
     */
    public static byte[] getScaledMainPhotoBytes(String customUserId, int width, int height)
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
        if (userInfo.getMainPhotoFileId().length() == 0)
        {
            lastError = "userInfo.mMainPhotoFileID is null";
            return null;
        }
        ScaledPhotoFile scaledPhotoFile = PhotoFileCache.getInstance().getScaledPhotoFile(userInfo.getMainPhotoFileId(), width, height);
        if (scaledPhotoFile == null)
        {
            EmoticonTextHelper.logError();
            return null;
        }
        return scaledPhotoFile.getBuffer();
    }

    /**
     * Scaled variant that returns a file Uri. Unlike getMainPhotoUri, it reports an unknown user
     * as "uid is 0" and gives an empty file id its own message.
     */
    public static Uri getScaledMainPhotoUri(String customUserId, int width, int height)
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
        if (userInfo.getMainPhotoFileId().length() == 0)
        {
            lastError = "userInfo.mMainPhotoFileID is null";
            return null;
        }
        ScaledPhotoFile scaledPhotoFile = PhotoFileCache.getInstance().getScaledPhotoFile(userInfo.getMainPhotoFileId(), width, height);
        if (scaledPhotoFile == null)
        {
            EmoticonTextHelper.logError();
            return null;
        }
        return Uri.fromFile(new File(scaledPhotoFile.getLocalFullPath()));
    }

    /**
     * Searches every user's list, because listeners are registered per id but removed without one;
     * a listener registered under two ids is removed from both.
     */
    public static void removeMainPhotoListener(IMSDK.OnDataChangedListener listener)
    {
        Iterator<Map.Entry<String, ArrayList<WeakReference<IMSDK.OnDataChangedListener>>>> entryIterator = photoListeners.entrySet().iterator();
        while (entryIterator.hasNext())
        {
            Map.Entry<String, ArrayList<WeakReference<IMSDK.OnDataChangedListener>>> entry = entryIterator.next();
            ArrayList<WeakReference<IMSDK.OnDataChangedListener>> listeners = entry.getValue();
            Iterator<WeakReference<IMSDK.OnDataChangedListener>> iterator = listeners.iterator();
            // Only the first matching reference of each list is removed
            while (iterator.hasNext())
            {
                WeakReference<IMSDK.OnDataChangedListener> reference = iterator.next();
                if (reference.get() == listener)
                {
                    // The removal goes through the list rather than the iterator, so the loop must
                    // stop at once; continuing could make the next next() call throw
                    // ConcurrentModificationException.
                    listeners.remove(reference);
                    break;
                }
            }
        }
    }

    /**
     * Returns the call time in seconds whatever the outcome, for example 12,345 ms gives 12. An
     * invalid id is reported to the listener synchronously, before this method returns.
     */
    public static long uploadMainPhotoFile(final String customUserId, long timeout, final IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
    {
        long requestTime = System.currentTimeMillis() / 1000L;
        if (!InputValidator.isValidCustomUserId(customUserId))
        {
            if (listener != null) {
                listener.onFailure(InputValidator.getLastError());
            }
            return requestTime;
        }
        final MainPhotoRequest request = new MainPhotoRequest();
        request.customUserId = customUserId;
        request.onActionFailedListener = new ActionCallbacks.OnActionFailedListener()
        {
            public final void onActionFailed(String error)
            {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        request.onProgressListener = new ActionCallbacks.OnProgressListener()
        {
            public final void onProgress(double progress)
            {
                if (listener != null) {
                    // Progress is divided by 100 before it reaches the listener, so a value of 50
                    // arrives as 0.5.
                    listener.onProgress(progress / 100.0D);
                }
            }
        };
        request.onActionDoneListener = new ActionCallbacks.OnActionDoneListener()
        {
            public final void onActionDoneEnd()
            {
                if (listener != null) {
                    listener.onSuccess(request.bitmap, request.buffer);
                }
                // Posted after the listener's onSuccess, so that listener sees the result before
                // the per-id listeners are told; the post happens even when listener is null.
                EventBus.getInstance().post("MainPhotoUpdated", customUserId);
            }
        };
        request.timeout = timeout;
        request.send();
        return requestTime;
    }

    /**
     * Same flow as uploadMainPhotoFile, but with a ResizedMainPhotoRequest that carries width and
     * height; this method takes no timeout parameter.
     */
    public static long uploadMainPhotoResized(final String customUserId, final int width, final int height, final IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
    {
        long requestTime = System.currentTimeMillis() / 1000L;
        if (!InputValidator.isValidCustomUserId(customUserId))
        {
            if (listener != null) {
                listener.onFailure(InputValidator.getLastError());
            }
            return requestTime;
        }
        final ResizedMainPhotoRequest request = new ResizedMainPhotoRequest();
        request.customUserId = customUserId;
        request.width = width;
        request.height = height;
        request.onActionFailedListener = new ActionCallbacks.OnActionFailedListener()
        {
            public final void onActionFailed(String error)
            {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        request.onProgressListener = new ActionCallbacks.OnProgressListener()
        {
            public final void onProgress(double progress)
            {
                if (listener != null) {
                    // The request reports a fraction, which arrives as it is, so 0.5 arrives as
                    // 0.5, as in uploadMainPhotoFile.
                    listener.onProgress(progress);
                }
            }
        };
        request.onActionDoneListener = new ActionCallbacks.OnActionDoneListener()
        {
            public final void onActionDoneEnd()
            {
                if (listener != null) {
                    listener.onSuccess(request.bitmap, request.buffer);
                }
                // As with the full-size request, success notifies every per-id listener, even
                // though this photo was requested resized.
                EventBus.getInstance().post("MainPhotoUpdated", customUserId);
            }
        };
        request.send();
        return requestTime;
    }
}
