package io.s2.passerelle.zaltaro.app.android.activity;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.tellatec.smartglass.support.app.TellatecApp;

import app.zaltaro.voice.VoiceCommandListener;

/**
 * Contains common Activity life cycle methods, like {@link #attachBaseContext(Context)}.
 */
public abstract class AbstractBaseActivity extends AppCompatActivity implements VoiceCommandListener {

    /**
     * SDK setup that needs to be done to attach the given context.
     */
    @Override
    public void attachBaseContext(Context base) {
        // The base context is wrapped before super gets it, so every Context call made by the
        // activity goes through the wrapped context.
        super.attachBaseContext(TellatecApp.wrapContext(base));
    }

    /**
     * Sticky immersive mode: swiping shows the bars briefly, then they hide again without losing
     * the fullscreen layout.
     */
    @Override
    public void onHelpDismissed() {
        // hide the status and navigation bars
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

}
