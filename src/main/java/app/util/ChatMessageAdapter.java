/*
 * Extends chatkit's message list adapter with pass-through constructors and a way to read back the
 * chat messages it holds, unwrapped from the adapter's internal item list.
 */
package app.util;

import com.google.android.gms.common.util.CollectionUtils;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;

import java.util.ArrayList;

public class ChatMessageAdapter extends MessagesListAdapter<ChatMessage> {
	public ChatMessageAdapter(String senderId, ImageLoader imageLoader) {
		super(senderId, imageLoader);
	}
	public ChatMessageAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
		super(senderId, holders, imageLoader);
	}

	/**
	 * Returns null, not an empty list, when the adapter holds no items; otherwise keeps only
	 * wrapped ChatMessage items in list order and skips any other kind of wrapper.
	 */
	public ArrayList<ChatMessage> getChatMessages() {
		ArrayList<ChatMessage> result = null;
		if (!CollectionUtils.isEmpty(super.items)) {
			result = new ArrayList<ChatMessage>(super.items.size());
			for (Wrapper wrapper : super.items) {
				if (wrapper.item instanceof ChatMessage) {
					result.add((ChatMessage) wrapper.item);
				}
			}
		}
		return result;
	}
}
