/*
 * Shows text in a TextView with each brace-delimited emoticon code replaced by an image, looked up
 * through the code-to-key map taken from EmoticonCache. setEmoticonText puts static first-frame
 * images in place at once. setAnimatedText does the same, then may build frame-by-frame drawables
 * on a new thread and post the animated text back through the given Handler after 50 ms. Running
 * animations are kept per view in viewAnimations, guarded by its own monitor, so a later call for
 * the same view, stopAll or clearAnimationsSafely can stop them. Decoded bitmaps are shared
 * through EmoticonCache.bitmaps, keyed by image file name, and the first bitmap decoded fixes the
 * size of every span. The static methods at the end write caller stack frames to the console, the
 * Android log and two append-only files under the app base directory.
 */
package app.emoticon;

import am.sdk.im.app.util.AppUtils;
import am.ui.emoticon.cache.EmoticonCache;
import am.ui.emoticon.cache.ImageDirectory;
import am.net.socket.Request.TextCallback;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class wraps all that is needed to animate emoticons in text.
 * 
 */
public class EmoticonTextHelper
{
	/**
	 * Largest number of emoticons one text may hold and still be animated; with threshold 3, a
	 * text with four codes keeps only the static images.
	 */
	private int threshold;
	/**
	 * Values 1 and 2 turn animation off in setAnimatedText; any other value allows it.
	 */
	private int mode;
	/**
	 * Keys are whole codes including both braces; values are image keys, used both as file names
	 * in ImageDirectory and as keys in the bitmap cache.
	 */
	private HashMap<String, String> emoticons;
	TextCallback callback;
	/**
	 * Written by the background thread and cleared by the stop methods, so every access holds this
	 * map's monitor.
	 */
	Map<TextView, List<AnimatedDrawable>> viewAnimations;
	/**
	 * True only while clearAnimationsSafely is stopping animations; setAnimatedText reads it
	 * without the lock and then shows only static images.
	 */
	private boolean busy;
	private void setCallback(TextCallback callback)
	{
		this.callback = callback;
	}

	public final void setThreshold(int t)
	{
		threshold = t;
	}

	/**
	 * Takes the emoticon map from EmoticonCache once, at construction.
	 */
	public EmoticonTextHelper(int t)
	{
		emoticons = EmoticonCache.getEmoticons();
		viewAnimations = new LinkedHashMap<TextView, List<AnimatedDrawable>>();
		threshold = t;
	}

