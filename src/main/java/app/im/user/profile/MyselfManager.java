/*
 * Keeps the current user's account in static fields and runs login, logout, password change and
 * text, photo and audio messages over the socket connection, as well as messages the server
 * pushes. init must come first: it stores the context and app key, registers the connection
 * observers and message handler once, starts connecting when no connection is up and, when a login
 * was saved, starts IMSDKService to log in again. Each action checks its input and login state,
 * reports early failures through commonActionFailure and sends through command or
 * sendWhenConnected, which holds requests until the socket connects. Results go to the per-call
 * listener and to the IMMyselfListener.
 */
package app.im.user.profile;

import am.net.socket.Request;
import am.net.socket.ResponseHandler;
import am.net.socket.SocketClient;
import am.sdk.im.app.util.AppUtils;
import app.base.core.data.file.PersistentObject;
import app.base.core.event.bus.EventBus;
import app.emoticon.EmoticonTextHelper;
import app.im.action.ActionCallbacks;
import app.im.action.ActionRequest;
import app.im.action.CommandRequest;
import app.im.action.ConnectionManager;
import app.im.action.photo.PhotoMessageRequest;
import app.im.file.FileServer;
import app.im.file.photo.PhotoFile;
import app.im.file.photo.PhotoFileCache;
import app.im.user.InputValidator;
import app.im.user.SessionManager;
import app.im.user.chat.ChatMessage;
import app.im.user.info.UserInfoManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;

import imsdk.data.IMMyself;
import imsdk.data.IMSDKService;
import imsdk.data.custommessage.IMMyselfCustomMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user: account, login, connection and messages. IMMyself forwards every call here.
 * The app key and the server addresses are the host app's settings, read from its manifest's
 * meta-data.
 */
public class MyselfManager
{
	public static final String META_APP_KEY = "IMSDK_APPKEY";
	public static final String META_SIS_ADDRESS = "IMSDK_SIS_ADDRESS";
	public static final String META_SIS_DOMAIN = "IMSDK_SIS_DOMAIN";
	public static final String META_IM_ADDRESS = "IMSDK_IM_ADDRESS";
	private static final long DEFAULT_TIMEOUT = 10;

	private static String appKey = "";
	private static String customUserId = "";
	private static String password = "";
	private static IMMyself.OnAutoLoginListener autoLoginListener;
	private static IMMyself.IMMyselfListener myselfListener;
	private static IMMyself.OnReceiveTextListener receiveTextListener;
	private static IMMyself.OnReceiveBitmapListener receiveBitmapListener;
	private static IMMyself.OnConnectionChangedListener connectionChangedListener;
	private static IMMyself.OnLoginStatusChangedListener loginStatusChangedListener;
	/**
	 * Requests made while the socket was not connected; onConnected sends and empties it, and the
	 * timer set in sendWhenConnected fails any request still here when it fires.
	 */
	private static final ArrayList<ActionRequest> waitingForConnection = new ArrayList<ActionRequest>();
	/**
	 * Set once so a second init does not register the observers and the message handler again.
	 */
	private static boolean observing = false;
	/**
	 * The one recording in progress, null when none; recordingTo and recordingStart name its
	 * recipient and its start on the elapsed-real-time clock, from which stopRecording works out
	 * the duration.
	 */
	private static MediaRecorder recorder;
	private static String recordingTo = "";
	private static long recordingStart;

	/**
	 * The login the SDK keeps for the next start of the app.
	 */
	private static final class SavedLogin extends PersistentObject
	{
		/**
		 * Empty strings mean no login is kept; init starts the automatic login only when both are
		 * non-empty.
		 */
		String customUserId = "";
		String password = "";

		SavedLogin()
		{
			addDirectory("ISL");
			mLocalFileName = "ISL";
			// The file is read on every construction, so login, modifyPassword and logout each
			// make a fresh one that matches the file as it is now.
			readFromFile();
		}
	}

