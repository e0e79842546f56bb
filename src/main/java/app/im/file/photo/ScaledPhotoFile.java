package app.im.file.photo;

import app.emoticon.EmoticonTextHelper;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * A photo drawn to a given width and height, made from the fetched photo the first time it is
 * asked for and kept in a file of its own.
 */
public final class ScaledPhotoFile extends PhotoFile
{
	private final PhotoFile source;
	private final int width;
	private final int height;

	ScaledPhotoFile(PhotoFile source, File file, int width, int height)
	{
		super(source.fileId, file);
		this.source = source;
		this.width = width;
		this.height = height;
	}

	@Override
	protected boolean prepare()
	{
		if (file.isFile())
		{
			return true;
		}

		Bitmap original = source.getBitmap();

		if (original == null)
		{
			return false;
		}

		Bitmap scaled = Bitmap.createScaledBitmap(original, width, height, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		if (!scaled.compress(original.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out))
		{
			EmoticonTextHelper.logError();
			return false;
		}

		return write(out.toByteArray());
	}
}
