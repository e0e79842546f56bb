package imcore.client.common.util;

import app.emoticon.EmoticonTextHelper;

import android.view.View;

public final class ViewFinder
{
	/**
	 * The view with the given id under parent, or null (logged) when parent is null or holds no
	 * such view.
	 */
	public static View findView(View parent, int id)
	{
		View view = parent == null ? null : parent.findViewById(id);
		if (view == null)
			EmoticonTextHelper.logError();
		return view;
	}
}
