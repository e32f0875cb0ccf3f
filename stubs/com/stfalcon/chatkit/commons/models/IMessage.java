// Stand-in for ChatKit (com.stfalcon.chatkit, not served): a chat message as the list shows it.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
