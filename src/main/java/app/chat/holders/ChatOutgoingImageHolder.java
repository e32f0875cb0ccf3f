/*
 * Outgoing image holder for ChatMessage items that hands the whole message, not just a URL, to the
 * image loader as its payload.
 */
package app.chat.holders;

import android.view.View;

import com.stfalcon.chatkit.messages.MessageHolders;

import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;

public class ChatOutgoingImageHolder extends MessageHolders.OutcomingImageMessageViewHolder<ChatMessage> {
    public ChatOutgoingImageHolder(View itemView) {
        super(itemView);
    }
    public ChatOutgoingImageHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    /**
     * The image loader can then read any field of the message it is loading.
     */
    @Override
    public Object getPayloadForImageLoader(ChatMessage message) {
        return message;
    }
}
