package am.ui.emoticon.cache;

import am.sdk.im.app.util.AppUtils;
import app.emoticon.EmoticonTextHelper;
import imsdk.android.R;

import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The folder of the emoticon GIFs. They ship as raw resources and are copied under the app's
 * files dir on first use.
 */
public final class ImageDirectory
{
	/**
	 * The emoticon keys without braces; entry i is the file of RAW[i].
	 */
	static final String[] NAMES = {"smile", "sad", "wink", "angry"};
	private static final int[] RAW = {R.raw.emoticon_smile, R.raw.emoticon_sad,
			R.raw.emoticon_wink, R.raw.emoticon_angry};

	private ImageDirectory()
	{
	}

	static String fileName(int i)
	{
		return "emoticon_" + NAMES[i] + ".gif";
	}

	public static synchronized File getDirectory()
	{
		File dir = new File(AppUtils.getBaseDir(), "emoticons");
		if (!dir.isDirectory() && !dir.mkdirs())
			EmoticonTextHelper.logError();
		Resources res = AppUtils.getContext().getResources();
		for (int i = 0; i < RAW.length; i++)
		{
			File f = new File(dir, fileName(i));
			if (!f.exists())
				copy(res, RAW[i], f);
		}
		return dir;
	}

	/**
	 * Writes to a temporary file first, so an interrupted copy leaves no partial GIF behind.
	 */
	private static void copy(Resources res, int id, File to)
	{
		File tmp = new File(to.getPath() + ".tmp");
		try
		{
			InputStream in = res.openRawResource(id);
			try
			{
				OutputStream out = new FileOutputStream(tmp);
				try
				{
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
			if (!tmp.renameTo(to))
				EmoticonTextHelper.logError();
		}
		catch (IOException | Resources.NotFoundException e)
		{
			EmoticonTextHelper.logError();
		}
	}
}
