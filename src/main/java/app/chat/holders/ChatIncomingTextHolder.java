/*
 * Incoming text holder that restyles document messages. After the base binding fills the text
 * view, it re-parses that text as HTML and, on Lollipop and later, puts a document icon in front.
 * It then installs a touch handler that opens the message's document URL through StreamActivity.
 * For other messages it clears the movement method unless it is the shared LinkMovementMethod
 * instance.
 */
package app.chat.holders;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.bean.ChatMessage;
import io.supportsquare.passerelle.zaltaro.R;

public class ChatIncomingTextHolder extends MessageHolders.IncomingTextMessageViewHolder<ChatMessage> {

    public ChatIncomingTextHolder(View itemView) {
        super(itemView);
    }

    public ChatIncomingTextHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    /**
     * super.onBind must run first, because the document branch reads the view's current text back
     * rather than the message itself.
     */
    @Override
    public void onBind(final ChatMessage message) {
        super.onBind(message);

        if (message.isDocument()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                // The single space is the character the ImageSpan draws the icon over; flag 0 adds
                // the span with no extra options.
                builder.append(" ", new ImageSpan(text.getContext(), R.drawable.ic_document), 0);
                builder.append(" ");
                // Parsing the already bound text as HTML turns markup such as anchor tags into
                // spans.
                Spanned linkedText = Html.fromHtml(String.valueOf(this.text.getText()));
                builder.append(linkedText);
                this.text.setText(builder);
            } else {
                this.text.setText(Html.fromHtml(String.valueOf(this.text.getText())));
            }


            // Taps on the document text open the document in the stream screen
            this.text.setMovementMethod(new LinkMovementMethod() {
                @Override
                public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                    Context context = widget.getContext();
                    // Inside StreamActivity every touch is consumed, so spans in the text never
                    // get their own clicks, and only ACTION_UP opens the document; elsewhere false
                    // is returned and no touch is handled.
                    if (context instanceof StreamActivity) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            ((StreamActivity) context).openDocument(message.getDocumentUrl());
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } else if (this.text.getMovementMethod() != LinkMovementMethod.getInstance()) {
            // A recycled holder may still carry the document handler from an earlier message
            this.text.setMovementMethod(null);
        }
    }
}
