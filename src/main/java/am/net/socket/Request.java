/*
 * Turns a subclass's JSON body into one framed packet and hands it to the socket client. send
 * stamps the request with the next sequence, the time in seconds and the client's session id, and
 * asks writeJson for the body. It then checks the size and the connection before filling the
 * header; the getters expose these values to the client afterwards. Any failure is posted to the
 * main looper and reaches callback as SendFailed, or handleSendFailed when no callback is set.
 */
package am.net.socket;

import am.sdk.im.app.util.AppUtils;
import app.emoticon.EmoticonTextHelper;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the IM server: a 24-byte header (length, cmdType, version, sequence: 2 bytes
 * each; code: 4 bytes; session id: 8 bytes; 4 reserved) and its JSON body, 2048 bytes at most.
 * The server answers with the same cmdType and sequence.
 */
public abstract class Request
{
	public static final int HEADER_LENGTH = 24;
	public static final int MAX_PACKET_LENGTH = 2048;
	private static final int VERSION = 1;
	private static int lastSequence = 0;

	public enum FailureType
	{
		NoRecv, SendFailed, RecvError
	}

	public interface TextCallback
	{
	}

	public interface Callback
	{
		public void onCommonFailed(FailureType type, long errorCode, JSONObject json) throws JSONException;
	}

	public interface RecvCallback
	{
		public void onRecvEnd(JSONObject json) throws JSONException;
	}

	public Callback callback;
	public RecvCallback recvCallback;
	private int sequence;
	private long sessionId;
	private long sendTime;
	private String json = "";
	private byte[] payload;

	public abstract int getCmdType();

	protected abstract void writeJson(JSONObject body) throws JSONException;

	public abstract void handleResponse(JSONObject json) throws JSONException;

	public void handleNoRecv()
	{
		EmoticonTextHelper.logError();
	}

	public void handleSendFailed()
	{
		EmoticonTextHelper.logError();
	}

	public void handleRecvError()
	{
		EmoticonTextHelper.logError();
	}

	public int getTimeoutSeconds()
	{
		return 10;
	}

	private static synchronized int nextSequence()
	{
		// Counts 1 to 65535 and wraps: after 65535, 65535 % 0xFFFF + 1 gives 1, so 0, the sequence
		// of server pushes, is never used.
		lastSequence = lastSequence % 0xFFFF + 1;
		return lastSequence;
	}

	/**
	 * Builds the packet and hands it to the socket client; a client that is not connected, or a
	 * body too long for one packet, fails the request with SendFailed.
	 */
	public void send()
	{
		SocketClient client = SocketClient.instance;

		sequence = nextSequence();
		sendTime = System.currentTimeMillis() / 1000;
		sessionId = client == null ? 0 : client.getSessionId();

		try
		{
			JSONObject body = new JSONObject();
			writeJson(body);
			json = body.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			EmoticonTextHelper.logError();
			failLater();
			return;
		}

		// The limit counts UTF-8 bytes, not characters, so a body may hold at most 2024 bytes; a
		// 2025-byte body makes length 2049 and fails.
		byte[] bodyBytes = json.getBytes(StandardCharsets.UTF_8);
		int length = HEADER_LENGTH + bodyBytes.length;

		if (length > MAX_PACKET_LENGTH || client == null || client.getState() != SocketClient.ConnectState.Connected)
		{
			EmoticonTextHelper.logError();
			failLater();
			return;
		}

		// A new array is zero-filled, so the code field (bytes 8 to 11) and the reserved bytes 20
		// to 23 go out as 0.
		payload = new byte[length];
		putNumber(payload, 0, 2, length);
		putNumber(payload, 2, 2, getCmdType());
		putNumber(payload, 4, 2, VERSION);
		putNumber(payload, 6, 2, sequence);
		putNumber(payload, 12, 8, sessionId);
		System.arraycopy(bodyBytes, 0, payload, HEADER_LENGTH, bodyBytes.length);
		client.sendRequest(this);
	}

	private void failLater()
	{
		// Posting makes the failure arrive on the main looper after send has returned.
		AppUtils.getHandler().post(new Runnable()
		{
			public void run()
			{
				if (callback == null)
				{
					handleSendFailed();
					return;
				}

				try
				{
					callback.onCommonFailed(FailureType.SendFailed, 0, new JSONObject());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					EmoticonTextHelper.logError();
				}
			}
		});
	}

	private static void putNumber(byte[] buffer, int offset, int size, long value)
	{
		// Writes big-endian, keeping only the low size bytes: length 300 in 2 bytes gives 0x01
		// then 0x2C.
		for (int i = size - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte) value;
			value >>= 8;
		}
	}

	public final int getSequence()
	{
		return sequence;
	}

	public final long getSessionId()
	{
		return sessionId;
	}

	public final long getSendTime()
	{
		return sendTime;
	}

	public final byte[] getPayload()
	{
		return payload;
	}

	public final int getPayloadLength()
	{
		return payload == null ? 0 : payload.length;
	}

	public final String getJson()
	{
		return json;
	}
}
