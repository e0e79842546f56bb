/*
 * Keeps one socket client for the SDK and turns its raw state changes into SocketConnected and
 * SocketDisconnected events on the main thread. Each SOCKET_UPDATED notice reads the state on the
 * notifying thread and posts it to onStateChanged through the main handler. There, wasConnected
 * lets only real changes through, and a drop leads to reconnect. Push handlers are kept by command
 * type in a map that registerHandler fills and findHandler reads, both synchronized on the
 * manager.
 */
package app.im.action;

import am.net.socket.ResponseHandler;
import am.net.socket.SocketClient;
import am.sdk.im.app.util.AppUtils;
import app.base.core.event.bus.EventBus;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * The SDK's socket client: it holds the handlers of the server's pushes by command type, and
 * makes the connection again when the server drops it.
 */
public final class ConnectionManager extends SocketClient
{
	public static final int CMD_REGISTER = 1;
	public static final int CMD_LOGIN = 2;
	public static final int CMD_LOGOUT = 3;
	public static final int CMD_MODIFY_PASSWORD = 4;
	public static final int CMD_SEND_MESSAGE = 5;
	public static final int CMD_MESSAGE = 6;
	public static final int CMD_SYNC = 7;
	public static final int CMD_USER_INFO = 9;
	public static final int CMD_NICKNAME = 10;
	public static final int CMD_CUSTOM_USER_INFO = 11;
	public static final int CMD_GROUP_INIT = 12;
	public static final int CMD_RELATION_INIT = 13;
	public static final int CMD_CUSTOMER_SERVICE_LIST = 14;
	public static final int CMD_CUSTOMER_SERVICE_REQUEST = 15;
	public static final int CMD_MAIN_PHOTO = 16;

	private final HashMap<Integer, ResponseHandler> handlers = new HashMap<Integer, ResponseHandler>();
	private long currentUserId;
	private boolean wasConnected;

	private ConnectionManager()
	{
		EventBus.getInstance().addObserver("SOCKET_UPDATED", new Observer()
		{
			public void update(Observable observable, Object data)
			{
				// The state changes on the socket's threads; the SDK takes each change, in order, on
				// the main thread.
				final ConnectState state = getState();

				AppUtils.getHandler().post(new Runnable()
				{
					public void run()
					{
						onStateChanged(state);
					}
				});
			}
		});
	}

	/**
	 * Called from the posted runnable, so wasConnected is only read and written on the main
	 * thread. It turns repeated Connected or None states into one event per connection and one per
	 * drop.
	 */
	private void onStateChanged(ConnectState state)
	{
		if (state == ConnectState.Connected && !wasConnected)
		{
			wasConnected = true;
			EventBus.getInstance().post("SocketConnected");
		}
		else if (state == ConnectState.None && wasConnected)
		{
			wasConnected = false;
			EventBus.getInstance().post("SocketDisconnected");

			// The state passed in was read before the post, so the socket is asked again, and
			// reconnect is skipped if it has left None meanwhile.
			if (getState() == ConnectState.None)
			{
				reconnect();
			}
		}
	}

	public static synchronized ConnectionManager getInstance()
	{
		// Replaces the inherited instance when it is null or another SocketClient type, so the
		// cast below holds.
		if (!(instance instanceof ConnectionManager))
		{
			instance = new ConnectionManager();
		}

		return (ConnectionManager) instance;
	}

	public synchronized void registerHandler(int cmdType, ResponseHandler handler)
	{
		handlers.put(cmdType, handler);
	}

	@Override
	public synchronized ResponseHandler findHandler(int cmdType)
	{
		return handlers.get(cmdType);
	}

	public void setCurrentUserId(long userId)
	{
		currentUserId = userId;
	}

	public long getCurrentUserId()
	{
		return currentUserId;
	}
}
