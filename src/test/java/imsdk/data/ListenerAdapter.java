/*
 * Gives every IMMyselfListener callback an empty body. A test subclasses it and overrides only the
 * callback it records, as AccountTest does with onActionSuccess and TextTest with onActionFailure,
 * and every other event is dropped.
 */
package imsdk.data;

import android.graphics.Bitmap;

/**
 * An IMMyselfListener that ignores everything; tests override what they watch.
 */
public class ListenerAdapter implements IMMyself.IMMyselfListener
{
	public void onActionSuccess(String functionName, long timestamp) {}
	public void onActionFailure(String functionName, String errorMessage, long timestamp) {}
	public void onDisconnected(boolean isAutoLogining) {}
	public void onReconnected() {}
	public void onReceiveText(String senderCustomUserID, String text, long timestamp) {}
	public void onReceiveSystemText(String text, long timestamp) {}
	public void onReceiveBitmapMessage(String pSenderCustomID, String pReceiverCustomID, long pTimestamp) {}
	public void onReceiveBitmapProgress(double pProgress, String pSenderCustomID, String pReceiverCustomID, long pTimestamp) {}
	public void onReceiveBitmap(Bitmap pBitmap, String pSenderCustomID, String pReceiverCustomID, long pTimestamp) {}
}
