package app.im.action.photo;

import am.sdk.im.app.util.AppUtils;
import app.emoticon.EmoticonTextHelper;
import app.im.action.ActionRequest;
import app.im.action.ConnectionManager;
import app.im.file.FileServer;
import app.im.file.photo.PhotoFile;
import app.im.file.photo.PhotoFileCache;
import app.im.user.InputValidator;
import app.im.user.info.UserInfo;
import app.im.user.info.UserInfoManager;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a user's main photo: the server's user info gives the user's nickname and photo file id,
 * then the photo's bytes come from the file server (unless this app has them already), are kept in
 * PhotoFileCache and decoded into bitmap. Progress goes to onProgressListener in percent.
 */
public class MainPhotoRequest extends ActionRequest
{
	public String customUserId = "";
	public Bitmap bitmap;
	public byte[] buffer;

	@Override
	public int getCmdType()
	{
		return ConnectionManager.CMD_USER_INFO;
	}

	@Override
	protected void writeJson(JSONObject json) throws JSONException
	{
		json.put("cid", customUserId);
	}

	@Override
	public void send()
	{
		if (!InputValidator.isValidCustomUserId(customUserId))
		{
			EmoticonTextHelper.logError();
			failLater(InputValidator.getLastError());
			return;
		}

		super.send();
	}

	/**
	 * The answer of the IM server ends the request when it fails it or the photo is at hand; else
	 * the end of the download does.
	 */
	@Override
	public void handleResponse(JSONObject json)
	{
		if (json == null || json.optLong("uid") <= 0 || !customUserId.equals(json.optString("cid")))
		{
			EmoticonTextHelper.logError();
			fail("IM server error: no user info for " + customUserId);
			return;
		}

		UserInfo userInfo = UserInfoManager.getInstance().update(json);
		final String fileId = userInfo.getMainPhotoFileId();

		if (fileId.length() == 0)
		{
			fail("The user " + customUserId + " has no main photo");
			return;
		}

		PhotoFile photo = PhotoFileCache.getInstance().getPhotoFile(fileId);

		if (photo == null)
		{
			fail("Invalid main photo file id: " + InputValidator.getLastError());
			return;
		}

		// A file id always names the same bytes, so a photo fetched before is not fetched again.
		if (photo.getBuffer() != null)
		{
			if (!takePhoto(fileId))
			{
				fail("The main photo of " + customUserId + " does not decode");
				return;
			}

			reportProgress(1.0);
			done();
			return;
		}

		FileServer.download(fileId, timeout, new FileServer.OnDownloadListener()
		{
			public void onProgress(double fraction)
			{
				reportProgress(fraction);
			}

			public void onDownloaded(byte[] data)
			{
				if (PhotoFileCache.getInstance().savePhotoFile(fileId, data) == null)
				{
					fail("The main photo of " + customUserId + " could not be stored");
					return;
				}

				if (!takePhoto(fileId))
				{
					fail("The main photo of " + customUserId + " does not decode");
					return;
				}

				done();
			}

			public void onFailed(String reason)
			{
				fail(reason);
			}
		});
	}

	/**
	 * The kept photo that the request gives.
	 */
	protected PhotoFile getKeptPhoto(String fileId)
	{
		return PhotoFileCache.getInstance().getPhotoFile(fileId);
	}

	/**
	 * Fills bitmap and buffer from the kept photo; false when it does not decode.
	 */
	private boolean takePhoto(String fileId)
	{
		PhotoFile photo = getKeptPhoto(fileId);

		if (photo == null)
		{
			return false;
		}

		bitmap = photo.getBitmap();
		buffer = photo.getBuffer();
		return bitmap != null && buffer != null;
	}

	protected void reportProgress(double fraction)
	{
		if (onProgressListener != null)
		{
			onProgressListener.onProgress(fraction * 100.0);
		}
	}

	protected final void failLater(final String reason)
	{
		AppUtils.getHandler().post(new Runnable()
		{
			public void run()
			{
				fail(reason);
			}
		});
	}
}