	public static boolean init(Context context, String certificate, IMMyself.OnAutoLoginListener listener)
	{
		if (context == null)
		{
			// Fails before the context is stored, so the SDK stays without context and app key.
			InputValidator.setLastError("context不能为null");
			return false;
		}

		AppUtils.setContext(context);

		Bundle settings = AppUtils.getSettings();
		String key = settings.getString(META_APP_KEY);

		// An invalid key leaves appKey as it was, empty on a first init, so checkAccount refuses
		// every later action.
		if (!InputValidator.isValidAppKey(key))
		{
			EmoticonTextHelper.logError();
			return false;
		}

		appKey = key;
		autoLoginListener = listener;
		// Observers go in before reconnect is called, so a connection it makes is already
		// observed.
		observe();

		ConnectionManager client = ConnectionManager.getInstance();
		client.setSisAddress(settings.getString(META_SIS_ADDRESS, ""));
		client.setSisDomain(settings.getString(META_SIS_DOMAIN, ""));
		client.setFixedImAddress(settings.getString(META_IM_ADDRESS, ""));

		// A connection that is already up is kept.
		if (client.getState() == SocketClient.ConnectState.None)
		{
			client.fetchImAddresses();
			client.reconnect();
		}

		SavedLogin saved = new SavedLogin();

		// The saved pair becomes the current account, so the service's call to autoLogin logs in
		// with it and reports to the listener given here.
		if (saved.customUserId.length() > 0 && saved.password.length() > 0)
		{
			customUserId = saved.customUserId;
			password = saved.password;
			context.startService(new Intent(context, IMSDKService.class).putExtra("loginType", "AutoLogin"));
		}

		return true;
	}

	private static void observe()
	{
		if (observing)
		{
			return;
		}

		observing = true;

		try
		{
			// Its static block registers the observer of custom messages.
			Class.forName(IMMyselfCustomMessage.class.getName());
		}
		catch (ClassNotFoundException e)
		{
			EmoticonTextHelper.logError();
		}

		// Each handler reads the static listeners when it fires, so listeners set after init still
		// get the events.
		EventBus.getInstance().addObserver("SocketConnected", new Observer()
		{
			public void update(Observable observable, Object data)
			{
				onConnected();
			}
		});
		EventBus.getInstance().addObserver("SocketDisconnected", new Observer()
		{
			public void update(Observable observable, Object data)
			{
				onDisconnected();
			}
		});
		EventBus.getInstance().addObserver("IMLoginStatusUpdated", new Observer()
		{
			public void update(Observable observable, Object data)
			{
				if (loginStatusChangedListener != null)
				{
					// The status posted with the event goes first, the status SessionManager
					// reports now second.
					loginStatusChangedListener.onLoginStatusChanged((IMMyself.LoginStatus) data, getLoginStatus());
				}
			}
		});
		ConnectionManager.getInstance().registerHandler(ConnectionManager.CMD_MESSAGE, new ResponseHandler()
		{
			public void onResponse(JSONObject json)
			{
				receiveMessage(json);
			}
		});
	}

	private static void onConnected()
	{
		// The list is copied and cleared before sending, so the timers of sendWhenConnected find
		// nothing left and fail none of the requests now going out.
		ArrayList<ActionRequest> requests = new ArrayList<ActionRequest>(waitingForConnection);

		waitingForConnection.clear();

		for (ActionRequest request : requests)
		{
			request.send();
		}

		// Only a user who was logged in when the link dropped is Reconnecting, so only then is
		// login repeated; a failed attempt sets the status to None through login's own failure
		// step and tells no listener.
		if (getLoginStatus() == IMMyself.LoginStatus.Reconnecting)
		{
			login(true, DEFAULT_TIMEOUT, new IMMyself.OnActionListener()
			{
				public void onSuccess()
				{
					if (connectionChangedListener != null)
					{
						connectionChangedListener.onReconnected();
					}

					if (myselfListener != null)
					{
						myselfListener.onReconnected();
					}
				}

				public void onFailure(String error)
				{
				}
			});
		}
	}

	private static void onDisconnected()
	{
		// Read before the status is changed, so the listeners learn whether the user was logged in
		// when the link dropped.
		boolean wasLogined = isLogined();

		if (wasLogined)
		{
			SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.Reconnecting);
		}

		if (connectionChangedListener != null)
		{
			connectionChangedListener.onDisconnected(wasLogined);
		}

