/*
 * Serializable pair of a call and a participant; it has only getters, so nothing in this class
 * sets the fields.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;

public class AddParticipant implements Serializable {

    private Call call;
    private Participant participant;

    public Call getCall() {
        return call;
    }

    public Participant getParticipant() {
        return participant;
    }

}
