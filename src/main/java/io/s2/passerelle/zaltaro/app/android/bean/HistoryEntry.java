/*
 * Serializable record of one history event. It stores the user's nickname and name as plain
 * strings rather than the User, along with a type, message, time, an optional picture and a send
 * flag.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;

public class HistoryEntry implements Serializable {

    public String originator;

    public String type;

    public String user;

    public String message;

    public Date time;

    public Picture picture;

    public boolean send;

    public HistoryEntry(@NonNull User user, @NonNull String type, String message) {
        // The timestamp defaults to the moment of construction.
        this(user, type, message, new Date());
    }

    public HistoryEntry(@NonNull User user, @NonNull String type, String message, Date time) {
        this.user = user.getNickname();
        this.originator = user.getName();
        this.type = type;
        this.message = message;
        this.time = time;
    }
}
