package app.im.action.photo;

import app.emoticon.EmoticonTextHelper;
import app.im.file.photo.PhotoFile;
import app.im.file.photo.PhotoFileCache;

/**
 * Fetches a user's main photo like MainPhotoRequest, and gives it drawn to width x height (kept
 * in PhotoFileCache too). Progress goes to onProgressListener as a fraction of 1.
 */
public final class ResizedMainPhotoRequest extends MainPhotoRequest
{
	public int width;
	public int height;

	@Override
	public void send()
	{
		if (width <= 0 || height <= 0)
		{
			EmoticonTextHelper.logError();
			failLater("width and height must be greater than 0");
			return;
		}

		super.send();
	}

	@Override
	protected PhotoFile getKeptPhoto(String fileId)
	{
		return PhotoFileCache.getInstance().getScaledPhotoFile(fileId, width, height);
	}

	@Override
	protected void reportProgress(double fraction)
	{
		if (onProgressListener != null)
		{
			onProgressListener.onProgress(fraction);
		}
	}
}
