package am.net.socket;

/**
 * Reads the connection that its SocketThread opened.
 */
final class RecvThread extends Thread
{
	RecvThread(Runnable loop)
	{
		super(loop, "IMSDK-recv");
		setDaemon(true);
	}
}
