// Stand-in for ChatKit (com.stfalcon.chatkit, not served): content types beyond plain text.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {

    /** A message shown as a picture when its image URL is set. */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
