package am.sdk.im.app.util;

import app.emoticon.EmoticonTextHelper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The SDK's hold on its host app: the application context, the main-looper handler that every
 * callback runs on, and tasks scheduled on it in seconds.
 */
public final class AppUtils
{
	private static Context context;
	private static Handler handler;

	public static void setContext(Context newContext)
	{
		context = newContext.getApplicationContext() != null ? newContext.getApplicationContext() : newContext;
	}

	public static Context getContext()
	{
		return context;
	}

	public static synchronized Handler getHandler()
	{
		if (handler == null)
		{
			handler = new Handler(Looper.getMainLooper());
		}

		return handler;
	}

	public static boolean isReady()
	{
		return context != null;
	}

	public static boolean isDebug()
	{
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void scheduleTask(long seconds, Runnable task)
	{
		getHandler().postDelayed(task, seconds * 1000);
	}

	public static void cancelTask(Runnable task)
	{
		getHandler().removeCallbacks(task);
	}

	/**
	 * Something the SDK shows changed; in a debug build the change is written to the log.
	 */
	public static void notifyChanged()
	{
		EmoticonTextHelper.logConditional(isDebug(), "changed");
	}

	public static void trace()
	{
		if (isDebug())
		{
			EmoticonTextHelper.logCaller();
		}
	}

	public static void checkState()
	{
		if (context == null)
		{
			throw new IllegalStateException("IMSDK is not initialized: call IMMyself.init first");
		}
	}

	/**
	 * The host app's settings: the meta-data of its manifest, empty when it has none.
	 */
	public static Bundle getSettings()
	{
		Bundle settings = null;

		try
		{
			settings = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			EmoticonTextHelper.logError();
		}

		return settings == null ? new Bundle() : settings;
	}

	public static File getBaseDir()
	{
		return context.getFilesDir();
	}

	/**
	 * A file's bytes, or null when it can't be read.
	 */
	public static byte[] readFile(File file)
	{
		try
		{
			FileInputStream in = new FileInputStream(file);

			try
			{
				return in.readAllBytes();
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			EmoticonTextHelper.logError();
			return null;
		}
	}

	/**
	 * Writes data to file, making its folder; false when it can't.
	 */
	public static boolean writeFile(File file, byte[] data)
	{
		try
		{
			file.getParentFile().mkdirs();

			FileOutputStream out = new FileOutputStream(file);

			try
			{
				out.write(data);
				return true;
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			EmoticonTextHelper.logError();
			return false;
		}
	}
}
