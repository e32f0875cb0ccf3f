/*
 * Bridges the GDPR consent result to stream startup in StreamActivity, using the holder to look up
 * the activity on each call. On acceptance it reconnects MQTT, then shows a GuestConsentPrompt to
 * guest users, which calls startStream after their consent is saved. Other users get startStream
 * right away. On decline it reports a blocking ExternalError, built from the GDPR title and
 * message strings, to the activity.
 */
package io.s2.passerelle.zaltaro.app.android.activity;

import android.content.Context;

import app.util.GdprDialog;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.bean.ExternalError;
import io.supportsquare.passerelle.zaltaro.R;

public class GuestAwareLoginTask extends GdprDialog {

    private final StreamActivity.StreamContextHolder holder;

    public GuestAwareLoginTask(StreamActivity.StreamContextHolder holder, Context context) {
        super(context);
        this.holder = holder;
    }

    /**
     * Package-private so GuestConsentPrompt, in the same package, can resume the stream once guest
     * consent is saved.
     */
    void startStream() {
        StreamActivity.continueAfterLogin(StreamActivity.StreamContextHolder.getActivity(holder));
    }

    /**
     * Call if gdpr accepted; guests are asked for data storage consent first
     */
    @Override
    public void onGdprComplete() {

        ZaltaRoApplication.getInstance().reconnectMqtt();

        // Expects a current user to be set when GDPR completes; getCurrentUser() is dereferenced
        // without a null check.
        if (ZaltaRoApplication.getInstance().getCurrentUser().isGuest()) {
            GuestConsentPrompt guestConsent = new GuestConsentPrompt(this, StreamActivity.StreamContextHolder.getActivity(holder));
            guestConsent.showDialog();
        } else {
            startStream();
        }
    }

    /**
     * Call if gdpr declined
     */
    @Override
    public void onGdprDeclined() {
        // in case user didn't accept gdpr, alert user
        ExternalError ee = new ExternalError();
        ee.setCode(StreamActivity.StreamContextHolder.getActivity(holder).getString(R.string.gdpr_title));
        ee.setMessage(StreamActivity.StreamContextHolder.getActivity(holder).getString(R.string.gdpr_not_accepted));
        // Marked blocking so the report is treated as a stopping error rather than a passing
        // notice.
        ee.setBlocking(true);
        StreamActivity.reportExternalError(StreamActivity.StreamContextHolder.getActivity(holder), ee);
    }
}
