/*
 * Carries a failure, a thread id and a thread name captured on another thread. When run, it hands
 * all three to ThreadExceptionForwarder.throwAsThreadException, so the failure surfaces on
 * whichever thread runs it.
 */
package io.s2.passerelle.zaltaro.app.android.crash;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication.ThreadExceptionForwarder;

/**
 * Posted to the main thread when another thread fails: rethrows the failure there, named after
 * that thread, so the main loop's crash handling deals with it.
 */
public class ThreadExceptionRunnable implements Runnable {

    private final Throwable error;
    private final int tid;
    private final String thread;

    public ThreadExceptionRunnable(Throwable error, int tid, String thread) {
        this.error = error;
        this.tid = tid;
        this.thread = thread;
    }

    @Override
    public void run() {
        ThreadExceptionForwarder.throwAsThreadException(error, tid, thread);
    }
}
