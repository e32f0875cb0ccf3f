package com.tokbox.android.otsdkwrapper.wrapper;

import android.content.Context;

import com.opentok.android.Session;

/**
 * Stand-in for the video accelerator's session wrapper: a Session of the given id whose signals go,
 * like the stand-in Session's, to every connected session of that id (the app hands it the
 * connection of its live session by overriding getConnection).
 */
public class OTAcceleratorSession extends Session {

    public OTAcceleratorSession(Context context, String apiKey, String sessionId) {
        super(context, apiKey, sessionId);
    }
}