		if (myselfListener != null)
		{
			myselfListener.onDisconnected(wasLogined);
		}
	}

	/**
	 * Sends the request now, or once the connection is made; a connection that is not made within
	 * the request's timeout fails it.
	 */
	private static void sendWhenConnected(final ActionRequest request)
	{
		SocketClient client = ConnectionManager.getInstance();

		if (client.getState() == SocketClient.ConnectState.Connected)
		{
			request.send();
			return;
		}

		waitingForConnection.add(request);
		// If the socket connects first, onConnected has emptied the list and remove returns false,
		// so the request is not failed; else it is failed as if no answer came.
		AppUtils.scheduleTask(request.getTimeoutSeconds(), new Runnable()
		{
			public void run()
			{
				if (waitingForConnection.remove(request))
				{
					try
					{
						request.callback.onCommonFailed(Request.FailureType.NoRecv, 0, null);
					}
					catch (JSONException e)
					{
						EmoticonTextHelper.logError();
					}
				}
			}
		});
	}

	/**
	 * Reports a failure whose reason IMSDK.getLastError() gives, after the caller has returned.
	 */
	protected static void commonActionFailure(final IMMyself.OnActionListener listener, final String functionName, final long timestamp)
	{
		// The reason is read now, before posting, since another call could set a different last
		// error before the runnable runs.
		final String reason = InputValidator.getLastError();

		AppUtils.getHandler().post(new Runnable()
		{
			public void run()
			{
				reportFailure(listener, functionName, reason, timestamp);
			}
		});
	}

	private static void reportFailure(IMMyself.OnActionListener listener, String functionName, String reason, long timestamp)
	{
		if (listener != null)
		{
			listener.onFailure(reason);
		}

		if (myselfListener != null)
		{
			myselfListener.onActionFailure(functionName, reason, timestamp);
		}
	}

	private static void reportSuccess(IMMyself.OnActionListener listener, String functionName, long timestamp)
	{
		if (listener != null)
		{
			listener.onSuccess();
		}

		if (myselfListener != null)
		{
			myselfListener.onActionSuccess(functionName, timestamp);
		}
	}

	/**
	 * Sends a command; onDone reads the server's answer and onFailed runs on a failure, before
	 * either is reported to the listener and to IMMyselfListener under functionName, with timestamp.
	 */
	private static void command(int cmdType, JSONObject body, long timeout, final IMMyself.OnActionListener listener, final String functionName, final long timestamp, final ResponseHandler onDone, final Runnable onFailed)
	{
		final CommandRequest request = new CommandRequest(cmdType, body);

		request.timeout = timeout;
		request.onActionFailedListener = new ActionCallbacks.OnActionFailedListener()
		{
			public void onActionFailed(String error)
			{
				// onFailed runs before the listeners are told, so a state it puts back, such as
				// the login status None, is already in place when they hear of the failure.
				if (onFailed != null)
				{
					onFailed.run();
				}

				reportFailure(listener, functionName, error, timestamp);
			}
		};
		request.onActionDoneListener = new ActionCallbacks.OnActionDoneListener()
		{
			public void onActionDoneEnd()
			{
				// A JSON error in onDone is only logged; the action is still reported as a
				// success.
				try
				{
					if (onDone != null)
					{
						onDone.onResponse(request.response);
					}
				}
				catch (JSONException e)
				{
					EmoticonTextHelper.logError();
				}

				reportSuccess(listener, functionName, timestamp);
			}
		};
		sendWhenConnected(request);
	}

	private static JSONObject body(Object... pairs)
	{
		JSONObject json = new JSONObject();

		try
		{
			// Keys and values alternate: body("cid", "a", "pwd", "b") gives {"cid":"a","pwd":"b"}.
			// A null value leaves the key out, as org.json's put does with null, which is how
			// sendKept omits the duration of non-audio messages.
			for (int i = 0; i < pairs.length; i += 2)
			{
				json.put((String) pairs[i], pairs[i + 1]);
			}
		}
		catch (JSONException e)
		{
			EmoticonTextHelper.logError();
		}

		return json;
	}

	private static long now()
	{
		// Whole seconds: 12345678 ms gives 12345. Each action returns this as its timestamp, and
		// the IMMyselfListener callbacks carry the same value.
		return System.currentTimeMillis() / 1000;
	}

	public static boolean setCustomUserID(String id)
	{
		if (!InputValidator.isValidCustomUserId(id))
		{
			return false;
		}

		// Only the stored id changes; a session already logged in keeps its state until the next
		// login or logout.
		customUserId = id;
		return true;
	}

	public static String getCustomUserID()
	{
		return customUserId;
	}

	public static boolean setPassword(String newPassword)
	{
		if (!InputValidator.isValidPassword(newPassword))
		{
			return false;
		}

		password = newPassword;
		return true;
	}

	public static String getPassword()
	{
		return password;
	}

	public static String getAppKey()
	{
		return appKey;
	}

	/**
	 * False with the reason in IMSDK.getLastError() when the SDK has no valid app key or the
	 * current user has no valid id and password.
	 */
	private static boolean checkAccount()
	{
		// appKey is empty until an init succeeds.
		if (appKey.length() == 0)
		{
			InputValidator.setLastError("IMSDK未初始化");
			return false;
		}

		return InputValidator.isValidCustomUserId(customUserId) && InputValidator.isValidPassword(password);
	}

	public static long register(long timeout, IMMyself.OnActionListener listener)
	{
		long timestamp = now();

		if (!checkAccount())
		{
			commonActionFailure(listener, "register", timestamp);
			// The timestamp is returned on failure too, so the caller can match the later
			// onActionFailure to this call.
			return timestamp;
		}

		command(ConnectionManager.CMD_REGISTER, body("appKey", appKey, "cid", customUserId, "pwd", password), timeout, listener, "register", timestamp, null, null);
		return timestamp;
	}

	public static long login()
	{
		return login(false, DEFAULT_TIMEOUT, null);
	}

	public static long login(final boolean automatic, long timeout, IMMyself.OnActionListener listener)
	{
		final long timestamp = now();
		final IMMyself.LoginStatus status = getLoginStatus();

		if (!checkAccount())
		{
			commonActionFailure(listener, "login", timestamp);
			return timestamp;
		}

		// Reconnecting passes this test, which is how onConnected logs in again; only None is
		// moved to Logining, while Reconnecting stays until the answer arrives.
		if (status == IMMyself.LoginStatus.Logined || status == IMMyself.LoginStatus.Logining)
		{
			InputValidator.setLastError("正在登录或已登录");
			commonActionFailure(listener, "login", timestamp);
			return timestamp;
		}

		if (status == IMMyself.LoginStatus.None)
		{
			SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.Logining);
		}

		// Copied so the answer binds and saves the pair this request sent, even if setCustomUserID
		// or setPassword change the fields meanwhile.
		final String loginUserId = customUserId;
		final String loginPassword = password;

		command(ConnectionManager.CMD_LOGIN, body("appKey", appKey, "cid", loginUserId, "pwd", loginPassword, "auto", automatic), timeout, listener, "login", timestamp, new ResponseHandler()
		{
			public void onResponse(JSONObject answer)
			{
				long uid = answer.optLong("uid");

				// The status turns Logined only after the session is rebuilt, and the login is
				// saved only on a successful answer, so a failed login never overwrites the saved
				// one; markBasicInited comes last.
				ConnectionManager.getInstance().setSessionId(answer.optLong("sid"));
				UserInfoManager.getInstance().bind(uid, loginUserId);
				SessionManager.getInstance().reinitialize();

				SessionManager session = SessionManager.getInstance();
				session.setNickname(answer.optString("nickname"));
				session.setLoginStatus(IMMyself.LoginStatus.Logined);

				SavedLogin saved = new SavedLogin();
				saved.customUserId = loginUserId;
				saved.password = loginPassword;
				saved.saveFile();

				session.markBasicInited();
			}
		}, new Runnable()
		{
			public void run()
			{
				// Any failure, a Reconnecting one included, leaves the user logged out.
				SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
			}
		});
		return timestamp;
	}

	public static void logout()
	{
		if (getLoginStatus() != IMMyself.LoginStatus.None)
		{
			// The logout command is queued like any other, but the saved login is removed and the
			// status set to None at once, without waiting for the server.
			command(ConnectionManager.CMD_LOGOUT, new JSONObject(), DEFAULT_TIMEOUT, null, "logout", now(), null, null);
		}

		new SavedLogin().removeFile();
		SessionManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
	}

	/**
	 * Called by the service the SDK starts when a login was kept.
	 */
	public static void autoLogin()
	{
		if (autoLoginListener != null)
		{
			autoLoginListener.onAutoLoginBegan();
		}

		login(true, DEFAULT_TIMEOUT, new IMMyself.OnActionListener()
		{
			public void onSuccess()
			{
				if (autoLoginListener != null)
				{
					autoLoginListener.onAutoLoginSuccess();
				}
			}

			public void onFailure(String error)
			{
				if (autoLoginListener != null)
				{
					// Only the exact error text "wrong password" is passed on as a wrong password.
					autoLoginListener.onAutoLoginFailure(error.equals("wrong password"));
				}
			}
		});
	}

	public static void modifyPassword(String id, String newPassword, IMMyself.OnActionListener listener)
	{
		modifyPassword(id, newPassword, 0, listener);
	}

	public static void modifyPassword(String id, final String newPassword, long inviteUid, IMMyself.OnActionListener listener)
	{
		long timestamp = now();

		// A failed check leaves its reason as the last error set by the validator.
		if (!InputValidator.isValidCustomUserId(id) || !InputValidator.isValidPassword(newPassword))
		{
			commonActionFailure(listener, "modifyPassword", timestamp);
			return;
		}

		if (!isLogined())
		{
			InputValidator.setLastError("未登录");
			commonActionFailure(listener, "modifyPassword", timestamp);
			return;
		}

		command(ConnectionManager.CMD_MODIFY_PASSWORD, body("cid", id, "pwd", newPassword, "inviteUid", inviteUid), DEFAULT_TIMEOUT, listener, "modifyPassword", timestamp, new ResponseHandler()
		{
			public void onResponse(JSONObject answer)
			{
				// The password in memory changes only after the server accepts; the saved login is
				// updated only when it is for the current user, so a saved login for another id
				// keeps its password.
				password = newPassword;

				SavedLogin saved = new SavedLogin();

				if (saved.customUserId.equals(customUserId))
				{
					saved.password = newPassword;
					saved.saveFile();
				}
			}
		}, null);
	}

	public static boolean isLogined()
	{
		return getLoginStatus() == IMMyself.LoginStatus.Logined;
	}

	public static IMMyself.LoginStatus getLoginStatus()
	{
		return SessionManager.getInstance().getLoginStatus();
	}

	public static long sendText(String to, String text)
	{
		return sendText(to, text, DEFAULT_TIMEOUT, null);
	}

	public static long sendText(String to, String text, long timeout, IMMyself.OnActionListener listener)
	{
		return sendMessage(ChatMessage.MessageType.Text, to, text, timeout, listener, "sendText");
	}

	/**
	 * Checks and sends one message, kept in the conversation with its recipient.
	 */
	protected static long sendMessage(ChatMessage.MessageType type, final String to, String content, long timeout, IMMyself.OnActionListener listener, String functionName)
	{
		final long timestamp = now();

		if (!InputValidator.isValidCustomUserId(to) || !InputValidator.isValidText(content))
		{
			commonActionFailure(listener, functionName, timestamp);
			return timestamp;
		}

		if (!isLogined())
		{
			InputValidator.setLastError("未登录");
			commonActionFailure(listener, functionName, timestamp);
			return timestamp;
		}

		// Validation has passed and the user is logged in; the message from the current user to
		// the recipient is built here and sendKept records the outcome on it.
		sendKept(ChatMessage.outgoing(type, customUserId, to, content, timestamp), timeout, listener, functionName, timestamp);
		return timestamp;
	}

	/**
	 * Sends a message kept in the conversation; an audio message carries its duration.
	 */
	private static void sendKept(final ChatMessage message, long timeout, IMMyself.OnActionListener listener, String functionName, long timestamp)
	{
		// Boxed for audio; null for the other types so body leaves the key out.
		Object duration = message.type == ChatMessage.MessageType.Audio ? Long.valueOf(message.duration) : null;

		command(ConnectionManager.CMD_SEND_MESSAGE, body("to", message.peerId, "type", message.type.getValue(), "content", message.content, "lid", message.localId, "duration", duration), timeout, listener, functionName, timestamp, new ResponseHandler()
		{
			public void onResponse(JSONObject answer)
			{
				// Links the recipient's uid from the answer to its custom user id, then stores the
				// server's message id and time on the message.
				UserInfoManager.getInstance().bind(answer.optLong("toUid"), message.peerId);
				message.markSent(answer.optLong("msgId"), answer.optLong("ts"));
			}
		}, new Runnable()
		{
			public void run()
			{
				// The message is marked failed before the listeners hear of it.
				message.markFailed();
			}
		});
	}

	/**
	 * Puts the file of a kept audio message in the file store; then the message carries the file's
	 * id and send runs.
	 */
	private static void upload(final ChatMessage message, byte[] data, long timeout, final IMMyself.OnActionListener listener, final String functionName, final long timestamp, final Runnable send)
	{
		FileServer.upload(data, timeout, new FileServer.OnUploadListener()
		{
			public void onProgress(double fraction)
			{
			}

			public void onUploaded(String fileId)
			{
				// The content becomes the uploaded file's id before send runs; a failed upload
				// marks the message failed, reports and sends nothing.
				message.content = fileId;
				send.run();
			}

			public void onFailed(String reason)
			{
				message.markFailed();
				reportFailure(listener, functionName, reason, timestamp);
			}
		});
	}

	/**
	 * A message the server pushed or kept while the user was offline.
	 */
	public static void receiveMessage(JSONObject json)
	{
		// Pushed messages that arrive while the user is not logged in are logged and dropped.
		if (!isLogined())
		{
			EmoticonTextHelper.logError();
			return;
		}

		ChatMessage message = ChatMessage.received(json);

		if (message == null)
		{
			// When received returns null, no listener hears anything.
			return;
		}

		if (message.type == ChatMessage.MessageType.System)
		{
			if (receiveTextListener != null)
			{
				receiveTextListener.onReceiveSystemText(message.content, message.timestamp);
			}

			if (myselfListener != null)
			{
				myselfListener.onReceiveSystemText(message.content, message.timestamp);
			}
		}
		else if (message.type == ChatMessage.MessageType.Text)
		{
			if (receiveTextListener != null)
			{
				receiveTextListener.onReceiveText(message.senderId, message.content, message.timestamp);
			}

			if (myselfListener != null)
			{
				myselfListener.onReceiveText(message.senderId, message.content, message.timestamp);
			}
		}
		else if (message.type == ChatMessage.MessageType.Custom)
		{
			// Custom messages go through the event bus to the observer that loading
			// IMMyselfCustomMessage in observe registered.
			EventBus.getInstance().post("IMReceiveCustomMessage", message);
		}
		else if (message.type == ChatMessage.MessageType.Photo)
		{
			receiveBitmap(message, json.optString("to"));
		}
		else if (message.type == ChatMessage.MessageType.Audio)
		{
			final File file = new File(message.getLocalAudioPath());

			// The audio file is fetched into the local path the message names; no listener is
			// told, and a failed download is only logged.
			FileServer.download(message.getFileKey(), DEFAULT_TIMEOUT, new FileServer.OnDownloadListener()
			{
				public void onProgress(double fraction)
				{
				}

				public void onDownloaded(byte[] data)
				{
					AppUtils.writeFile(file, data);
				}

				public void onFailed(String reason)
				{
					EmoticonTextHelper.logErrorMessage(reason);
				}
			});
		}
	}

	/**
	 * Fetches a received photo into PhotoFileCache, telling the listeners of its progress and of
	 * its bitmap, and the message's channel (its row in a chat list) that it is there.
	 */
	private static void receiveBitmap(final ChatMessage message, final String to)
	{
		final String fileId = message.getFileKey();
		final String from = message.senderId;
		final long timestamp = message.timestamp;

		// The listeners hear of the message before the download starts, then of its progress, then
		// of the bitmap; a photo that cannot be kept or decoded is logged and they hear nothing
		// more.
		if (receiveBitmapListener != null)
		{
			receiveBitmapListener.onReceiveBitmapMessage(from, to, timestamp);
		}

		if (myselfListener != null)
		{
			myselfListener.onReceiveBitmapMessage(from, to, timestamp);
		}

		FileServer.download(fileId, DEFAULT_TIMEOUT, new FileServer.OnDownloadListener()
		{
			public void onProgress(double fraction)
			{
				if (receiveBitmapListener != null)
				{
					receiveBitmapListener.onReceiveBitmapProgress(fraction, from, to, timestamp);
				}

				if (myselfListener != null)
				{
					myselfListener.onReceiveBitmapProgress(fraction, from, to, timestamp);
				}
			}

			public void onDownloaded(byte[] data)
			{
				PhotoFile photo = PhotoFileCache.getInstance().savePhotoFile(fileId, data);
				Bitmap bitmap = photo == null ? null : photo.getBitmap();

				if (bitmap == null)
				{
					EmoticonTextHelper.logErrorMessage("The photo " + fileId + " could not be kept");
					return;
				}

				// The channel is told before the bitmap listeners, so a chat list can show the
				// photo from the cache.
				EventBus.getInstance().post(message.getChannelKey(), message);

				if (receiveBitmapListener != null)
				{
					receiveBitmapListener.onReceiveBitmap(bitmap, from, to, timestamp);
				}

				if (myselfListener != null)
				{
					myselfListener.onReceiveBitmap(bitmap, from, to, timestamp);
				}
			}

			public void onFailed(String reason)
			{
				EmoticonTextHelper.logErrorMessage(reason);
			}
		});
	}

	/**
	 * The file the recording for the recipient goes to, until it is sent.
	 */
	private static File getRecordingFile(String to)
	{
		// One file per recipient under IAF in the base directory, for example IAF/abc.amr for
		// "abc"; each recording for the same recipient uses the same path.
		return new File(new File(AppUtils.getBaseDir(), "IAF"), to + ".amr");
	}

	public static boolean startRecording(String to)
	{
		if (!InputValidator.isValidCustomUserId(to))
		{
			EmoticonTextHelper.logError();
			return false;
		}

		if (!isLogined())
		{
			InputValidator.setLastError("未登录");
			return false;
		}

		// Only one recording at a time; a second must wait for stopRecording.
		if (recorder != null)
		{
			InputValidator.setLastError("正在录音");
			return false;
		}

		File file = getRecordingFile(to);
		MediaRecorder newRecorder = new MediaRecorder();

		// The IAF directory may not exist yet, and the recorder cannot create it.
		file.getParentFile().mkdirs();

		try
		{
			// MediaRecorder needs this order: source, output format, encoder, output file, then
			// prepare and start; any failure releases the recorder and leaves no recording in
			// progress.
			newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			newRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			newRecorder.setOutputFile(file.getPath());
			newRecorder.prepare();
			newRecorder.start();
		}
		catch (IOException | RuntimeException e)
		{
			newRecorder.release();
			InputValidator.setLastError("录音失败: " + e.getMessage());
			EmoticonTextHelper.logError();
			return false;
		}

		// The shared state is set only after start succeeds, so a failed start leaves no recorder
		// behind.
		recorder = newRecorder;
		recordingTo = to;
		recordingStart = SystemClock.elapsedRealtime();
		return true;
	}

	/**
	 * Stops the recording; when send is true, uploads it and sends it as an audio message with its
	 * duration in seconds, else drops it and reports nothing.
	 */
	public static long stopRecording(boolean send, final long timeout, final IMMyself.OnActionListener listener)
	{
		final long timestamp = now();

		if (recorder == null)
		{
			InputValidator.setLastError("没有正在进行的录音");
			commonActionFailure(listener, "stopRecording", timestamp);
			return timestamp;
		}

		// Rounded to the nearest second: 2400 ms gives (2400 + 500) / 1000 = 2, 2500 ms gives 3,
		// and under 500 ms gives 0.
		final long duration = (SystemClock.elapsedRealtime() - recordingStart + 500) / 1000;
		final File file = getRecordingFile(recordingTo);
		boolean recorded = true;

		try
		{
			recorder.stop();
		}
		catch (RuntimeException e)
		{
			// stop() throws when nothing was recorded.
			recorded = false;
		}

		// Released and cleared in every case below, so a new recording can start even when this
		// one is not sent.
		recorder.release();
		recorder = null;

		if (!send)
		{
			// A dropped recording reports nothing, yet the timestamp is still returned.
			file.delete();
			return timestamp;
		}

		// The file is not read when stop failed; a missing or empty file also counts as a failed
		// recording.
		byte[] data = recorded ? AppUtils.readFile(file) : null;

		if (data == null || data.length == 0)
		{
			file.delete();
			InputValidator.setLastError("录音失败");
			commonActionFailure(listener, "stopRecording", timestamp);
			return timestamp;
		}

		final ChatMessage message = ChatMessage.outgoing(ChatMessage.MessageType.Audio, customUserId, recordingTo, "", timestamp);

		// Set before the upload so sendKept puts the duration in the request.
		message.duration = duration;
		upload(message, data, timeout, listener, "stopRecording", timestamp, new Runnable()
		{
			public void run()
			{
				// The sender plays the message from where a received one is kept.
				file.renameTo(new File(message.getLocalAudioPath()));
				// The send reports under the same timestamp stopRecording returned.
				sendKept(message, timeout, listener, "stopRecording", timestamp);
			}
		});
		return timestamp;
	}

	public static long sendBitmap(Bitmap image, String to, final long timeout, final IMMyself.OnActionProgressListener listener)
	{
		final long timestamp = now();
		// Wrapped so the helpers that take an OnActionListener can report to it; progress goes to
		// the original listener directly.
		final IMMyself.OnActionListener actionListener = listener == null ? null : new IMMyself.OnActionListener()
		{
			public void onSuccess()
			{
				listener.onSuccess();
			}

			public void onFailure(String error)
			{
				listener.onFailure(error);
			}
		};

		// This reason is set only for a null image; an invalid recipient keeps the reason the
		// validator set.
		if (image == null)
		{
			InputValidator.setLastError("bitmap不能为null");
		}

		if (image == null || !InputValidator.isValidCustomUserId(to))
		{
			EmoticonTextHelper.logError();
			commonActionFailure(actionListener, "sendBitmap", timestamp);
			return timestamp;
		}

		if (!isLogined())
		{
			InputValidator.setLastError("未登录");
			commonActionFailure(actionListener, "sendBitmap", timestamp);
			return timestamp;
		}

		ByteArrayOutputStream compressed = new ByteArrayOutputStream();

		// Bitmaps with an alpha channel go as PNG to keep transparency, which ignores the quality,
		// others as JPEG at quality 90; a failed compression is reported before any message is
		// made.
		if (!image.compress(image.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, compressed))
		{
			InputValidator.setLastError("bitmap压缩失败");
			commonActionFailure(actionListener, "sendBitmap", timestamp);
			return timestamp;
		}

		final ChatMessage message = ChatMessage.outgoing(ChatMessage.MessageType.Photo, customUserId, to, "", timestamp);
		PhotoMessageRequest request = new PhotoMessageRequest();

		// The compressed bytes go into PhotoFileCache under the message's file key before the
		// request is built, the same cache receiveBitmap fills for received photos.
		PhotoFileCache.getInstance().savePhotoFile(message.getFileKey(), compressed.toByteArray());
		request.message = message;
		request.sendTime = timestamp;
		request.timeout = timeout;
		request.onProgressListener = listener == null ? null : new ActionCallbacks.OnProgressListener()
		{
			public void onProgress(double progress)
			{
				listener.onProgress(progress);
			}
		};
		request.onActionDoneListener = new ActionCallbacks.OnActionDoneListener()
		{
			public void onActionDoneEnd()
			{
				reportSuccess(actionListener, "sendBitmap", timestamp);
			}
		};
		request.onActionFailedListener = new ActionCallbacks.OnActionFailedListener()
		{
			public void onActionFailed(String error)
			{
				reportFailure(actionListener, "sendBitmap", error, timestamp);
			}
		};
		// Held like a command until the socket connects, and failed if the connection does not
		// come within the request's timeout.
		sendWhenConnected(request);
		return timestamp;
	}

	public static void setListener(IMMyself.IMMyselfListener listener)
	{
		// Each setter replaces the one listener of its kind; null stops those callbacks, since
		// every call site checks for null first.
		myselfListener = listener;
	}

	public static void setOnReceiveTextListener(IMMyself.OnReceiveTextListener listener)
	{
		receiveTextListener = listener;
	}

	public static void setOnReceiveBitmapListener(IMMyself.OnReceiveBitmapListener listener)
	{
		receiveBitmapListener = listener;
	}

	public static void setOnConnectionChangedListener(IMMyself.OnConnectionChangedListener listener)
	{
		connectionChangedListener = listener;
	}

	public static void setOnLoginStatusChangedListener(IMMyself.OnLoginStatusChangedListener listener)
	{
		loginStatusChangedListener = listener;
	}
}
