/*
 * Runs MessageListAdapter inside a Robolectric ListView against the stub server. The first test
 * checks that rows recycled by the list show only their own message, even when a send answer or a
 * photo fetch arrives after the row has been rebound. It uses EventBus observer counts to see
 * which message a row listens to. The second test checks that a photo whose upload failed is still
 * shown with a resend button, and that the resend delivers the photo once the file server is
 * reachable again. The main looper is run only where the test wants answers taken in.
 */
package imsdk.chat.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.base.core.event.bus.EventBus;
import app.emoticon.EmoticonTextHelper;
import app.im.action.ConnectionManager;
import app.im.file.FileServer;
import app.im.user.chat.ChatMessage;
import app.im.user.conversation.Conversation;
import app.im.user.conversation.ConversationManager;
import imsdk.ImTestBase;
import imsdk.android.R;
import imsdk.data.IMMyself;
import imsdk.data.ListenerAdapter;
import imsdk.views.IMChatView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.im.ImPeer;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest extends ImTestBase
{
	/** Lays the list out at once, without running the main looper (which would take in answers). */
	private static void layOut(ListView list)
	{
		// Measures with the list's current width and height as exact specs, then lays the list out
		// at its current position, so child rows are created or rebound for the current scroll
		// offset.
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	private static void assertRowsShowOwnMessages(ListView list)
	{
		// For each visible row, the item at first visible position plus i decides the side. Remote
		// messages use the left views and own messages the right views; the other side's views are
		// not checked.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ChatMessage message = (ChatMessage) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			View row = list.getChildAt(i);
			TextView text = row.findViewById(message.fromRemote ? R.id.im_tv_content_left : R.id.im_tv_content_right);
			View photo = row.findViewById(message.fromRemote ? R.id.im_iv_photo_left : R.id.im_iv_photo_right);
			// A photo row must hide the text and show the image. A text row must do the reverse
			// and show exactly its message's content.
			boolean isPhoto = message.type == ChatMessage.MessageType.Photo;
			assertEquals(isPhoto ? View.GONE : View.VISIBLE, text.getVisibility());
			assertEquals(isPhoto ? View.VISIBLE : View.GONE, photo.getVisibility());
			if (!isPhoto)
				assertEquals(message.content, text.getText().toString());
		}
	}

	/** How many observers the channel of the adapter's message at position has. */
	private static int observers(MessageListAdapter adapter, int position) throws Exception
	{
		// Reads EventBus's private channels map by reflection. A message whose channel key has no
		// channel counts as 0 observers.
		Field channels = EventBus.class.getDeclaredField("channels");
		channels.setAccessible(true);
		Observable channel = (Observable) ((Map<?, ?>) channels.get(EventBus.getInstance())).get(((ChatMessage) adapter.getItem(position)).getChannelKey());
		return channel == null ? 0 : channel.countObservers();
	}

	@Test
	public void newestIsLastAndReusedRowsShowOnlyTheirOwnMessage() throws Exception
	{
		assertTrue(IMMyself.init(app, "", null));
		ImPeer otto = peer("otto");
		registerAndLogin("lena");

		// texts both ways and one photo from otto (not fetched, so its row shows the placeholder)
		final Conversation conversation = ConversationManager.getInstance().getConversation("otto");
		// Even i are sent by lena through IMMyself and odd i by otto through a raw request; i = 5
		// has type 2 and is a photo. Each step waits until the conversation holds i + 1 messages,
		// which fixes the order t0 to t7.
		for (int i = 0; i < 8; i++)
		{
			final int count = i + 1;
			if (i % 2 == 0)
			{
				Result sent = new Result();
				IMMyself.sendText("otto", "t" + i, 10, sent);
				assertEquals("ok", sent.await());
			}
			else
				otto.request(ConnectionManager.CMD_SEND_MESSAGE, new JSONObject().put("to", "lena").put("type", i == 5 ? 2 : 0).put("content", "t" + i));
			waitFor(() -> conversation.size() == count);
		}

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ListView list = new ListView(activity);
		// A height of 150 px fits only part of the nine rows used later, so scrolling has to reuse
		// rows.
		activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
		final MessageListAdapter adapter = new MessageListAdapter(new IMChatView(activity), activity, new EmoticonTextHelper(), null, false, true, 0, null, "otto");

		// one row bound in turn to t0, t2, t1 (from otto), t0 and t4 observes only t4
		View row = adapter.getView(0, null, list);
		for (int position : new int[] {2, 1, 0, 4})
			adapter.getView(position, row, list);
		// Positions 0 and 2 were bound to this row earlier and must have no observers left, so
		// each rebinding drops the observer of the previous message.
		assertEquals(0, observers(adapter, 0) + observers(adapter, 2));
		assertEquals(1, observers(adapter, 4));

		list.setAdapter(adapter);
		shadowOf(Looper.getMainLooper()).idle();
		// The oldest message t0 is at position 0, and the newest are appended at the end.
		assertEquals("t0", ((ChatMessage) adapter.getItem(0)).content);

		// t8 is shown at the bottom while its send answer is not yet taken in
		Result sent = new Result();
		IMMyself.sendText("otto", "t8", 10, sent);
		// The looper does not run between sending and layout, so t8 is laid out at position 8
		// while its send answer is still pending.
		adapter.notifyDataSetChanged();
		layOut(list);
		// Scrolls down in 60 px steps, at most 20 times, until position 8 is visible. Fewer than
		// nine children proves that rows are being recycled.
		for (int n = 0; n < 20 && list.getLastVisiblePosition() < 8; n++)
			list.scrollListBy(60);
		assertTrue(list.getChildCount() < 9);
		assertEquals(8, list.getLastVisiblePosition());
		TextView last = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.im_tv_content_right);
		assertEquals("t8", last.getText().toString());
		assertRowsShowOwnMessages(list);

		// scrolled to the top, the rows are reused; t8's answer must not draw into them
		for (int n = 0; n < 20 && list.getFirstVisiblePosition() > 0; n++)
			list.scrollListBy(-60);
		assertEquals(0, list.getFirstVisiblePosition());
		assertRowsShowOwnMessages(list);
		// await runs the looper, which takes in t8's answer. After that the message is SENT, and
		// the reused rows must still show their own messages.
		assertEquals("ok", sent.await());
		assertEquals(ChatMessage.SENT, ((ChatMessage) adapter.getItem(8)).sendState);
		assertRowsShowOwnMessages(list);

		// a received photo: its row shows the placeholder, then the photo once it is fetched
		final ImageView[] photoRow = new ImageView[1];
		final Drawable[] placeholder = new Drawable[1];
		// When the photo message arrives, this rebinds the list, selects position 9 (the tenth
		// message, the new photo) and lays it out. It then records the row's image view and the
		// placeholder drawable it holds at that moment.
		IMMyself.setListener(new ListenerAdapter()
		{
			public void onReceiveBitmapMessage(String from, String to, long timestamp)
			{
				adapter.notifyDataSetChanged();
				list.setSelection(9);
				layOut(list);
				photoRow[0] = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.im_iv_photo_left);
				placeholder[0] = photoRow[0].getDrawable();
			}
		});
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String fid = new JSONObject(new String(otto.file(server.getHttpPort(), null, png.toByteArray()), "UTF-8")).getString("fid");
		otto.request(ConnectionManager.CMD_SEND_MESSAGE, new JSONObject().put("to", "lena").put("type", 2).put("content", fid));
		// Waits until the fetched photo has replaced the placeholder in that same view. The
		// assertSame shows the last row still owns the view the bitmap was drawn into.
		waitFor(() -> photoRow[0] != null && photoRow[0].getDrawable() != placeholder[0]);
		assertTrue(photoRow[0].getDrawable() instanceof BitmapDrawable);
		assertSame(photoRow[0], list.getChildAt(list.getChildCount() - 1).findViewById(R.id.im_iv_photo_left));
		otto.close();
	}

	@Test
	public void aPhotoWhoseUploadFailedShowsAndItsResendDeliversIt() throws Exception
	{
		assertTrue(IMMyself.init(app, "", null));
		ImPeer noah = peer("noah");
		registerAndLogin("mia");
		// The meta-data bundle is the live one, so pointing META_FILE_SERVER at a closed port
		// makes the next upload fail with a network error.
		Bundle settings = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		String store = settings.getString(FileServer.META_FILE_SERVER);
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		settings.putString(FileServer.META_FILE_SERVER, "127.0.0.1:" + closed.getLocalPort());

		Result sent = new Result();
		IMMyself.sendBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565), "noah", 10, sent);
		assertTrue(sent.await(), sent.outcome.startsWith("Network error"));
		// The failed photo message stays in noah's conversation at index 0.
		final ChatMessage message = ConversationManager.getInstance().getConversation("noah").getMessage(0);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		activity.setContentView(list);
		list.setAdapter(new MessageListAdapter(new IMChatView(activity), activity, new EmoticonTextHelper(), null, false, true, 0, null, "noah"));
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		// Even though the upload failed, the row shows the local bitmap and makes the resend
		// button visible.
		assertTrue(((ImageView) row.findViewById(R.id.im_iv_photo_right)).getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, row.findViewById(R.id.im_iv_resend_right).getVisibility());

		// The real file server address is restored before clicking resend; otherwise the resend
		// would fail again.
		settings.putString(FileServer.META_FILE_SERVER, store);
		row.findViewById(R.id.im_iv_resend_right).performClick();
		waitFor(() -> message.sendState == ChatMessage.SENT);
		JSONObject push = noah.nextPush(ConnectionManager.CMD_MESSAGE, 5000);
		assertEquals(2, push.getInt("type"));
		// The push content is the file id. Downloading and decoding that file must give back the
		// 40x30 size that was sent.
		byte[] photo = noah.file(server.getHttpPort(), push.getString("content"), null);
		Bitmap delivered = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		assertEquals(40, delivered.getWidth());
		assertEquals(30, delivered.getHeight());
		noah.close();
	}
}
