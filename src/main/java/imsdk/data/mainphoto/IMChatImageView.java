package imsdk.data.mainphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a full photo in the chat's photo popup.
 */
public class IMChatImageView extends ImageView
{
	public IMChatImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
