package com.opentok.android;

/**
 * Stand-in for the video SDK's audio device base. The stand-in carries no audio; the app's device
 * (set through AudioDeviceManager) handles its own input and output.
 */
public abstract class BaseAudioDevice {

    /**
     * The SDK's base also requires capture, render and onResume methods.
     */
    public abstract void onPause();
}
