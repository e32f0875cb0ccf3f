/*
 * Asks a guest for data storage consent, lets the base class store the chosen state, and only then
 * tells the owning GuestAwareLoginTask to start the stream.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.content.Context;

import app.util.DataStorageConsent;

public class GuestConsentPrompt extends DataStorageConsent {

    private final GuestAwareLoginTask task;

    public GuestConsentPrompt(GuestAwareLoginTask task, Context context) {
        super(context);
        this.task = task;
    }

    @Override
    public void saveConsent(ConsentState state) {
        super.saveConsent(state);
        task.startStream();
    }
}
