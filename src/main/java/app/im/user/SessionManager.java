/*
 * Keeps the logged-in user's session as a process-wide singleton that extends UserInfo, so its
 * fields can be saved to and read from file. A heartbeat that reschedules itself, and that the
 * "heartbeat" event can also trigger, sends a SyncTask once the user is logged in and the profile
 * and relation flags are set. It then calls initMissing, which starts each init task whose success
 * flag is still false. Every task sets a basic flag when it ends either way, but sets its success
 * flag only on success, when it also saves and posts an EventBus event once. Chat ids, and the
 * subset that are group chats, are kept in two lists that addChat, removeChat and setChatIds
 * update together.
 */
package app.im.user;

import app.base.core.event.bus.EventBus;
import am.sdk.im.app.util.AppUtils;
import app.im.action.ConnectionManager;
import app.im.action.CustomUserInfoTask;
import app.im.action.CustomerServiceTask;
import app.im.action.ActionCallbacks;
import app.im.action.group.GroupInitTask;
import app.im.action.relation.RelationInitTask;
import app.emoticon.EmoticonTextHelper;
import app.im.protocol.sync.SyncTask;
import app.im.user.data.IMDataManager;
import app.im.user.data.SessionInfo;
import app.im.user.conversation.ConversationManager;
import app.im.user.msg.MsgCache;
import app.profile.MainPhotoManager;
import im.recentgroups.RecentGroups;
import im.teammsg.HistoryManager;
import app.im.user.info.UserInfo;
import app.im.user.info.UserInfoManager;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

/**
 * Inherits userId, the stored nickname, the custom info JSON and string, mLevel and the file save
 * and read methods from UserInfo.
 */
public final class SessionManager extends UserInfo {
	private String nickname = "";
	private ArrayList<Long> chatIds = new ArrayList<>();
	private ArrayList<Long> groupChatIds = new ArrayList<>();
	private IMMyself.LoginStatus loginStatus;

	private boolean enabled;

	/**
	 * userInfoInited, profileInited, relationInited and serviceInited turn true once their task
	 * ends, whether it succeeded or failed; checkAllInited waits for all four.
	 */
	private boolean userInfoInited;
	private boolean profileInited;
	private boolean relationInited;
	private boolean serviceInited;
	/**
	 * customUserInfoInited, groupInited, relationsInited and customerServiceInited turn true only
	 * on success, and initMissing starts each task again while its flag is false; relationsInited
	 * is a different flag from relationInited.
	 */
	private boolean customUserInfoInited;
	private boolean groupInited;
	private boolean relationsInited;
	private boolean customerServiceInited;
	/**
	 * Package-private; both are set together by the main photo flow in initMissing and
	 * initMainPhoto.
	 */
	boolean mainPhotoInited;
	boolean nicknameInited;

	private boolean loginPending;
	/**
	 * Lets checkAllInited save on the first time all four basic flags are true, and not again.
	 */
	private boolean allInitedNotified;

	// The command types of the init tasks on their way: initMissing sends none of them again
	// before its answer or failure.
	private transient final HashSet<Integer> sendingTasks = new HashSet<>();

	/**
	 * Rescheduled by heartbeat on every run, so it repeats with a delay of 80 for as long as it is
	 * not cancelled.
	 */
	private Runnable heartbeatTask = new Runnable() {
		public final void run() {
			heartbeat();
		}
	};

	/**
	 * Lets a "heartbeat" event on the EventBus run the heartbeat early; reinitialize unregisters
	 * it.
	 */
	private Observer heartbeatObserver = new Observer() {
		public final void update(Observable o, Object arg) {
			heartbeat();
		}
	};

	/**
	 * Volatile so the unlocked null check in getInstance sees a fully built instance.
	 */
	private static volatile SessionManager instance;

