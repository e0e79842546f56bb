package app.im.action.photo;

import app.emoticon.EmoticonTextHelper;
import app.im.file.photo.PhotoFileCache;
import app.im.file.photo.ScaledPhotoFile;

/**
 * Fetches a user's main photo like FileUploadRequest, and gives it drawn to width x height (kept
 * in PhotoFileCache too). Progress goes to onProgressListener as a fraction of 1.
 */
public final class ResizedUploadRequest extends FileUploadRequest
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
	protected boolean takePhoto(String fileId)
	{
		ScaledPhotoFile photo = PhotoFileCache.getInstance().getScaledPhotoFile(fileId, width, height);

		if (photo == null)
		{
			return false;
		}

		bitmap = photo.getBitmap();
		buffer = photo.getBuffer();
		return bitmap != null && buffer != null;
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
