package app.im.action;

/**
 * The listeners of an action: its end, its failure with a reason, an error reported with a
 * reason, and its progress.
 */
public final class ActionCallbacks
{
	public interface OnActionDoneListener
	{
		public void onActionDoneEnd();
	}

	public interface OnActionFailedListener
	{
		public void onActionFailed(String error);
	}

	public interface OnErrorListener
	{
		public void onError(String error);
	}

	public interface OnProgressListener
	{
		public void onProgress(double progress);
	}
}
