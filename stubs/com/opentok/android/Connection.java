package com.opentok.android;

/** Stand-in for the video SDK's Connection: one client's place in a session, named by an id. */
public class Connection {
    /**
     * Only the id is kept; the SDK's Connection also gives getData and getCreationTime.
     */
    private final String connectionId;

    Connection(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
