/*
 * Handles the resend button of a failed message. The message is removed from the adapter's
 * conversation, which is looked up by the adapter's targetId, and the list is refreshed. A text
 * message is then sent again through IMMyself.sendText. A photo is re-added with a new timestamp,
 * announced on the EventBus, moved to the front of recent contacts and uploaded through a
 * PhotoMessageRequest.
 */
package imsdk.chat.adapter;

import app.base.core.event.bus.EventBus;
import app.im.action.ActionCallbacks;
import app.im.action.photo.PhotoMessageRequest;
import app.im.user.chat.ChatMessage;
import app.im.user.conversation.Conversation;
import app.im.user.conversation.ConversationManager;
import app.im.user.RecentContacts;

import android.view.View;
import android.widget.Toast;

import imsdk.data.IMMyself;

/**
 * Resend handler. It removes the failed message from the conversation, then sends the message
 * again by type.
 */
final class DeleteClickListener
  implements View.OnClickListener
{
  private final ChatMessage message;
  private MessageListAdapter adapter;

  DeleteClickListener(MessageListAdapter adapter, ChatMessage message)
  {
    this.adapter = adapter;
    this.message = message;
  }

  public final void onClick(View view)
  {
    // Kept final so that the upload callback below can update and save this same conversation.
    final Conversation conversation = ConversationManager.getInstance().getConversation(adapter.targetId);
    // drop the failed message from the conversation before it is sent again
    conversation.remove(message);

    adapter.notifyDataSetChanged();
    
    if (message.type == ChatMessage.MessageType.Text){
    	
    	IMMyself.OnActionListener  listener=new IMMyself.OnActionListener() {
    		
    		@Override   
    		public void onFailure(String code) { 
    		
    		// Only failure code "102" is reported to the user, as a long toast; other codes and
    		// success are ignored.
    		if(code.equals("102")){
    			Toast.makeText(adapter.context, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
    	}}
    		
    		@Override
    		public void onSuccess() {
    		
    		}}; 
    		
    	IMMyself.sendText(message.peerId, message.content, 10, listener);
    }
    else{
    	
    	if(message.type==ChatMessage.MessageType.Photo){
 	    	
 	        // Seconds since the epoch; the same value is stamped on the message and passed to the
 	        // request as sendTime, so the two agree.
 	        long currentTimeSeconds = System.currentTimeMillis() / 1000;
 	     
 	        message.timestamp = currentTimeSeconds;
 	        conversation.add(message);
 	        // Posting the conversation path lets observers of that channel redraw with the
 	        // re-added message.
 	        EventBus.getInstance().post(
 	                conversation.getPath());
 	        RecentContacts.getInstance().moveToFront(
 	                message.peerId);
 	        RecentContacts.getInstance().saveFile();

 	        EventBus.getInstance().post(RecentContacts.getInstance().getPath());
 	       PhotoMessageRequest actionRequest=new PhotoMessageRequest();
 	       
 	       
 	  actionRequest.onActionDoneListener=new ActionCallbacks.OnActionDoneListener() {
 		  
 		@Override
 		public void onActionDoneEnd() {
 			// After the upload is done, the stored copy of the message is refreshed and written to
 			// disk.
 			conversation.update(message);
 	        conversation.saveFile();
 		}
 	};
 	    	  	
 	    	  	
 	    	  	 
 	    	  	actionRequest.onProgressListener=new ActionCallbacks.OnProgressListener() {
 	    	  		
 	    	  		@Override
 	    	  		public void onProgress(double progress) {
 	    	  			
 	    	  		}
 	    	  	};
 	    	  	
 	    	  	
 	    	  	actionRequest.onActionFailedListener=new ActionCallbacks.OnActionFailedListener() {
 	    	  		
 	    	  		@Override
 	    	  		public void onActionFailed(String reason) {
 	    	  			
 	    	  		}
 	    	  	};
 	    	  	
 	    	  	
 	    actionRequest.message=message;
 	    	  	
 	    actionRequest.sendTime=currentTimeSeconds;
 	    	  	
 	    actionRequest.send();
    	}
    	 
    	else{
    		
    		if(message.type==ChatMessage.MessageType.Audio)
    		{
    			
    		}
    		
    	}
    	
    }
  }
}
