// Stand-in for DroidNet (com.droidnet, not served): told when the device gains or loses a network.
package com.droidnet;

public interface DroidListener {
    void onInternetConnectivityChanged(boolean isConnected);
}
