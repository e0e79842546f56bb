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
	public static void download(final String fileId, long timeoutSeconds, final OnDownloadListener listener)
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
					URL url = new URL(address + "/files/" + URLEncoder.encode(fileId, "UTF-8"));
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(timeoutMillis);
					connection.setReadTimeout(timeoutMillis);

					int status = connection.getResponseCode();

					if (status != HttpURLConnection.HTTP_OK)
					{
						report(listener, null, "File server error " + status + " for file " + fileId);
						return;
					}

					long length = connection.getContentLengthLong();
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
								final int percent = (int) (out.size() * 100L / length);

								if (percent != lastPercent)
								{
									lastPercent = percent;
									AppUtils.getHandler().post(new Runnable()
									{
										public void run()
										{
											listener.onProgress(percent / 100.0);
										}
									});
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
		}, "IMSDK-download");

		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Puts data in the store on a thread of its own; the listener hears of it, and of the file id
	 * the store gives, on the main thread.
	 */
	public static void upload(final byte[] data, long timeoutSeconds, final OnUploadListener listener)
	{
		final String address = getAddress();

		if (address.length() == 0)
		{
			EmoticonTextHelper.logError();
			reportUpload(listener, null, "No file server: the app sets no " + META_FILE_SERVER);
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
					connection = (HttpURLConnection) new URL(address + "/files").openConnection();
					connection.setConnectTimeout(timeoutMillis);
					connection.setReadTimeout(timeoutMillis);
					connection.setDoOutput(true);
					connection.setFixedLengthStreamingMode(data.length);

					OutputStream out = connection.getOutputStream();

					try
					{
						for (int sent = 0; sent < data.length;)
						{
							int count = Math.min(8192, data.length - sent);

							out.write(data, sent, count);
							sent += count;

							final double fraction = (double) sent / data.length;

							AppUtils.getHandler().post(new Runnable()
							{
								public void run()
								{
									listener.onProgress(fraction);
								}
							});
						}
					}
					finally
					{
						out.close();
					}

					int status = connection.getResponseCode();

					if (status != HttpURLConnection.HTTP_OK)
					{
						reportUpload(listener, null, "File server error " + status + " for an upload");
						return;
					}

					InputStream in = connection.getInputStream();
					String fileId;

					try
					{
						fileId = new JSONObject(new String(in.readAllBytes(), "UTF-8")).optString("fid");
					}
					finally
					{
						in.close();
					}

					if (!InputValidator.isValidFileId(fileId))
					{
						reportUpload(listener, null, "File server error: no valid file id");
						return;
					}

					reportUpload(listener, fileId, null);
				}
				catch (IOException | JSONException e)
				{
					reportUpload(listener, null, "Network error: " + e.getMessage());
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
			}
		}, "IMSDK-upload");

		thread.setDaemon(true);
		thread.start();
	}

	private static void reportUpload(final OnUploadListener listener, final String fileId, final String reason)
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
					listener.onUploaded(fileId);
				}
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
