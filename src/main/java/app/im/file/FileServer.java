package app.im.file;

import am.sdk.im.app.util.AppUtils;
import app.emoticon.EmoticonTextHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The HTTP store of files (photos, audio) that are too big for a packet: GET <address>/files/<fid>
 * gives a file's bytes. Its address is the host app's setting, the meta-data IMSDK_FILE_SERVER
 * ("host:port" or an http URL).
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
