package app.im.file;

import am.sdk.im.app.util.AppUtils;
import app.emoticon.EmoticonTextHelper;
import app.im.user.InputValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP store of files (photos, audio) that are too big for a packet: POST <address>/files
 * keeps a file and answers {"fid": its id}, GET <address>/files/<fid> gives a file's bytes. Its
 * address is the host app's setting, the meta-data IMSDK_FILE_SERVER ("host:port" or an http URL).
 */
public final class FileServer
{
	public static final String META_FILE_SERVER = "IMSDK_FILE_SERVER";

	public interface OnDownloadListener
	{
		public void onProgress(double fraction);

		public void onDownloaded(byte[] data);

		public void onFailed(String reason);
	}

	public interface OnUploadListener
	{
		public void onProgress(double fraction);

		public void onUploaded(String fileId);

		public void onFailed(String reason);
	}

	/**
	 * The server's base URL, or "" when the app sets none.
	 */
	public static String getAddress()
	{
		if (!AppUtils.isReady())
		{
			EmoticonTextHelper.logError();
			return "";
		}

		String address = AppUtils.getSettings().getString(META_FILE_SERVER, "").trim();

		if (address.length() == 0)
		{
			return "";
		}

		if (!address.contains("://"))
		{
			address = "http://" + address;
		}

		while (address.endsWith("/"))
		{
			address = address.substring(0, address.length() - 1);
		}

		return address;
	}

	/**
	 * Fetches the bytes of fileId on a thread of its own; the listener hears of it on the main
	 * thread.
	 */
	public static void download(String fileId, long timeoutSeconds, OnDownloadListener listener)
	{
		try
		{
			transfer("/files/" + URLEncoder.encode(fileId, "UTF-8"), null, timeoutSeconds, listener);
		}
		catch (IOException e)
		{
			report(listener, null, "Bad file id " + fileId);
		}
	}

	/**
	 * Puts data in the store on a thread of its own; the listener hears of its progress, and of the
	 * file id the store gives, on the main thread.
	 */
	public static void upload(byte[] data, long timeoutSeconds, final OnUploadListener listener)
	{
		transfer("/files", data, timeoutSeconds, new OnDownloadListener()
		{
			public void onProgress(double fraction)
			{
				listener.onProgress(fraction);
			}

			public void onDownloaded(byte[] answer)
			{
				String fileId = "";

				try
				{
					fileId = new JSONObject(new String(answer, "UTF-8")).optString("fid");
				}
				catch (IOException | JSONException e)
				{
					EmoticonTextHelper.logError();
				}

				if (InputValidator.isValidFileId(fileId))
				{
					listener.onUploaded(fileId);
				}
				else
				{
					listener.onFailed("File server error: no valid file id");
				}
			}

			public void onFailed(String reason)
			{
				listener.onFailed(reason);
			}
		});
	}

	/**
	 * Sends a GET of path, or a POST of upload when there is one, on a thread of its own; the
	 * progress of the upload, or of the answer's bytes, and the answer reach the listener on the
	 * main thread.
	 */
	private static void transfer(final String path, final byte[] upload, long timeoutSeconds, final OnDownloadListener listener)
	{
		final String address = getAddress();

		if (address.length() == 0)
		{
			EmoticonTextHelper.logError();
			report(listener, null, "No file server: the app sets no " + META_FILE_SERVER);
			return;
		}

		final int timeoutMillis = (int) (timeoutSeconds > 0 ? timeoutSeconds * 1000 : 10000);

		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				HttpURLConnection connection = null;

				try
				{
					connection = (HttpURLConnection) new URL(address + path).openConnection();
					connection.setConnectTimeout(timeoutMillis);
					connection.setReadTimeout(timeoutMillis);

					if (upload != null)
					{
						connection.setDoOutput(true);
						connection.setFixedLengthStreamingMode(upload.length);

						OutputStream out = connection.getOutputStream();

						try
						{
							for (int sent = 0; sent < upload.length;)
							{
								int count = Math.min(8192, upload.length - sent);

								out.write(upload, sent, count);
								sent += count;
								progress(listener, (double) sent / upload.length);
							}
						}
						finally
						{
							out.close();
						}
					}

					int status = connection.getResponseCode();

					if (status != HttpURLConnection.HTTP_OK)
					{
						report(listener, null, "File server error " + status + " for " + path);
						return;
					}

					long length = upload == null ? connection.getContentLengthLong() : 0;
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] chunk = new byte[8192];
					int lastPercent = -1;

					try
					{
						for (int count = in.read(chunk); count >= 0; count = in.read(chunk))
						{
							out.write(chunk, 0, count);

							if (length > 0)
							{
								int percent = (int) (out.size() * 100L / length);

								if (percent != lastPercent)
								{
									lastPercent = percent;
									progress(listener, percent / 100.0);
								}
							}
						}
					}
					finally
					{
						in.close();
					}

					report(listener, out.toByteArray(), null);
				}
				catch (IOException e)
				{
					report(listener, null, "Network error: " + e.getMessage());
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
			}
		}, "IMSDK-file");

		thread.setDaemon(true);
		thread.start();
	}

	private static void progress(final OnDownloadListener listener, final double fraction)
	{
		AppUtils.getHandler().post(new Runnable()
		{
			public void run()
			{
				listener.onProgress(fraction);
			}
		});
	}

	private static void report(final OnDownloadListener listener, final byte[] data, final String reason)
	{
		AppUtils.getHandler().post(new Runnable()
		{
			public void run()
			{
				if (reason != null)
				{
					listener.onFailed(reason);
				}
				else
				{
					listener.onDownloaded(data);
				}
			}
		});
	}
}
