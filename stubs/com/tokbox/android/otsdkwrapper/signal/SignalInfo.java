package com.tokbox.android.otsdkwrapper.signal;

/** Stand-in for the video accelerator's signal record: sender, receiver, signal name and data. */
public class SignalInfo<T> {
    public final String srcConnectionId;
    public final String dstConnectionId;
    public final String signalName;
    public final T data;

    public SignalInfo(String srcConnectionId, String dstConnectionId, String signalName, T data) {
        this.srcConnectionId = srcConnectionId;
        this.dstConnectionId = dstConnectionId;
        this.signalName = signalName;
        this.data = data;
    }
}
