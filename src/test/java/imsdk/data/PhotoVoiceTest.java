/*
 * Sends and receives photos and voice between the SDK user and a raw peer over the server's packet
 * and HTTP file channels. A sent bitmap must reach the peer as a type 2 message whose content is a
 * file id. That id must download to an image of the same size. A peer's upload announced in a type
 * 2 message must reach the SDK listener as a decoded bitmap. Voice is recorded to a file named
 * after the recipient and sent as type 3 with its duration. A voice the peer sends is stored
 * locally with the duration it carried.
 */
package imsdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import app.im.action.ConnectionManager;
import app.im.file.photo.PhotoFileCache;
import app.im.user.chat.ChatMessage;
import app.im.user.conversation.ConversationManager;
import imsdk.ImTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.im.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class PhotoVoiceTest extends ImTestBase
{
	/**
	 * Shared setup: init, then a peer client for peerId, then the SDK user registered and logged
	 * in. The peer is returned so the test can read its pushes and files.
	 */
	private ImPeer start(String me, String peerId) throws Exception
	{
		assertTrue(IMMyself.init(app, "", null));
		ImPeer peer = peer(peerId);
		registerAndLogin(me);
		return peer;
	}

	@Test
	public void photosGoBothWaysWithTheirSizeAndProgress() throws Exception
	{
		final ArrayList<String> events = new ArrayList<String>();
		final Bitmap[] received = new Bitmap[1];
		ImPeer bob = start("pia", "bob");

		Result none = new Result();
		// A null bitmap is refused by validation with its own message before anything is sent.
		IMMyself.sendBitmap(null, "bob", 10, none);
		assertEquals("bitmap不能为null", none.await());
		Result sent = new Result();
		IMMyself.sendBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565), "bob", 10, sent);
		assertEquals("ok", sent.await());
		// For this small bitmap the sender's progress was reported once, at 1.0.
		assertEquals("[1.0]", sent.progress.toString());
		JSONObject push = bob.nextPush(ConnectionManager.CMD_MESSAGE, 5000);
		assertEquals(2, push.getInt("type"));
		// With null data, file() issues GET /files/<fid>, and the bytes decode to the 40-pixel
		// width that was sent.
		byte[] photo = bob.file(server.getHttpPort(), push.getString("content"), null);
		assertEquals(40, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
		// The sender also keeps the photo in PhotoFileCache under the same file id, with its
		// 30-pixel height.
		assertEquals(30, PhotoFileCache.getInstance().getPhotoFile(push.getString("content")).getHeight());

		IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener()
		{
			public void onReceiveBitmapMessage(String from, String to, long timestamp)
			{
				events.add("message " + from + ">" + to);
			}

			public void onReceiveBitmap(Bitmap bitmap, String from, String to, long timestamp)
			{
				received[0] = bitmap;
			}

			public void onReceiveBitmapProgress(double progress, String from, String to, long timestamp)
			{
				events.add("received " + progress);
			}
		});
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// With non-null data, file() POSTs the 20x10 PNG, and the answer's JSON holds the new fid
		// that the type 2 message then carries.
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String fid = new JSONObject(new String(bob.file(server.getHttpPort(), null, png.toByteArray()), "UTF-8")).getString("fid");
		bob.request(ConnectionManager.CMD_SEND_MESSAGE, new JSONObject().put("to", "pia").put("type", 2).put("content", fid));
		waitFor(() -> received[0] != null);
		assertEquals(20 + "x" + 10, received[0].getWidth() + "x" + received[0].getHeight());
		// The message notice is recorded before progress 1.0. onReceiveBitmap only fills received,
		// so it does not appear in this list.
		assertEquals("[message bob>pia, received 1.0]", events.toString());
		// The received photo is also kept in the conversation with bob as a Photo message at index
		// 0.
		assertEquals(ChatMessage.MessageType.Photo, ConversationManager.getInstance().getConversation("bob").getMessage(0).type);
	}

	@Test
	public void voiceArrivesWithItsDuration() throws Exception
	{
		ImPeer rob = start("quin", "rob");
		Result none = new Result();
		// Stopping when nothing is being recorded fails with its own message instead of sending.
		IMMyself.stopRecording(true, 10, none);
		assertEquals("没有正在进行的录音", none.await());

		assertTrue(IMMyself.startRecording("rob"));
		// stopRecording(false) ends this first recording without sending it. The push check below
		// relies on rob getting nothing from it.
		IMMyself.stopRecording(false, 10, null);
		assertTrue(IMMyself.startRecording("rob"));
		// The microphone's stand-in: Robolectric's MediaRecorder writes nothing.
		byte[] voice = "#!AMR\nvoice".getBytes("UTF-8");
		// The recording goes to IAF/<recipient>.amr under the app's files directory. Writing known
		// bytes there gives the send something to upload and compare.
		Files.write(new File(app.getFilesDir(), "IAF/rob.amr").toPath(), voice);
		// Advancing the main looper by 3 s makes the recording last 3 s, which is the duration the
		// push must carry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Result sent = new Result();
		IMMyself.stopRecording(true, 10, sent);
		assertEquals("ok", sent.await());

		// The first message rob gets is the voice: stopRecording(false) sent nothing.
		JSONObject push = rob.nextPush(ConnectionManager.CMD_MESSAGE, 5000);
		assertEquals(3, push.getInt("type"));
		assertEquals(3, push.getLong("duration"));
		assertArrayEquals(voice, rob.file(server.getHttpPort(), push.getString("content"), null));

		String fid = new JSONObject(new String(rob.file(server.getHttpPort(), null, voice), "UTF-8")).getString("fid");
		rob.request(ConnectionManager.CMD_SEND_MESSAGE, new JSONObject().put("to", "quin").put("type", 3).put("content", fid).put("duration", 5));
		// Two messages are now kept: the sent voice and the one received. Index 0 is the received
		// one with duration 5, so the newest comes first.
		waitFor(() -> ConversationManager.getInstance().getConversation("rob").size() == 2);
		ChatMessage back = ConversationManager.getInstance().getConversation("rob").getMessage(0);
		File kept = new File(back.getLocalAudioPath());
		// The local audio file can appear after the message does, so the test waits for it before
		// comparing bytes.
		waitFor(kept::isFile);
		assertEquals(5, back.getAudioDuration());
		assertArrayEquals(voice, Files.readAllBytes(kept.toPath()));
		// By this point the recording file for rob is gone from IAF.
		assertFalse(new File(app.getFilesDir(), "IAF/rob.amr").exists());
	}
}
