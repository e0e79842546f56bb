package imcore.client.ui.callback.chat;

import android.view.View;

/**
 * Told when a chat row's avatar is clicked.
 */
public interface ChatViewListener
{
	/**
	 * @param customUserId the custom user id of the message's sender
	 */
	void onClick(View view, String customUserId);
}
