package com.opentok.android.logging;

/**
 * Stand-in for the video SDK's logging resources: its one colour the app reads is the app's own
 * colorPrimary (res/values/colors_video.xml).
 */
public final class R {
    public static final class color {
        public static final int colorPrimary = io.supportsquare.passerelle.zaltaro.R.color.colorPrimary;
    }
}
