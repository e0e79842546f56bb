package imcore.client.common.util;

import app.emoticon.EmoticonTextHelper;

import android.content.Context;

public final class ResourceUtil
{
	/**
	 * The id of the resource of the given type ("id", "layout", "drawable") and name in the app's
	 * package, or 0 (logged) when there is none.
	 */
	public static int getResId(Context context, String type, String name)
	{
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		if (id == 0)
			EmoticonTextHelper.logError();
		return id;
	}
}
