package app.im.file.photo;

import am.sdk.im.app.util.AppUtils;
import app.emoticon.EmoticonTextHelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * A photo of the file store, kept in a file of its own under the app's files dir once it has been
 * fetched; before that its bitmap and buffer are null.
 */
public class PhotoFile
{
	protected final String fileId;
	protected final File file;
	private Bitmap bitmap;

	PhotoFile(String fileId, File file)
	{
		this.fileId = fileId;
		this.file = file;
	}

	public final String getLocalFullPath()
	{
		return file.getPath();
	}

	/**
	 * The photo's bytes as they are stored, or null when it is not fetched.
	 */
	public final synchronized byte[] getBuffer()
	{
		if (!prepare())
		{
			return null;
		}

		return AppUtils.readFile(file);
	}

	/**
	 * The decoded photo, or null when it is not fetched or does not decode.
	 */
	public final synchronized Bitmap getBitmap()
	{
		if (bitmap == null && prepare())
		{
			bitmap = BitmapFactory.decodeFile(file.getPath());

			if (bitmap == null)
			{
				EmoticonTextHelper.logError();
			}
		}

		return bitmap;
	}

	public final int getWidth()
	{
		Bitmap photo = getBitmap();

		return photo == null ? 0 : photo.getWidth();
	}

	public final int getHeight()
	{
		Bitmap photo = getBitmap();

		return photo == null ? 0 : photo.getHeight();
	}

	/**
	 * Whether the file is there.
	 */
	protected boolean prepare()
	{
		return file.isFile();
	}

	/**
	 * Writes the photo's bytes in place of the stored ones.
	 */
	final synchronized boolean write(byte[] data)
	{
		if (data == null || data.length == 0)
		{
			EmoticonTextHelper.logError();
			return false;
		}

		File temp = new File(file.getPath() + ".tmp");

		if (!AppUtils.writeFile(temp, data) || !temp.renameTo(file))
		{
			temp.delete();
			EmoticonTextHelper.logError();
			return false;
		}

		bitmap = null;
		return true;
	}
}