	/**
	 * Reached only through getInstance or recreateInstance. When a custom user id is set, it
	 * resolves the numeric userId and loads the saved fields over these defaults; a userId changed
	 * by the read is logged.
	 */
	private SessionManager() {
		loginStatus = IMMyself.LoginStatus.None;
		enabled = true;
		groupInited = false;
		mLevel = 2;

		// Registers field names for UserInfo's save and read handling: six to ignore and one
		// rename.
		addIgnoreField("mLoginStatus");
		addIgnoreField("mCustomUserInfoInited");
		addIgnoreField("mGroupInited");
		addIgnoreField("mRelationInited");
		addIgnoreField("mAllInited");
		addIgnoreField("mHeartbeatRunnable");
		addRenameField("mGroupIDsList", "mGroupIDsList");

		// With no custom user id, userId keeps its inherited value and nothing is read from file.
		if (IMMyself.getCustomUserID() != null && IMMyself.getCustomUserID().length() > 0) {
			userId = UserInfoManager.getInstance().getUid(IMMyself.getCustomUserID());
			if (userId > 0L) {
				long oldUserId = userId;
				readFromFile();

				if (userId != oldUserId) {
					EmoticonTextHelper.logError();
				}
			}
		}

		// Starts the repeating heartbeat schedule for this instance.
		heartbeat();

		EventBus.getInstance().addObserver("heartbeat", heartbeatObserver);
	}

	public final void setNickname(String newNickname) {
		nickname = newNickname;
	}

	public final String getNickname() {
		// Callers always get a non-null nickname; null becomes "".
		if (nickname == null) {
			nickname = "";
		}

		return nickname;
	}

	private void setEnabled(boolean enable) {
		enabled = enable;
	}

	private boolean isEnabled() {
		return enabled;
	}
	
	public final boolean isCustomUserInfoInited() {
		return customUserInfoInited;
	}

	/**
	 * Each ready check needs its flag and a Logined status, so a logout makes it false even when
	 * the flag is still set.
	 */
	private boolean isUserInfoReady() {
		return userInfoInited && getInstance().isLogined();
	}

	private boolean isServiceReady() {
		return serviceInited && getInstance().isLogined();
	}

	public final boolean isCustomerServiceReady() {
		return customerServiceInited && getInstance().isLogined();
	}
	
	public final void setServiceInited(boolean inited) {
		serviceInited = true;
	}

	public final void setCustomerServiceInited(boolean inited) {
		customerServiceInited = inited;
	}

	public final boolean isRelationReady() {
		return relationInited && getInstance().isLogined();
	}

	public final void setUserInfoInited(boolean val) {
		userInfoInited = true;
	}

	public final void clearCustomUserInfoInited(boolean clear) {
		if (customUserInfoInited) {
			customUserInfoInited = false;

			if (customUserInfoInited) {
				EventBus.getInstance().post("CustomUserInfoInitialized");
			}
		}
	}

	public final void setRelationInited(boolean inited) {
		relationInited = true;
	}

	/**
	 * Clearing this makes the next initMissing send RelationInitTask again.
	 */
	public final void clearRelationsInited(boolean clear) {
		relationsInited = false;
	}

	private void setLoginPending(boolean pending) {
		loginPending = pending;
	}

	private boolean isLoginPending() {
		return loginPending;
	}

	private boolean isProfileAndRelationInited() {
		return profileInited && relationInited;
	}

	private boolean isAllInited() {
		return userInfoInited && profileInited && relationInited && serviceInited;
	}

	public final void reinitialize() {
		AppUtils.trace();
		// With no custom user id the current instance and all caches are left as they are.
		if (IMMyself.getCustomUserID().length() == 0) {
			return;
		}

		// The singleton is replaced before the other caches are reset; the login status carries
		// over to it. This instance's heartbeat and its observer stop.
		AppUtils.cancelTask(heartbeatTask);
		EventBus.getInstance().removeObserver("heartbeat", heartbeatObserver);
		recreateInstance();
		instance.loginStatus = loginStatus;

		// Per-user caches are reset only after the singleton swap; userId here is this old
		// instance's value.
		AroundUsersManager.resetInstance();
		RecentContacts.resetInstance();
		RecentGroups.resetInstance();
		MsgCache.resetInstance();
		ConversationManager.resetInstance();
		HistoryManager.resetInstance();
		ConnectionManager.getInstance().setCurrentUserId(userId);
	}

