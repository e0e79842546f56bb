/*
 * Exposes the customer service module as static calls. A static block registers two event bus
 * observers when the class loads, and they forward events to one initialized listener and one
 * data-changed listener, each held in a static field, so listeners set later still get events
 * posted after loading. getCustomerServiceList and getCustomerServiceInfo read ids and info from
 * CustomerServiceMgr. requestCustomerService checks readiness through SessionManager and the id
 * through InputValidator before it sends a CustomerServiceRequest. On success it looks the info up
 * again through getCustomerServiceInfo, so the caller receives whatever CustomerServiceMgr holds
 * at that moment.
 */
package app.profile;

import app.base.core.event.bus.EventBus;
import am.sdk.im.app.util.AppUtils;
import app.im.action.ActionCallbacks;
import app.im.action.CustomerServiceRequest;
import app.im.user.InputValidator;
import app.im.user.SessionManager;
import im.customerservice.CustomerServiceInfo;
import im.customerservice.CustomerServiceMgr;
import app.emoticon.EmoticonTextHelper;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.customerservice.IMSDKCustomerService;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class CustomerService
{
    /**
     * One listener of each kind is held: a second setter call replaces the first, and setting null
     * turns forwarding off.
     */
    private static IMMyself.OnInitializedListener initializedListener = null;
    private static IMSDK.OnDataChangedListener dataChangedListener = null;
    /**
     * Written by requestCustomerService only when a pre-check fails; an error from the sent
     * request's onError is passed to the listener but not stored here.
     */
    private static String lastError = "";

    static
    {
        // Readiness is checked again when the event is delivered, so an event that arrives while
        // isInitialized is false goes to EmoticonTextHelper.logError and is not forwarded.
        EventBus.getInstance().addObserver("CustomerServiceInited", new Observer()
        {
            public final void update(Observable observable, Object data)
            {
                if (!CustomerService.isInitialized())
                {
                    EmoticonTextHelper.logError();
                    return;
                }
                if (CustomerService.initializedListener != null) {
                    CustomerService.initializedListener.onInitialized();
                }
            }
        });
        EventBus.getInstance().addObserver("CustomerServiceListUpdated", new Observer()
        {
            public final void update(Observable observable, Object data)
            {
                // The list comes before the module is ready, so only updates that arrive while no
                // user is logged in are logged and not forwarded.
                if (!SessionManager.getInstance().isLogined())
                {
                    EmoticonTextHelper.logError();
                    return;
                }
                if (CustomerService.dataChangedListener != null) {
                    CustomerService.dataChangedListener.onDataChanged();
                }
            }
        });
    }

    /**
     * Raw ArrayList of ids taken straight from CustomerServiceMgr, with no readiness check.
     */
    public static ArrayList getCustomerServiceList()
    {
        return CustomerServiceMgr.getInstance().getCustomerServiceIds();
    }

    /**
     * Maps the customer service id to a uid, then to stored info. A uid of 0 or missing info calls
     * EmoticonTextHelper.logError and returns null without setting lastError, so the caller gets
     * no error text.
     */
    public static IMSDKCustomerService.IMCustomerServiceInfo getCustomerServiceInfo(String customerServiceId)
    {
        long uid = CustomerServiceMgr.getInstance().getUidByCid(customerServiceId);
        CustomerServiceInfo customerServiceInfo = CustomerServiceMgr.getInstance().getInfo(uid);
        if (uid == 0L)
        {
            EmoticonTextHelper.logError();
            return null;
        }
        if (customerServiceInfo == null)
        {
            EmoticonTextHelper.logError();
            return null;
        }
        return customerServiceInfo.getInfo();
    }

    /**
     * Readiness lives in SessionManager; this class keeps no flag of its own.
     */
    public static boolean isInitialized()
    {
        return SessionManager.getInstance().isCustomerServiceReady();
    }

    // Returns the time of the call in seconds; failures are reported to the listener on a posted runnable.
    public static long requestCustomerService(final String customerServiceId, final IMMyself.OnActionResultListener listener)
    {
        // Taken before any check, so every return path, early failures included, gives the same
        // value; for example 12,345 ms gives 12.
        long requestTime = System.currentTimeMillis() / 1000L;
        if (!SessionManager.getInstance().isCustomerServiceReady())
        {
            lastError = "Customer Service Module Not Initialized Yet";
            if (listener != null) {
                AppUtils.scheduleTask(0L, new Runnable()
                {
                    public final void run()
                    {
                        listener.onFailure("Customer Service Module Not Initialized Yet");
                    }
                });
            }
            return requestTime;
        }
        if (!InputValidator.isValidCustomerServiceId(customerServiceId))
        {
            // The message is copied into a final local so the scheduled runnable reports this
            // call's validator error, even if InputValidator's last error changes before the
            // runnable runs.
            final String error = lastError = InputValidator.getLastError();
            if (listener != null) {
                AppUtils.scheduleTask(0L, new Runnable()
                {
                    public final void run()
                    {
                        listener.onFailure(error);
                    }
                });
            }
            return requestTime;
        }
        CustomerServiceRequest request = new CustomerServiceRequest();
        request.appKey = IMMyself.getAppKey();
        request.customerServiceId = customerServiceId;
        request.onActionDoneListener = new ActionCallbacks.OnActionDoneListener()
        {
            public final void onActionDoneEnd() {}
        };
        // Server errors reach the listener directly from the request callback, not through a
        // scheduled task, and lastError is left unchanged.
        request.onErrorListener = new ActionCallbacks.OnErrorListener()
        {
            public final void onError(String error)
            {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        };
        // On success the listener receives the info looked up at that moment, which is null if the
        // id no longer maps to a uid or to stored info.
        request.onActionDoneListener = new ActionCallbacks.OnActionDoneListener()
        {
            public final void onActionDoneEnd()
            {
                if (listener != null)
                {
                    IMSDKCustomerService.IMCustomerServiceInfo info = CustomerService.getCustomerServiceInfo(customerServiceId);
                    listener.onSuccess(info);
                }
            }
        };
        request.send();
        return requestTime;
    }

    /**
     * The listener is called on CustomerServiceInited events, but only while isInitialized is
     * true.
     */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        initializedListener = listener;
    }

    /**
     * The listener is called on CustomerServiceListUpdated events, but only while a user is logged
     * in.
     */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        dataChangedListener = listener;
    }
}
