/*
 * Date header holder whose empty onBind skips the base binding, so the date is never written into
 * the header view.
 */
package app.chat.holders;

import android.view.View;

import com.stfalcon.chatkit.messages.MessageHolders;

import java.util.Date;

public class ChatDateHeaderHolder extends MessageHolders.DefaultDateHeaderViewHolder {
    public ChatDateHeaderHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(Date date) {
    }
}
