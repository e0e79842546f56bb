/*
 * Tests MainPhotoManager against the stub server. Peers set their main photo's file id through
 * CMD_MAIN_PHOTO, and the logged-in user then fetches that photo whole or resized. Fetched records
 * each outcome and, through the shared changed counter, how often the photo listener had fired
 * when onSuccess ran. It also covers a user without a photo and one whose file id is longer than
 * the cache accepts.
 */
package app.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.im.action.ConnectionManager;
import imsdk.ImTestBase;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.im.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class MainPhotoTest extends ImTestBase
{
	/**
	 * Keeps what a main photo request reported: its photo and last progress, or its failure's
	 * reason; and how often the photo listener had been told when the photo came.
	 */
	private final class Fetched implements IMSDKMainPhoto.OnBitmapRequestProgressListener
	{
		/**
		 * The field is volatile because await polls it from the test thread, while the listener
		 * callbacks set it.
		 */
		volatile String outcome;
		Bitmap bitmap;
		byte[] buffer;
		double progress;
		int told;

		public void onSuccess(Bitmap bitmap, byte[] buffer)
		{
			this.bitmap = bitmap;
			this.buffer = buffer;
			// Takes a snapshot of the listener count at the moment of success, so the test can
			// tell whether listeners are told before or after onSuccess.
			told = changed[0];
			outcome = "ok";
		}

		public void onProgress(double progress)
		{
			this.progress = progress;
		}

		public void onFailure(String error)
		{
			outcome = error;
		}

		String await() throws InterruptedException
		{
			waitFor(() -> outcome != null);
			return outcome;
		}
	}

	/** Held here, since MainPhotoManager holds its listeners weakly. */
	private final int[] changed = new int[1];
	private final IMSDK.OnDataChangedListener listener = () -> changed[0]++;

	@Test
	public void peersMainPhotoIsFetchedWholeAndResized() throws Exception
	{
		assertTrue(IMMyself.init(app, "", null));
		// Three peers are set up: mo gets a real photo, nophoto never sets one, and far sets an id
		// of 61 characters.
		ImPeer mo = peer("mo");
		peer("nophoto").close();
		ImPeer far = peer("far");
		far.request(ConnectionManager.CMD_MAIN_PHOTO, new JSONObject().put("fid", "f".repeat(61)));
		far.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The 20x10 PNG is uploaded to the stub's HTTP file server, and the JSON reply carries the
		// fid that mo then sets as its main photo. A _code of 0 means the server accepted it.
		String fid = new JSONObject(new String(mo.file(server.getHttpPort(), null, png.toByteArray()), "UTF-8")).getString("fid");
		assertEquals(0L, mo.request(ConnectionManager.CMD_MAIN_PHOTO, new JSONObject().put("fid", fid)).getLong("_code"));
		registerAndLogin("max");

		// The listener is registered before the fetch, so changed counts only the notifications
		// about mo.
		MainPhotoManager.addMainPhotoListener("mo", listener);
		Fetched whole = new Fetched();
		MainPhotoManager.uploadMainPhotoFile("mo", 10, whole);
		assertEquals("ok", whole.await());
		assertEquals("20x10", whole.bitmap.getWidth() + "x" + whole.bitmap.getHeight());
		assertArrayEquals(png.toByteArray(), whole.buffer);
		assertEquals(1.0, whole.progress, 0);
		// told is 0 while changed is 1: the listener is notified once per fetch, after onSuccess
		// has run.
		assertEquals(0, whole.told);
		assertEquals(1, changed[0]);
		assertEquals(20, MainPhotoManager.getMainPhotoBitmap("mo").getWidth());
		assertArrayEquals(png.toByteArray(), MainPhotoManager.getMainPhotoBytes("mo"));
		// The Uri names a kept file whose bytes equal the uploaded PNG.
		File kept = new File(MainPhotoManager.getMainPhotoUri("mo").getPath());
		assertArrayEquals(png.toByteArray(), Files.readAllBytes(kept.toPath()));

		Fetched resized = new Fetched();
		// 8x4 keeps the 2:1 ratio of the original. told is 1 here because the first fetch's
		// notification already happened; this fetch then raises changed to 2.
		MainPhotoManager.uploadMainPhotoResized("mo", 8, 4, resized);
		assertEquals("ok", resized.await());
		assertEquals("8x4", resized.bitmap.getWidth() + "x" + resized.bitmap.getHeight());
		assertEquals(1.0, resized.progress, 0);
		assertEquals(1, resized.told);
		assertEquals(2, changed[0]);
		// A width of 0 makes both the scaled bytes and the scaled Uri null.
		assertNull(MainPhotoManager.getScaledMainPhotoBytes("mo", 0, 4));
		assertNull(MainPhotoManager.getScaledMainPhotoUri("mo", 0, 4));

		Fetched none = new Fetched();
		MainPhotoManager.uploadMainPhotoFile("nophoto", 10, none);
		assertEquals("The user nophoto has no main photo", none.await());

		// A file id that the cache refuses (over 60 characters): the getters give null.
		Fetched invalid = new Fetched();
		MainPhotoManager.uploadMainPhotoFile("far", 10, invalid);
		// The fetch for far fails with a message that starts with the invalid-id text.
		assertTrue(invalid.await().startsWith("Invalid main photo file id"));
		assertNull(MainPhotoManager.getMainPhotoBytes("far"));
		assertNull(MainPhotoManager.getMainPhotoUri("far"));
		mo.close();
	}
}
