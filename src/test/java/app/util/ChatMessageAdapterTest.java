/*
 * Builds a ChatKit MessagesList and MessageInput in a plain activity, sends typed text through the
 * input listener into ChatMessageAdapter, and lays out the list to check which holder renders the
 * row. The sender id given to the adapter equals the message author's id, which is what makes the
 * row an outgoing one.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.holders.ChatDateHeaderHolder;
import app.chat.holders.ChatIncomingImageHolder;
import app.chat.holders.ChatOutgoingImageHolder;
import app.chat.holders.ChatOutgoingTextHolder;
import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;
import io.s2.passerelle.zaltaro.app.android.bean.User;
import io.supportsquare.passerelle.zaltaro.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatMessageAdapterTest {

    /** The chat as the call screen sets it up: typed text is sent, then shown as the user's own message. */
    @Test
    public void typedMessageAppearsInTheList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        User me = new User();
        me.setId("7");
        MessageHolders holders = new MessageHolders()
                .setDateHeaderHolder(ChatDateHeaderHolder.class)
                .setIncomingImageConfig(ChatIncomingImageHolder.class, R.layout.item_incoming_image_message)
                .setOutcomingImageConfig(ChatOutgoingImageHolder.class, R.layout.item_outcoming_image_chatmessage)
                .setOutcomingTextConfig(ChatOutgoingTextHolder.class, R.layout.item_outcoming_text_message);
        ChatMessageAdapter adapter = new ChatMessageAdapter(me.getId(), holders, (view, url, payload) -> { });
        // The adapter's message list is null before the first message, not empty.
        assertNull(adapter.getChatMessages());

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        MessagesList list = new MessagesList(activity);
        MessageInput input = new MessageInput(activity);
        root.addView(list, new LinearLayout.LayoutParams(480, 600));
        root.addView(input);
        activity.setContentView(root);
        list.setAdapter(adapter);
        // Returning true tells MessageInput the text was accepted, so it clears the field, as the
        // first assertion checks.
        input.setInputListener(text -> {
            adapter.addToStart(new ChatMessage(me, text.toString()), true);
            return true;
        });

        input.getInputEditText().setText("hello there");
        // Clicking the send button hands the typed text to the input listener.
        input.getButton().performClick();
        // Measuring and laying out at the list's 480x600 makes RecyclerView bind rows; before
        // this, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);

        assertEquals("", input.getInputEditText().getText().toString());
        assertEquals(1, adapter.getChatMessages().size());
        assertEquals("hello there", adapter.getChatMessages().get(0).getText());
        // the message row (own message) and its date header
        assertEquals(2, adapter.getItemCount());
        // Position 0 is the message itself, since addToStart puts the newest item first and its
        // date header after it.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertTrue(row instanceof ChatOutgoingTextHolder);
        // messageText is the text view inside the outgoing text layout.
        assertEquals("hello there", ((TextView) row.itemView.findViewById(R.id.messageText)).getText().toString());
    }
}
