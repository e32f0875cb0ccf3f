/*
 * An entity that links a call participant's id to its User; equality still rests on the id alone.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

/**
 * A user taking part in a call.
 */
public class Participant extends ModelBase {

    private static final long serialVersionUID = 1L;

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
