package app.base.core.common.util;

public final class NumberUtils
{
	/**
	 * The decimal value of text, or 0 when it is not a whole number.
	 */
	public static long parseLong(String text)
	{
		try
		{
			return Long.parseLong(text);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
