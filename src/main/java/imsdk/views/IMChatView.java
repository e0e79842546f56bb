package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view a chat shows in; the photo popup is placed over it.
 */
public class IMChatView extends View
{
	public IMChatView(Context context)
	{
		super(context);
	}

	public IMChatView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