	/**
	 * 
	 * @param m ZERO for default, 1 or 2 means don't animate
	 */
	public final void setMode(int m)
	{
		mode = m;
	}
	/**
	 * Shows static images at once through applyEmoticons, then animates only when the emoticon
	 * count is within threshold, mode allows it and no clear is running. Animated text replaces
	 * the static text only if the view still holds the same string.
	 */
	public final void setAnimatedText(final TextView view, final String text,
			final Handler handler)
	{
		// viewAnimations is shared with the animation thread and the clear methods, so it is only
		// touched under its own lock.
		synchronized(viewAnimations)
		{
			List<AnimatedDrawable> prev = null;
			if ((prev = viewAnimations.get(view)) != null)
			{
				// Every animation of the view's previous text is stopped before new content
				// arrives, so old drawables do not keep running for a view that no longer shows
				// them.
				for(Iterator<AnimatedDrawable> i = prev.iterator(); i.hasNext(); i.next().stop());
				viewAnimations.remove(view);
			}			
		}
		// Read before setText, which resets the selection; each return path below puts it back,
		// clamped to the new length.
		final int cursor = view.getSelectionStart();
		view.setText("");
		//No braces, so there are no emoticons; just set the text.
		if (text.indexOf('{') < 0 || text.indexOf('}') < 0)
		{
			view.setText(text);
			return;
		}	

		final List<Placeholder> placeholders = new ArrayList<Placeholder>();

		//Find all emoticon injection points.
		for (int i = 0; i < text.length(); i++)
		{
			int nextOpen = text.indexOf('{', i);
			if (nextOpen == -1)
				break;

			int nextClose = text.indexOf('}', nextOpen + 1);
			if (nextClose == -1)
				break;

			// The substring keeps both braces, so it must match the map's keys exactly.
			String emoticonResourceName = text.substring(nextOpen, nextClose + 1);
			if (this.emoticons.containsKey(emoticonResourceName))
			{
				placeholders.add(new Placeholder(nextOpen, nextClose,
						this.emoticons.get(emoticonResourceName)));
				// With the loop's i++, the search resumes just after the closing brace.
				i = nextClose;
			} else
				i = nextOpen;
		}
		//There are no emoticons; no need to continue.
		if (placeholders.size() == 0)
		{
			// Plain text is set at once; the cursor read before clearing is restored.
			view.setText(text);
			if (view instanceof EditText)
				((EditText) view).setSelection(Math.min(cursor, text.length()));
			return;
		}
		
		// Counted before applyEmoticons, so placeholders whose image fails to load still count
		// toward threshold.
		int numAnimated = placeholders.size();
		applyEmoticons(view, text, placeholders);
		// Text over threshold, modes 1 and 2, and a running clear all keep the static images
		// already applied.
		if (numAnimated > threshold ||
				mode == 1 || mode == 2
				|| busy)
		{
			if (view instanceof EditText)
				((EditText) view).setSelection(Math.min(cursor, text.length()));
			return;
		}

		//Start a background 'thread' that creates the animations for each of
		//the emoticons.
		new Thread(new Runnable()
		{
			public final void run()
			{
				//Build the spannable from the plain text.
				SpannableString spannable = new SpannableString(text);
				//Create a collection to hold and retain the animations.
				List<AnimatedDrawable> spans = new ArrayList<AnimatedDrawable>();
				for (int i = 0; i < placeholders.size(); i++)
				{
					AnimatedDrawable animation = new AnimatedDrawable(view);
					GifDecoder gifDecoder = new GifDecoder();
					FileInputStream stream = null;
					// A missing file is only printed; stream stays null and is handed to the
					// decoder anyway.
					try { stream = new FileInputStream(new File(ImageDirectory.getDirectory(),placeholders.get(i).key));}
					catch (FileNotFoundException e) {e.printStackTrace();}
					int status = gifDecoder.read(stream);
					String key = placeholders.get(i).key;
					// When a first frame is cached, it is reused as frame 0 so every view shares
					// one bitmap for it.
					Bitmap b = EmoticonCache.bitmaps.get(key);
					if (status == GifDecoder.STATUS_OK)
					{
						// The loop body always ends in break, so it runs exactly once.
						for (BitmapDrawable d = null;;)
						{
							if (b != null)
								d = new BitmapDrawable(b);
							else
							{
								Bitmap bitmap = gifDecoder.getFrameAt(0);
								d = new BitmapDrawable(bitmap);
								EmoticonCache.bitmaps.put(key, bitmap);
							}
							// Frame 0 comes from the cache or the decoder; frames 1 onward come
							// from getNextFrame, each with its own delay.
							animation.addFrame(d, gifDecoder.getFrameDelay(0));
							for (int n = 1; n < gifDecoder.getFrameCount(); n++)
								animation.addFrame(new BitmapDrawable(gifDecoder.getNextFrame()), gifDecoder.getFrameDelay(n));
							break;
						}
					}
					else
					{
						try {
							BitmapDrawable d = null;
							if (b != null)
								d = new BitmapDrawable(b);
							else
							{
								// Fallback for images the GIF decoder rejects: a single frame
								// shown for 1000 ms; a null bitmap skips this placeholder, which
								// then keeps no span.
								Bitmap bitmap = EmoticonCache.loadBitmap(key);
								if (bitmap == null)
									continue;
								d = new BitmapDrawable(bitmap);
								EmoticonCache.bitmaps.put(key,bitmap);
							}
							animation.addFrame(d, 1000);
						}
						catch (Exception e) 
						{
						}
					}
					// Width and height were set by applyEmoticons, which ran before this thread
					// started.
					animation.setBounds(0, 0, EmoticonCache.width, EmoticonCache.height);
					animation.setOneShot(false);
					//Add the animation to the string.
					ImageSpan span = new ImageSpan(animation, ImageSpan.ALIGN_BOTTOM);
					// end indexes the closing brace and setSpan's end is exclusive, so a code at
					// 1..3 covers characters 1, 2 and 3.
					spannable.setSpan(span,
							placeholders.get(i).start,
							placeholders.get(i).end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spans.add(animation);
					// If another call has changed the view's text, the work is dropped before
					// anything is registered or started.
					if (!view.getText().toString().equals(text))
						return;
			
				}
				
				// Registered under the lock so a later call for this view, or either stop method,
				// can stop these animations.
				synchronized(viewAnimations)
				{
					viewAnimations.put(view, spans);
				}
				//Apply the spannable string to the textview itself on the UI thread with
				//a delay.
				handler.postDelayed(new Runnable()
				{
					public final void run()
					{
						// Checked again because the text may change during the 50 ms delay.
						if (!view.getText().toString().equals(text))
							return;
			
						view.setText(spannable);
						if (view instanceof EditText)
							((EditText) view).setSelection(Math.min(cursor, text.length()));
						//Start the animations once the text has been applied.
						for (int i = 0; i < spans.size(); i++)
							spans.get(i).start();
					}
				}, 50);

			}
		}).start();
	}

	/**
	 * Synchronous, static-only version: it neither stops nor registers animations, so any running
	 * for this view keep running.
	 */
	public final void setEmoticonText(TextView view, String text)
	{
		//No braces, so there are no emoticons; just set the text.
		if (text.indexOf('{') < 0 || text.indexOf('}') < 0)
		{
			view.setText(text);
			return;
		}	

		List<Placeholder> placeholders = new ArrayList<Placeholder>();

		//Find all emoticon injection points.
		for (int i = 0; i < text.length(); i++)
		{
			int nextOpen = text.indexOf('{', i);
			if (nextOpen == -1)
				break;

			int nextClose = text.indexOf('}', nextOpen + 1);
			if (nextClose == -1)
				break;

			String emoticonResourceName = text.substring(nextOpen, nextClose + 1);
			if (this.emoticons.containsKey(emoticonResourceName))
			{
				placeholders
						.add(new Placeholder(nextOpen, nextClose, this.emoticons.get(emoticonResourceName)));
				i = nextClose;
			} else
				i = nextOpen;
		}
		//There are no emoticons; no need to continue.
		if (placeholders.size() == 0)
		{
			view.setText(text);
			return;
		}
		applyEmoticons(view, text, placeholders);
	}

	/**
	 * Replaces each placeholder with the first frame of its image, decoding and caching bitmaps by
	 * key on a miss; a placeholder whose image cannot be loaded stays as text.
	 */
	private static void applyEmoticons(TextView view, String text, List<Placeholder> placeholders)
	{
		// Read before setText, which resets the selection; restored after the last setText.
		int cursor = view.getSelectionStart();
		// Plain text goes in first, then the spannable; spans are added to the same
		// SpannableString in the loop and shown by the final setText.
		view.setText(text);
		//Build the spannable from the plain text.
		SpannableString spannable = new SpannableString(text);
		int size = placeholders.size();
		
		view.setText(spannable);

		for (int i = 0; i < size; i++)
		{
			BitmapDrawable d = null;
			String key = placeholders.get(i).key;
			Bitmap b = EmoticonCache.bitmaps.get(key);
			if (b == null)
			{
				FileInputStream stream = null;
				try{stream = new FileInputStream(new File(ImageDirectory.getDirectory(),key));}
				catch (FileNotFoundException e){e.printStackTrace();}
				GifDecoder decoder = new GifDecoder();
				// Only the first frame is decoded, since these images are static.
				decoder.setFirstFrameOnly(true);
				int status = decoder.read(stream);
				if (status == GifDecoder.STATUS_OK)
				{
					b = decoder.getFrame();
					// A height of 0 means no size is known yet; the first bitmap decoded sets both
					// values for all later spans, so a 24x24 first image makes every emoticon
					// 24x24.
					if (EmoticonCache.height == 0)
					{
						EmoticonCache.height=b.getHeight();
						EmoticonCache.width=b.getWidth();
					}
					EmoticonCache.bitmaps.put(key, b);
				}
				else
				{
					try
					{
						// Exceptions here are swallowed; a null b below leaves the code as plain
						// text.
						b = EmoticonCache.loadBitmap(key);
						if (EmoticonCache.height == 0)
						{
							EmoticonCache.height=b.getHeight();
							EmoticonCache.width=b.getWidth();
						}
						EmoticonCache.bitmaps.put(key, b);
					}
					catch (Exception e){}
				}
			}
			if (b == null)
				continue;
			d = new BitmapDrawable(b);
			d.setBounds(0, 0,EmoticonCache.width,EmoticonCache.height);			
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			spannable.setSpan(span, placeholders.get(i).start,
							placeholders.get(i).end + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(spannable);
		if (view instanceof EditText)
			((EditText) view).setSelection(Math.min(cursor, text.length()));
	}

	/**
	 * Stops all animations and clears the bitmap cache.
	 */
	public final void stopAll()
	{
		synchronized(viewAnimations)
		{
			for(Iterator<TextView> it = viewAnimations.keySet().iterator(); it.hasNext();)
			{
				TextView view = it.next();
				List<AnimatedDrawable> prev = null;
				if ((prev = viewAnimations.get(view)) != null)
				{
					for(Iterator<AnimatedDrawable> it1 = prev.iterator(); it1.hasNext(); 
							it1.next().stop());
				}
			}
			viewAnimations.clear();			
			EmoticonCache.bitmaps.clear();
		}
	}
	/**
	 * Stops and forgets all running animations.
	 */
	public final void clearAnimationsSafely()
	{
		synchronized(viewAnimations)
		{
			// An empty map returns at once without touching busy.
			if (viewAnimations.size() <= 0)
				return;
			// Set inside the lock but read without it in setAnimatedText, which then shows only
			// static images.
			busy = true;
			for(Iterator<TextView> it = viewAnimations.keySet().iterator(); it.hasNext();)
			{
				TextView view = it.next();
				List<AnimatedDrawable> prev = null;
				if ((prev = viewAnimations.get(view)) != null)
				{
					for(Iterator<AnimatedDrawable> it1 = prev.iterator(); it1.hasNext();
						it1.next().stop());
				}
			}
			viewAnimations.clear();
			busy = false;
		}

	}
	/**
	 * Class representing an emoticon position in text.
	 */
	final class Placeholder
	{
		int start;
		int end;
		String key;
		
		public Placeholder(int s, int e, String k)
		{
			start = s;
			end = e;
			key = k;
		}
	}
	
	/**
	 * Threshold 0 means any text with at least one emoticon stays static.
	 */
	public EmoticonTextHelper()
	{
		this(0);
	}
	/**
	 * AppUtils.checkState runs before the base directory is read.
	 */
	public static String getDeleteLogPath()
	{
		AppUtils.checkState();
		return new File(AppUtils.getBaseDir(),"DEL").toString();
	}
	public static String getLogPath()
	{
		AppUtils.checkState();
		return new File(AppUtils.getBaseDir(),"DL").toString();
	}
	private static boolean isExistingDir(String file)
	{
		File f = new File(file);
		if (f.exists() && f.isDirectory())
			return true;
		else
			return false;
	}
	/**
	 * Creates the directory and any missing parents; if the path exists as a plain file, mkdirs
	 * fails and logError writes to both log files.
	 */
	public static void ensureDirectory(String fileName)
	{
		File f = new File(fileName);
		if (!f.exists() || !f.isDirectory())
		{
			if  (!f.mkdirs())
				logError();
		}
	}

	/**
	 * The frame index is fixed, so adding or removing a call between the caller and logStackFrame
	 * changes which frame is printed.
	 */
	public static void logCaller()
	{
		logStackFrame(4);
	}
	
	/**
	 * Writes to the DL file only when the condition holds; discardLog only checks state.
	 */
	public static void logConditional(boolean bCondition, String info)
	{
		if (bCondition)
		{
			writeLog(info,false);
			discardLog(info);
		}
	}
	
	/**
	 * Only runs AppUtils.checkState; the string is ignored.
	 */
	private static void discardLog(String str)
	{
		AppUtils.checkState();
	}
	public static void logQuiet(String str)
	{
		AppUtils.checkState();
	}
	
	/**
	 * Unlike the other typed loggers, the value goes to standard output only, not to the Android
	 * log.
	 */
	public static void logInt(int i)
	{
		logStackFrame(4);
		System.out.println(i+"");
	}

	private static void logFloat(float f)
	{
		logStackFrame(4);
		Log.d("IMSDK",f+"");
		System.out.println(f+"");
	}
	private static void logLong(long l)
	{
		logStackFrame(4);
		Log.d("IMSDK",l+"");
		System.out.println(l+"");
	}
	private static void logByte(byte b)
	{
		logStackFrame(4);
		Log.d("IMSDK",b+"");
		System.out.println(b+"");
	}
	private static void logBoolean(boolean b)
	{
		logStackFrame(4);
		Log.d("IMSDK",b+"");
		System.out.println(b+"");
	}
	/**
	 * Prints frames 4 through nCount+3; nCount 3 prints frames 4, 5 and 6.
	 */
	private static void logCallers(int nCount)
	{
		for(int nIter=0;nIter<nCount;nIter++)
			logStackFrame(nIter+4);
	}
	
    /**
     * Each field calls getStackTrace again, so every lookup sees the same call depth from inside
     * this method.
     */
    private static void logStackFrame(int x)
    {
		System.out.println("File:"+Thread.currentThread().getStackTrace()[x].getFileName()
				+" Line:"+Thread.currentThread().getStackTrace()[x].getLineNumber()
				+" Class:"+Thread.currentThread().getStackTrace()[x].getClassName()
				+" Method:"+Thread.currentThread().getStackTrace()[x].getMethodName());
		Log.d("IMSDK",
				"File:"+Thread.currentThread().getStackTrace()[x].getFileName()
				+" Line:"+Thread.currentThread().getStackTrace()[x].getLineNumber()
				+" Class:"+Thread.currentThread().getStackTrace()[x].getClassName()
				+" Method:"+Thread.currentThread().getStackTrace()[x].getMethodName());

    }
    
	/**
	 * With a null message writeLog writes a blank line in place of the text.
	 */
	private static void logCurrentFrame()
	{
		writeLog(null,false);
		logStackFrame(4);
	}
	
	public static void logMessage(String what)
	{ 
		writeLog(what,false);
		discardLog(what);
	}
	/**
	 * Error occur, dump stack
	 */
	public static void logError()
	{
		// Writes the entry to both files; the true call also echoes it to standard error and the
		// Android log.
		writeLog("Error Occured!",true);
		writeLog("Error Occured!",false);
	}
	public static void logErrorMessage(String what)
	{
		writeLog("Error Occured! "+what,true);
		writeLog("Error Occured! "+what,false);
	}
	/**
	 * Decoded as UTF-8; if that charset were unsupported, an empty entry would be written.
	 */
	private static void logBytes(byte[] sql)
	{
		String sqlStr = "";
		try {
			sqlStr = new String(sql, "UTF8");
		} catch (UnsupportedEncodingException e) {
		}
		writeLog(sqlStr,false);
	}

	/**
	 * Builds one entry from a timestamp and stack frames 4 through 8, each later frame only when
	 * the trace is long enough, then appends it to the DEL file when bDeleteLog is true or to the
	 * DL file otherwise.
	 */
	@SuppressWarnings("unused")
	private static void writeLog(String info, boolean bDeleteLog)
	{
		SimpleDateFormat sdf 	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		String time  		= sdf.format(new Date());
		String outInfo		= "";
		outInfo+= time+"  \r\n  \r\n";
		outInfo+= "File:"+Thread.currentThread().getStackTrace()[4].getFileName()+"  \r\n"
		+"---"+"Line:"+Thread.currentThread().getStackTrace()[4].getLineNumber()+"  \r\n"
		+"---"+"Class:"+Thread.currentThread().getStackTrace()[4].getClassName()+"  \r\n"
		+"---"+"Method:"+Thread.currentThread().getStackTrace()[4].getMethodName()+"  \r\n  \r\n";
		
		// With a trace of length 7, frames 4, 5 and 6 are written and the checks for 7 and 8 fail.
		if (Thread.currentThread().getStackTrace().length>5)
		{
		outInfo+= "File:"+Thread.currentThread().getStackTrace()[5].getFileName()+"  \r\n"
		+"---"+"Line:"+Thread.currentThread().getStackTrace()[5].getLineNumber()+"  \r\n"
		+"---"+"Class:"+Thread.currentThread().getStackTrace()[5].getClassName()+"  \r\n"
		+"---"+"Method:"+Thread.currentThread().getStackTrace()[5].getMethodName()+"  \r\n  \r\n";
		}
		if (Thread.currentThread().getStackTrace().length>6)
		{
			outInfo+= "File:"+Thread.currentThread().getStackTrace()[6].getFileName()+"  \r\n"
			+"---"+"Line:"+Thread.currentThread().getStackTrace()[6].getLineNumber()+"  \r\n"
			+"---"+"Class:"+Thread.currentThread().getStackTrace()[6].getClassName()+"  \r\n"
			+"---"+"Method:"+Thread.currentThread().getStackTrace()[6].getMethodName()+"  \r\n  \r\n";
		}
		if (Thread.currentThread().getStackTrace().length>7)
		{
		outInfo+= "File:"+Thread.currentThread().getStackTrace()[7].getFileName()+"  \r\n"
		+"---"+"Line:"+Thread.currentThread().getStackTrace()[7].getLineNumber()+"  \r\n"
		+"---"+"Class:"+Thread.currentThread().getStackTrace()[7].getClassName()+"  \r\n"
		+"---"+"Method:"+Thread.currentThread().getStackTrace()[7].getMethodName()+"  \r\n  \r\n";
		}
		if (Thread.currentThread().getStackTrace().length>8)
		{
		outInfo+= "File:"+Thread.currentThread().getStackTrace()[8].getFileName()+"  \r\n"
		+"---"+"Line:"+Thread.currentThread().getStackTrace()[8].getLineNumber()+"  \r\n"
		+"---"+"Class:"+Thread.currentThread().getStackTrace()[8].getClassName()+"  \r\n"
		+"---"+"Method:"+Thread.currentThread().getStackTrace()[8].getMethodName()+"  \r\n  \r\n";
		}

		String fileName = bDeleteLog?getDeleteLogPath():getLogPath();
		File f = new File(fileName);
		if (!f.exists())
		{
			// A missing parent that cannot be created ends the call without writing; otherwise the
			// file is created first.
			if (!f.getParentFile().exists() && 
					!f.getParentFile().mkdirs())
			{
				System.err.println("create logfile path error! "+fileName);
				Log.d("IMSDK","create logfile path error! "+fileName);
				return;
			}
			else 
			{
				try
				{
					boolean create = f.createNewFile();
					if (!create)
					{
						System.err.println("create logfile fail! ");
						Log.d("IMSDK","create logfile fail! ");
						return;
					}
				} catch (IOException e)
				{
					e.printStackTrace();
					System.err.println("create logfile error! " + e.getMessage());
					Log.d("IMSDK","create logfile error! " + e.getMessage());
				}
			}
		}
			try
			{
				// Append mode, so entries pile up across calls.
				FileWriter writer 	= new FileWriter(fileName,true);
				writer.append("  \r\n");
				writer.append("  \r\n");
				writer.append("  \r\n");
				if (null==info)
				{
					writer.append("  \r\n");
				}
				else
				{
					writer.append("---"+info+"  \r\n");
				}
				writer.append(outInfo);
				writer.append("  \r\n");
				writer.append("  \r\n");
				writer.append("  \r\n");
				writer.close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		// Entries for the DEL file are also echoed to standard error and the Android log.
		if (bDeleteLog)
		{
			System.err.println(outInfo + " " + info);
			Log.d("IMSDK",outInfo + " " + info);
		}
	}
	
	/**
	 * Reads the DEL file line by line, joining lines with \r\n; any failure logs the error, which
	 * appends to both files, and returns "".
	 */
	@SuppressWarnings("unused")
	private static String readLog()
	{
		String logContent = "";
		FileReader in;
		try
		{
			in = new FileReader(getDeleteLogPath());
			BufferedReader reader = new BufferedReader(in,500);
			String line;
			while ((line=reader.readLine())!=null)
			{
				logContent+=line;
				logContent+="\r\n";
			}
			reader.close();
			in.close();
		} 
		catch (FileNotFoundException e)
		{
			logError();
			logMessage(e.toString());
			return "";
		} 
		catch (IOException e)
		{
			logError();
			logMessage(e.toString());
			return "";
		}
		return logContent;
	}
	/**
	 * Each failed delete calls logError, which appends to both files and creates them if they are
	 * absent.
	 */
	@SuppressWarnings("unused")
	private static void deleteLogs()
	{
		File del = new File(getDeleteLogPath());
		if (!del.delete())
			logError();
		File log = new File(getLogPath());
		if (!log.delete())
			logError();
	}

}
