package imcore.client.data;

import app.emoticon.EmoticonTextHelper;
import app.im.user.chat.ChatMessage;

import android.media.MediaPlayer;

/**
 * Plays one audio message at a time from its local file.
 */
public final class AudioPlayer
{
	private static final AudioPlayer instance = new AudioPlayer();

	private MediaPlayer player;

	public static AudioPlayer getInstance()
	{
		return instance;
	}

	/**
	 * Stops what plays, then plays the message's audio. The listener runs when it ends, and also
	 * at once when it cannot be played, so a caller's playing state is always cleared.
	 */
	public void play(ChatMessage message, final MediaPlayer.OnCompletionListener listener)
	{
		stop();
		final MediaPlayer mediaPlayer = new MediaPlayer();
		player = mediaPlayer;
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				if (player == mediaPlayer)
					stop();
				if (listener != null)
					listener.onCompletion(mp);
			}
		});
		try
		{
			mediaPlayer.setDataSource(message.getLocalAudioPath());
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e)
		{
			EmoticonTextHelper.logError();
			stop();
			if (listener != null)
				listener.onCompletion(mediaPlayer);
		}
	}

	public void stop()
	{
		if (player == null)
			return;
		MediaPlayer current = player;
		player = null;
		try
		{
			current.stop();
		} catch (IllegalStateException e)
		{
			// never started
		}
		current.release();
	}
}
