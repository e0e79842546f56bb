/*
 * Binds one conversation's messages to chat list rows. The constructor or setTargetId looks up the
 * Conversation for a valid user id, and getCount and getView read it, mapping list positions onto
 * message ids in reverse. getView reuses or inflates a row, moves that row's EventBus subscription
 * to the message it now shows, then calls bindView. bindView picks the left (received) or right
 * (sent) half of the row and hands off to bindSendState to fill in text, audio or photo content.
 * The attached click listeners share playingPosition, playingDrawable and targetId with the
 * adapter.
 */
package imsdk.chat.adapter;

import app.emoticon.EmoticonTextHelper;
import app.im.user.InputValidator;
import app.im.user.SessionManager;

import app.base.core.event.bus.EventBus;
import imcore.client.common.util.ResourceUtil;
import imcore.client.common.util.ViewFinder;
import app.im.user.chat.ChatMessage;
import app.im.user.conversation.Conversation;
import app.im.user.conversation.ConversationManager;
import app.im.user.info.UserInfoManager;
import app.im.file.photo.PhotoFile;
import app.im.file.photo.PhotoFileCache;
import imcore.client.ui.callback.chat.ChatViewListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.data.mainphoto.IMChatImageView;
import imsdk.views.IMChatView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public final class MessageListAdapter extends ChatAdapterBase
{
	/**
	 * Both the id check and the lookup must succeed. Otherwise an error is logged and chatView,
	 * targetId and messageStore stay unset, so getCount and getView have no conversation to read.
	 */
	public MessageListAdapter(IMChatView chatView, Context context, EmoticonTextHelper helper, ArrayList emoticons, boolean showName, boolean showAvatar, int radius, ChatViewListener listener, String targetId)
	{
		super(context, helper, emoticons, showName, showAvatar, radius, listener);
		if (InputValidator.isValidCustomUserId(targetId))
		{
			this.chatView = chatView;
			this.targetId = targetId;
			messageStore = ConversationManager.getInstance().getConversation(this.targetId);
			if (messageStore != null)
				return;
		}
		EmoticonTextHelper.logError();
	}

	/**
	 * An invalid id leaves the previous targetId and conversation in place. A valid id with no
	 * conversation stores the id but leaves messageStore null. No notifyDataSetChanged is called
	 * here.
	 */
	public final void setTargetId(String targetId)
	{
		
		if (InputValidator.isValidCustomUserId(targetId))
		{
			this.targetId = targetId;
			messageStore = ConversationManager.getInstance().getConversation(this.targetId);
			if (messageStore != null)
				return;
		}
		EmoticonTextHelper.logError();
	}

	/**
	 * Positions run opposite to messageIds: with 5 ids, position 0 reads index 4 and position 4
	 * reads index 0.
	 */
	public final Object getItem(int position)
	{
		return messageStore.getMessage(messageStore.messageIds.size() - 1 - position);
	}

	@Override
	public final int getCount()
	{
		// Every id gets a row, System messages included.
		return messageStore.messageIds.size();
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent)
	{
 
		// All rows come from the one layout at viewIds index 0, so any recycled view can show any
		// message type.
		if (convertView == null)
			convertView = inflater.inflate(viewIds.get(0), null);

		// A failed inflation is logged and no row is returned.
		if (convertView == null)
		{
			EmoticonTextHelper.logError();
			return null;
		}
		// the newest message is shown last
		final ChatMessage message = messageStore.getMessage(messageStore.messageIds.size() - 1 - position);
		final View convertView2 = convertView;
		// a reused row stops observing the message it showed before (its tag)
		Observer oldObserver = rowObservers.remove(convertView);
		if (oldObserver != null)
			EventBus.getInstance().removeObserver(((ChatMessage)convertView.getTag()).getChannelKey(), oldObserver);
		convertView.setTag(message);

		// Outgoing messages and received photos subscribe, one observer per row; it rebinds the
		// view captured at this call only while that view still shows this message (its tag).
		if(!message.fromRemote || message.type == ChatMessage.MessageType.Photo)
		{
			// redraw this row whenever the message changes, or its photo has arrived
			Observer observer = new Observer(){
				@Override
				public final void update(Observable o, Object arg) {
					// The tag check stops a recycled row that now shows another message from being
					// redrawn with this one; position is the value captured when the observer was
					// made.
					if (convertView2.getTag() == message)
						bindView(position, convertView2, message);
				}
			};
			// The bus subscription and the map entry hold the same observer, so the removal above
			// finds it when the row is reused.
			EventBus.getInstance().addObserver(message.getChannelKey(), observer);
			rowObservers.put(convertView, observer);
		}
	
 
		// Rows whose messages are not observed (received text and audio) are drawn only here.
		bindView(position, convertView, message);
		
		return convertView;
	}

	/**
	 * Looks up each part of the row by the ids at viewIds 1 to 21 and sets visibility afresh,
	 * since a recycled row keeps whatever the previous message left behind.
	 */
	protected final void bindView(final int position, View convertView, final ChatMessage message)
	{
		View chatRow = convertView;
		TextView msgTime = (TextView) ViewFinder.findView(chatRow, viewIds.get(1));
		TextView tvSystem = (TextView) ViewFinder.findView(chatRow, viewIds.get(2));
		ImageView ivAvatarLeft = (ImageView) ViewFinder.findView(chatRow, viewIds.get(3));
		ImageView iv_resend_left = (ImageView) ViewFinder.findView(chatRow, viewIds.get(4));
		TextView tv_name_left = (TextView) ViewFinder.findView(chatRow, viewIds.get(5));
		TextView tv_content_left = (TextView) ViewFinder.findView(chatRow, viewIds.get(6));
		View sendingProgress_left = ViewFinder.findView(chatRow, viewIds.get(7));
		TextView tv_percent_left = (TextView) ViewFinder.findView(chatRow, viewIds.get(8));
		View sendAudio_left = ViewFinder.findView(chatRow, viewIds.get(9));
		ImageView sendPhoto_left = (ImageView) ViewFinder.findView(chatRow, viewIds.get(10));
		ImageView ivAvatarRight = (ImageView) ViewFinder.findView(chatRow, viewIds.get(11));
		ImageView iv_resend_right = (ImageView) ViewFinder.findView(chatRow, viewIds.get(12));
		TextView tv_name_right = (TextView) ViewFinder.findView(chatRow, viewIds.get(13));
		TextView tv_content_right = (TextView) ViewFinder.findView(chatRow, viewIds.get(14));
		View sendingProgress_right = ViewFinder.findView(chatRow, viewIds.get(15));
		TextView tv_percent_right = (TextView) ViewFinder.findView(chatRow, viewIds.get(16));
		View sendAudio_right = ViewFinder.findView(chatRow, viewIds.get(17));
		ImageView sendPhoto_right = (ImageView) ViewFinder.findView(chatRow, viewIds.get(18));
		View leftLayout = ViewFinder.findView(chatRow, viewIds.get(20));
		View rightLayout = ViewFinder.findView(chatRow, viewIds.get(21));
		tvSystem.setVisibility(View.GONE);
		msgTime.setVisibility(View.GONE);
		// System messages show only the system text and hide both chat halves; no send state or
		// avatar is bound.
		if (message.type == ChatMessage.MessageType.System)
		{
			leftLayout.setVisibility(View.GONE);
			rightLayout.setVisibility(View.GONE);
			tvSystem.setText(message.content);
			tvSystem.setVisibility(View.VISIBLE);
			return;
		}
		int sendState = message.sendState;
		TextView tv_name;
		ImageView ivAvatar;
		// Received messages use the left half and sent ones the right; the chosen name and avatar
		// views are kept for the steps below.
		if (message.fromRemote)
		{
			leftLayout.setVisibility(View.VISIBLE);
			rightLayout.setVisibility(View.GONE);
			tv_name = tv_name_left;
			ivAvatar = ivAvatarLeft;
			bindSendState(position, tv_content_left, sendingProgress_left, sendPhoto_left, tv_percent_left, sendAudio_left, iv_resend_left, message, sendState, chatRow);
		} else
		{
			leftLayout.setVisibility(View.GONE);
			rightLayout.setVisibility(View.VISIBLE);
			tv_name = tv_name_right;
			ivAvatar = ivAvatarRight;
			bindSendState(position, tv_content_right, sendingProgress_right, sendPhoto_right, tv_percent_right, sendAudio_right, iv_resend_right, message, sendState, chatRow);
		}
		// Both name views are toggled together, but only the visible half's view receives the
		// sender id.
		if (showSenderName)
		{	
			tv_name_left.setVisibility(View.VISIBLE);
			tv_name_right.setVisibility(View.VISIBLE);
			tv_name.setText(message.senderId);
		} else
		{
			tv_name_left.setVisibility(View.GONE);
			tv_name_right.setVisibility(View.GONE);
		}
		if (showAvatar)
		{
			ivAvatar.setVisibility(View.VISIBLE);
			// Only a RoundedImageView gets a corner radius, a photo file id and the avatar click
			// listener; any other avatar view is just shown.
			if (ivAvatar instanceof RoundedImageView)
			{
				RoundedImageView image = (RoundedImageView)ivAvatar;
				image.setCornerRadius(avatarCornerRadius);
				// Received: the sender's main photo from UserInfoManager. Sent: the current
				// session's own photo.
				if (message.fromRemote)
				 image.setFileID(UserInfoManager.getInstance().getUserInfo(message.getSenderUid()).getMainPhotoFileId());
				else
				 image.setFileID(SessionManager.getInstance().getMainPhotoFileId());
				setAvatarClick(image, message);
				
			}
		} else
			ivAvatar.setVisibility(View.GONE);
	}

	private void setAvatarClick(RoundedImageView image, final ChatMessage message)
	{
		image.setOnClickListener(new AvatarClickListener(this, message));
	}

 

	/**
	 * Fills the content area of one half of the row. It first clears the tags, listeners and
	 * visibility left on the recycled views. It then shows the resend button for sendState -1, or
	 * the read indicator for an own message with sendState 1. Finally it lays out text, audio or
	 * photo content by type.
	 */
	private void bindSendState(int position, TextView textView, View sendingProgress, ImageView sendPhoto, TextView tv_percent, View sendAudio, ImageView iv_resend, ChatMessage message, int sendState, View chatRow)
	{
		final String content = message.content;
		textView.setOnTouchListener(null);
		textView.setTag(null);
		textView.setVisibility(View.GONE);
		textView.setOnClickListener(null);
		sendingProgress.setVisibility(View.GONE);
		sendPhoto.setTag(null);
		sendPhoto.setVisibility(View.GONE);
		tv_percent.setVisibility(View.GONE);
		iv_resend.setTag(null);
		iv_resend.setVisibility(View.INVISIBLE);
		iv_resend.setOnClickListener(null);
		// The read-state view comes from viewIds index 19 and starts hidden for every message.
		View readStateView = ViewFinder.findView(chatRow, viewIds.get(19));
		readStateView.setVisibility(View.INVISIBLE);
		if (sendState == -1)
		{
			// sending failed: offer a resend button
			iv_resend.setVisibility(View.VISIBLE);
			// The tag carries the row position with the button.
			iv_resend.setTag(position);
			iv_resend.setImageResource(ResourceUtil.getResId(context, "drawable", "im_btn_style_resend"));
			iv_resend.setOnClickListener(new DeleteClickListener(this, message));
			readStateView.setVisibility(View.INVISIBLE);
		} else
		if (sendState == 1)
		{
			if(!message.fromRemote)
			readStateView.setVisibility(View.VISIBLE);
		}
		View contentView;
		View contentAudio;
		ChatMessage.MessageType type;
		if (message.fromRemote)
		{
			// The clickable content area and the audio icon are looked up by resource name, not
			// through viewIds.
			contentView = ViewFinder.findView(chatRow, ResourceUtil.getResId(context, "id", "left_content_p"));
			contentAudio = ViewFinder.findView(chatRow, ResourceUtil.getResId(context, "id", "chatting_item_left_audio"));
		} else
		{
			contentView = ViewFinder.findView(chatRow, ResourceUtil.getResId(context, "id", "right_content_p"));
			contentAudio = ViewFinder.findView(chatRow, ResourceUtil.getResId(context, "id", "chatting_item_right_audio"));
		}
		contentView.setOnClickListener(null);
		contentAudio.setVisibility(View.GONE);
		type = message.type;
		switch (type)
		{
		case Text:
			if (content != null)
			{
				emoticonHelper.setEmoticonText(textView, content);
				textView.setVisibility(View.VISIBLE);
				// Clears any drawables an earlier binding of this recycled view may have set.
				textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				textView.setOnTouchListener(touchListener);
			} else
			{
				// A text message with null content still shows an empty bubble.
				textView.setText("");
				textView.setVisibility(View.VISIBLE);
			}
			break;
		case Audio:
			long duration = message.getAudioDuration();
			textView.setVisibility(View.VISIBLE);
			textView.setText("");
			// The duration followed by a double quote; for example 12 gives 12".
			textView.setText((new StringBuilder()).append(duration).append("\"").toString());
			contentAudio.setVisibility(View.VISIBLE);
			final AnimationDrawable animation = (AnimationDrawable)contentAudio.getBackground();
			// The animation restarts only on the row the adapter records as playing. On any other
			// recycled row a running animation is stopped and rewound to frame 0.
			if (-1 != playingPosition && position == playingPosition)
				animation.start();
			else
			if (animation.isRunning())
			{
				animation.stop();
				animation.selectDrawable(0);
			}
			// One listener covers both the bubble and the duration text, so a click on either
			// toggles playback.
			final AudioClickListener listener = new AudioClickListener(this, position, animation, message);
			contentView.setOnClickListener(listener);
			textView.setOnClickListener(listener);
			break;
		case Photo:

			// These locals shadow the base class's photo size fields, which is why the placeholder
			// branch reads ChatAdapterBase.photoWidth and this.photoHeight.
			int photoWidth = 0;
			int photoHeight = 0;
			final PhotoFile photo = PhotoFileCache.getInstance().getPhotoFile(message.getFileKey());

			sendingProgress.setVisibility(View.VISIBLE);
			sendPhoto.setVisibility(View.VISIBLE);

			// A null bitmap means the photo is not loaded yet. The row is recorded in positionById
			// under the message's channel key, and a placeholder is drawn.
			if (photo.getBitmap() == null)
			{
				// not loaded yet: show a placeholder and remember the row
				positionById.put(message.getChannelKey(), position);
				// The placeholder takes the base class's default photo size.
				RelativeLayout.LayoutParams photoLP = (RelativeLayout.LayoutParams)sendPhoto.getLayoutParams();
				photoLP.width = ChatAdapterBase.photoWidth;
				photoLP.height = this.photoHeight;
				sendPhoto.setLayoutParams(photoLP);
				sendPhoto.setImageResource(ResourceUtil.getResId(context, "drawable", "im_imsdk_default"));

			} else
			{
				RelativeLayout.LayoutParams photoLP = (RelativeLayout.LayoutParams)sendPhoto.getLayoutParams();
				int width = photo.getWidth();
				int height = photo.getHeight();
				// computeScale comes from the base class. For example, an 800 by 600 photo with a
				// scale of 0.25 is laid out at 200 by 150, and the cache is asked for a bitmap of
				// that size.
				float scale = computeScale(width, height);
				
				photoWidth = (int)(width * scale);
				photoHeight = (int)(height * scale);
				
				photoLP.width = photoWidth;
				photoLP.height = photoHeight;
				sendPhoto.setLayoutParams(photoLP);

				Bitmap bitmap = PhotoFileCache.getInstance().getScaledPhotoFile(message.getFileKey(), photoWidth, photoHeight).getBitmap();

				sendPhoto.setImageBitmap(bitmap);
			

				// Progress is fixed at 100.
				updateSendProgress(position, tv_percent, 100, sendAudio, iv_resend, sendState, readStateView);
				
				
			}

			// The listener holds the PhotoFile, so a photo that loads after binding can be opened
			// without rebinding the row.
			sendPhoto.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View clicked)
				{
					// Clicks do nothing until the full bitmap exists.
					if (photo.getBitmap() == null)
						return;
					else
					{
						// show the full photo in a full-screen popup
						DisplayMetrics dm = new DisplayMetrics();

						WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						wm.getDefaultDisplay().getMetrics(dm);
						// The popup and its view are created once at full screen size and reused
						// for later clicks.
						if (popupWindow == null || popupView == null)
						{
							popupView = inflater.inflate(viewIds.get(32), null);
							popupWindow = new PopupWindow(popupView, dm.widthPixels, dm.heightPixels);
						}

						popupWindow.setFocusable(true);
						popupWindow.setOutsideTouchable(true);
						// A background drawable is set so that, together with setOutsideTouchable,
						// a touch outside the popup can dismiss it.
						popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, android.graphics.Bitmap.Config.ALPHA_8)));
						IMChatImageView imageView = (IMChatImageView)ViewFinder.findView(popupView, ResourceUtil.getResId(context, "id", "imimg_image"));
						imageView.setImageBitmap(photo.getBitmap());
						// Anchored on chatView, which only the constructor sets.
						popupWindow.showAtLocation(chatView, Gravity.CENTER, 0, 0);
						return;
					}
				}
			});

			break;
		default:
			// Any other message type is logged, and its row keeps the cleared content.
			EmoticonTextHelper.logError();
		}
		
	}

	/**
	 * Shows the percent text and the sendAudio view for status 1, switches to the resend button
	 * for -1, and hides progress for 0; other values leave the views as they are. It is reached
	 * only for photos whose bitmap is loaded, with a progress of 100, so status 1 shows "100%".
	 */
	private void updateSendProgress(int position, TextView tv_percent, int sendProgress, View sendAudio, ImageView iv_resend, int sendStatus, View readStateView)
	{
		if (sendStatus == 1)
		{
			tv_percent.setVisibility(View.VISIBLE);
			sendAudio.setVisibility(View.VISIBLE);
			tv_percent.setText((new StringBuilder()).append(sendProgress).append("%").toString());
		} else
		if (sendStatus == -1)
		{
			tv_percent.setVisibility(View.GONE);
			sendAudio.setVisibility(View.GONE);
			iv_resend.setVisibility(View.VISIBLE);
			// No click listener is attached here; the one set in bindSendState for sendState -1
			// stays on the same button.
			iv_resend.setTag(position);
			iv_resend.setImageResource(ResourceUtil.getResId(context, "drawable", "im_btn_style_resend"));
			readStateView.setVisibility(View.INVISIBLE);
		} else
		if (sendStatus == 0)
		{
			tv_percent.setVisibility(View.GONE);
			sendAudio.setVisibility(View.GONE);
		}
	}


/**
 * The conversation being shown; null until a valid target id resolves to a conversation.
 */
private Conversation messageStore;
/**
 * The observer of each row that observes the message it shows.
 */
private final HashMap<View, Observer> rowObservers = new HashMap<View, Observer>();
/**
 * Package-private so that the click listeners can read it; DeleteClickListener looks the
 * conversation up again by this id.
 */
String targetId;
}
