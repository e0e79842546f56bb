/*
 * Tests EmoticonTextHelper under Robolectric. Known {key} tokens in a text become ImageSpans,
 * while unknown keys stay plain text. On the animated path the static image is shown at once, and
 * an AnimatedDrawable replaces it later through work posted on a main-looper Handler. The cursor
 * of an EditText must survive each rewrite, and logError must append to two log files. AppUtils is
 * given the application context before each test.
 */
package app.emoticon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.sdk.im.app.util.AppUtils;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmoticonTextHelperTest
{
	private TextView view;

	@Before
	public void setUp()
	{
		AppUtils.setContext(RuntimeEnvironment.getApplication());
		view = new TextView(RuntimeEnvironment.getApplication());
	}

	private static ImageSpan[] spans(CharSequence text)
	{
		// Returns every ImageSpan over the whole text. The cast holds for text the helper has set
		// on a view.
		return ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
	}

	@Test
	public void knownKeysBecomeImagesAndUnknownKeysStay()
	{
		// Indices: "{smile}" covers 1 to 8 and "{sad}" covers 16 to 21, with exclusive ends.
		// "{nope}" at 9 to 15 names no emoticon, so it stays plain and only two spans are
		// expected.
		String text = "a{smile}b{nope}c{sad}";
		new EmoticonTextHelper(5).setEmoticonText(view, text);

		CharSequence shown = view.getText();
		assertEquals(text, shown.toString());
		ImageSpan[] spans = spans(shown);
		assertEquals(2, spans.length);
		Spanned s = (Spanned) shown;
		// The order of the spans returned by getSpans is not relied on; whichever span starts at 1
		// is treated as the smile span.
		int first = s.getSpanStart(spans[0]) == 1 ? 0 : 1;
		assertEquals(1, s.getSpanStart(spans[first]));
		assertEquals(8, s.getSpanEnd(spans[first]));
		assertEquals(16, s.getSpanStart(spans[1 - first]));
		assertEquals(21, s.getSpanEnd(spans[1 - first]));
		// The first frame of the 24x24 placeholder GIF, bounded by the first image loaded.
		BitmapDrawable d = (BitmapDrawable) spans[first].getDrawable();
		assertEquals(24, d.getBitmap().getWidth());
		assertEquals(24, d.getBounds().width());
	}

	@Test
	public void helperWithoutThresholdShowsEmoticons()
	{
		// The no-argument constructor must also turn a known key into a span.
		new EmoticonTextHelper().setEmoticonText(view, "x{smile}");
		assertEquals(1, spans(view.getText()).length);
	}

	@Test
	public void emoticonTextKeepsTheCursorOfAnEditText() throws Exception
	{
		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		edit.setText("ab{smile}cd");
		edit.setSelection(9);
		// The text already shown is set again with the cursor at 9, right after "{smile}", and the
		// selection must still be 9.
		new EmoticonTextHelper(5).setEmoticonText(edit, "ab{smile}cd");
		assertEquals(9, edit.getSelectionStart());

		// Static images only, then shorter texts: the cursor stays, within the new text.
		Handler handler = new Handler(Looper.getMainLooper());
		EmoticonTextHelper still = new EmoticonTextHelper(5);
		still.setMode(1);
		still.setAnimatedText(edit, "ab{smile}cd", handler);
		assertEquals(9, edit.getSelectionStart());
		// "a {no}" is 6 characters long, so the old cursor at 9 cannot stay and ends up at 6, the
		// end of the new text.
		new EmoticonTextHelper(5).setAnimatedText(edit, "a {no}", handler);
		assertEquals(6, edit.getSelectionStart());
		new EmoticonTextHelper(5).setAnimatedText(edit, "{sad}", handler);
		// The loop polls until the static span of "{sad}" has been replaced by an
		// AnimatedDrawable. Only after that swap is the cursor checked: it must be at 5, the end
		// of the text.
		for (int i = 0; i < 200 && !(spans(edit.getText())[0].getDrawable() instanceof AnimatedDrawable); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals(5, edit.getSelectionStart());
	}

	@Test
	public void animatedTextWithOnlyUnknownKeysShowsAtOnce()
	{
		// With only unknown keys there is nothing to animate, so the text appears without any
		// looper run.
		new EmoticonTextHelper(5).setAnimatedText(view, "a {nope}", new Handler(Looper.getMainLooper()));
		assertEquals("a {nope}", view.getText().toString());
	}

	@Test
	public void animatedTextPlaysFramesUntilStopAll() throws Exception
	{
		EmoticonTextHelper helper = new EmoticonTextHelper(5);
		helper.setAnimatedText(view, "x{smile}", new Handler(Looper.getMainLooper()));
		// The static image is there at once.
		assertEquals(1, spans(view.getText()).length);

		AnimatedDrawable animation = null;
		// Polls up to 200 times. Each round sleeps 10 ms so other threads can run, then advances
		// the main looper by 50 ms so posted work executes, until the span holds an
		// AnimatedDrawable.
		for (int i = 0; i < 200 && animation == null; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (spans(view.getText())[0].getDrawable() instanceof AnimatedDrawable)
				animation = (AnimatedDrawable) spans(view.getText())[0].getDrawable();
		}
		assertEquals(3, animation.getNumberOfFrames());
		// The first frame of the smile animation lasts 300 ms, so advancing the clock by that much
		// must show another frame.
		assertEquals(300, animation.getDuration(0));
		assertTrue(animation.isRunning());
		Object first = animation.getCurrent();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNotSame(first, animation.getCurrent());

		// stopAll must stop the animations this helper started.
		helper.stopAll();
		assertFalse(animation.isRunning());
	}

	@Test
	public void logErrorAppendsToBothFiles() throws Exception
	{
		EmoticonTextHelper.logError();
		EmoticonTextHelper.logError();

		for (String path : new String[] {EmoticonTextHelper.getLogPath(), EmoticonTextHelper.getDeleteLogPath()})
		{
			assertEquals(AppUtils.getBaseDir(), new File(path).getParentFile());
			String log = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
			// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one
			// equals the number of occurrences. Two logError calls must give exactly two entries
			// in each file.
			assertEquals(2, log.split("Error Occured!", -1).length - 1);
		}
	}
}