	/**
	 * Does nothing when already done or when the same command is already in flight. Failure sets
	 * only userInfoInited; success also sets customUserInfoInited, saves and posts once.
	 */
	private void initCustomUserInfo() {
		CustomUserInfoTask task;

		if (customUserInfoInited) {
			EmoticonTextHelper.logError();
			return;
		}

		// HashSet.add returns false when the command is already present, which blocks a second
		// send; both callbacks remove it, so a later retry can go out.
		if (!sendingTasks.add(ConnectionManager.CMD_CUSTOM_USER_INFO)) {
			return;
		}

		task = new CustomUserInfoTask();
		task.onActionFailedListener = new ActionCallbacks.OnActionFailedListener() {
			public final void onActionFailed(String error) {
				sendingTasks.remove(ConnectionManager.CMD_CUSTOM_USER_INFO);
				// Setting the basic flag even on failure lets checkAllInited go on;
				// customUserInfoInited stays false, so initMissing retries.
				userInfoInited = true;
				checkAllInited();
			}
		};
		task.onActionDoneListener = new ActionCallbacks.OnActionDoneListener() {
			public final void onActionDoneEnd() {
				sendingTasks.remove(ConnectionManager.CMD_CUSTOM_USER_INFO);
				userInfoInited = true;

				if (!customUserInfoInited) {
					customUserInfoInited = true;

					saveFile();

					EventBus.getInstance().post("CustomUserInfoInitialized");
				}

				checkAllInited();
			}
		};
		task.customUserId = getCustomUserId();
		task.send();
	}

	/**
	 * Same guard pattern as initCustomUserInfo; ending either way sets profileInited, and success
	 * also sets groupInited.
	 */
	private void initGroups() {
		GroupInitTask task;

		if (groupInited) {
			EmoticonTextHelper.logError();
			return;
		}

		if (!sendingTasks.add(ConnectionManager.CMD_GROUP_INIT)) {
			return;
		}

		task = new GroupInitTask();
		task.onActionFailedListener = new ActionCallbacks.OnActionFailedListener() {
			public final void onActionFailed(String error) {
				sendingTasks.remove(ConnectionManager.CMD_GROUP_INIT);
				profileInited = true;
				checkAllInited();
			}
		};
		task.onActionDoneListener = new ActionCallbacks.OnActionDoneListener() {
			public final void onActionDoneEnd() {
				sendingTasks.remove(ConnectionManager.CMD_GROUP_INIT);
				profileInited = true;

				if (!groupInited) {
					groupInited = true;

					saveFile();

					EventBus.getInstance().post("GroupInitialized");
				}

				checkAllInited();
			}
		};
		task.send();
	}

	/**
	 * Ending either way sets relationInited; success also sets relationsInited, which is the flag
	 * initMissing checks.
	 */
	private void initRelations() {
		RelationInitTask task;

		if (relationsInited) {
			EmoticonTextHelper.logError();
			return;
		}

		if (!sendingTasks.add(ConnectionManager.CMD_RELATION_INIT)) {
			return;
		}

		task = new RelationInitTask();
		task.onActionFailedListener = new ActionCallbacks.OnActionFailedListener() {
			public final void onActionFailed(String error) {
				sendingTasks.remove(ConnectionManager.CMD_RELATION_INIT);
				relationInited = true;
				checkAllInited();
			}
		};
		task.onActionDoneListener = new ActionCallbacks.OnActionDoneListener() {
			public final void onActionDoneEnd() {
				sendingTasks.remove(ConnectionManager.CMD_RELATION_INIT);
				relationInited = true;

				if (!relationsInited) {
					relationsInited = true;

					saveFile();

					EventBus.getInstance().post("RelationsInitialzed");
				}

				checkAllInited();
			}
		};
		task.send();
	}

