/*
 * Holds one customer-service contact record (uid, cid, nickname, phone, fid, email, version),
 * which PersistentObject stores in a file named after the uid. The string setters and getters turn
 * null or empty values into "", so callers never see null text. getInfo lazily builds an
 * IMSDKCustomerService.IMCustomerServiceInfo and keeps it only through a weak reference. While
 * that object is being constructed, the static pendingInfo points at this record.
 */
package im.customerservice;

import app.base.core.data.file.PersistentObject;
import app.emoticon.EmoticonTextHelper;
import imsdk.data.customerservice.IMSDKCustomerService;

import java.lang.ref.WeakReference;

public final class CustomerServiceInfo extends PersistentObject
{
    private long uid;
    private String cid;
    private String nickname;
    private String tel;
    private String fid;
    private String email;
    private long version;
    /**
     * Weak so the SDK object can be collected; getInfo rebuilds it once the reference has been
     * cleared.
     */
    private WeakReference<IMSDKCustomerService.IMCustomerServiceInfo> infoRef;
    /**
     * Non-null only during the constructor call inside getInfo, and read through getPendingInfo.
     */
    private static CustomerServiceInfo pendingInfo = null;

    public CustomerServiceInfo()
    {
        addDecryptedDirectory("IMPrivateCustomerServiceInfo");
        addDirectory("IPCSI");
    }

    /**
     * Refuses a path while uid is unset; otherwise names the file by uid, e.g. uid 255 gives "255"
     * for the decrypted copy and "ff" for the other.
     */
    @Override
    public final boolean generateLocalFullPath()
    {
        if (uid == 0)
        {
            return false;
        }

        mDecryptedLocalFileName = String.valueOf(uid);
        mLocalFileName = Long.toHexString(uid);

        return true;
    }

    public static CustomerServiceInfo getPendingInfo()
    {
        return pendingInfo;
    }

    public final IMSDKCustomerService.IMCustomerServiceInfo getInfo()
    {
        if (infoRef != null && infoRef.get() != null)
        {
            return infoRef.get();
        }

        // Set just before and cleared just after construction, so getPendingInfo returns this
        // record only while the new info object is being built.
        pendingInfo = this;

        IMSDKCustomerService.IMCustomerServiceInfo info = new IMSDKCustomerService.IMCustomerServiceInfo();

        pendingInfo = null;
        infoRef = new WeakReference<IMSDKCustomerService.IMCustomerServiceInfo>(info);

        return infoRef.get();
    }

    /**
     * A zero or negative uid is logged and reported as 0, which CustomerServiceMgr treats as
     * having no uid.
     */
    public final long getUid()
    {
        if (uid <= 0)
        {
            EmoticonTextHelper.logError();
            return 0;
        }

        return uid;
    }

    public final void setUid(long uid)
    {
        this.uid = uid;
    }

    public final String getCid()
    {
        // The setters below apply the same empty-string rule on write, so the field is never null
        // once set.
        if (cid == null || cid.length() == 0)
        {
            cid = "";
        }

        return cid;
    }

    public final void setCid(String cid)
    {
        this.cid = cid;

        if (this.cid == null || this.cid.length() == 0)
        {
            this.cid = "";
        }
    }

    public final String getNickname()
    {
        if (nickname == null || nickname.length() == 0)
        {
            nickname = "";
        }

        return nickname;
    }

    public final void setNickname(String nickname)
    {
        this.nickname = nickname;

        if (this.nickname == null || this.nickname.length() == 0)
        {
            this.nickname = "";
        }
    }

    private String getTel()
    {
        if (tel == null || tel.length() == 0)
        {
            tel = "";
        }

        return tel;
    }

    public final void setTel(String tel)
    {
        this.tel = tel;

        if (this.tel == null || this.tel.length() == 0)
        {
            this.tel = "";
        }
    }

    private String getFid()
    {
        if (fid == null || fid.length() == 0)
        {
            fid = "";
        }

        return fid;
    }

    public final void setFid(String fid)
    {
        this.fid = fid;

        if (this.fid == null || this.fid.length() == 0)
        {
            this.fid = "";
        }
    }

    public final String getEmail()
    {
        if (email == null || email.length() == 0)
        {
            email = "";
        }

        return email;
    }

    public final void setEmail(String email)
    {
        this.email = email;

        if (this.email == null || this.email.length() == 0)
        {
            this.email = "";
        }
    }

    public final long getVersion()
    {
        return version;
    }

    public final void setVersion(long version)
    {
        this.version = version;
    }
}
