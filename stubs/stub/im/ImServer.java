// Stand-in for the SDK's IM server, used by tests and the README. It keeps accounts, sessions and
// offline messages in memory and serves the TCP packet protocol, the UDP address lookup and the
// HTTP file store, on 127.0.0.1 only.
package stub.im;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ImServer
{
    static final int HEADER = 24;
    static final int MAX_PACKET = 2048;
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final String appKey;
    private ServerSocket tcp;
    private DatagramSocket udp;
    private HttpServer http;
    private volatile List<String> addressList;
    private final Set<Integer> ignored = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    // Guarded by "this".
    private final Map<String, Account> byCid = new HashMap<>();
    private final Map<Long, Account> byUid = new HashMap<>();
    private final Map<String, JSONObject> services = new LinkedHashMap<>();
    private final List<JSONObject> groups = new ArrayList<>();
    private final List<Conn> conns = new ArrayList<>();
    private long nextUid = 10001;
    private long nextMsgId = 1;

    /** One packet: 24-byte big-endian header + UTF-8 JSON body (null when the body is not JSON). */
    static final class Packet
    {
        final int cmd;
        final int seq;
        final long code;
        final long sid;
        final JSONObject body;

        Packet(int cmd, int seq, long code, long sid, JSONObject body)
        {
            this.cmd = cmd;
            this.seq = seq;
            this.code = code;
            this.sid = sid;
            this.body = body;
        }

        byte[] encode()
        {
            byte[] json = body.toString().getBytes(UTF_8);
            ByteBuffer b = ByteBuffer.allocate(HEADER + json.length);
            b.putShort((short) (HEADER + json.length)).putShort((short) cmd).putShort((short) 1);
            b.putShort((short) seq).putInt((int) code).putLong(sid).putInt(0).put(json);
            return b.array();
        }

        static Packet read(DataInputStream in) throws IOException
        {
            byte[] head = new byte[HEADER];
            in.readFully(head);
            ByteBuffer b = ByteBuffer.wrap(head);
            int length = b.getShort() & 0xFFFF;
            if (length < HEADER || length > MAX_PACKET)
            {
                throw new IOException("bad packet length " + length);
            }
            int cmd = b.getShort() & 0xFFFF;
            b.getShort(); // version
            int seq = b.getShort() & 0xFFFF;
            long code = b.getInt() & 0xFFFFFFFFL;
            long sid = b.getLong();
            byte[] json = new byte[length - HEADER];
            in.readFully(json);
            String text = new String(json, UTF_8).trim();
            JSONObject body;
            try
            {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
            catch (JSONException e)
            {
                body = null;
            }
            return new Packet(cmd, seq, code, sid, body);
        }
    }

    private static final class Account
    {
        final String cid;
        final long uid;
        String pwd;
        long inviteUid;
        String nickname = "";
        String fid = "";
        String info = "";
        double lat;
        double lon;
        boolean located;
        Conn conn;
        final ArrayDeque<JSONObject> offline = new ArrayDeque<>();
        final JSONArray friends = new JSONArray();
        final JSONArray blacklist = new JSONArray();

        Account(String cid, long uid, String pwd)
        {
            this.cid = cid;
            this.uid = uid;
            this.pwd = pwd;
        }
    }

    /** A request the server refuses: the answer carries this code and {"error": message}. */
    private static final class Refused extends Exception
    {
        final long code;

        Refused(long code, String reason)
        {
            super(reason);
            this.code = code;
        }
    }

    /** One client TCP connection, read by its own daemon thread. */
    private final class Conn implements Runnable
    {
        final Socket socket;
        Account user;
        long sid;

        Conn(Socket socket)
        {
            this.socket = socket;
        }

        synchronized boolean send(Packet p)
        {
            try
            {
                OutputStream out = socket.getOutputStream();
                out.write(p.encode());
                out.flush();
                return true;
            }
            catch (IOException e)
            {
                close();
                return false;
            }
        }

        @Override
        public void run()
        {
            try
            {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true)
                {
                    Packet p = Packet.read(in);
                    if (!ignored.contains(p.cmd))
                    {
                        synchronized (ImServer.this)
                        {
                            send(answer(this, p));
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // Peer closed or sent garbage: drop the connection.
            }
            finally
            {
                close();
            }
        }

        void close()
        {
            synchronized (ImServer.this)
            {
                unbind(this);
                conns.remove(this);
            }
            closeQuietly(socket);
        }
    }

    static void closeQuietly(java.io.Closeable c)
    {
        try
        {
            c.close();
        }
        catch (IOException ignoredException)
        {
            // Already closed.
        }
    }

    public ImServer(String appKey)
    {
        if (appKey == null || !appKey.matches("[A-Za-z0-9]{24}"))
        {
            throw new IllegalArgumentException("appKey must be 24 letters/digits");
        }
        this.appKey = appKey;
    }

    public void start(int tcpPort, int udpPort, int httpPort) throws IOException
    {
        tcp = new ServerSocket(tcpPort, 50, LOOPBACK);
        udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, udpPort));
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, httpPort), 0);
        http.createContext("/files", this::serveFile);
        daemon(this::acceptLoop, "ImServer-tcp");
        daemon(this::udpLoop, "ImServer-udp");
        // The HTTP dispatcher thread inherits daemon status from the thread that starts it.
        Thread starter = daemon(http::start, "ImServer-http-start");
        try
        {
            starter.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public int getTcpPort()
    {
        return tcp.getLocalPort();
    }

    public int getUdpPort()
    {
        return udp.getLocalPort();
    }

    public int getHttpPort()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        closeQuietly(tcp);
        udp.close();
        http.stop(0);
        dropConnections();
    }

    public void setAddressList(List<String> ips)
    {
        addressList = ips == null ? null : new ArrayList<>(ips);
    }

    public void dropConnections()
    {
        List<Conn> all;
        synchronized (this)
        {
            all = new ArrayList<>(conns);
        }
        for (Conn c : all)
        {
            c.close();
        }
    }

    public void ignoreCommand(int cmdType)
    {
        ignored.add(cmdType);
    }

    /** Whether the user has a logged-in connection (a logout is done once this is false). */
    public synchronized boolean isOnline(String customUserId)
    {
        Account a = byCid.get(customUserId);
        return a != null && a.conn != null;
    }

    public synchronized void pushSystemText(String customUserId, String text) throws JSONException
    {
        Account to = byCid.get(customUserId);
        if (to == null)
        {
            throw new IllegalArgumentException("unknown user " + customUserId);
        }
        try
        {
            deliver(to, message("", 0, to, 9, text));
        }
        catch (Refused e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Pushes an empty packet of any command type to the user's connection. */
    public synchronized void push(String customUserId, int cmdType)
    {
        Conn c = byCid.get(customUserId).conn;
        c.send(new Packet(cmdType, 0, 0, c.sid, new JSONObject()));
    }

    /** Reads {"customerServices":[{"cid","nickname","email","tel"}], "groups":[...]} (groups optional). */
    public synchronized void loadSeed(File json) throws IOException, JSONException
    {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(json.toPath()), UTF_8));
        JSONArray list = seed.optJSONArray("customerServices");
        for (int i = 0; list != null && i < list.length(); i++)
        {
            JSONObject s = list.getJSONObject(i);
            String cid = s.getString("cid");
            Account a = byCid.containsKey(cid) ? byCid.get(cid) : newAccount(cid, s.optString("pwd"));
            a.nickname = s.optString("nickname");
            services.put(cid, s);
        }
        JSONArray g = seed.optJSONArray("groups");
        for (int i = 0; g != null && i < g.length(); i++)
        {
            groups.add(g.getJSONObject(i));
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 4)
        {
            System.err.println("usage: ImServer <appKey> <tcpPort> <udpPort> <httpPort> [seed.json]");
            System.exit(2);
        }
        ImServer server = new ImServer(args[0]);
        if (args.length > 4)
        {
            server.loadSeed(new File(args[4]));
        }
        server.start(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        System.out.println("tcp=" + server.getTcpPort() + " udp=" + server.getUdpPort()
            + " http=" + server.getHttpPort());
        System.out.flush();
        Thread.currentThread().join();
    }

    private static Thread daemon(Runnable r, String name)
    {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void acceptLoop()
    {
        while (!tcp.isClosed())
        {
            try
            {
                Conn c = new Conn(tcp.accept());
                synchronized (this)
                {
                    conns.add(c);
                }
                daemon(c, "ImServer-conn");
            }
            catch (IOException e)
            {
                // Closed by stop().
            }
        }
    }

    private void udpLoop()
    {
        byte[] buf = new byte[2048];
        while (!udp.isClosed())
        {
            try
            {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                List<String> ips = addressList;
                if (ips == null)
                {
                    ips = List.of("127.0.0.1:" + getTcpPort());
                }
                byte[] out = new JSONObject().put("ips", new JSONArray(ips)).toString().getBytes(UTF_8);
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            }
            catch (IOException | JSONException e)
            {
                // Closed by stop(), or a send failed: go on.
            }
        }
    }

    private void serveFile(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        int status = 404;
        byte[] out = "not found".getBytes(UTF_8);
        String type = "text/plain";
        if (method.equals("POST") && (path.equals("/files") || path.equals("/files/")))
        {
            String fid = UUID.randomUUID().toString().replace("-", "");
            files.put(fid, ex.getRequestBody().readAllBytes());
            status = 200;
            out = ("{\"fid\":\"" + fid + "\"}").getBytes(UTF_8);
            type = "application/json";
        }
        else if (method.equals("GET") && path.startsWith("/files/") && files.containsKey(path.substring(7)))
        {
            status = 200;
            out = files.get(path.substring(7));
            type = "application/octet-stream";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = ex.getResponseBody())
        {
            body.write(out);
        }
    }

    private Account newAccount(String cid, String pwd)
    {
        Account a = new Account(cid, nextUid++, pwd);
        byCid.put(cid, a);
        byUid.put(a.uid, a);
        return a;
    }

    private void unbind(Conn c)
    {
        if (c.user != null && c.user.conn == c)
        {
            c.user.conn = null;
        }
        c.user = null;
        c.sid = 0;
    }

    private Account account(String cid) throws Refused
    {
        Account a = byCid.get(cid);
        if (a == null)
        {
            throw new Refused(3, "customUserID not registered");
        }
        return a;
    }

    private static Account loggedIn(Conn c) throws Refused
    {
        if (c.user == null)
        {
            throw new Refused(6, "not logged in");
        }
        return c.user;
    }

    private void checkAppKey(JSONObject b) throws Refused
    {
        if (!appKey.equals(b.optString("appKey")))
        {
            throw new Refused(5, "invalid appKey");
        }
    }

    private static long now()
    {
        return System.currentTimeMillis() / 1000;
    }

    /** Builds a MESSAGE; refuses one that could not travel alone in a SYNC answer. */
    private JSONObject message(String from, long fromUid, Account to, int type, String content)
        throws JSONException, Refused
    {
        JSONObject m = new JSONObject().put("from", from).put("fromUid", fromUid).put("to", to.cid)
            .put("type", type).put("content", content).put("msgId", nextMsgId).put("ts", now());
        JSONObject alone = new JSONObject().put("msgs", new JSONArray().put(m)).put("more", false);
        if (!fits(alone))
        {
            throw new Refused(8, "message too long");
        }
        nextMsgId++;
        return m;
    }

    /** Great-circle distance in radians (haversine). */
    private static double distance(Account a, Account b)
    {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static boolean fits(JSONObject body)
    {
        return HEADER + body.toString().getBytes(UTF_8).length <= MAX_PACKET;
    }

    private void deliver(Account to, JSONObject msg)
    {
        if (to.conn == null || !to.conn.send(new Packet(6, 0, 0, to.conn.sid, msg)))
        {
            to.offline.add(msg);
        }
    }

    private JSONObject serviceEntry(JSONObject s, JSONObject into) throws JSONException
    {
        Account a = byCid.get(s.optString("cid"));
        return into.put("uid", a.uid).put("cid", a.cid).put("nickname", a.nickname)
            .put("email", s.optString("email")).put("tel", s.optString("tel")).put("fid", a.fid).put("v", 1);
    }

    /** Runs one request (under the server lock) and builds the answer packet. */
    private Packet answer(Conn c, Packet p)
    {
        try
        {
            JSONObject r = new JSONObject();
            try
            {
                handle(c, p, r);
                return new Packet(p.cmd, p.seq, 0, c.sid, r);
            }
            catch (Refused e)
            {
                return new Packet(p.cmd, p.seq, e.code, c.sid, new JSONObject().put("error", e.getMessage()));
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void handle(Conn c, Packet p, JSONObject r) throws JSONException, Refused
    {
        JSONObject b = p.body;
        if (b == null)
        {
            throw new Refused(98, "body is not JSON");
        }
        switch (p.cmd)
        {
            case 1: // REGISTER
            {
                checkAppKey(b);
                String cid = b.optString("cid");
                if (byCid.containsKey(cid))
                {
                    throw new Refused(1, "customUserID already registered");
                }
                r.put("uid", newAccount(cid, b.optString("pwd")).uid);
                break;
            }
            case 2: // LOGIN
            {
                checkAppKey(b);
                Account a = account(b.optString("cid"));
                if (!a.pwd.equals(b.optString("pwd")))
                {
                    throw new Refused(2, "wrong password");
                }
                unbind(c);
                if (a.conn != null)
                {
                    unbind(a.conn);
                }
                a.conn = c;
                c.user = a;
                c.sid = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
                r.put("uid", a.uid).put("sid", c.sid).put("nickname", a.nickname).put("ts", now());
                break;
            }
            case 3: // LOGOUT
                loggedIn(c);
                unbind(c);
                break;
            case 4: // MODIFY_PASSWORD
            {
                Account me = loggedIn(c);
                if (!me.cid.equals(b.optString("cid")))
                {
                    throw new Refused(7, "not allowed");
                }
                me.pwd = b.optString("pwd");
                me.inviteUid = b.optLong("inviteUid");
                break;
            }
            case 5: // SEND_MSG
            {
                Account me = loggedIn(c);
                Account to = account(b.optString("to"));
                JSONObject m = message(me.cid, me.uid, to, b.optInt("type"), b.optString("content"));
                if (b.has("duration"))
                {
                    m.put("duration", b.optLong("duration")); // an audio message's length in seconds
                }
                deliver(to, m);
                r.put("msgId", m.getLong("msgId")).put("ts", m.getLong("ts")).put("toUid", to.uid);
                break;
            }
            case 7: // SYNC
            {
                Account me = loggedIn(c);
                JSONArray msgs = new JSONArray();
                r.put("msgs", msgs).put("more", false);
                while (!me.offline.isEmpty())
                {
                    msgs.put(me.offline.peek());
                    if (!fits(r))
                    {
                        msgs.remove(msgs.length() - 1);
                        break;
                    }
                    me.offline.poll();
                }
                r.put("more", !me.offline.isEmpty());
                break;
            }
            case 9: // USER_INFO
            {
                loggedIn(c);
                Account a = b.optLong("uid") != 0 ? byUid.get(b.optLong("uid")) : byCid.get(b.optString("cid"));
                if (a == null)
                {
                    throw new Refused(3, "customUserID not registered");
                }
                r.put("uid", a.uid).put("cid", a.cid).put("nickname", a.nickname).put("fid", a.fid)
                    .put("info", a.info);
                break;
            }
            case 10: // NICKNAME
                loggedIn(c).nickname = b.optString("nickname");
                break;
            case 11: // CUSTOM_USER_INFO
            {
                Account me = loggedIn(c);
                if (b.optBoolean("set"))
                {
                    me.info = b.optString("info");
                }
                r.put("info", me.info);
                break;
            }
            case 12: // GROUP_INIT
            {
                String cid = loggedIn(c).cid;
                JSONArray mine = new JSONArray();
                for (JSONObject g : groups)
                {
                    JSONArray members = g.optJSONArray("members");
                    for (int i = 0; members != null && i < members.length(); i++)
                    {
                        if (cid.equals(members.optString(i)))
                        {
                            mine.put(g);
                            break;
                        }
                    }
                }
                r.put("groups", mine);
                break;
            }
            case 13: // RELATION_INIT
            {
                Account me = loggedIn(c);
                r.put("friends", me.friends).put("blacklist", me.blacklist);
                break;
            }
            case 14: // CUSTOMER_SERVICE_LIST
            {
                checkAppKey(b);
                JSONArray list = new JSONArray();
                for (JSONObject s : services.values())
                {
                    list.put(serviceEntry(s, new JSONObject()));
                }
                r.put("list", list);
                break;
            }
            case 15: // CUSTOMER_SERVICE_REQUEST
            {
                checkAppKey(b);
                JSONObject s = services.get(b.optString("cid"));
                if (s == null)
                {
                    throw new Refused(3, "customUserID not registered");
                }
                serviceEntry(s, r);
                break;
            }
            case 16: // MAIN_PHOTO_SET
                loggedIn(c).fid = b.optString("fid");
                break;
            case 17: // AROUND: keeps my position, answers a page of 28 located users, nearest first
            {
                Account me = loggedIn(c);
                if (Double.isNaN(b.optDouble("lat")) || Double.isNaN(b.optDouble("lon")))
                {
                    throw new Refused(98, "lat and lon are needed");
                }
                me.lat = b.optDouble("lat");
                me.lon = b.optDouble("lon");
                me.located = true;
                List<Account> near = new ArrayList<>();
                for (Account a : byUid.values())
                {
                    if (a != me && a.located)
                    {
                        near.add(a);
                    }
                }
                near.sort((x, y) -> Double.compare(distance(me, x), distance(me, y)));
                int from = Math.max(0, b.optInt("page")) * 28;
                JSONArray users = new JSONArray();
                for (int i = from; i < Math.min(from + 28, near.size()); i++)
                {
                    Account a = near.get(i);
                    // Six decimals (about 0.1 m) keep the page short; one still too long for a packet is refused.
                    users.put(new JSONObject().put("uid", a.uid).put("cid", a.cid)
                        .put("lat", Math.round(a.lat * 1e6) / 1e6).put("lon", Math.round(a.lon * 1e6) / 1e6));
                }
                r.put("users", users).put("end", from + 28 >= near.size());
                if (!fits(r))
                {
                    throw new Refused(8, "page too long");
                }
                break;
            }
            default:
                throw new Refused(99, "unknown command");
        }
    }
}
