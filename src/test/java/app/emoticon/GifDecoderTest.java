/*
 * Decodes the smile emoticon from the app's raw resources with GifDecoder and checks its frames,
 * pixel colours and per-frame delays. It also checks the status that read returns: 0 on success
 * and nonzero for malformed, null or truncated input.
 */
package app.emoticon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import am.sdk.im.app.util.AppUtils;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import imsdk.android.R;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest
{
	@Before
	public void setUp()
	{
		AppUtils.setContext(RuntimeEnvironment.getApplication());
	}

	private static byte[] smile() throws Exception
	{
		// Copies the raw resource into memory one byte at a time; read returns -1 at the end of
		// the stream.
		InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.emoticon_smile);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toByteArray();
	}

	@Test
	public void readsFramesAndDelays() throws Exception
	{
		// Three interlaced 24x24 frames on a transparent background, each a circle in its own
		// colour table: gold for 300 ms, then dark orange and yellow for 150 ms each.
		GifDecoder decoder = new GifDecoder();
		// After read returns 0, the frame count, the frames and the delays can be queried.
		assertEquals(0, decoder.read(new ByteArrayInputStream(smile())));

		assertEquals(3, decoder.getFrameCount());
		int[] colours = {0xFFFFD700, 0xFFFF8C00, 0xFFFFFF00};
		int[] delays = {300, 150, 150};
		// Array initializers evaluate left to right, so getFrameAt(0) followed by two getNextFrame
		// calls gives frames 0, 1 and 2 in order.
		Bitmap[] frames = {decoder.getFrameAt(0), decoder.getNextFrame(), decoder.getNextFrame()};
		for (int n = 0; n < 3; n++)
		{
			assertEquals(24, frames[n].getWidth());
			assertEquals(colours[n], frames[n].getPixel(12, 12));
			// Shifting right by 24 takes the alpha byte of the ARGB pixel. A value of 0 at the
			// corner shows that the background outside the circle is transparent.
			assertEquals(0, frames[n].getPixel(0, 0) >>> 24);
			assertEquals(delays[n], decoder.getFrameDelay(n));
		}
	}

	@Test
	public void badGifGetsAnErrorStatus() throws Exception
	{
		GifDecoder decoder = new GifDecoder();
		// Three bad inputs are tried: a header without image data, a null stream, and the first 40
		// bytes of the real file. Each must give a nonzero status.
		assertNotEquals(0, decoder.read(new ByteArrayInputStream("GIF89a, but no image".getBytes("UTF-8"))));
		assertNotEquals(0, decoder.read(null));
		byte[] cut = new byte[40];
		System.arraycopy(smile(), 0, cut, 0, cut.length);
		assertNotEquals(0, decoder.read(new ByteArrayInputStream(cut)));
	}
}
