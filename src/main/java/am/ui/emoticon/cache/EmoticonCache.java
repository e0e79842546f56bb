package am.ui.emoticon.cache;

import app.emoticon.EmoticonTextHelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;

/**
 * The emoticons that ship with the SDK, and the bitmaps already decoded from them.
 */
public final class EmoticonCache
{
	private static final HashMap<String, String> emoticons = new HashMap<String, String>();

	/**
	 * First frames by file name.
	 */
	public static final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	/**
	 * The size of every emoticon span, taken from the first image loaded; 0 until then.
	 */
	public static int width;
	public static int height;

	private EmoticonCache()
	{
	}

	/**
	 * @return "{key}" to the name of its file in ImageDirectory.getDirectory()
	 */
	public static synchronized HashMap<String, String> getEmoticons()
	{
		if (emoticons.isEmpty())
		{
			for (int i = 0; i < ImageDirectory.NAMES.length; i++)
				emoticons.put("{" + ImageDirectory.NAMES[i] + "}", ImageDirectory.fileName(i));
		}
		return emoticons;
	}

	/**
	 * Decodes a file from ImageDirectory.getDirectory() with BitmapFactory.
	 * 
	 * @return null when the file cannot be decoded
	 */
	public static Bitmap loadBitmap(String key)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(new File(ImageDirectory.getDirectory(), key).getPath());
		if (bitmap == null)
			EmoticonTextHelper.logError();
		return bitmap;
	}
}
