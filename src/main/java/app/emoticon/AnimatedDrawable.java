package app.emoticon;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * An animation shown in a TextView's text: the view does not act as the callback of a span's
 * drawable, so frame changes are timed on the main looper and redraw the view.
 */
public class AnimatedDrawable extends AnimationDrawable
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	// Drawable keeps its callback only weakly, so this reference keeps it alive.
	private final Callback viewCallback;

	public AnimatedDrawable(final View view)
	{
		viewCallback = new Callback()
		{
			public void invalidateDrawable(Drawable who)
			{
				view.postInvalidate();
			}

			public void scheduleDrawable(Drawable who, Runnable what, long when)
			{
				handler.postAtTime(what, who, when);
			}

			public void unscheduleDrawable(Drawable who, Runnable what)
			{
				handler.removeCallbacks(what, who);
			}
		};
		setCallback(viewCallback);
	}
}
