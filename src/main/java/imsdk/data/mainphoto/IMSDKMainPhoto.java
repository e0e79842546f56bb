package imsdk.data.mainphoto;

import android.graphics.Bitmap;

/**
 * 用户主头像
 */
public final class IMSDKMainPhoto
{
	/**
	 * 获取头像的回调
	 */
	public interface OnBitmapRequestProgressListener
	{
		/**
		 * 获取成功
		 * @param bitmap 头像
		 * @param buffer 头像的文件数据
		 */
		public void onSuccess(Bitmap bitmap, byte[] buffer);

		/**
		 * 获取进度
		 * @param progress 进度
		 */
		public void onProgress(double progress);

		/**
		 * 获取失败
		 * @param error 失败的原因
		 */
		public void onFailure(String error);
	}
}
