package am.net.socket;

import am.core.jni.IMProtocol;

/**
 * Opens the connection and sends the queued requests; its RecvThread reads the answers. Closing
 * it stops both and closes the connection.
 */
final class SocketThread extends Thread
{
	private volatile boolean stopped = false;
	private volatile RecvThread recvThread;

	SocketThread(Runnable session)
	{
		super(session, "IMSDK-send");
		setDaemon(true);
	}

	final void setRecvThread(RecvThread thread)
	{
		recvThread = thread;
	}

	/**
	 * The thread that reads this connection.
	 */
	final Thread getRecvThread()
	{
		return recvThread;
	}

	final boolean isStopped()
	{
		return stopped;
	}

	final void close()
	{
		stopped = true;
		IMProtocol.CloseIMSDK();
		interrupt();
	}
}
