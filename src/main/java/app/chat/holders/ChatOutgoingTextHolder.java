/*
 * Outgoing text-message holder for ChatMessage items; both constructors forward to the library
 * holder, and onBind only runs the base binding.
 */
package app.chat.holders;

import android.view.View;

import com.stfalcon.chatkit.messages.MessageHolders;

import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;

public class ChatOutgoingTextHolder extends MessageHolders.OutcomingTextMessageViewHolder<ChatMessage> {

    public ChatOutgoingTextHolder(View itemView) {
        super(itemView);
    }

    public ChatOutgoingTextHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(ChatMessage message) {
        super.onBind(message);
    }
}
