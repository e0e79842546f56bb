/*
 * Keeps an ordered, persistable list of users as two parallel lists. Entry i of uidList and entry
 * i of customUserIdList describe the same user, resolved through UserInfoManager or
 * CustomerServiceMgr. Every mutator checks that the lists have equal sizes and that neither holds
 * a duplicate. When the sizes differ, most mutators empty both lists and fail. Persistence comes
 * from PersistentObject, and the file name is derived from the owning userId.
 */
package app.im.user;

import app.base.core.data.file.PersistentObject;
import app.base.core.event.bus.EventBus;
import app.emoticon.EmoticonTextHelper;
import im.customerservice.CustomerServiceMgr;
import app.im.user.info.UserInfoManager;

import java.util.ArrayList;
import java.util.Iterator;

public class RecentUserList extends PersistentObject {
    /**
     * The owner of this list, distinct from the uids it contains. Changing it through setUserId
     * empties the list, and a value of 0 blocks file path generation.
     */
    protected long userId;
    protected ArrayList<Long> uidList = new ArrayList<Long>();
    protected ArrayList<String> customUserIdList = new ArrayList<String>();

    public RecentUserList(){

        mLevel = 2;

        // Registers renamed fields with the PersistentObject base, so data stored under the old
        // names is read into these lists.
        addRenameField("mAryUIDs", "mUIDsList");
        addRenameField("mAryCustomUserIDs", "mCustomUserIDsList");
    }

    /**
     * The uid is resolved to its custom id first, so an unknown uid (empty custom id) is rejected
     * before the lists are touched. New entries are appended at the end.
     */
    public final boolean addUid(long uid) {
        if (uid == 0) {
            EmoticonTextHelper.logError();
            return false;
        }

        String customUserId = UserInfoManager.getInstance().getCustomUserId(uid);
        if (customUserId.length() == 0) {
            EmoticonTextHelper.logError();
            return false;
        }

        // A size mismatch means the pairing is already lost. Both lists are emptied rather than
        // guessing which entry is wrong.
        if (uidList.size() != customUserIdList.size()) {
            //保持两个列表数量相同
            uidList.clear();
            customUserIdList.clear();
            EmoticonTextHelper.logError();
            return false;
        }

        // Adding a uid that is already present is a quiet false. Only a uid present without its
        // custom id is logged as an inconsistency.
        if (uidList.contains(uid)) {
            if (!customUserIdList.contains(customUserId)) {
                EmoticonTextHelper.logError();
                return false;
            }

            return false;
        }

        if (customUserIdList.contains(customUserId)) {
            EmoticonTextHelper.logError();
            return false;
        }

        uidList.add(uid);
        customUserIdList.add(customUserId);
        return true;
    }

    private boolean addCustomUserId(String customUserId) {
        if (!InputValidator.isValidCustomUserId(customUserId)) {
            EmoticonTextHelper.logError();
            return false;
        }

        long uid = UserInfoManager.getInstance().getUid(customUserId);
        if (customUserId.length() == 0) {
            EmoticonTextHelper.logError();
            return false;
        }

        if (uidList.size() != customUserIdList.size()) {
            //保持两个列表数量相同
            uidList.clear();
            customUserIdList.clear();
            EmoticonTextHelper.logError();
            return false;
        }

        if (uidList.contains(uid)) {
            if (!customUserIdList.contains(customUserId)) {
                EmoticonTextHelper.logError();
                return false;
            }

            return false;
        }

        if (customUserIdList.contains(customUserId)) {
            EmoticonTextHelper.logError();
            return false;
        }

        uidList.add(uid);
        customUserIdList.add(customUserId);
        return true;
    }

