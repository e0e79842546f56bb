/*
 * Keeps the two-way mapping between customer-service cids and uids, plus an in-memory cache of
 * CustomerServiceInfo records, and persists the maps in its own file. Records come in through
 * saveInfoFromJson or are loaded on demand by getInfo from each record's uid-named file. The maps
 * reach disk only through saveInfoFromJson's saveFile call; bindCidToUid and removeInfo change
 * them in memory.
 */
package im.customerservice;

import app.base.core.data.file.PersistentObject;
import app.emoticon.EmoticonTextHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceMgr extends PersistentObject
{
    /**
     * Keyed by the uid written as a decimal string; cidToUid holds the reverse pair, and both are
     * updated together.
     */
    private HashMap<String, String> uidToCid = new HashMap<String, String>();
    private HashMap<String, Long> cidToUid = new HashMap<String, Long>();
    private ArrayList infos = new ArrayList();

    private static volatile CustomerServiceMgr instance;

    public CustomerServiceMgr()
    {
        addIgnoreField("mCSInfosList");
        addDirectory("IPCSI");
        addDecryptedDirectory("IMPrivateCustomerServiceInfo");
        mLocalFileName = "ICSM";
        mDecryptedLocalFileName = "IMCustomerServiceMgr";
        // The checks below give an empty map if the read left a field null.
        readFromFile();

        if (uidToCid == null)
        {
            uidToCid = new HashMap();
        }

        if (cidToUid == null)
        {
            cidToUid = new HashMap();
        }
    }

    /**
     * Returns a fresh list of every bound cid in HashMap order, so changing the list does not
     * touch the map.
     */
    public final ArrayList getCustomerServiceIds()
    {
        ArrayList ids = new ArrayList();

        Object[] keys = cidToUid.keySet().toArray();

        for (Object obj : keys)
        {
            ids.add((String) obj);
        }

        return ids;
    }

    /**
     * Any missing key makes a JSON getter throw, and the method returns null. A known uid (cached
     * or on disk) only gets its fields overwritten and its own file rewritten, and the maps are
     * left as they are. A new record is kept only with a non-empty cid and a positive uid; it is
     * then cached, bound in both maps and the manager file is saved.
     */
    public final CustomerServiceInfo saveInfoFromJson(JSONObject json)
    {
        if (json == null)
        {
            EmoticonTextHelper.logError();
            return null;
        }

        CustomerServiceInfo info = null;

        try
        {
            info = getInfo(json.getLong("uid"));

            if (info != null)
            {
                info.setCid(json.getString("cid"));
                info.setEmail(json.getString("email"));
                info.setNickname(json.getString("nickname"));
                info.setTel(json.getString("tel"));
                info.setVersion(json.getLong("v"));
                info.setFid(json.getString("fid"));

                info.saveFile();

                return info;
            }

            info = new CustomerServiceInfo();
            info.setUid(json.getLong("uid"));
            info.setCid(json.getString("cid"));
            info.setEmail(json.getString("email"));
            info.setNickname(json.getString("nickname"));
            info.setTel(json.getString("tel"));
            info.setVersion(json.getLong("v"));
            info.setFid(json.getString("fid"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            EmoticonTextHelper.logError();
            return null;
        }

        if (info == null)
        {
            return null;
        }

        if (info.getCid().length() == 0)
        {
            EmoticonTextHelper.logError();
            return null;
        }

        // getUid reports 0 for any uid at or below zero, so negative uids are rejected here too.
        if (info.getUid() == 0)
        {
            EmoticonTextHelper.logError();
            return null;
        }

        info.saveFile();
        infos.add(info);

        uidToCid.put(String.valueOf(info.getUid()), info.getCid());
        cidToUid.put(info.getCid(), info.getUid());

        saveFile();

        return info;
    }

    /**
     * Returns a cached record, else tries the uid-named file; a failed read returns null and
     * caches nothing, so the next call tries the file again.
     */
    public final CustomerServiceInfo getInfo(long uid)
    {
        if (uid <= 0)
        {
            EmoticonTextHelper.logError();
            return null;
        }

        CustomerServiceInfo info;

        for (Object obj : infos)
        {
            info = (CustomerServiceInfo) obj;

            if (info.getUid() == uid)
            {
                return info;
            }
        }

        info = new CustomerServiceInfo();
        info.setUid(uid);

        if (!info.readFromFile())
        {
            return null;
        }

        infos.add(info);

        return info;
    }

    public final long getUidByCid(String cid)
    {
        Long uid = cidToUid.get(cid);

        if (uid == null)
        {
            return 0;
        }

        return uid;
    }

    /**
     * When the map has no cid, the record's own cid is used. When it has one, a readable record
     * with a non-empty cid is still required, but the map's cid is what is returned.
     */
    public final String getCidByUid(long uid)
    {
        String uidStr = String.valueOf(uid);
        String cid = uidToCid.get(uidStr);

        if (cid == null || cid.length() == 0)
        {
            CustomerServiceInfo info = getInfo(uid);

            if (info == null || info.getCid().length() == 0)
            {
                return "";
            }

            return info.getCid();
        }

        CustomerServiceInfo info = getInfo(uid);

        if (info == null || info.getCid().length() == 0)
        {
            return "";
        }

        return cid;
    }

    /**
     * Refuses a pair that contradicts an existing binding in either direction; binding the same
     * pair again just rewrites it. Nothing is saved to file here.
     */
    public final void bindCidToUid(String cid, long uid)
    {
        if (cid == null || cid.length() == 0)
        {
            EmoticonTextHelper.logError();
            return;
        }

        if (uid == 0)
        {
            EmoticonTextHelper.logError();
            return;
        }

        String uidStr = String.valueOf(uid);
        String cidInMap = uidToCid.get(uidStr);

        if (cidInMap != null && !cidInMap.equals(cid))
        {
            EmoticonTextHelper.logError();
            return;
        }

        Long uidFromMap = cidToUid.get(cid);

        if (uidFromMap != null && uidFromMap != 0 && uidFromMap != uid)
        {
            EmoticonTextHelper.logError();
            return;
        }

        uidToCid.put(uidStr, cid);
        cidToUid.put(cid, uid);
    }

    public final void removeInfo(long uid)
    {
        if (uid == 0)
        {
            EmoticonTextHelper.logError();
            return;
        }

        CustomerServiceInfo info = getInfo(uid);

        if (info != null)
        {
            if (infos.contains(info))
            {
                infos.remove(info);
                info.removeFile();
            }
        }

        String uidStr = String.valueOf(uid);
        String cid = uidToCid.get(uidStr);

        // Uses the cid from uidToCid; if the uid was never bound, cid is null and cidToUid is left
        // unchanged.
        if (cidToUid.containsKey(cid))
        {
            cidToUid.remove(cid);
        }

        if (uidToCid.containsKey(uidStr))
        {
            uidToCid.remove(uidStr);
        }
    }

    /**
     * Double-checked locking on the volatile field creates a single manager, which reads its file
     * in the constructor.
     */
    public static CustomerServiceMgr getInstance()
    {
        if (instance == null)
        {
            synchronized (CustomerServiceMgr.class)
            {
                if (instance == null)
                {
                    instance = new CustomerServiceMgr();
                }
            }
        }

        return instance;
    }

    /**
     * Replaces the singleton with a new manager that re-reads the file, dropping the old record
     * cache.
     */
    private static void resetInstance()
    {
        synchronized (CustomerServiceMgr.class)
        {
            instance = new CustomerServiceMgr();
        }
    }
}
