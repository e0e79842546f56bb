package imsdk.chat.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.emoticon.EmoticonTextHelper;
import app.im.action.ConnectionManager;
import app.im.user.chat.ChatMessage;
import app.im.user.conversation.Conversation;
import app.im.user.conversation.ConversationManager;
import imsdk.ImTestBase;
import imsdk.android.R;
import imsdk.data.IMMyself;
import imsdk.views.IMChatView;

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
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	private static void assertRowsShowOwnMessages(ListView list)
	{
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ChatMessage message = (ChatMessage) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			View row = list.getChildAt(i);
			TextView text = row.findViewById(message.fromRemote ? R.id.im_tv_content_left : R.id.im_tv_content_right);
			View photo = row.findViewById(message.fromRemote ? R.id.im_iv_photo_left : R.id.im_iv_photo_right);
			boolean isPhoto = message.type == ChatMessage.MessageType.Photo;
			assertEquals(isPhoto ? View.GONE : View.VISIBLE, text.getVisibility());
			assertEquals(isPhoto ? View.VISIBLE : View.GONE, photo.getVisibility());
			if (!isPhoto)
				assertEquals(message.content, text.getText().toString());
		}
	}

	@Test
	public void newestIsLastAndReusedRowsShowOnlyTheirOwnMessage() throws Exception
	{
		assertTrue(IMMyself.init(app, "", null));
		ImPeer otto = new ImPeer("127.0.0.1", server.getTcpPort());
		JSONObject account = new JSONObject().put("appKey", APP_KEY).put("cid", "otto").put("pwd", "pw");
		otto.request(ConnectionManager.CMD_REGISTER, account);
		otto.request(ConnectionManager.CMD_LOGIN, account);
		IMMyself.setCustomUserID("lena");
		IMMyself.setPassword("pw");
		Result registered = new Result();
		IMMyself.register(10, registered);
		assertEquals("ok", registered.await());
		login("lena", "pw");

		// texts both ways and one photo from otto (not fetched, so its row shows the placeholder)
		final Conversation conversation = ConversationManager.getInstance().getConversation("otto");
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
		ListView list = new ListView(activity);
		activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
		MessageListAdapter adapter = new MessageListAdapter(new IMChatView(activity), activity, new EmoticonTextHelper(), null, false, true, 0, null, "otto");
		list.setAdapter(adapter);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("t0", ((ChatMessage) adapter.getItem(0)).content);

		// t8 is shown at the bottom while its send answer is not yet taken in
		Result sent = new Result();
		IMMyself.sendText("otto", "t8", 10, sent);
		adapter.notifyDataSetChanged();
		layOut(list);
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
		assertEquals("ok", sent.await());
		assertEquals(ChatMessage.SENT, ((ChatMessage) adapter.getItem(8)).sendState);
		assertRowsShowOwnMessages(list);
		otto.close();
	}
}