    /**
     * Stops at the first unresolvable or inconsistent uid. Uids appended before that point stay in
     * the list, even though false is returned.
     */
    public final boolean addUids(ArrayList uids) {
        if (uids.size() == 0)
            return false;

        if (uidList.size() != customUserIdList.size()) {
            //保持两个列表数量相同
            uidList.clear();
            customUserIdList.clear();
            EmoticonTextHelper.logError();

            return false;
        }

        // Becomes true once any uid is appended. For example, with [5, 7] where 5 is already
        // present, 7 is added and the result is true.
        boolean bRet = false;

        Iterator iter = uids.iterator();
        while (iter.hasNext()) {
            // The elements must be Long. Any other type throws ClassCastException during the
            // unboxing cast.
            long uid = (Long) iter.next();
            String customUserId = UserInfoManager.getInstance().getCustomUserId(uid);

            if (customUserId.length() == 0) {
                EmoticonTextHelper.logError();
                return false;
            }

            if (uidList.contains(uid)) {
                if (!customUserIdList.contains(customUserId)) {
                    EmoticonTextHelper.logError();
                    return false;
                }
            } else {
                if (customUserIdList.contains(customUserId)) {
                    EmoticonTextHelper.logError();
                    return false;
                }

                uidList.add(uid);
                customUserIdList.add(customUserId);
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Promotes a user to index 0 in both lists, appending nothing. If the user is absent, the user
     * is inserted at the front instead.
     */
    public boolean moveToFront(String customUserId){
        if (!InputValidator.isValidCustomUserId(customUserId)) {
            EmoticonTextHelper.logError();
            return false;
        }

        if (customUserIdList.contains(customUserId)) {
            // A customer-service mapping takes priority. The general user directory is consulted
            // only when that lookup gives 0.
            long uid = CustomerServiceMgr.getInstance().getUidByCid(customUserId);
            if (uid == 0)
                uid = UserInfoManager.getInstance().getUid(customUserId);


            if (!uidList.contains(uid)) {
                EmoticonTextHelper.logError();
                return false;
            }

            customUserIdList.remove(customUserId);
            customUserIdList.add(0, customUserId);

            // Long.valueOf selects remove(Object). A bare long would widen to neither and fail to
            // compile against remove(int), and an int index would remove the wrong slot.
            uidList.remove(Long.valueOf(uid));
            uidList.add(0, uid);

            return true;
        }

        long uid = CustomerServiceMgr.getInstance().getUidByCid(customUserId);
        if (uid == 0)
            uid = UserInfoManager.getInstance().getUid(customUserId);

        // A uid already listed under another custom id would break the one-to-one pairing, so the
        // insert is refused.
        if (uidList.contains(uid)) {
            EmoticonTextHelper.logError();
            return false;
        }

        if (uid == 0) {
            EmoticonTextHelper.logError();
            return false;
        }

        customUserIdList.add(0, customUserId);
        uidList.add(0, uid);
        return true;
    }

    /**
     * Returns "" for a size mismatch or an index at or beyond the end. It does not clear the
     * lists.
     */
    public final String customUserIdAt(int index) {
        if (customUserIdList.size() != uidList.size()) {
            EmoticonTextHelper.logError();
            return "";
        }
        if (index >= customUserIdList.size()) {
            EmoticonTextHelper.logError();
            return "";
        }
        return customUserIdList.get(index);
    }

    private long uidAt(int index) {
        if (customUserIdList.size() != uidList.size()) {
            EmoticonTextHelper.logError();
            return 0;
        }
        if (index >= customUserIdList.size()) {
            EmoticonTextHelper.logError();
            return 0;
        }
        return uidList.get(index);
    }

    /**
     * Removes one pair found by uid. The lists are checked for equal sizes both before and after
     * the removal. Unlike removeCustomUserId, it does not save or post anything.
     */
    public final boolean removeUid(long uid) {
        if (uidList.size() != customUserIdList.size()) {
            //保持两个列表数量相同
            uidList.clear();
            customUserIdList.clear();
            EmoticonTextHelper.logError();
            return false;
        }

        if (uid == 0) {
            EmoticonTextHelper.logError();
            return false;
        }

        String customUserId = UserInfoManager.getInstance().getCustomUserId(uid);
        if (customUserId.length() == 0) {
            EmoticonTextHelper.logError();
            return false;
        }

        // A uid that is not listed is a quiet false. It is logged only when its custom id is still
        // present without it.
        if (!uidList.contains(uid)) {
            if (customUserIdList.contains(customUserId)) {
                EmoticonTextHelper.logError();
                return false;
            }

            return false;
        }

        if (!customUserIdList.contains(customUserId)) {
            EmoticonTextHelper.logError();
            return false;
        }

        uidList.remove(Long.valueOf(uid));
        customUserIdList.remove(customUserId);

        if (uidList.size() != customUserIdList.size()) {
            //保持两个列表数量相同
            uidList.clear();
            customUserIdList.clear();
            EmoticonTextHelper.logError();
            return false;
        }

        return true;
    }

    /**
     * Removes the pair for a valid custom id whose uid resolves to non-zero.
     */
    public final boolean removeCustomUserId(String customUserId) {
        if (uidList.size() != customUserIdList.size()) {
            //保持两个列表数量相同
            uidList.clear();
            customUserIdList.clear();
            EmoticonTextHelper.logError();
            return false;
        }

        if (!InputValidator.isValidCustomUserId(customUserId)) {
            EmoticonTextHelper.logError();
            return false;
        }

        long uid = UserInfoManager.getInstance().getUid(customUserId);
        if (uid == 0) {
            EmoticonTextHelper.logError();
            return false;
        }

        if (!uidList.contains(uid)) {
            if (customUserIdList.contains(customUserId)) {
                EmoticonTextHelper.logError();
                return false;
            }

            return false;
        }

        if (!customUserIdList.contains(customUserId)) {
            EmoticonTextHelper.logError();
            return false;
        }

        uidList.remove(Long.valueOf(uid));
        customUserIdList.remove(customUserId);

        if (uidList.size() != customUserIdList.size()) {
            //保持两个列表数量相同
            uidList.clear();
            customUserIdList.clear();
            EmoticonTextHelper.logError();
            return false;
        }

        //保存至文件
        RecentContacts.getInstance().saveFile();

        // After removing the pair, it saves the RecentContacts singleton and posts that
        // singleton's path on the event bus, whichever instance this method ran on.
        EventBus.getInstance().post(RecentContacts.getInstance().getPath());
        return true;
    }

    private boolean containsUid(long uid) {
        if (uid == 0) {
            EmoticonTextHelper.logError();
            return false;
        }

        return uidList.contains(uid);
    }

    /**
     * Invalid ids, as judged by InputValidator, are logged and reported as not contained.
     */
    public final boolean containsCustomUserId(String customUserId) {
        if (!InputValidator.isValidCustomUserId(customUserId)) {
            EmoticonTextHelper.logError();
            return false;
        }

        return customUserIdList.contains(customUserId);
    }

    /**
     * Returns false when the lists were already empty, so the result tells whether anything
     * changed.
     */
    public final boolean clear() {
        if (uidList.size() != customUserIdList.size()) {
            //保持两个列表数量相同
            uidList.clear();
            customUserIdList.clear();
            EmoticonTextHelper.logError();
            return false;
        }

        if (uidList.size() == 0)
            return false;

        uidList.clear();
        customUserIdList.clear();
        return true;
    }

    /**
     * Returns the live internal list, not a copy. Changes made through it bypass the pairing
     * checks.
     */
    public final ArrayList<Long> getUidList() {
        return uidList;
    }

    public final ArrayList<String> getCustomUserIdList() {
        return customUserIdList;
    }

    /**
     * Setting the same owner again keeps the entries. Switching owner empties both lists, without
     * saving.
     */
    public final void setUserId(long userId) {
        if (this.userId == userId)
            return;

        this.userId = userId;
        uidList.clear();
        customUserIdList.clear();
    }

    /**
     * Replaces the whole list, returning false when nothing would change. Both empty, or equal
     * element by element in the same order, counts as no change. For example, [3, 4] replaced by
     * [3, 4] returns false, while [4, 3] rebuilds the list.
     */
    public final boolean setUids(ArrayList new_uids) {
        if (new_uids.size() == 0 && uidList.size() == 0)
            return false;

        if (uidList.size() == new_uids.size()) {
            boolean same = true;

            for (int i = 0; i < new_uids.size(); i++) {
                if (!((Long) new_uids.get(i)).equals(uidList.get(i))) {
                    same = false;
                    break;
                }
            }

            if (same)
                return false;
        }

        // The custom ids are rebuilt from scratch. Any zero uid, unresolvable uid, or uid whose
        // custom id repeats (including a repeated uid) leaves both lists empty and returns false.
        uidList.clear();
        customUserIdList.clear();

        Iterator iter = new_uids.iterator();
        while (iter.hasNext()) {
            long uid = ((Long) iter.next()).longValue();
            if (uid == 0) {
                uidList.clear();
                customUserIdList.clear();
                EmoticonTextHelper.logError();
                return false;
            }

            String customUserId = UserInfoManager.getInstance().getCustomUserId(uid);
            if (customUserId.length() == 0) {
                uidList.clear();
                customUserIdList.clear();
                EmoticonTextHelper.logError();
                return false;
            }

            if (customUserIdList.contains(customUserId)) {
                uidList.clear();
                customUserIdList.clear();
                EmoticonTextHelper.logError();
                return false;
            }

            customUserIdList.add(customUserId);
        }

        // uidList is filled only after every uid has resolved, so the lists never hold a
        // half-built state on success.
        uidList.clear();
        uidList.addAll(new_uids);

        if (uidList.size() != customUserIdList.size()) {
            //保持两个列表数量相同
            uidList.clear();
            customUserIdList.clear();
            EmoticonTextHelper.logError();
            return true;
        }

        return true;
    }

    public final long getUserId() {
        return userId;
    }

    @Override
    public boolean generateLocalFullPath() {
        // Without an owner there is no file name, and the base class gets false.
        if (userId == 0)
            return false;

        // The two names use the same id in different bases. For example, userId 255 gives "255"
        // and "ff".
        mLocalFileName = String.valueOf(userId);
        mDecryptedLocalFileName = Long.toHexString(userId);
        return true;
    }
}
