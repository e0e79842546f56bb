/*
 * Forwards a click on a message avatar to the adapter's itemClickListener with the message's
 * senderId; nothing happens when no listener is set.
 */
package imsdk.chat.adapter;

import app.im.user.chat.ChatMessage;

import android.view.View;

final class AvatarClickListener
  implements View.OnClickListener
{
  private final ChatMessage message;
  private MessageListAdapter adapter;

  AvatarClickListener(MessageListAdapter adapter, ChatMessage message)
  {
	this.adapter = adapter;
    this.message = message;
  }

  public final void onClick(View view)
  {
    if (adapter.itemClickListener != null){
      adapter.itemClickListener.onClick(view, this.message.senderId);
    	
    }
    }
}
