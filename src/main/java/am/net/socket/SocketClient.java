/*
 * Keeps one long-lived connection to an IM server through native IMProtocol calls, and discovers
 * which server addresses to try. fetchImAddresses resolves the configured domains and asks the SIS
 * host over UDP for an "ips" list, storing the results in ConfigStore; chooseAddress and the
 * next-address methods then walk those candidates. A SocketThread runs runSocketSession, which
 * connects and then drains pendingRequests, moving each request into sentRequests before it is
 * sent. A RecvThread started from that session runs recvLoop and parsePackets to frame replies and
 * pushes. Replies, pushes, failures and timeouts are delivered on the AppUtils handler, and
 * stateLock together with the ioThread reference decides which threads still belong to the live
 * session.
 */
package am.net.socket;

import am.sdk.im.app.util.AppUtils;
import app.base.core.event.bus.EventBus;
import am.sdk.im.config.ConfigStore;
import app.emoticon.EmoticonTextHelper;
import am.core.jni.IMProtocol;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply findHandler for server pushes; all connection, queueing and framing logic
 * lives here.
 */
public abstract class SocketClient {
    private static boolean debugEnabled = false;
    /**
     * This class only reads it; getInstance returns null until it is assigned.
     */
    protected static volatile SocketClient instance;
    private boolean flag = false;
    /**
     * Hostname resolved by DNS in fetchImAddresses; its IP, with port 18000 appended, becomes
     * ConfigStore.sisAddressCache.
     */
    String sisDomain = "";
    /**
     * Fallback SIS endpoint as "host:port", used for the UDP query only when ConfigStore has no
     * sisAddressCache; fetchImAddresses refuses to run while it is empty.
     */
    private String sisAddress = "";
    /**
     * Resolved on the lookup thread; its IP plus ":9100" becomes ConfigStore.imAddressCache.
     */
    String imDomain = "";
    /**
     * Configured "host:port" that is always placed last in the candidate order and is the final
     * fallback of chooseAddress.
     */
    private String fixedImAddress = "";
    private String sisAddressCache = "";
    /**
     * The "host:port" currently being tried; null once a pass through the candidate list is used
     * up, and saved as lastConnectedAddress when setState reaches Connected.
     */
    private String currentAddress = "";
    private long lastActiveTime = 0;
    /**
     * Compared with each request's own session ID inside the timeout, reply and send-failure
     * callbacks, so results for requests made under an older session are dropped.
     */
    long sessionId = 0L;
    /**
     * Epoch seconds of the last chooseAddress call; the next-address methods use it to begin a
     * fresh pass at most once every 10 seconds.
     */
    private long lastConnectTime = 0L;
    /**
     * Guards state and ioThread, so each thread's check that it is still the live one agrees with
     * closeSubThreads.
     */
    Object stateLock = new Object();
    /**
     * The send thread of the current session, which also records its receive thread.
     * closeSubThreads clears it, and that is how both loops learn to stop.
     */
    SocketThread ioThread = null;
    private ConnectState state = ConnectState.None;
    /**
     * Bytes received but not yet parsed, valid from index 0 up to recvBufferSize; parsePackets
     * shifts leftover bytes back to the front after each frame.
     */
    byte[] recvBuffer = new byte[Request.MAX_PACKET_LENGTH];
    int recvBufferSize = 0;
    //发送队列
    private ArrayList<Request> pendingRequests = new ArrayList<Request>();
    //已发送的队列
    private ArrayList<Request> sentRequests = new ArrayList<Request>();
    /**
     * Armed by startSendThread and re-armed when InitIMSDK fails; setState(Connected) cancels it,
     * so it fires only when a connect attempt has not succeeded in time, and then moves on to the
     * next address.
     */
    Runnable            timeoutTask     = new Runnable() { //连接超时 task
        public void run() {
            if (AppUtils.isReady()) {
                switchToNextAddress();
            } else {
                EmoticonTextHelper.logError();
            }
        }
    };
    /**
     * Starts a fresh connection cycle; scheduled after the 10-second throttle in the next-address
     * methods, or immediately when parsePackets sees a malformed header.
     */
    private Runnable    reconnectTask   = new Runnable() {
        public void run() {
            reconnect();
        }
    };


    /**
     * Logs and returns null until instance has been assigned, so callers must handle null.
     */
    public static SocketClient getInstance() {
        if (instance == null) {
            EmoticonTextHelper.logError();
            return null;
        }
        return instance;
    }


