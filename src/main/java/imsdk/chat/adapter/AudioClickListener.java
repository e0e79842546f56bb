/*
 * Toggles voice-message playback for one chat row and keeps the adapter's shared playingPosition
 * and playingDrawable in step with it, so only one row animates at a time. A click on the row
 * already playing stops the player and resets the position to -1. A click on any other row claims
 * the shared state, stops the previous row's animation and starts playback; its completion
 * callback clears the state again.
 */
package imsdk.chat.adapter;

import imcore.client.data.AudioPlayer;

import app.im.user.chat.ChatMessage;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

final class AudioClickListener
  implements View.OnClickListener
{
  private final ChatMessage message;
  private final AnimationDrawable drawable;
  private final int position;
  private MessageListAdapter adapter;

  AudioClickListener(MessageListAdapter adapter, int position, AnimationDrawable drawable, ChatMessage message)
  {
    this.adapter = adapter;
    this.position = position;
    this.drawable = drawable;
    this.message = message;
  }

  public final void onClick(View view)
  {
    // a second click on the playing row stops playback
    if (position == adapter.playingPosition)
    {
        AudioPlayer.getInstance().stop();
        if ((drawable != null) && (drawable.isRunning()))
        {
          drawable.stop();
          drawable.selectDrawable(0);
          // Cleared only when this row's animation was still running.
          adapter.playingDrawable = null;
        }
        adapter.playingPosition = -1;
        return;
    }
        adapter.playingPosition = position;
        drawable.start();
        // The previous row's animation is rewound to frame 0 so that its view shows the idle icon
        // again.
        if ((adapter.playingDrawable != null) && (adapter.playingDrawable.isRunning()))
        {
          adapter.playingDrawable.stop();
          adapter.playingDrawable.selectDrawable(0);
        }
        adapter.playingDrawable = drawable;
        AudioPlayer.getInstance().play(message, new MediaPlayer.OnCompletionListener()
        {
          public final void onCompletion(MediaPlayer player)
          {
            drawable.stop();
            drawable.selectDrawable(0);
            adapter.playingDrawable = null;
            adapter.playingPosition = -1;
          }
        });
  }
}