	/**
	 * Clears every flag, saves, then starts four tasks at once. The main photo and nickname step
	 * restarts only from initMissing on a later heartbeat.
	 */
	public final void resetAll() {
		userInfoInited = false;
		profileInited = false;
		relationInited = false;
		serviceInited = false;
		customUserInfoInited = false;
		groupInited = false;
		relationsInited = false;
		customerServiceInited = false;
		mainPhotoInited = false;
		nicknameInited = false;

		saveFile();

		initCustomUserInfo();
		initGroups();
		initRelations();
		initCustomerService();
	}

	/**
	 * Sets every flag and saves; checkAllInited then saves once more on the first call and runs a
	 * heartbeat.
	 */
	public final void markAllInited() {
		userInfoInited = true;
		profileInited = true;
		relationInited = true;
		serviceInited = true;
		customUserInfoInited = true;
		groupInited = true;
		relationsInited = true;
		customerServiceInited = true;
		mainPhotoInited = true;
		nicknameInited = true;

		saveFile();

		checkAllInited();
	}

	/**
	 * Sets only the basic flags; initMissing then starts the tasks whose success flags are still
	 * false.
	 */
	public final void markBasicInited() {
		userInfoInited = true;
		profileInited = true;
		relationInited = true;
		serviceInited = true;

		initMissing();
		checkAllInited();
	}

	private void initMissing() {
		long groupId;

		if (!customUserInfoInited) {
			initCustomUserInfo();
		}

		// Scans group chats from the last one; the first id that fails isValidGroupMember clears
		// groupInited, so groups are fetched again. For ids [5, 9] with 9 invalid, i=1 clears the
		// flag and stops.
		for (int i = groupChatIds.size() - 1; i >= 0; i--) {
			groupId = groupChatIds.get(i);

			if (!GroupMemberValidator.isValidGroupMember(groupId)) {
				groupInited = false;

				break;
			}
		}

		if (!groupInited) {
			initGroups();
		}

		if (!relationsInited) {
			initRelations();
		}

		if (!customerServiceInited) {
			initCustomerService();
		}

		// This step runs only while either flag is false, and its main path needs userInfoInited
		// and a logged-in user.
		if (!mainPhotoInited || !nicknameInited) {
			if (mainPhotoInited) {
				EmoticonTextHelper.logError();
			} else if (userInfoInited) {
				if (!isLogined()) {
					EmoticonTextHelper.logError();
					return;
				}

				// An empty stored nickname marks both modules done and posts both events; the
				// photo request below still goes out, but its onSuccess then returns early.
				if (getInstance().getStoredNickname().length() == 0) {
					if (mainPhotoInited) {
						return;
					}

					mainPhotoInited = true;

					getInstance().saveFile();

					EventBus.getInstance().post("MainPhotoModuleInitialized");

					nicknameInited = true;

					EventBus.getInstance().post("NicknameModuleInitialized");
				}

				// onSuccess sets both flags and posts once; onFailure changes nothing, so the next
				// heartbeat asks again.
				MainPhotoManager.uploadMainPhotoFile(getInstance().getCustomUserId(), 20L,
						new IMSDKMainPhoto.OnBitmapRequestProgressListener() {
							public final void onSuccess(Bitmap bitmap, byte[] data) {
								if (mainPhotoInited) {
									return;
								}

								mainPhotoInited = true;

								getInstance().saveFile();

								EventBus.getInstance().post("MainPhotoModuleInitialized");

								nicknameInited = true;

								EventBus.getInstance().post("NicknameModuleInitialized");
							}

							public final void onProgress(double progress) {
							}

							public final void onFailure(String error) {
							}
						});
			}
		}
	}

