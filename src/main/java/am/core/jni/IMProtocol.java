package am.core.jni;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The IM connection: one TCP socket to the current server. The thread that connects sends on it,
 * and the thread it starts to read inherits it, so a thread of an earlier connection never reads
 * or writes the new one. Each call answers as the socket client reads it: a negative value or 0
 * on failure, the socket closed by the server as a read of 0 bytes.
 */
public final class IMProtocol
{
	private static final int CONNECT_TIMEOUT_MILLIS = 3000;

	private static volatile Socket socket;
	private static final InheritableThreadLocal<Socket> threadSocket = new InheritableThreadLocal<Socket>();

	/**
	 * Connects to host:port, closing any earlier connection; 0 on success, -1 on failure.
	 */
	public static int InitIMSDK(String host, int port)
	{
		CloseIMSDK();

		Socket newSocket = new Socket();

		try
		{
			newSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
			newSocket.setTcpNoDelay(true);
		}
		catch (IOException e)
		{
			close(newSocket);
			return -1;
		}

		socket = newSocket;
		threadSocket.set(newSocket);
		return 0;
	}

	/**
	 * Writes length bytes of buffer from offset; 0 when all were sent.
	 */
	public static int SendIMSDK(byte[] buffer, int offset, int length)
	{
		Socket current = threadSocket.get();

		if (current == null)
		{
			return -1;
		}

		try
		{
			current.getOutputStream().write(buffer, offset, length);
			current.getOutputStream().flush();
			return 0;
		}
		catch (IOException e)
		{
			return -1;
		}
	}

	/**
	 * Reads at most max bytes into buffer at offset; the count read, or 0 when the connection has
	 * closed.
	 */
	public static int RecvIMSDK(byte[] buffer, int offset, int max)
	{
		Socket current = threadSocket.get();

		if (current == null || max <= 0)
		{
			return 0;
		}

		try
		{
			InputStream in = current.getInputStream();
			int count = in.read(buffer, offset, max);

			return count < 0 ? 0 : count;
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public static void CloseIMSDK()
	{
		Socket current = socket;

		socket = null;
		close(current);
	}

	private static void close(Socket closing)
	{
		if (closing == null)
		{
			return;
		}

		try
		{
			closing.close();
		}
		catch (IOException e)
		{
		}
	}
}
