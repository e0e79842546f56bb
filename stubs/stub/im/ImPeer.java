// Test peer client for the stand-in IM server (ImServer), used by tests and the README to play a
// second user: a tiny blocking client of the TCP packet protocol.
package stub.im;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ImPeer
{
    private final Socket socket;
    private final OutputStream out;
    private final Map<Integer, CompletableFuture<ImServer.Packet>> pending = new ConcurrentHashMap<>();
    private final Map<Integer, LinkedBlockingQueue<JSONObject>> pushes = new ConcurrentHashMap<>();
    private int seq;
    private volatile long sid;
    private volatile boolean closed;

    public ImPeer(String host, int port) throws IOException
    {
        socket = new Socket(host, port);
        out = socket.getOutputStream();
        Thread reader = new Thread(this::readLoop, "ImPeer-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends a request and waits up to 5 s for its answer: the answer body plus "_code" (the
     * header code, 0 = OK), or null when no answer came in time.
     */
    public JSONObject request(int cmdType, JSONObject body) throws IOException, JSONException
    {
        int s;
        synchronized (this)
        {
            seq = seq % 0xFFFF + 1;
            s = seq;
        }
        int key = (cmdType << 16) | s;
        CompletableFuture<ImServer.Packet> answer = new CompletableFuture<>();
        pending.put(key, answer);
        try
        {
            if (closed)
            {
                throw new IOException("connection closed");
            }
            byte[] packet = new ImServer.Packet(cmdType, s, 0, sid, body == null ? new JSONObject() : body).encode();
            synchronized (out)
            {
                out.write(packet);
                out.flush();
            }
            ImServer.Packet p = answer.get(5, TimeUnit.SECONDS);
            JSONObject r = p.body == null ? new JSONObject() : p.body;
            if (cmdType == 2 && p.code == 0)
            {
                sid = r.optLong("sid");
            }
            return r.put("_code", p.code);
        }
        catch (TimeoutException e)
        {
            return null;
        }
        catch (ExecutionException e)
        {
            throw new IOException("connection closed", e.getCause());
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
        finally
        {
            pending.remove(key);
        }
    }

    /** The oldest not yet taken push of that cmd type, waiting up to timeoutMillis; null if none. */
    public JSONObject nextPush(int cmdType, long timeoutMillis)
    {
        try
        {
            return queue(cmdType).poll(timeoutMillis, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** The server's file store: with data, POST /files keeps it and answers {"fid"}; else GET /files/<fid>. */
    public byte[] file(int httpPort, String fid, byte[] data) throws IOException
    {
        String host = socket.getInetAddress().getHostAddress();
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + httpPort + "/files" + (data == null ? "/" + fid : "")).openConnection();
        if (data != null)
        {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream())
            {
                o.write(data);
            }
        }
        try (InputStream in = c.getInputStream())
        {
            return in.readAllBytes();
        }
    }

    public void close()
    {
        ImServer.closeQuietly(socket);
    }

    private LinkedBlockingQueue<JSONObject> queue(int cmdType)
    {
        return pushes.computeIfAbsent(cmdType, k -> new LinkedBlockingQueue<>());
    }

    private void readLoop()
    {
        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true)
            {
                ImServer.Packet p = ImServer.Packet.read(in);
                if (p.seq == 0)
                {
                    queue(p.cmd).add(p.body == null ? new JSONObject() : p.body);
                }
                else
                {
                    CompletableFuture<ImServer.Packet> answer = pending.get((p.cmd << 16) | p.seq);
                    if (answer != null)
                    {
                        answer.complete(p);
                    }
                }
            }
        }
        catch (IOException e)
        {
            closed = true;
            for (CompletableFuture<ImServer.Packet> answer : pending.values())
            {
                answer.completeExceptionally(e);
            }
        }
    }
}
