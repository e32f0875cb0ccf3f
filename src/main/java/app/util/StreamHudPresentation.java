/*
 * A presentation on a secondary display that tells the running StreamActivity, if there is one,
 * when the presentation is created and when it stops. On stop it first clears the application's
 * callback handler.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import com.tellatec.smartglass.support.app.HudPresentation;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;

public class StreamHudPresentation extends HudPresentation {

    public StreamHudPresentation(Context context, Display display) {
        super(context, display);
    }

    private void notifyStreamActivity() {
        StreamActivity currentStreamActivity = StreamActivity.getInstance();
        if (currentStreamActivity != null) {
            currentStreamActivity.onHudPresentationChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notifyStreamActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared before the activity is notified, so the activity already sees the handler reset
        // when it reacts.
        ZaltaRoApplication.getInstance().setCallbackHandler(null);
        notifyStreamActivity();
    }

}