	/**
	 * Runs the same main photo and nickname steps as the matching branch of initMissing, as a
	 * method of its own.
	 */
	private void initMainPhoto() {
		if (mainPhotoInited) {
			EmoticonTextHelper.logError();
			return;
		}

		if (!userInfoInited) {
			return;
		}

		if (!isLogined()) {
			EmoticonTextHelper.logError();
			return;
		}

		if (getInstance().getStoredNickname().length() == 0) {
			if (mainPhotoInited) {
				return;
			}

			mainPhotoInited = true;

			getInstance().saveFile();

			EventBus.getInstance().post("MainPhotoModuleInitialized");

			nicknameInited = true;

			EventBus.getInstance().post("NicknameModuleInitialized");
		}

		MainPhotoManager.uploadMainPhotoFile(getInstance().getCustomUserId(), 20L,
				new IMSDKMainPhoto.OnBitmapRequestProgressListener() {
					public final void onSuccess(Bitmap bitmap, byte[] data) {
						if (mainPhotoInited) {
							return;
						}

						mainPhotoInited = true;

						getInstance().saveFile();

						EventBus.getInstance().post("MainPhotoModuleInitialized");

						nicknameInited = true;

						EventBus.getInstance().post("NicknameModuleInitialized");
					}

					public final void onProgress(double progress) {
					}

					public final void onFailure(String error) {
					}
				});
	}

	private void initCustomerService() {
		CustomerServiceTask task;

		if (customerServiceInited) {
			EmoticonTextHelper.logError();
			return;
		}

		// Without an app key the customer service list is not requested and the flag stays false.
		if (IMMyself.getAppKey().length() == 0) {
			EmoticonTextHelper.logError();
			return;
		}

		if (!sendingTasks.add(ConnectionManager.CMD_CUSTOMER_SERVICE_LIST)) {
			return;
		}

		task = new CustomerServiceTask();
		// onError sets only serviceInited; customerServiceInited stays false, so initMissing
		// starts the task again on a later heartbeat.
		task.onErrorListener = new ActionCallbacks.OnErrorListener() {
			public final void onError(String error) {
				sendingTasks.remove(ConnectionManager.CMD_CUSTOMER_SERVICE_LIST);
				serviceInited = true;
				checkAllInited();
			}
		};
		task.onActionDoneListener = new ActionCallbacks.OnActionDoneListener() {
			public final void onActionDoneEnd() {
				sendingTasks.remove(ConnectionManager.CMD_CUSTOMER_SERVICE_LIST);
				serviceInited = true;

				if (!customerServiceInited) {
					customerServiceInited = true;

					getInstance().saveFile();

					EventBus.getInstance().post("CustomerServiceInited");
				}

				checkAllInited();
			}
		};
		task.send();
	}

	/**
	 * The first time all four basic flags are true it saves once.
	 */
	public final void checkAllInited() {
		if (!allInitedNotified && userInfoInited && profileInited && relationInited
				&& serviceInited) {
			allInitedNotified = true;
			saveFile();
		}

		// Runs a heartbeat at once when the profile and relation flags are set; heartbeat cancels
		// the pending run before scheduling, so only one stays queued.
		if (isProfileAndRelationInited()) {
			heartbeat();
		}
	}

	public final boolean isProfileReady() {
		return profileInited && isLogined();
	}

	public final boolean isGroupReady() {
		return groupInited && isLogined();
	}

	public final void setProfileInited(boolean val) {
		profileInited = true;
	}

	public final void clearGroupInited(boolean clear) {
		groupInited = false;
	}

	/**
	 * null becomes "", and an unchanged value is a no-op. customInfo is rebuilt from the JSON only
	 * after the put under "p" succeeds.
	 */
	private void setStoredNickname(String newNickname) {
		if (newNickname == null) {
			newNickname = "";
		}

		if (newNickname.equals(getStoredNickname())) {
			return;
		}

		storedNickname = newNickname;

		try {
			customInfoJson.put("p", storedNickname);
		} catch (JSONException exception) {
			exception.printStackTrace();
			EmoticonTextHelper.logError();

			return;
		}

		customInfo = customInfoJson.toString();
	}