    /**
     * Read under stateLock so every thread sees the latest value written by setState.
     */
    public final ConnectState getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }

    /**
     * Setting the current state again does nothing, so listeners only hear real transitions. Each
     * change posts SOCKET_UPDATED and notifies AppUtils.
     */
    private void setState(ConnectState newStatus) {
        if (getState() == newStatus) {
            return;
        }

        synchronized (this.stateLock) {
            this.state = newStatus;
        }

        // Saving here lets chooseAddress fall back to this address when the SIS list is empty, and
        // places it right after the SIS list in the next-address order; cancelling timeoutTask
        // stops an address switch after a successful connect.
        if (newStatus == ConnectState.Connected) {
            ConfigStore.getInstance().lastConnectedAddress = currentAddress;
            ConfigStore.getInstance().saveFile();
            AppUtils.cancelTask(this.timeoutTask);
        }
        EventBus.getInstance().post("SOCKET_UPDATED");
        AppUtils.notifyChanged();
    }

    private synchronized boolean isBusy() {
        return false;
    }

    /**
     * Expected as "host:port": fetchImAddresses splits it on ':' and aborts unless there are
     * exactly two parts and a nonzero port.
     */
    public final void setSisAddress(String address) {
        this.sisAddress = address;
    }

    private String getSisAddress() {
        return this.sisAddress;
    }

    public final void setSisDomain(String domain) {
        this.sisDomain = domain;
    }

    private String getSisDomain() {
        return this.sisDomain;
    }

    public final void setImDomain(String domain) {
        this.imDomain = domain;
    }

    private String getImDomain() {
        return this.imDomain;
    }

    public final void setFixedImAddress(String address) {
        this.fixedImAddress = address;
    }

    private String getFixedImAddress() {
        return this.fixedImAddress;
    }

    private void setSisAddressCache(String address) {
        this.sisAddressCache = address;
    }

    private String getSisAddressCache() {
        return this.sisAddressCache;
    }

    private String getCurrentAddress() {
        return this.currentAddress;
    }

    /**
     * Starts two background threads and returns at once. The first resolves sisDomain and imDomain
     * by DNS and caches their IPs with fixed ports. The second sends one 128-byte UDP query to the
     * SIS endpoint and, on a JSON reply, replaces ConfigStore.imAddressList with its "ips" array.
     * Every ConfigStore write is posted to the AppUtils handler.
     */
    public final void fetchImAddresses() {
        //1.0 DNS
        if (sisDomain.length() == 0) {
            EmoticonTextHelper.logError();
            return;
        }
        if (this.sisAddress.length() == 0) {
            EmoticonTextHelper.logError();
            return;
        }
        String sis;
        // DNS lookups block, so they run off the calling thread; a failed lookup leaves the result
        // empty and is only logged.
        Thread domainThread = new Thread(new Runnable() {   // use thread to get domain
            @Override
            public void run() {
                String sisAddress = "";
                try {
                    sisAddress = InetAddress.getByName(getSisDomain()).getHostAddress();
                } catch (UnknownHostException e) {
                    if (AppUtils.isDebug()) {
                        EmoticonTextHelper.logError();
                        EmoticonTextHelper.logMessage(new StringBuilder("sis==").append(e.toString()).toString());
                    }
                }
                final String sis = sisAddress;
                // Only a successful lookup replaces the cache, and the write is posted so
                // ConfigStore changes happen on the handler thread.
                if (sis.length() > 0) {
                    AppUtils.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ConfigStore.getInstance().sisAddressCache
                                    = new StringBuilder(String.valueOf(sis)).append(
                                    ":18000").toString();
                            ConfigStore.getInstance().saveFile();
                            EmoticonTextHelper.logMessage(new StringBuilder(
                                    "sis==sis domain name ").append(
                                    getSisDomain()).append(
                                    " to ip:").append(
                                    ConfigStore.getInstance().sisAddressCache).toString());
                        }
                    });
                } else {
                    EmoticonTextHelper.logMessage(new StringBuilder(
                            "sis==Failed transfer sis domain name ").append(
                            getSisDomain()).append(
                            " to IP Address").toString());
                }
                // An empty imDomain ends this thread after the SIS lookup; the UDP thread started
                // below is not affected.
                if (getImDomain().length() == 0) {
                    EmoticonTextHelper.logError();
                    return;
                }
                String imAddress = "";
                try {
                    imAddress = InetAddress.getByName(getImDomain()).getHostAddress();
                } catch (UnknownHostException e) {
                    if (AppUtils.isDebug()) {
                        EmoticonTextHelper.logError();
                        EmoticonTextHelper.logMessage(
                                new StringBuilder("sis==").append(e.toString()).toString());
                    }
                }
                final String im = imAddress;
                EmoticonTextHelper.logConditional(false,
                        new StringBuilder("sis==imAddress: ").append(imAddress).toString());
                if (im.length() > 0) {
                    AppUtils.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ConfigStore.getInstance().imAddressCache
                                    = new StringBuilder(String.valueOf(im)).append(
                                    ":9100").toString();
                            ConfigStore.getInstance().saveFile();
                            EmoticonTextHelper.logMessage(new StringBuilder(
                                    "sis==domain name ").append(
                                    getImDomain()).append(" to ip:").append(
                                    ConfigStore.getInstance().imAddressCache).toString());
                        }
                    });
                    return;
                }
                EmoticonTextHelper.logMessage(new StringBuilder(
                        "sis==Failed transfer sis domain name ").append(
                        getImDomain()).append(" to IP Address").toString());
            }
        });
        // The lookup thread runs at the same time and posts its cache write, so the read below can
        // still see the value cached by an earlier call.
        domainThread.start();
        // Prefers the DNS-derived cache and falls back to sisAddress.
        if (ConfigStore.getInstance().sisAddressCache.length() > 0) {
            sis = ConfigStore.getInstance().sisAddressCache;
        } else if (this.sisAddress.length() == 0) {
            EmoticonTextHelper.logError();
            return;
        } else {
            sis = this.sisAddress;
        }
        if (sis.length() == 0) {
            EmoticonTextHelper.logError();
            return;
        }
        String[] addressParts = sis.split(":");
        if (addressParts.length != 2) {
            EmoticonTextHelper.logError();
            return;
        }
        String sisip = addressParts[0];
        int sisport = Integer.parseInt(addressParts[1]);

        if (sisip.length() == 0) {
            EmoticonTextHelper.logError();
            return;
        }
        if (sisport == 0) {
            EmoticonTextHelper.logError();
            return;
        }
        // The UDP exchange runs on its own thread because send and receive block; every exit path
        // after the socket is created closes it.
        Thread udpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int i;
                EmoticonTextHelper.logConditional(false, "udp==udpThread");
                //1.1 create socket
                DatagramSocket udpSocket;
                try {
                    udpSocket = new DatagramSocket();
                    // Each receive waits at most 3000 ms; a timeout surfaces as an IOException
                    // from receive and ends the thread as a failure.
                    udpSocket.setSoTimeout(3000);
                } catch (SocketException e) {
                    e.printStackTrace();
                    EmoticonTextHelper.logError();
                    EmoticonTextHelper.logMessage(new StringBuilder("udp==").append(
                            e.toString()).toString());
                    return;
                }

                //1.2 create buffer
                byte[] requestBytes = new byte[0x80];
                // Request layout in 128 zero-filled bytes: bytes 0-1 hold 0x00 0x80, 2-3 the two
                // "UE" bytes, 4-33 a string of up to 30 bytes, 34-37 the MCC/MNC value big-endian,
                // 38-41 zero, 42-91 a string of up to 50 bytes, 92-101 a version string of up to
                // 10 bytes.
                requestBytes[0] = (byte) 0;
                requestBytes[1] = (byte) -128;
                byte[] magicBytes;
                try {
                    magicBytes = "UE".getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    udpSocket.close();
                    EmoticonTextHelper.logError();
                    EmoticonTextHelper.logMessage(new StringBuilder("udp==").append(
                            e.toString()).toString());
                    return;
                }
                requestBytes[2] = magicBytes[0];
                requestBytes[3] = magicBytes[1];
                byte[] phoneNumber;
                try {
                    phoneNumber = "NH-test".getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    udpSocket.close();
                    EmoticonTextHelper.logError();
                    EmoticonTextHelper.logMessage(new StringBuilder("udp==").append(
                            e.toString()).toString());
                    return;
                }
                i = 0;
                // Copies at most 30 bytes; longer input is cut off and shorter input leaves the
                // rest of the field zero.
                while (i < 30) {
                    if (i >= phoneNumber.length) {
                        break;
                    }
                    requestBytes[i + 4] = phoneNumber[i];
                    i++;
                }

                // The network operator string supplies the MCC/MNC value; without a
                // TelephonyManager the query is abandoned.
                TelephonyManager tm = (TelephonyManager) AppUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null) {
                    udpSocket.close();
                    EmoticonTextHelper.logError();
                    EmoticonTextHelper.logMessage("udp== telephonyManager is null");
                    return;
                }
                String carLabel = tm.getNetworkOperator();
                if (carLabel == null) {
                    udpSocket.close();
                    EmoticonTextHelper.logError();
                    EmoticonTextHelper.logMessage("udp== networkOperator is null");
                    return;
                } else if (carLabel.length() != 0) {
                    if (carLabel.length() < 4) {
                        udpSocket.close();
                        EmoticonTextHelper.logError();
                        return;
                    }
                    String mcc = carLabel.substring(0, 3);
                    String mnc = carLabel.substring(3);
                    int mccMnc = 0;
                    try {
                        // Example: "310260" gives MCC 310 and MNC 260, so 310*100+260 = 31260;
                        // "31026" gives 31026. A part that does not parse leaves the value at 0.
                        mccMnc = Integer.parseInt(mcc) * 100 + Integer.parseInt(mnc);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Written big-endian: 31260 is 0x00007A1C, so bytes 34 to 37 become 00 00 7A
                    // 1C.
                    requestBytes[34] = (byte) (mccMnc >> 24);
                    requestBytes[35] = (byte) (mccMnc >> 16);
                    requestBytes[36] = (byte) (mccMnc >> 8);
                    requestBytes[37] = (byte) mccMnc;
                }

                byte[] deviceModelBytes;
                try {
                    deviceModelBytes = "qswddddddsddddsdwwssdsd".getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    udpSocket.close();
                    EmoticonTextHelper.logError();
                    EmoticonTextHelper.logMessage(new StringBuilder("udp==").append(
                            e.toString()).toString());
                    return;
                }
                i = 0;
                // Up to 50 bytes at offset 42, ending at byte 91 just before the version field.
                while (i < 50) {
                    if (i >= deviceModelBytes.length) {
                        break;
                    }
                    requestBytes[i + 42] = deviceModelBytes[i];
                    i++;
                }

                byte[] versionNameBytes;
                try {
                    versionNameBytes = "0.1.0".getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    udpSocket.close();
                    EmoticonTextHelper.logError();
                    EmoticonTextHelper.logMessage(new StringBuilder("udp==").append(
                            e.toString()).toString());
                    return;
                }
                i = 0;
                // Up to 10 bytes at offset 92, so bytes 102-127 always stay zero.
                while (i < 10) {
                    if (i >= versionNameBytes.length) {
                        break;
                    }
                    requestBytes[i + 92] = versionNameBytes[i];
                    i++;
                }
                //1.3 create UDP
                InetAddress udpInetAddress;
                try {
                    // sisip may be a literal IP or a hostname; getByName accepts either and may
                    // block this thread for a lookup.
                    udpInetAddress = InetAddress.getByName(sisip);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    udpSocket.close();
                    EmoticonTextHelper.logError();
                    EmoticonTextHelper.logMessage(new StringBuilder("udp==").append(
                            e.toString()).toString());
                    return;
                }
                DatagramPacket udpPacket = new DatagramPacket(requestBytes, requestBytes.length,
                        udpInetAddress, sisport);
                //1.4 send
                try {
                    udpSocket.send(udpPacket);
                } catch (IOException e) {
                    // A failed send closes the socket and ends the thread; the error details are
                    // logged only in debug builds.
                    udpSocket.close();
                    if (AppUtils.isDebug()) {
                        e.printStackTrace();
                        EmoticonTextHelper.logError();
                        EmoticonTextHelper.logMessage(new StringBuilder("udp==").append(
                                e.toString()).toString());
                        return;
                    }
                    return;
                }

                //1.5 accept
                EmoticonTextHelper.logConditional(false, "udpSocket sent");
                // A reply may span several datagrams: each is appended to recvData (1024 bytes)
                // and the whole buffer is parsed again as JSON until it succeeds. Example: a reply
                // split into {"ips":[ and ]} fails the first parse, counts one JSON error, and
                // parses after the second datagram.
                byte[] recvBuff = new byte[1024];
                byte[] recvData = new byte[1024];
                int recvDataSize = 0;
                // These counters bound the loop: more than three consecutive empty datagrams, more
                // than three consecutive empty strings, or more than three failed parses in total
                // end it without a result.
                int recvLengthZeroCount = 0;
                int recvStringZeroCount = 0;
                int recvJsonErrorCount = 0;
                JSONObject result = null;
                while (true) {
                    DatagramPacket recvPacket = new DatagramPacket(recvBuff, recvBuff.length);
                    try {
                        udpSocket.receive(recvPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                        udpSocket.close();
                        EmoticonTextHelper.logError();
                        EmoticonTextHelper.logMessage(new StringBuilder("udp==").append(
                                e.toString()).toString());
                        return;
                    }
                    EmoticonTextHelper.logConditional(false,
                            new StringBuilder("udp==udpSocket recv Length:").append(
                                    recvPacket.getLength()).toString());
                    if (recvPacket.getLength() != 0) {
                        recvLengthZeroCount = 0;
                        // Stops before recvData would overflow; since the loop ends on the first
                        // successful parse, result is still null here and the exchange counts as
                        // failed.
                        if (recvPacket.getLength() > recvData.length - recvDataSize) {
                            EmoticonTextHelper.logError();
                            EmoticonTextHelper.logMessage("udp==UDP response too long");
                            break;
                        }
                        for (i = 0; i < recvPacket.getLength(); i++) {
                            recvData[recvDataSize + i] = recvBuff[i];
                        }
                        recvDataSize += recvPacket.getLength();
                        // Decoded with the platform default charset, whereas the TCP path decodes
                        // frame bodies as UTF-8.
                        String recvString = new String(recvData, 0, recvDataSize);
                        EmoticonTextHelper.logConditional(false,
                                new StringBuilder("udp==udpSocket recv String:").append(
                                        recvString).toString());
                        if (recvString.length() == 0) {
                            recvStringZeroCount++;
                            if (recvStringZeroCount > 3) {
                                break;
                            }
                            continue;
                        }
                        recvStringZeroCount = 0;
                        try {
                            // A parse failure leaves result null and the loop goes on waiting for
                            // more data.
                            result = new JSONObject(recvString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (result == null) {
                            recvJsonErrorCount++;
                            if (recvJsonErrorCount > 3) {
                                break;
                            }
                            continue;
                        }
                        EmoticonTextHelper.logConditional(false,
                                new StringBuilder("udp==UDP Result:").append(recvString).toString());
                    } else {
                        // Empty datagrams are skipped; the fourth one in a row falls through to
                        // the break and ends the loop.
                        recvLengthZeroCount++;
                        if (recvLengthZeroCount <= 3) {
                            continue;
                        }
                    }
                    // Reached after a successful parse or after the fourth consecutive empty
                    // datagram; the other exits break earlier.
                    break;
                }
                udpSocket.close();
                if (result == null) {
                    EmoticonTextHelper.logMessage("udp==UDP Failed");
                    return;
                }

                //1.6 next
                EmoticonTextHelper.logMessage("udp==UDP Succeeded");
                JSONArray ips;
                try {
                    // A reply without an "ips" array throws here, and the stored address list is
                    // left as it was.
                    ips = result.getJSONArray("ips");
                } catch (JSONException e) {
                    e.printStackTrace();
                    EmoticonTextHelper.logError();
                    EmoticonTextHelper.logMessage(new StringBuilder("udp==").append(
                            e.toString()).toString());
                    return;
                }
                if (ips == null) {
                    EmoticonTextHelper.logError();
                    return;
                }
                if (!(ips instanceof JSONArray)) {
                    EmoticonTextHelper.logError();
                    return;
                }
                // The stored list is rebuilt on the handler thread: cleared, refilled in reply
                // order, then saved. A JSONException on an entry stops the refill early and skips
                // saveFile, leaving in memory only the entries read before it.
                AppUtils.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ConfigStore.getInstance().imAddressList.clear();
                        int i = 0;
                        while (i < ips.length()) {
                            try {
                                ConfigStore.getInstance().imAddressList.add(ips.getString(i));
                                EmoticonTextHelper.logMessage(
                                        new StringBuilder("udp==mIMAddressListFromSIS:").append(
                                                ips.getString(i)).toString());
                                i++;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                EmoticonTextHelper.logError();
                                EmoticonTextHelper.logMessage(
                                        new StringBuilder("udp==").append(e.toString()).toString());
                                return;
                            }
                        }
                        ConfigStore.getInstance().saveFile();
                    }
                });

            }
        });
        udpThread.start();
    }

    public final void setLastActiveTime(long val) {
        this.lastActiveTime = val;
    }

    public final long getLastActiveTime() {
        return this.lastActiveTime;
    }

    /**
     * After a change, timeout, reply and send-failure callbacks still queued for requests from the
     * old session return without firing.
     */
    public final void setSessionId(long val) {
        this.sessionId = val;
    }

    public final long getSessionId() {
        return this.sessionId;
    }

    /**
     * Must be called on the main looper while Connected; otherwise the request is dropped after a
     * log, with no callback. It queues the request, sweeps expired sent requests, wakes the send
     * loop in runSocketSession and schedules one more sweep just after the request's own timeout.
     */
    public final void sendRequest(Request request) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            EmoticonTextHelper.logError();
            return;
        }
        if (getState() != ConnectState.Connected) {
            EmoticonTextHelper.logError();
            return;
        }
        // A null request still triggers the sweep and the wake-up.
        if (request != null) {
            synchronized (this.pendingRequests) {
                this.pendingRequests.add(request);
            }
        }
        removeTimedOutRequests();
        EmoticonTextHelper.logConditional(false, "notifyAll");
        synchronized (this.pendingRequests) {
            // The send loop waits on this same list's monitor whenever the queue is empty.
            this.pendingRequests.notifyAll();
        }
        if (request != null) {
            // The delay is the timeout plus one second, in milliseconds: a 10-second timeout gives
            // 11000 ms, so the sweep runs after the strict greater-than check in
            // removeTimedOutRequests has had time to become true.
            AppUtils.getHandler().postDelayed(new Runnable() {
                public void run() {
                    removeTimedOutRequests();
                }
            }, ((long) request.getTimeoutSeconds() + 1) * 1000);
        }
    }

    /**
     * Removes each sent request whose age in whole seconds exceeds its timeout and posts a NoRecv
     * failure for it to the handler. It walks from the end so removal by index never skips an
     * element. Example: sent at 1000 with timeout 10, it expires at 1011 (11 > 10) but not at
     * 1010.
     */
    private void removeTimedOutRequests() {
        if (AppUtils.getContext() == null) {
            EmoticonTextHelper.logError();
            return;
        }
        synchronized (this.sentRequests) {
            for (int i = this.sentRequests.size() - 1; i >= 0; i--) {
                final Request request = this.sentRequests.get(i);
                long timeDiff = (System.currentTimeMillis() / 1000) - request.getSendTime();
                if (timeDiff > request.getTimeoutSeconds()) {
                    AppUtils.getHandler().post(new Runnable() {
                        public void run() {
                            EmoticonTextHelper.logConditional(false,
                                    new StringBuilder("DTSocket NoRecv1:").append(
                                            request.getClass().getSimpleName()).toString());
                            // The request has already been removed by this point; a changed
                            // session ID only suppresses its callback.
                            if (request.getSessionId() != getSessionId()) {
                                EmoticonTextHelper.logError();
                                return;
                            }
                            // A request with a callback reports through onCommonFailed; otherwise
                            // the request's own handleNoRecv runs.
                            if (request.callback != null) {
                                try {
                                    request.callback.onCommonFailed(
                                            Request.FailureType.NoRecv, 0, new JSONObject());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    EmoticonTextHelper.logError();
                                }
                            } else {
                                request.handleNoRecv();
                            }
                        }
                    });
                    this.sentRequests.remove(i);
                }
            }
        }
    }

    /**
     * Supplied by the subclass: maps a pushed command type to its handler; a null result makes
     * parsePackets log and drop the push.
     */
    public abstract ResponseHandler findHandler(int cmdType);

    /**
     * Called from timeoutTask and acts only while Connecting, so a timeout arriving after a
     * connect or disconnect does nothing. It tears down the current attempt and takes the
     * candidate after currentAddress; when the list is used up it begins a new pass through
     * chooseAddress, but no sooner than 10 seconds after the previous pass began.
     */
    private void switchToNextAddress() {
        if (getState() != ConnectState.Connecting) {
            return;
        }
        EmoticonTextHelper.logConditional(false, "reconnectWithNextIMAddress");
        if (AppUtils.isReady()) {
            AppUtils.cancelTask(this.reconnectTask);
            AppUtils.cancelTask(this.timeoutTask);
            // Clears ioThread, which startSendThread below requires before it will create a new
            // thread.
            closeSubThreads();
            // Candidate order: the SIS list as stored, then lastConnectedAddress, imAddressCache
            // and fixedImAddress, each moved to the end if already present. Example: list [A, B],
            // last C, cache B, fixed D gives [A, C, B, D]. remove drops only the first equal
            // entry, so duplicates within the SIS list remain.
            ArrayList<String> addressesList = new ArrayList<String>();
            if (ConfigStore.getInstance().imAddressList.size() > 0) {
                for (String address : ConfigStore.getInstance().imAddressList) {
                    addressesList.add(address);
                }
            }
            if (ConfigStore.getInstance().lastConnectedAddress.length() > 0) {
                addressesList.remove(ConfigStore.getInstance().lastConnectedAddress);
                addressesList.add(ConfigStore.getInstance().lastConnectedAddress);
            }
            if (ConfigStore.getInstance().imAddressCache.length() > 0) {
                addressesList.remove(ConfigStore.getInstance().imAddressCache);
                addressesList.add(ConfigStore.getInstance().imAddressCache);
            }
            if (this.fixedImAddress.length() > 0) {
                addressesList.remove(this.fixedImAddress);
                addressesList.add(this.fixedImAddress);
            }
            if (addressesList.size() <= 0) {
                EmoticonTextHelper.logError();
            } else {
                // indexOf compares with equals; a currentAddress not in the list, including null,
                // restarts at the first entry, and stepping past the last entry sets null to mark
                // the end of the pass. Example: in [A, C, B, D], C moves to B and D gives null.
                int nextAddressIndex = addressesList.indexOf(currentAddress);
                if (nextAddressIndex == -1) {
                    currentAddress = addressesList.get(0);
                } else {
                    nextAddressIndex++;
                    if (nextAddressIndex == addressesList.size()) {
                        currentAddress = null;
                    } else if (nextAddressIndex >= addressesList.size()) {
                        EmoticonTextHelper.logError();
                    } else {
                        currentAddress = addressesList.get(nextAddressIndex);
                        if (currentAddress.length() <= 0) {
                            EmoticonTextHelper.logError();
                        } else if (!currentAddress.contains(":")) {
                            EmoticonTextHelper.logError();
                        }
                    }
                }
            }
            if (currentAddress != null) {
                startSendThread();
                return;
            }
            // lastConnectTime is set only by chooseAddress, so zero means no pass has begun; this
            // then returns without scheduling anything.
            if (lastConnectTime == 0) {
                EmoticonTextHelper.logError();
                return;
            }
            // Example: a pass began at 100 and it is now 104; 4 is not over 10, so reconnectTask
            // is scheduled with a delay of 10 - 4 = 6. At 111 a new pass would start at once.
            long currentTime = System.currentTimeMillis() / 1000;
            if (currentTime - lastConnectTime > 10) {
                chooseAddress();
                if (currentAddress == null) {
                    EmoticonTextHelper.logError();
                    return;
                } else {
                    startSendThread();
                    return;
                }
            }
            AppUtils.scheduleTask(10 - (currentTime - lastConnectTime),
                    reconnectTask);
        } else {
            EmoticonTextHelper.logError();
        }
    }

    /**
     * Uses the same candidate order and advance rule as switchToNextAddress, but only updates
     * currentAddress: no teardown, connect or scheduling.
     */
    private void chooseNextAddress() {
        ArrayList<String> addressesList = new ArrayList<String>();
        if (ConfigStore.getInstance().imAddressList.size() > 0) {
            for (String address : ConfigStore.getInstance().imAddressList) {
                addressesList.add(address);
            }
        }
        if (ConfigStore.getInstance().lastConnectedAddress.length() > 0) {
            addressesList.remove(ConfigStore.getInstance().lastConnectedAddress);
            addressesList.add(ConfigStore.getInstance().lastConnectedAddress);
        }
        if (ConfigStore.getInstance().imAddressCache.length() > 0) {
            addressesList.remove(ConfigStore.getInstance().imAddressCache);
            addressesList.add(ConfigStore.getInstance().imAddressCache);
        }
        if (this.fixedImAddress.length() > 0) {
            addressesList.remove(this.fixedImAddress);
            addressesList.add(this.fixedImAddress);
        }
        if (addressesList.size() <= 0) {
            EmoticonTextHelper.logError();
        } else {
            int nextAddressIndex = addressesList.indexOf(currentAddress);
            if (nextAddressIndex == -1) {
                currentAddress = addressesList.get(0);
            } else {
                nextAddressIndex++;
                if (nextAddressIndex == addressesList.size()) {
                    currentAddress = null;
                } else if (nextAddressIndex >= addressesList.size()) {
                    EmoticonTextHelper.logError();
                } else {
                    currentAddress = addressesList.get(nextAddressIndex);
                    if (currentAddress.length() <= 0) {
                        EmoticonTextHelper.logError();
                    } else if (!currentAddress.contains(":")) {
                        EmoticonTextHelper.logError();
                    }
                }
            }
        }
    }

    /**
     * Same steps as switchToNextAddress, except that it runs in any state, not only while
     * Connecting.
     */
    private void reconnectToNextAddress() {
        EmoticonTextHelper.logConditional(false, "reconnectWithNextIMAddress");
        if (AppUtils.isReady()) {
            AppUtils.cancelTask(this.reconnectTask);
            AppUtils.cancelTask(this.timeoutTask);
            closeSubThreads();
            ArrayList<String> addressesList = new ArrayList<String>();
            if (ConfigStore.getInstance().imAddressList.size() > 0) {
                for (String address : ConfigStore.getInstance().imAddressList) {
                    addressesList.add(address);
                }
            }
            if (ConfigStore.getInstance().lastConnectedAddress.length() > 0) {
                addressesList.remove(ConfigStore.getInstance().lastConnectedAddress);
                addressesList.add(ConfigStore.getInstance().lastConnectedAddress);
            }
            if (ConfigStore.getInstance().imAddressCache.length() > 0) {
                addressesList.remove(ConfigStore.getInstance().imAddressCache);
                addressesList.add(ConfigStore.getInstance().imAddressCache);
            }
            if (this.fixedImAddress.length() > 0) {
                addressesList.remove(this.fixedImAddress);
                addressesList.add(this.fixedImAddress);
            }
            if (addressesList.size() <= 0) {
                EmoticonTextHelper.logError();
            } else {
                int nextAddressIndex = addressesList.indexOf(currentAddress);
                if (nextAddressIndex == -1) {
                    currentAddress = addressesList.get(0);
                } else {
                    nextAddressIndex++;
                    if (nextAddressIndex == addressesList.size()) {
                        currentAddress = null;
                    } else if (nextAddressIndex >= addressesList.size()) {
                        EmoticonTextHelper.logError();
                    } else {
                        currentAddress = addressesList.get(nextAddressIndex);
                        if (currentAddress.length() <= 0) {
                            EmoticonTextHelper.logError();
                        } else if (!currentAddress.contains(":")) {
                            EmoticonTextHelper.logError();
                        }
                    }
                }
            }
            if (currentAddress != null) {
                startSendThread();
                return;
            }
            if (lastConnectTime == 0) {
                EmoticonTextHelper.logError();
                return;
            }
            long currentTime = System.currentTimeMillis() / 1000;
            if (currentTime - lastConnectTime > 10) {
                chooseAddress();
                if (currentAddress == null) {
                    EmoticonTextHelper.logError();
                    return;
                } else {
                    startSendThread();
                    return;
                }
            }
            AppUtils.scheduleTask(10 - (currentTime - lastConnectTime),
                    reconnectTask);
        } else {
            EmoticonTextHelper.logError();
        }
    }

    /**
     * Fails every queued request with SendFailed and every sent one with NoRecv through the
     * handler, then empties both lists; these are the same steps closeSubThreads runs after
     * stopping the session thread. Unlike the timeout path, these callbacks do not compare session
     * IDs.
     */
    private void failPendingRequests() {
        // Reset first so the next read starts a fresh frame at index 0.
        recvBufferSize = 0;
        synchronized (this.pendingRequests) {
            for (final Request request : this.pendingRequests) {
                AppUtils.getHandler().post(new Runnable() {
                    public void run() {
                        if (request.callback != null) {
                            try {
                                request.callback.onCommonFailed(
                                        Request.FailureType.SendFailed, 0, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                EmoticonTextHelper.logError();
                            }
                        } else {
                            request.handleSendFailed();
                        }
                    }
                });
            }
            this.pendingRequests.clear();
        }
        synchronized (this.sentRequests) {
            for (final Request request : this.sentRequests) {
                AppUtils.getHandler().post(new Runnable() {
                    public void run() {
                        if (request.callback != null) {
                            try {
                                request.callback.onCommonFailed(
                                        Request.FailureType.NoRecv, 0, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                EmoticonTextHelper.logError();
                            }
                        } else {
                            request.handleNoRecv();
                        }
                    }
                });
            }
            this.sentRequests.clear();
        }
    }

    /**
     * Full restart when the app is ready: cancels any pending retry and timeout, tears down an
     * existing session so its requests fail, enters Connecting, then takes the first candidate and
     * starts the send thread. Because chooseAddress refreshes lastConnectTime, this also restarts
     * the 10-second pass throttle.
     */
    public final void reconnect() {
        EmoticonTextHelper.logConditional(false, "reconnect");
        if (AppUtils.isReady()) {
            AppUtils.cancelTask(this.reconnectTask);
            AppUtils.cancelTask(this.timeoutTask);
            // disconnect sets None, so the setState below is a real change and listeners see None
            // and then Connecting.
            if (getState() != ConnectState.None) {
                disconnect();
            }
            setState(ConnectState.Connecting);
            if (AppUtils.isReady()) {
                chooseAddress();
                startSendThread();
            } else {
                EmoticonTextHelper.logError();
            }
            return;
        }
        EmoticonTextHelper.logError();
    }

    /**
     * Starts a new attempt from the first candidate without changing state or timers; if ioThread
     * is still set, startSendThread returns without starting anything.
     */
    private void restartConnection() {
        if (AppUtils.isReady()) {
            chooseAddress();
            startSendThread();
            return;
        }
        EmoticonTextHelper.logError();
    }

    /**
     * Body of the receive thread: blocks in RecvIMSDK, appends into recvBuffer and parses complete
     * frames until the session is closed or a read fails. The identity check around each step
     * makes a thread from a torn-down session exit before touching the shared buffer.
     */
    private void recvLoop() {
        EmoticonTextHelper.logConditional(false, "recvThread");
        while (true) {
            EmoticonTextHelper.logConditional(false, "begin RecvIMSDK");
            synchronized (stateLock) {
                if (ioThread == null || ioThread.getRecvThread() != Thread.currentThread()
                        || ioThread.isStopped()) {
                    return;
                }
            }
            // Reads into the free tail of the buffer, at offset recvBufferSize with room for the
            // buffer length minus that; with 100 bytes of a partial frame buffered, at most length
            // minus 100 more bytes arrive.
            int recvSize = IMProtocol.RecvIMSDK(this.recvBuffer,
                    this.recvBufferSize, this.recvBuffer.length - this.recvBufferSize);
            EmoticonTextHelper.logConditional(false, "end RecvIMSDK");
            EmoticonTextHelper.logConditional(false, new StringBuilder("TCP recvSize:").append(recvSize).toString());
            synchronized (stateLock) {
                if (ioThread == null || ioThread.getRecvThread() != Thread.currentThread()
                        || ioThread.isStopped()) {
                    return;
                }
            }
            // Zero or negative means the connection ended or failed; if this is still the
            // registered receive thread, the teardown is posted to the handler, which closes the
            // session and sets None.
            if (recvSize <= 0) {
                synchronized (stateLock) {
                    if (ioThread == null || ioThread.getRecvThread() != Thread.currentThread()) {
                    } else {
                        AppUtils.getHandler().post(new Runnable() {
                            public void run() {
                                if (getState() != ConnectState.None) {
                                    closeSubThreads();
                                    setState(ConnectState.None);
                                }
                            }
                        });
                    }
                }
                return;
            }
            synchronized (stateLock) {
                if (ioThread == null || ioThread.getRecvThread() != Thread.currentThread()
                        || ioThread.isStopped()) {
                    return;
                }
            }
            // Counts the new bytes before parsing so parsePackets sees the whole buffered span.
            recvBufferSize += recvSize;
            parsePackets();
            synchronized (stateLock) {
                if (ioThread == null || ioThread.getRecvThread() != Thread.currentThread()
                        || ioThread.isStopped()) {
                    return;
                }
            }
        }
    }

    /**
     * Consumes as many complete frames as recvBuffer holds, shifting the remainder to the front,
     * and returns when fewer bytes than a header remain or a frame is still incomplete. A sequence
     * above zero marks a reply matched against sentRequests; zero marks a server push routed
     * through findHandler. A malformed header schedules an immediate reconnect.
     */
    final void parsePackets() {
        while (true) {
            if (this.recvBufferSize < Request.HEADER_LENGTH) {
                return;
            }
            // 24-byte header: length, cmdType, version, seq (2 bytes each), code (4 bytes), reserved bytes
            int lengthValue = (0 << 8) + (this.recvBuffer[0] & 255);
            lengthValue = (lengthValue << 8) + (this.recvBuffer[1] & 255);
            int cmdTypeValue = (0 << 8) + (this.recvBuffer[2] & 255);
            cmdTypeValue = (cmdTypeValue << 8) + (this.recvBuffer[3] & 255);
            int versionValue = (0 << 8) + (this.recvBuffer[4] & 255);
            versionValue = (versionValue << 8) + (this.recvBuffer[5] & 255);
            int seqValue = (0 << 8) + (this.recvBuffer[6] & 255);
            seqValue = (seqValue << 8) + (this.recvBuffer[7] & 255);
            long code = 0;
            // The four code bytes form an unsigned 32-bit value held in a long, so 0xFFFFFFFF
            // reads as 4294967295 and never as a negative number.
            int i = 0;
            while (i < 4) {
                code = (code << 8) + (this.recvBuffer[i + 8] & 255);
                i++;
            }
            i = 0;
            while (i < 8) {
                i++;
            }
            i = 0;
            while (i < 4) {
                i++;
            }
            // Each failed header check stops parsing and schedules reconnectTask at once,
            // cancelling any earlier scheduling first so only one runs; the buffer is left as is
            // and is reset by the teardown that reconnect performs.
            if (lengthValue > Request.MAX_PACKET_LENGTH) {
                EmoticonTextHelper.logErrorMessage("DTSocket recv error: length>2048");
                AppUtils.cancelTask(this.reconnectTask);
                AppUtils.scheduleTask(0, this.reconnectTask);
                return;
            } else if (versionValue > 10) {
                EmoticonTextHelper.logErrorMessage("DTSocket recv error: version>10");
                AppUtils.cancelTask(this.reconnectTask);
                AppUtils.scheduleTask(0, this.reconnectTask);
                return;
            } else if (lengthValue == 0) {
                EmoticonTextHelper.logErrorMessage("DTSocket recv error: length=0");
                AppUtils.cancelTask(this.reconnectTask);
                AppUtils.scheduleTask(0, this.reconnectTask);
                return;
            } else if (lengthValue < Request.HEADER_LENGTH) {
                EmoticonTextHelper.logErrorMessage("DTSocket recv error: length<24");
                AppUtils.cancelTask(this.reconnectTask);
                AppUtils.scheduleTask(0, this.reconnectTask);
                return;
            } else if (cmdTypeValue == 0) {
                EmoticonTextHelper.logErrorMessage("DTSocket recv error: cmdTypeValue=0");
                AppUtils.cancelTask(this.reconnectTask);
                AppUtils.scheduleTask(0, this.reconnectTask);
                return;
            } else if (lengthValue > this.recvBufferSize) {
                EmoticonTextHelper.logErrorMessage("DTSocket recv error: length > mRecvBufferContentSize");
                return;
            } else {
                String recvJson;
                try {
                    // The body runs from the end of the header up to lengthValue and is decoded as
                    // UTF-8; a header-only frame gives an empty string.
                    recvJson = new String(this.recvBuffer, Request.HEADER_LENGTH, lengthValue - Request.HEADER_LENGTH, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    EmoticonTextHelper.logError();
                    EmoticonTextHelper.logMessage(e.toString());
                    return;
                }
                EmoticonTextHelper.logConditional(false,
                        new StringBuilder(String.valueOf(cmdTypeValue)).append(
                                " DTSocket recv Code: ").append(code).append(" \n recv Json:").append(
                                recvJson).toString());
                // Example: cmdType 5 with seq 7 matches the first sent request with that same pair
                // and removes it; a reply with no match, such as one already expired by
                // removeTimedOutRequests, is dropped.
                if (seqValue > 0) {
                    //request sequence
                    Request matchedRequest = null;
                    synchronized (this.sentRequests) {
                        for (Request request : this.sentRequests) {
                            if (request.getCmdType() == cmdTypeValue
                                    && request.getSequence() == seqValue) {
                                matchedRequest = request;
                                // Removing inside the for-each is only valid because the loop
                                // breaks straight after; iterating further would throw
                                // ConcurrentModificationException.
                                this.sentRequests.remove(matchedRequest);
                                break;
                            }
                        }
                    }
                    if (matchedRequest != null) {
                        RecvResult result = new RecvResult((byte) 0);
                        // json stays null for a header-only frame, so the request receives a null
                        // JSON object.
                        if (lengthValue > Request.HEADER_LENGTH) {
                            result.json = recvJson;
                        }
                        result.errorCode = code;
                        result.request = matchedRequest;
                        dispatchReceived(result);
                    }
                } else {
                    //push
                    final ResponseHandler handler = findHandler(cmdTypeValue);
                    if (handler == null) {
                        EmoticonTextHelper.logError();
                    } else {
                        final JSONObject jsonObject;
                        try {
                            // An empty push body becomes an empty object; a body that is not valid
                            // JSON is logged and the push dropped before anything is posted.
                            if (recvJson.length() > 0) {
                                jsonObject = new JSONObject(recvJson);
                            } else {
                                jsonObject = new JSONObject();
                            }
                            AppUtils.getHandler().post(new Runnable() {
                                public void run() {
                                    EmoticonTextHelper.logConditional(false,
                                            new StringBuilder("OnRecv Push:").append(
                                                    handler.getClass().getSimpleName()).toString());
                                    EmoticonTextHelper.logConditional(false,
                                            new StringBuilder("OnRecv Push:").append(recvJson).toString());
                                    try {
                                        handler.onResponse(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        EmoticonTextHelper.logError();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            EmoticonTextHelper.logError();
                        }
                    }
                }
                if (this.recvBufferSize < lengthValue) {
                    EmoticonTextHelper.logError();
                    break;
                }
                // Example: 60 bytes buffered and a 48-byte frame leave 12 bytes, copied to indices
                // 0-11 before the next round; an exact fit resets the count to 0.
                int newRecvBufferSize = this.recvBufferSize - lengthValue;
                if (newRecvBufferSize > 0) {
                    for (i = 0; i < newRecvBufferSize; i++) {
                        this.recvBuffer[i] = this.recvBuffer[lengthValue + i];
                    }
                    this.recvBufferSize = newRecvBufferSize;
                } else {
                    this.recvBufferSize = 0;
                }
            }
        }
    }

    /**
     * Begins a new pass: records the time for the 10-second throttle and takes the first available
     * of the SIS list's first entry, lastConnectedAddress, imAddressCache and fixedImAddress.
     * Format problems are only logged; an empty fixedImAddress leaves currentAddress empty, which
     * runSocketSession rejects without connecting.
     */
    private void chooseAddress() {
        this.currentAddress = null;
        this.lastConnectTime = System.currentTimeMillis() / 1000;
        if (ConfigStore.getInstance().imAddressList.size() > 0) {
            this.currentAddress = ConfigStore.getInstance().imAddressList.get(0);
            if (this.currentAddress.length() == 0) {
                EmoticonTextHelper.logError();
            } else if (this.currentAddress.contains(":")) {
            } else {
                EmoticonTextHelper.logError();
            }
        } else if (ConfigStore.getInstance().lastConnectedAddress.length() > 0) {
            this.currentAddress = ConfigStore.getInstance().lastConnectedAddress;
            if (this.currentAddress.length() == 0) {
                EmoticonTextHelper.logError();
            } else if (this.currentAddress.contains(":")) {
            } else {
                EmoticonTextHelper.logError();
            }
        } else if (ConfigStore.getInstance().imAddressCache.length() > 0) {
            this.currentAddress = ConfigStore.getInstance().imAddressCache;
            if (this.currentAddress.length() == 0) {
                EmoticonTextHelper.logError();
            } else if (this.currentAddress.contains(":")) {
            } else {
                EmoticonTextHelper.logError();
            }
        } else {
            this.currentAddress = this.fixedImAddress;
            if (this.currentAddress.length() == 0) {
                EmoticonTextHelper.logError();
            } else if (!this.currentAddress.contains(":")) {
                EmoticonTextHelper.logError();
            }
        }
    }

    /**
     * Stops the session through closeSubThreads, failing its outstanding requests, then sets None;
     * nothing happens when already None. Timers are not cancelled: a pending timeoutTask has no
     * effect outside Connecting, but a pending reconnectTask still reconnects.
     */
    public final void disconnect() {
        EmoticonTextHelper.logConditional(false, "checkCloseSocket");
        if (AppUtils.isReady()) {
            if (getState() != ConnectState.None) {
                closeSubThreads();
                setState(ConnectState.None);
                return;
            }
            return;
        }
        EmoticonTextHelper.logError();
    }

    /**
     * Ends the current session on the client side: drops ioThread under stateLock so both loops'
     * identity checks fail, clears the receive buffer and fails every queued and sent request.
     * Does nothing when state is None or no session thread exists, so a second call returns early.
     */
    final void closeSubThreads() {
        EmoticonTextHelper.logConditional(false, "checkCloseSubThreads");
        if (getState() == ConnectState.None) {
            EmoticonTextHelper.logError();
            return;
        }
        synchronized (this.stateLock) {
            if (this.ioThread == null) {
                return;
            }
            // Once the field is cleared, the loops' checks no longer find their own thread in
            // ioThread and they return at their next check.
            this.ioThread.close();
            this.ioThread = null;
        }
        this.recvBufferSize = 0;
        synchronized (this.pendingRequests) {
            for (final Request request : this.pendingRequests) {
                AppUtils.getHandler().post(new Runnable() {
                    public void run() {
                        if (request.callback != null) {
                            try {
                                request.callback.onCommonFailed(
                                        Request.FailureType.SendFailed, 0, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                EmoticonTextHelper.logError();
                            }
                        } else {
                            request.handleSendFailed();
                        }
                    }
                });
            }
            this.pendingRequests.clear();
        }
        synchronized (this.sentRequests) {
            for (final Request request : this.sentRequests) {
                AppUtils.getHandler().post(new Runnable() {
                    public void run() {
                        if (request.callback != null) {
                            try {
                                request.callback.onCommonFailed(
                                        Request.FailureType.NoRecv, 0, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                EmoticonTextHelper.logError();
                            }
                        } else {
                            request.handleNoRecv();
                        }
                    }
                });
            }
            this.sentRequests.clear();
        }
    }

    /**
     * Delivers a matched reply on the handler. It is dropped if the session changed or the body is
     * not valid JSON; a nonzero code goes to onCommonFailed with RecvError or to handleRecvError,
     * and otherwise handleResponse runs and then recvCallback.onRecvEnd, both with the parsed
     * object, or null for an empty body.
     */
    private void dispatchReceived(final RecvResult result) {
        if (result == null) {
            EmoticonTextHelper.logError();
        } else {
            AppUtils.getHandler().post(new Runnable() {
                public void run() {
                    if (result.request == null) {
                        EmoticonTextHelper.logError();
                        return;
                    }
                    EmoticonTextHelper.logConditional(false,
                            new StringBuilder("OnRecv: ").append(
                                    result.request.getClass().getSimpleName()).toString());
                    // Compared when the posted callback runs, not when the frame arrived, so a
                    // session change in between also drops the reply.
                    if (result.request.getSessionId() != getSessionId()) {
                        EmoticonTextHelper.logError();
                        return;
                    }
                    JSONObject recvJsonObject = null;
                    if (result.json != null) {
                        if (result.json.length() > 0) {
                            try {
                                recvJsonObject = new JSONObject(result.json);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                EmoticonTextHelper.logError();
                                return;
                            }
                        }
                    }
                    try {
                        // Because the code was read unsigned, any nonzero code counts as an error
                        // here.
                        if (result.errorCode > 0) {
                            EmoticonTextHelper.logConditional(false,
                                    new StringBuilder("DTSocket RecvError:").append(
                                            result.errorCode).append(" ").append(
                                            result.request.getClass().getSimpleName()).toString());
                            if (result.request.callback != null) {
                                result.request.callback.onCommonFailed(
                                        Request.FailureType.RecvError, result.errorCode,
                                        recvJsonObject);
                                return;
                            }
                            result.request.handleRecvError();
                            return;
                        }
                        result.request.handleResponse(recvJsonObject);
                        if (result.request.recvCallback != null) {
                            result.request.recvCallback.onRecvEnd(recvJsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        EmoticonTextHelper.logError();
                    }
                }
            });
        }
    }

    /**
     * Body of the send thread: connects with InitIMSDK, marks the client Connected, starts the
     * receive thread, then sends queued requests one by one until the session is replaced or a
     * send fails. After each blocking native call it checks that it is still ioThread and not
     * stopped, and returns quietly otherwise, so a superseded attempt never changes shared state.
     */
    private void runSocketSession() {
        if (this.currentAddress == null) {
            EmoticonTextHelper.logError();
            return;
        } else if (!this.currentAddress.contains(":")) {
            EmoticonTextHelper.logError();
            return;
        } else {
            String[] addressParts = this.currentAddress.split(":");
            if (addressParts.length != 2) {
                EmoticonTextHelper.logError();
                return;
            }
            int portInt = Integer.parseInt(addressParts[1]);
            if (portInt <= 0) {
                EmoticonTextHelper.logError();
                return;
            }
            synchronized (this.stateLock) {
                if (this.ioThread == null || this.ioThread.isStopped()
                        || SocketThread.currentThread() != this.ioThread) {
                    return;
                }
            }
            int result = IMProtocol.InitIMSDK(addressParts[0], portInt);
            synchronized (this.stateLock) {
                if (this.ioThread == null || this.ioThread.isStopped()
                        || SocketThread.currentThread() != this.ioThread) {
                    return;
                }
            }
            // A failed connect re-arms timeoutTask with the same delay of 3, counted from the
            // failure rather than from the thread start, and the thread ends; the timeout then
            // moves on to the next address.
            if (result < 0) {
                AppUtils.getHandler().post(new Runnable() {
                    public void run() {
                        AppUtils.cancelTask(timeoutTask);
                        AppUtils.scheduleTask(3, timeoutTask);
                    }
                });
                return;
            }
            synchronized (this.stateLock) {
                if (this.ioThread == null || this.ioThread.isStopped()
                        || SocketThread.currentThread() != this.ioThread) {
                    return;
                }
            }
            EmoticonTextHelper.logConditional(false, "connected");
            // setState cancels timeoutTask here, so no address switch follows a successful
            // connect.
            setState(ConnectState.Connected);
            RecvThread recvThread = new RecvThread(new Runnable() {
                @Override
                public void run() {
                    recvLoop();
                }
            });
            synchronized (this.stateLock) {
                if (this.ioThread == null || this.ioThread.isStopped()
                        || SocketThread.currentThread() != this.ioThread) {
                    return;
                }
                // Registered before start so recvLoop's first identity check already sees this
                // thread as the receiver.
                this.ioThread.setRecvThread(recvThread);
            }
            recvThread.start();
            while (true) {
                Request request;
                // Requests are taken in FIFO order from the head of the queue.
                synchronized (this.pendingRequests) {
                    if (this.pendingRequests.size() > 0) {
                        request = this.pendingRequests.get(0);
                        this.pendingRequests.remove(0);
                    } else {
                        request = null;
                    }
                }
                if (request == null) {
                    synchronized (this.stateLock) {
                        if (this.ioThread == null || this.ioThread.isStopped()
                                || SocketThread.currentThread() != this.ioThread) {
                            return;
                        }
                    }
                    // The size is checked again under the monitor before waiting, so a notifyAll
                    // from sendRequest between the earlier check and the wait is not missed; an
                    // interrupt just loops back to the checks.
                    synchronized (this.pendingRequests) {
                        try {
                            if (this.pendingRequests.size() == 0) {
                                this.pendingRequests.wait();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                } else {
                    byte[] requestPayload = request.getPayload();
                    // A request with no payload, an empty payload or command type 0 ends the send
                    // loop; that request is neither sent nor listed in sentRequests.
                    if (requestPayload == null) {
                        EmoticonTextHelper.logError();
                        return;
                    } else if (requestPayload.length == 0) {
                        // payload
                        EmoticonTextHelper.logError();
                        return;
                    } else if (request.getCmdType() == 0) {
                        //cmdtype
                        EmoticonTextHelper.logError();
                        return;
                    } else {
                        int requestResult;
                        EmoticonTextHelper.logConditional(false, new StringBuilder("TCP Send CmdType:").append(request.getClass().getSimpleName()).append(" ").append(request.getCmdType()).append("\n TCP Send Json:").append(request.getJson()).toString());

                        // getPayloadLength decides how many payload bytes go out, counted from
                        // offset 0.
                        int length = request.getPayloadLength();
                        synchronized (this.stateLock) {
                            if (this.ioThread == null || this.ioThread.isStopped()
                                    || this.ioThread != SocketThread.currentThread()) {
                                return;
                            }
                        }
                        EmoticonTextHelper.logConditional(false, new StringBuilder("TCP length:").append(length).toString());
                        // Listed as sent before it goes out, so an answer that comes at once finds it.
                        synchronized (this.sentRequests) {
                            this.sentRequests.add(request);
                        }
                        // Any nonzero result is handled as a failed send below.
                        requestResult = IMProtocol.SendIMSDK(requestPayload, 0, length);
                        EmoticonTextHelper.logConditional(false, new StringBuilder("TCP length:").append(length).toString());
                        EmoticonTextHelper.logConditional(false, new StringBuilder("TCP Send Result:").append(requestResult).toString());
                        synchronized (this.stateLock) {
                            if (this.ioThread == null || this.ioThread.isStopped()
                                    || this.ioThread != SocketThread.currentThread()) {
                                return;
                            }
                        }
                        // On failure the request is taken back out of sentRequests so the timeout
                        // sweep cannot report it a second time, its SendFailed callback is posted,
                        // and the send thread ends.
                        if (requestResult != 0) {
                            synchronized (this.sentRequests) {
                                this.sentRequests.remove(request);
                            }
                            final Thread sendThread = SocketThread.currentThread();
                            AppUtils.getHandler().post(new Runnable() {
                                public void run() {
                                    // A send failure from an older session is ignored entirely,
                                    // including the reconnect below.
                                    if (request.getSessionId() != getSessionId()) {
                                        return;
                                    }
                                    if (request.callback != null) {
                                        try {
                                            request.callback.onCommonFailed(
                                                    Request.FailureType.SendFailed, 0, new JSONObject());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            EmoticonTextHelper.logError();
                                            return;
                                        }
                                    } else {
                                        request.handleSendFailed();
                                    }
                                    // Checked on the handler: if the session was closed or
                                    // replaced before this runs, no reconnect is posted.
                                    synchronized (stateLock) {
                                        if (ioThread == null || ioThread.isStopped()
                                                || ioThread != sendThread
                                                || ioThread.isStopped()) {
                                            return;
                                        }
                                        AppUtils.getHandler().post(new Runnable() {
                                            public void run() {
                                                reconnect();
                                            }
                                        });
                                    }
                                }
                            });
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts at most one session thread: if ioThread is already set it returns, so callers must
     * close the previous session first. Each start arms timeoutTask with a delay of 3, which
     * setState(Connected) cancels.
     */
    private void startSendThread() {
        EmoticonTextHelper.logConditional(false, "startSendThread");
        synchronized (this.stateLock) {
            if (this.ioThread != null) {
                return;
            } else if (this.ioThread == null) {
                this.ioThread = new SocketThread(new Runnable() {
                    @Override
                    public void run() {
                        runSocketSession();
                    }
                });
                this.ioThread.start();
                EmoticonTextHelper.logConditional(false,
                        new StringBuilder("Try connect ").append(this.currentAddress).toString());
                AppUtils.cancelTask(this.timeoutTask);
                AppUtils.scheduleTask(3, this.timeoutTask);
            }
        }
    }

    /**
     * Connection lifecycle as reported by getState and broadcast through SOCKET_UPDATED.
     */
    public static enum ConnectState {
        //未连接
        None(0),
        //刚开始连接
        Connecting(1),
        //已连接
        Connected(2);

        /**
         * Numeric code per state, 0 to 2; readable only inside the enum.
         */
        private final int code;

        private ConnectState(int code) {
            this.code = code;
        }

        private int getCode() {
            return this.code;
        }
    }

    /**
     * Carries one matched reply from the receive thread to dispatchReceived: the decoded code, the
     * matched request, and the body text, or null for a header-only frame. As a non-static inner
     * class, each instance keeps a reference to its SocketClient.
     */
    final class RecvResult {
        public long errorCode;
        public Request request;
        public String json;

        private RecvResult() {
        }


        /**
         * The byte argument is ignored; this only delegates to the no-argument constructor.
         */
        RecvResult(byte recvResult) {
            this();
        }
    }

}
