package app.emoticon;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes every frame of a GIF (87a or 89a) at once; Glide's StandardGifDecoder does the work.
 */
public class GifDecoder
{
	public static final int STATUS_OK = com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK;
	public static final int STATUS_FORMAT_ERROR = com.bumptech.glide.gifdecoder.GifDecoder.STATUS_FORMAT_ERROR;
	public static final int STATUS_OPEN_ERROR = com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OPEN_ERROR;

	private final List<Bitmap> frames = new ArrayList<Bitmap>();
	private final List<Integer> delays = new ArrayList<Integer>();
	private boolean firstFrameOnly;
	private int next;

	/**
	 * Only the first frame is decoded by the next read.
	 */
	public void setFirstFrameOnly(boolean only)
	{
		firstFrameOnly = only;
	}

	/**
	 * Reads and closes the stream; a null stream is an open error.
	 * 
	 * @return STATUS_OK (0) when at least one frame was decoded, another status otherwise
	 */
	public int read(InputStream stream)
	{
		frames.clear();
		delays.clear();
		next = 0;
		if (stream == null)
		{
			EmoticonTextHelper.logError();
			return STATUS_OPEN_ERROR;
		}

		StandardGifDecoder decoder = new StandardGifDecoder(new Provider());
		decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
		int status;
		try
		{
			status = decoder.read(stream, 0);
		}
		catch (RuntimeException e)
		{
			status = STATUS_FORMAT_ERROR;
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
		}

		if (status == STATUS_OK && decoder.getFrameCount() <= 0)
			status = STATUS_FORMAT_ERROR;
		int count = firstFrameOnly ? Math.min(1, decoder.getFrameCount()) : decoder.getFrameCount();
		for (int i = 0; status == STATUS_OK && i < count; i++)
		{
			decoder.advance();
			Bitmap frame;
			try
			{
				frame = decoder.getNextFrame();
			}
			catch (RuntimeException e)
			{
				frame = null;
			}
			if (frame == null || decoder.getStatus() == STATUS_FORMAT_ERROR)
				status = STATUS_FORMAT_ERROR;
			else
			{
				frames.add(frame);
				delays.add(decoder.getDelay(i));
			}
		}
		decoder.clear();
		if (status != STATUS_OK)
		{
			frames.clear();
			delays.clear();
			EmoticonTextHelper.logError();
		}
		return status;
	}

	/**
	 * The number of frames decoded by the last read.
	 */
	public int getFrameCount()
	{
		return frames.size();
	}

	public Bitmap getFrame()
	{
		return getFrameAt(0);
	}

	public Bitmap getFrameAt(int n)
	{
		return n >= 0 && n < frames.size() ? frames.get(n) : null;
	}

	/**
	 * Frame 1 on the first call, then 2 and so on, back to 0 after the last.
	 */
	public Bitmap getNextFrame()
	{
		if (frames.isEmpty())
			return null;
		next = (next + 1) % frames.size();
		return frames.get(next);
	}

	/**
	 * @return frame n's delay in milliseconds, or -1 when there is no frame n
	 */
	public int getFrameDelay(int n)
	{
		return n >= 0 && n < delays.size() ? delays.get(n) : -1;
	}

	/**
	 * Gives each frame a bitmap of its own, so every decoded frame can be kept.
	 */
	private static final class Provider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider
	{
		public Bitmap obtain(int width, int height, Bitmap.Config config)
		{
			return Bitmap.createBitmap(width, height, config);
		}

		public void release(Bitmap bitmap)
		{
		}

		public byte[] obtainByteArray(int size)
		{
			return new byte[size];
		}

		public void release(byte[] bytes)
		{
		}

		public int[] obtainIntArray(int size)
		{
			return new int[size];
		}

		public void release(int[] array)
		{
		}
	}
}
