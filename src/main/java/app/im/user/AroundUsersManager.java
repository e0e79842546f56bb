/*
 * Keeps one shared, file-backed list of nearby users, plus the current nearby-search state and
 * coordinates. The list's storage and pairing rules come from RecentUserList. getInstance lazily
 * creates the object under a class lock, and resetInstance swaps in a fresh one. Each new instance
 * binds itself to the session's uid and loads any saved list for it. getLastPageCustomUserIds
 * returns the final page of ids, with 28 per page.
 */
package app.im.user;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

public final class AroundUsersManager extends RecentUserList {
    /**
     * Public fields with no behaviour attached. The constructor asks storage to skip fields named
     * mState and mUID.
     */
    public IMMyselfAround.State state = IMMyselfAround.State.Normal;
    public double latitude;
    public double longitude;

    /**
     * Volatile, so a thread that reads a non-null instance outside the lock sees a fully built
     * object.
     */
    private static volatile AroundUsersManager instance = null;

    /**
     * The page index is (size - 1) / 28. With 60 ids it is 59 / 28 = 2, so entries 56 to 59 are
     * returned. With 0 ids, Java's truncating division gives -1 / 28 = 0, and the loop yields an
     * empty list.
     */
    public final ArrayList getLastPageCustomUserIds(){
        int nPageNum = (customUserIdList.size() - 1) / 28;
        ArrayList aryLastPage = new ArrayList();
        for(int i = nPageNum * 28; i < customUserIdList.size(); i++){
            String customUserId = customUserIdList.get(i);
            aryLastPage.add(customUserId);
        }

        return aryLastPage;
    }

    public static AroundUsersManager getInstance(){
        if(instance == null){
            synchronized(AroundUsersManager.class){
                if(instance == null){
                    instance = new AroundUsersManager();
                }
            }
        }

        return instance;
    }

    /**
     * Always replaces the current object, which reloads the list from the session's current uid.
     * Callers still holding the old reference keep the old data.
     */
    public static void resetInstance(){
        synchronized (AroundUsersManager.class){
            instance = new AroundUsersManager();
        }
    }

    public AroundUsersManager(){
        //初始化本地存储属性
        addDirectory("IAUM");
        addDecryptedDirectory("IMAroundUsersMgr");

        addIgnoreField("mState");
        addIgnoreField("mUID");

        // A uid of 0 means there is no logged-in session, so nothing is read from disk and the
        // list starts empty.
        userId = SessionManager.getInstance().getUid();
        if(userId != 0) {
            readFromFile();
        }
    }
}