	/**
	 * Posts "IMLoginStatusUpdated" with the previous status, only on a real change.
	 */
	public final void setLoginStatus(IMMyself.LoginStatus status) {
		IMMyself.LoginStatus oldStatus;

		if (loginStatus == status) {
			return;
		}

		oldStatus = loginStatus;
		loginStatus = status;

		EventBus.getInstance().post("IMLoginStatusUpdated", oldStatus);

		AppUtils.trace();
	}

	public final IMMyself.LoginStatus getLoginStatus() {
		return loginStatus;
	}

	public final boolean isLogined() {
		return loginStatus == IMMyself.LoginStatus.Logined;
	}

	private void heartbeat() {
		SyncTask task;

		AppUtils.trace();

		// The sync and initMissing run only when logged in and the current singleton has its
		// profile and relation flags set.
		if (loginStatus == IMMyself.LoginStatus.Logined && getInstance().isProfileAndRelationInited()) {
			task = new SyncTask();
			task.send();

			initMissing();
		}

		// Cancelling first keeps exactly one pending heartbeat, even when it is called from the
		// observer or from checkAllInited.
		AppUtils.cancelTask(heartbeatTask);
		AppUtils.scheduleTask(80L, heartbeatTask);
	}

	/**
	 * Returns true only when the id was in chatIds. An id found only in groupChatIds is removed
	 * and logged, and false is returned.
	 */
	public final boolean removeChat(long chatId) {
		if (!chatIds.contains(chatId)) {
			if (groupChatIds.contains(chatId)) {
				groupChatIds.remove(chatId);

				EmoticonTextHelper.logError();
			}

			return false;
		}

		// The long boxes to Long, so remove(Object) removes by value, not by index.
		chatIds.remove(chatId);
		groupChatIds.remove(chatId);

		return true;
	}

	/**
	 * Both getters return the live lists, so changes by callers change the session.
	 */
	public final ArrayList<Long> getChatIds() {
		return chatIds;
	}

	public final ArrayList<Long> getGroupChatIds() {
		return groupChatIds;
	}

	/**
	 * Ignores an id already in chatIds; a new id joins groupChatIds too when its session type is
	 * Group.
	 */
	public final void addChat(long chatId) {
		SessionInfo info;

		if (chatIds.contains(chatId)) {
			return;
		}

		chatIds.add(chatId);

		info = IMDataManager.getInstance().getSessionInfo(chatId);
		if (info.type == SessionInfo.SessionType.Group) {
			if (groupChatIds.contains(chatId)) {
				return;
			}

			groupChatIds.add(chatId);
		}
	}

	public static void placeholder() {
	}

	/**
	 * Copies ids as given, duplicates included, then rebuilds groupChatIds from session types,
	 * skipping repeats: for [3, 3] with 3 a group, chatIds is [3, 3] and groupChatIds is [3].
	 */
	public final void setChatIds(ArrayList<Long> ids) {
		long chatId;
		SessionInfo info;

		chatIds.clear();
		chatIds.addAll(ids);

		groupChatIds.clear();

		for (Long conversationId : chatIds) {
			chatId = conversationId;
			info = IMDataManager.getInstance().getSessionInfo(chatId);
			if (info.type == SessionInfo.SessionType.Group) {
				if (groupChatIds.contains(chatId)) {
					continue;
				}

				groupChatIds.add(chatId);
			}
		}
	}

	/**
	 * Double-checked locking creates the instance lazily on first call.
	 */
	public static SessionManager getInstance() {
		if (instance == null) {
			synchronized (SessionManager.class) {
				if (instance == null) {
					instance = new SessionManager();
				}
			}
		}

		if (instance == null) {
			EmoticonTextHelper.logError();
		}

		return instance;
	}

	/**
	 * Replaces the singleton even when it is set; callers that kept the old reference keep using
	 * it.
	 */
	private static void recreateInstance() {
		synchronized (SessionManager.class) {
			instance = new SessionManager();
		}
	}
}
