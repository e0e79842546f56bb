package imsdk.chat.adapter;

import app.emoticon.EmoticonTextHelper;

import imcore.client.common.util.ResourceUtil;
import imcore.client.ui.callback.chat.ChatViewListener;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import imsdk.views.IMChatView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * State shared by the chat list adapters. The row views are looked up through viewIds, which the
 * SDK builds from its own resource names.
 */
public abstract class ChatAdapterBase extends BaseAdapter
{
	/**
	 * Resource names behind viewIds, by index: 0 the row layout, 1 to 21 the row's views, 32 the
	 * photo popup layout. Indices 22 to 31 are not read and stay 0.
	 */
	private static final String[][] VIEW_NAMES = {
		{"layout", "im_chat_row"},
		{"id", "im_msg_time"},
		{"id", "im_tv_system"},
		{"id", "im_iv_avatar_left"},
		{"id", "im_iv_resend_left"},
		{"id", "im_tv_name_left"},
		{"id", "im_tv_content_left"},
		{"id", "im_progress_left"},
		{"id", "im_tv_percent_left"},
		{"id", "im_send_audio_left"},
		{"id", "im_iv_photo_left"},
		{"id", "im_iv_avatar_right"},
		{"id", "im_iv_resend_right"},
		{"id", "im_tv_name_right"},
		{"id", "im_tv_content_right"},
		{"id", "im_progress_right"},
		{"id", "im_tv_percent_right"},
		{"id", "im_send_audio_right"},
		{"id", "im_iv_photo_right"},
		{"id", "im_read_state"},
		{"id", "im_layout_left"},
		{"id", "im_layout_right"},
		null, null, null, null, null, null, null, null, null, null,
		{"layout", "im_photo_popup"}};

	/** Largest photo size in a row, in pixels; also the size of the placeholder. */
	protected static int photoWidth;
	protected int photoHeight;

	protected Context context;
	protected LayoutInflater inflater;
	protected ArrayList<Integer> viewIds = new ArrayList<Integer>();
	protected IMChatView chatView;
	protected boolean showSenderName;
	protected boolean showAvatar;
	protected int avatarCornerRadius;
	protected EmoticonTextHelper emoticonHelper;
	/** The SDK sets no touch handling; null clears what a recycled row had. */
	protected View.OnTouchListener touchListener;
	protected ChatViewListener itemClickListener;
	/** The row whose audio plays, -1 for none. */
	protected int playingPosition = -1;
	protected AnimationDrawable playingDrawable;
	/** Row of each photo message whose photo was not loaded yet, by the message's channel key. */
	protected HashMap positionById = new HashMap();
	protected PopupWindow popupWindow;
	protected View popupView;

	/**
	 * emoticons is not kept: the text goes through helper.setEmoticonText, which has its own set.
	 */
	protected ChatAdapterBase(Context context, EmoticonTextHelper helper, ArrayList emoticons, boolean showName, boolean showAvatar, int radius, ChatViewListener listener)
	{
		if (context == null)
		{
			EmoticonTextHelper.logError();
			return;
		}
		this.context = context;
		inflater = LayoutInflater.from(context);
		emoticonHelper = helper;
		showSenderName = showName;
		this.showAvatar = showAvatar;
		avatarCornerRadius = radius;
		itemClickListener = listener;
		for (int i = 0; i < VIEW_NAMES.length; i++)
		{
			if (VIEW_NAMES[i] == null)
				viewIds.add(0);
			else
				viewIds.add(ResourceUtil.getResId(context, VIEW_NAMES[i][0], VIEW_NAMES[i][1]));
		}
		photoWidth = (int)(120 * context.getResources().getDisplayMetrics().density);
		photoHeight = photoWidth;
	}

	/**
	 * The scale that fits w x h into photoWidth x photoHeight, never above 1. Sizes of 0 or less
	 * give 0.
	 */
	protected final float computeScale(int w, int h)
	{
		if (w <= 0 || h <= 0)
		{
			EmoticonTextHelper.logError();
			return 0;
		}
		return Math.min(1f, Math.min((float)photoWidth / w, (float)photoHeight / h));
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
