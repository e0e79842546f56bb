package app.im.file.photo;

import am.sdk.im.app.util.AppUtils;
import app.emoticon.EmoticonTextHelper;
import app.im.user.InputValidator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The photos of the file store this app has, by file id: one file each under the app's files dir
 * ("IPF"), and one for each size a photo was scaled to ("IPFS").
 */
public final class PhotoFileCache
{
	private final HashMap<String, PhotoFile> photos = new HashMap<String, PhotoFile>();
	private final HashMap<String, ScaledPhotoFile> scaledPhotos = new HashMap<String, ScaledPhotoFile>();

	private static volatile PhotoFileCache instance;

	private PhotoFileCache()
	{
	}

	public static PhotoFileCache getInstance()
	{
		if (instance == null)
		{
			synchronized (PhotoFileCache.class)
			{
				if (instance == null)
				{
					instance = new PhotoFileCache();
				}
			}
		}

		return instance;
	}

	/**
	 * The photo of fileId (its bitmap and buffer are null until it is fetched); null for an
	 * invalid id, or before the SDK is initialized.
	 */
	public synchronized PhotoFile getPhotoFile(String fileId)
	{
		if (!InputValidator.isValidFileId(fileId) || !AppUtils.isReady())
		{
			EmoticonTextHelper.logError();
			return null;
		}

		PhotoFile photo = photos.get(fileId);

		if (photo == null)
		{
			photo = new PhotoFile(fileId, new File(getDirectory(), getFileName(fileId)));
			photos.put(fileId, photo);
		}

		return photo;
	}

	/**
	 * The photo of fileId drawn to width x height; null for an invalid id or size.
	 */
	public synchronized ScaledPhotoFile getScaledPhotoFile(String fileId, int width, int height)
	{
		if (width <= 0 || height <= 0)
		{
			EmoticonTextHelper.logError();
			return null;
		}

		PhotoFile source = getPhotoFile(fileId);

		if (source == null)
		{
			return null;
		}

		String name = getFileName(fileId) + "_" + width + "x" + height;
		ScaledPhotoFile photo = scaledPhotos.get(name);

		if (photo == null)
		{
			photo = new ScaledPhotoFile(source, new File(new File(AppUtils.getBaseDir(), "IPFS"), name), width, height);
			scaledPhotos.put(name, photo);
		}

		return photo;
	}

	/**
	 * Keeps the fetched bytes of fileId; null when they could not be stored.
	 */
	public PhotoFile savePhotoFile(String fileId, byte[] data)
	{
		PhotoFile photo = getPhotoFile(fileId);

		if (photo == null || !photo.write(data))
		{
			EmoticonTextHelper.logError();
			return null;
		}

		return photo;
	}

	private static File getDirectory()
	{
		return new File(AppUtils.getBaseDir(), "IPF");
	}

	/**
	 * The id itself when it is a plain name, else its UTF-8 bytes in hex.
	 */
	private static String getFileName(String fileId)
	{
		if (fileId.matches("[A-Za-z0-9_-]+"))
		{
			return fileId;
		}

		StringBuilder name = new StringBuilder("~");

		for (byte b : fileId.getBytes(StandardCharsets.UTF_8))
		{
			name.append(String.format("%02x", b & 0xFF));
		}

		return name.toString();
	}
}
