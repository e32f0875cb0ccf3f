/*
 * Client-side model of one headset camera that turns API calls into service actions and routes
 * incoming events back to per-device and per-session listeners. Each level stamps its identifier
 * into the outgoing Bag and delegates upward: a capture session adds its session token, the device
 * adds its camera token, the camera adds its id, and the headset executes the action. Replies that
 * create something carry a new token, which keys the new object in its parent's map so later
 * events carrying that token can be dispatched downward through handleEvent. Listener callbacks
 * run only inside Runnables posted to the Handler supplied with that listener. Opening a device
 * and creating a session only register the new object; their success callbacks arrive later as
 * events.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.camera.CaptureFailure;
import com.tellatec.smartglass.core.camera.CaptureListener;
import com.tellatec.smartglass.core.camera.CaptureListener2;
import com.tellatec.smartglass.core.camera.CaptureRequest;
import com.tellatec.smartglass.core.camera.CaptureResult;
import com.tellatec.smartglass.core.camera.CaptureSession;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds one camera's id and characteristics plus every open device, keyed by the token the service
 * returned for it.
 */
public class CameraImpl {
    @NonNull
    private final HeadsetImpl mHeadset;
    @NonNull
    private final String mId;
    @NonNull
    private final CameraCharacteristicsImpl mCharacteristics;
    /**
     * Not final because disconnect replaces it with a new map instead of clearing it; each read
     * and write takes this object's monitor.
     */
    @NonNull
    private Map<IBinder, CameraDeviceImpl> mDevices;


    /**
     * The bag must carry CAMERA_ID, otherwise construction fails with a NullPointerException; the
     * same bag also supplies the characteristics.
     */
    public CameraImpl(@NonNull HeadsetImpl headset, @NonNull Bag bag) {
        String id = (String) bag.get(Bag.Key.CAMERA_ID);
        Objects.requireNonNull(id, "Missing camera ID");
        mHeadset = headset;
        mId = id;
        mCharacteristics = new CameraCharacteristicsImpl(bag);
        mDevices = new HashMap<>();
    }

    @NonNull
    private Bag execute(@NonNull ServiceAction action, @NonNull Bag data) {
        // Writes the camera id into the caller's bag, so every action the headset runs is
        // addressed to this camera.
        data.put(Bag.Key.CAMERA_ID, getId());
        return mHeadset.execute(action, data);
    }

    public void disconnect() {
        Map<IBinder, CameraDeviceImpl> devices;
        // Swapping in an empty map under the lock means events arriving during teardown find no
        // device, and each device's own locking and callbacks happen outside this monitor.
        synchronized (this) {
            devices = mDevices;
            mDevices = new HashMap<>();
        }
        for (CameraDeviceImpl it : devices.values()) it.disconnect();
    }

    @NonNull
    public CameraCharacteristics getCharacteristics() {
        return mCharacteristics;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    public void handleEvent(@NonNull ClientEvent event, @NonNull Bag data) {
        // A missing or unknown token finds no device and the event is dropped.
        IBinder token = (IBinder) data.get(Bag.Key.CAMERA_TOKEN);
        CameraDeviceImpl device;
        synchronized (this) {
            device = mDevices.get(token);
        }
        if (device != null) device.handleEvent(event, data);
    }

    /**
     * Synchronized so the reply's token is stored before handleEvent, which takes the same lock,
     * can look it up; a CAMERA_OPENED event handled on another thread waits and then finds the
     * device.
     */
    public synchronized void open(@NonNull CameraDevice.Listener listener, @NonNull Handler handler) {
        CameraDeviceImpl device = new CameraDeviceImpl(listener, handler);

        Bag data = execute(ServiceAction.CAMERA_OPEN, new Bag());

        // 0: success, 2: device disconnected; other codes report error 5
        switch (data.getError()) {
        case 0:
            // On success only the device is registered; onOpened is posted later when the
            // CAMERA_OPENED event arrives.
            device.mToken = (IBinder) data.get(Bag.Key.CAMERA_TOKEN);
            if (device.mToken != null) {
                mDevices.put(device.mToken, device);
                return;
            } else {
                Log.e("TellatecApi", "Missing camera token in reply");
                device.fireError(5);
            }
            break;

        case 2:
            device.fireDisconnected();
            break;

        default:
            device.fireError(5);
        }

        // Every failure path ends here, so the listener gets onError or onDisconnected and then
        // onClosed, in that order because both are posted to the same handler.
        device.fireClosed();
    }


    /**
     * Handle for one opened camera; owns its capture sessions, keyed by session token and guarded
     * by this object's monitor.
     */
    public class CameraDeviceImpl extends CameraDevice {
        @NonNull
        private final Listener mListener;
        @NonNull
        private final Handler mHandler;
        /**
         * Volatile because execute reads it without a lock; once null, every later action fails
         * locally.
         */
        @Nullable
        private volatile IBinder mToken;
        @NonNull
        private Map<IBinder, CaptureSessionImpl> mSessions;
        /**
         * Set by close and never reset; it blocks new requests and sessions, drops session events
         * and suppresses onDisconnected during disconnect.
         */
        private volatile boolean mClosing;

        private CameraDeviceImpl(@NonNull Listener listener, @NonNull Handler handler) {
            mListener = listener;
            mHandler = handler;
            mToken = null;
            mSessions = new HashMap<>();
            mClosing = false;
        }

        private void disconnect() {
            Map<IBinder, CaptureSessionImpl> sessions;
            synchronized (this) {
                sessions = mSessions;
                mSessions = new HashMap<>();
            }
            // A device the client was closing reports only onClosed; otherwise onDisconnected is
            // posted before onClosed on the same handler.
            if (!mClosing) fireDisconnected();
            for (CaptureSessionImpl it : sessions.values()) it.disconnect();
            fireClosed();
            // Cleared last, so any later execute returns the local "Camera closed" error.
            mToken = null;
        }

        @NonNull
        private Bag execute(@NonNull ServiceAction action, @NonNull Bag data) {
            IBinder token = mToken;
            // Error code 3 is produced here without contacting the service.
            if (token == null) return new Bag(3, "Camera closed");
            data.put(Bag.Key.CAMERA_TOKEN, token);
            return CameraImpl.this.execute(action, data);
        }

        private void fireClosed() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onClosed(CameraDeviceImpl.this);
                }
            });
        }

        private void fireDisconnected() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDisconnected(CameraDeviceImpl.this);
                }
            });
        }

        private void fireError(final int error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onError(CameraDeviceImpl.this, error);
                }
            });
        }

        private void fireOpened() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onOpened(CameraDeviceImpl.this);
                }
            });
        }

        private void handleEvent(@NonNull ClientEvent event, @NonNull Bag data) {
            switch (event) {
            case CAMERA_OPENED:
                fireOpened();
                break;

            case CAMERA_CLOSED:
                fireClosed();
                synchronized (CameraImpl.this) {
                    // This removal reads mToken before the next line clears it; swapping the two
                    // lines would look up a null key and leave the device registered.
                    mDevices.remove(mToken);
                }
                mToken = null;
                break;

            case CAMERA_DISCONNECTED:
                fireDisconnected();
                break;

            case CAMERA_ERROR:
                fireError(data.get(Bag.Key.CAMERA_ERROR, -1));
                break;

            default:
                // Every other event is treated as a session event and routed by session token;
                // once close has been called these are dropped.
                IBinder token = (IBinder) data.get(Bag.Key.CAMERA_SESSION_TOKEN);
                CaptureSessionImpl session;
                synchronized (this) {
                    session = mSessions.get(token);
                }
                if (session != null && !mClosing)
                    session.handleEvent(event, data);
            }
        }

        @Override
        public void close() {
            // The flag is set before the request so no new work starts while closing; the reply is
            // ignored and teardown happens when CAMERA_CLOSED arrives.
            mClosing = true;
            execute(ServiceAction.CAMERA_CLOSE, new Bag());
        }

        @NonNull
        @Override
        public CaptureRequest.Builder createCaptureRequest(int template) {
            if (mClosing) throw new IllegalStateException("Camera device is closing");
            Bag data = new Bag();
            data.put(Bag.Key.CAMERA_TEMPLATE_TYPE, template);
            data = execute(ServiceAction.CAMERA_CREATE_REQUEST, data);
            // The builder is created from the service's reply to the template request.
            return new CameraCaptureRequest.Builder(data);
        }

        @Override
        public synchronized void createCaptureSession(@NonNull List<Surface> outputs,
                @NonNull CaptureSession.Listener listener, @Nullable Handler handler) {
            if (mClosing) throw new IllegalStateException("Camera device is closing");
            // A Handler built with no arguments binds to the calling thread's Looper, so a caller
            // without one gets an exception here.
            if (handler == null) handler = new Handler();

            // The session is built first because its copied output list is what gets sent, fixing
            // the order that output indices in later events refer to.
            CaptureSessionImpl session = new CaptureSessionImpl(this, outputs, listener, handler);

            Bag data = new Bag();
            data.extend(Bag.Key.CAMERA_OUTPUT, session.mOutputs);
            data = execute(ServiceAction.CAMERA_CREATE_SESSION, data);

            if (data.isError()) {
                // A rejected request posts configure failure with reason 0 and then falls through
                // to the onClosed below.
                session.fireConfigureFailed(0);
            } else {
                session.mSessionToken = (IBinder) data.get(Bag.Key.CAMERA_SESSION_TOKEN);
                if (session.mSessionToken != null) {
                    // Stored under the device lock this synchronized method holds; onConfigured is
                    // posted only when CAMERA_SESSION_CREATED arrives.
                    mSessions.put(session.mSessionToken, session);
                    return;
                } else {
                    Log.e("TellatecApi", "Missing camera session token in reply");
                    session.fireConfigureFailed(0);
                }
            }

            session.fireClosed();
        }

        @Override
        @NonNull
        public String getId() {
            return CameraImpl.this.mId;
        }
    }


    /**
     * One capture session on a device; tracks listeners for submitted capture sequences and
     * translates session and capture events into listener calls.
     */
    public class CaptureSessionImpl extends CaptureSession {
        @NonNull
        private final CameraDeviceImpl mDevice;
        /**
         * Private copy of the outputs; capture events name a target surface by its index in this
         * list.
         */
        @NonNull
        private final ArrayList<Surface> mOutputs;
        @NonNull
        private final Listener mListener;
        @NonNull
        private final Handler mHandler;
        @Nullable
        private volatile IBinder mSessionToken;
        /**
         * Capture listeners keyed by the sequence id a capture call returned; only sequences
         * submitted with a listener appear here.
         */
        @NonNull
        private final SparseArray<CaptureCallbackWrapper> mCaptureCallbacks;
        /**
         * Sequence id of the latest repeating burst seen in an event, -1 before any; used to drop
         * the wrapper of the repeating burst it replaced.
         */
        private int mLastSeenRepeatingSequenceId;

        private CaptureSessionImpl(@NonNull CameraDeviceImpl device, @NonNull List<Surface> outputs,
                @NonNull Listener listener, @NonNull Handler handler) {
            mDevice = device;
            mOutputs = new ArrayList<>(outputs);
            mListener = listener;
            mHandler = handler;
            mSessionToken = null;
            mCaptureCallbacks = new SparseArray<>();
            mLastSeenRepeatingSequenceId = -1;
        }

        private void disconnect() {
            synchronized (this) {
                // Posts an abort for each registered sequence, passing that sequence's id, and
                // then posts the session's onClosed.
                for (int i = 0; i < mCaptureCallbacks.size(); i++)
                    mCaptureCallbacks.valueAt(i).fireCaptureSequenceAborted(mCaptureCallbacks.keyAt(i));
            }
            fireClosed();
            mSessionToken = null;
        }

        @NonNull
        private Bag execute(@NonNull ServiceAction action, @NonNull Bag data) {
            IBinder token = mSessionToken;
            // Same local error code 3 as the device uses once the session's token is gone.
            if (token == null)
                return new Bag(3, "Capture session closed");
            data.put(Bag.Key.CAMERA_SESSION_TOKEN, token);
            return mDevice.execute(action, data);
        }

        private void fireActive() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onActive(CaptureSessionImpl.this);
                }
            });
        }

        private void fireCaptureQueueEmpty() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onCaptureQueueEmpty(CaptureSessionImpl.this);
                }
            });
        }

        private void fireClosed() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onClosed(CaptureSessionImpl.this);
                }
            });
        }

        private void fireConfigureFailed(final int error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConfigureFailed(CaptureSessionImpl.this, error);
                }
            });
        }

        private void fireConfigured() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConfigured(CaptureSessionImpl.this);
                }
            });
        }

        private void fireReady() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onReady(CaptureSessionImpl.this);
                }
            });
        }

        private void handleEvent(@NonNull ClientEvent event, @NonNull Bag data) {
            switch (event) {
            case CAMERA_SESSION_CREATED:
                fireConfigured();
                break;

            case CAMERA_SESSION_ERROR:
                // No break: a session error also runs the closed case, so the listener gets
                // onConfigureFailed then onClosed and the session is deregistered, the same pair
                // createCaptureSession posts on failure.
                fireConfigureFailed(data.get(
                        Bag.Key.CAMERA_SESSION_ERROR, 0));

            case CAMERA_SESSION_CLOSED:
                fireClosed();
                synchronized (mDevice) {
                    // Uses mSessionToken before it is cleared on the next line, for the same
                    // reason as the device's own close handling.
                    mDevice.mSessions.remove(mSessionToken);
                }
                mSessionToken = null;
                break;

            case CAMERA_SESSION_ACTIVE:
                fireActive();
                break;

            case CAMERA_SESSION_QUEUE_EMPTY:
                fireCaptureQueueEmpty();
                break;

            case CAMERA_SESSION_READY:
                fireReady();
                break;

            default:
                // Events without a sequence id are ignored by the session.
                if (data.contains(Bag.Key.CAMERA_SEQUENCE_ID)) {
                    int seqId = data.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);
                    CaptureCallbackWrapper wrapper;
                    synchronized (this) {
                        wrapper = mCaptureCallbacks.get(seqId);
                        // Example: repeating burst 3 is running, so the first event for 3 removes
                        // key -1 (nothing) and records 3; after setRepeatingBurst returns 5, the
                        // first event for 5 removes wrapper 3 and records 5.
                        if (wrapper != null && wrapper.isRepeating()) {
                            int lastSeenRepeatingSequenceId = mLastSeenRepeatingSequenceId;
                            if (lastSeenRepeatingSequenceId != seqId) {
                                mCaptureCallbacks.remove(lastSeenRepeatingSequenceId);
                                mLastSeenRepeatingSequenceId = seqId;
                            }
                        }
                    }
                    // Non-repeating wrappers are removed once the wrapper reports its sequence
                    // ended; repeating ones stay until a newer repeating sequence replaces them.
                    if (wrapper != null && wrapper.handleEvent(event, data) && !wrapper.isRepeating()) {
                        synchronized (this) {
                            mCaptureCallbacks.remove(seqId);
                        }
                    }
                }
            }
        }

        @Override
        public void abortCaptures() {
            // The reply is ignored; outcomes reach listeners through sequence events.
            execute(ServiceAction.CAMERA_ABORT_CAPTURES, new Bag());
        }

        /**
         * Synchronized on the session, the same lock handleEvent takes to look up wrappers, so an
         * event for this sequence handled on another thread waits until the wrapper is stored.
         */
        @Override
        public synchronized int captureBurst(@NonNull List<CaptureRequest> requests,
                @Nullable CaptureListener listener, @Nullable Handler listenerHandler) {
            Bag data = new Bag();

            for (CaptureRequest it : requests)
                data.append(Bag.Key.CAMERA_REQUEST, ((CameraCaptureRequest) it).getBag(mOutputs));

            if (listener != null) data.put(Bag.Key.CAMERA_NEED_CALLBACK, true);

            data = execute(ServiceAction.CAMERA_CAPTURE, data);

            // The id is returned whether or not a wrapper was stored; a reply without one yields
            // -1.
            int seqId = data.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);
            if (!data.isError() && seqId >= 0 && listener != null) {
                if (listenerHandler == null) listenerHandler = new Handler();
                CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(
                        listener, listenerHandler, new ArrayList<>(requests), false);
                mCaptureCallbacks.put(seqId, wrapper);
            }
            return seqId;
        }

        @Override
        public void close() {
            execute(ServiceAction.CAMERA_CLOSE_SESSION, new Bag());
        }

        @Override
        public synchronized int setRepeatingBurst(@NonNull List<CaptureRequest> requests,
                @Nullable CaptureListener listener, @Nullable Handler listenerHandler) {
            Bag data = new Bag();

            for (CaptureRequest it : requests)
                data.append(Bag.Key.CAMERA_REQUEST, ((CameraCaptureRequest) it).getBag(mOutputs));

            if (listener != null) data.put(Bag.Key.CAMERA_NEED_CALLBACK, true);

            data = execute(ServiceAction.CAMERA_SET_REPEATING_CAPTURE, data);

            int seqId = data.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);
            if (!data.isError() && seqId >= 0 && listener != null) {
                if (listenerHandler == null) listenerHandler = new Handler();
                CaptureCallbackWrapper wrapper = new CaptureCallbackWrapper(
                        listener, listenerHandler, new ArrayList<>(requests), true);
                mCaptureCallbacks.put(seqId, wrapper);
            }
            return seqId;
        }

        @Override
        public void stopRepeating() {
            // Sends the repeating-capture action with no requests at all and ignores the reply.
            execute(ServiceAction.CAMERA_SET_REPEATING_CAPTURE, new Bag());
        }


        /**
         * Delivers the events of one capture sequence to its listener on the listener's handler,
         * resolving request and output indices to objects.
         */
        public class CaptureCallbackWrapper {
            @NonNull
            private final CaptureListener mCallback;
            @NonNull
            private final Handler mHandler;
            @NonNull
            private final List<CaptureRequest> mRequests;
            private final boolean mRepeating;

            private CaptureCallbackWrapper(@NonNull CaptureListener callback,
                    @NonNull Handler handler, @NonNull List<CaptureRequest> requests,
                    boolean repeating) {
                mCallback = callback;
                mHandler = handler;
                mRequests = requests;
                mRepeating = repeating;
            }

            private void fireCaptureBufferLost(final @NonNull CaptureRequest request,
                    final @NonNull Surface target, final long frame) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCaptureBufferLost(CaptureSessionImpl.this, request, target, frame);
                    }
                });
            }

            private void fireCaptureCompleted(final @NonNull CaptureRequest request,
                    final @NonNull CaptureResult result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCaptureCompleted(CaptureSessionImpl.this, request, result);
                    }
                });
            }

            private void fireCaptureFailed(final @NonNull CaptureRequest request,
                    final @NonNull CaptureFailure failure) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCaptureFailed(CaptureSessionImpl.this, request, failure);
                    }
                });
            }

            private void fireCaptureSequenceAborted(final int sequenceId) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCaptureSequenceAborted(CaptureSessionImpl.this, sequenceId);
                    }
                });
            }

            private void fireCaptureSequenceCompleted(final int sequenceId, final long frame) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCaptureSequenceCompleted(CaptureSessionImpl.this, sequenceId, frame);
                    }
                });
            }

            private void fireCaptureStarted(final @NonNull CaptureRequest request,
                    final long timestamp, final long frame) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCaptureStarted(CaptureSessionImpl.this, request, timestamp, frame);
                    }
                });
            }

            private void firePostprocessCompleted(final @NonNull CaptureRequest request,
                    final @NonNull CaptureResult result) {
                // Post-processing results go only to listeners that implement CaptureListener2;
                // others never hear of them.
                if (mCallback instanceof CaptureListener2) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((CaptureListener2) mCallback).onPostProcessCompleted(
                                    CaptureSessionImpl.this, request, result);
                        }
                    });
                }
            }

            /** Returns true when the capture sequence has ended. */
            private boolean handleEvent(@NonNull ClientEvent event, @NonNull Bag data) {
                int sequenceId = data.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);

                // cases are ClientEvent ordinals
                switch (event.ordinal()) {
                case 15:
                    // The request id indexes the list given at submission; a missing id defaults
                    // to -1, which List.get rejects with IndexOutOfBoundsException.
                    CaptureRequest request = mRequests.get(
                            data.get(Bag.Key.CAMERA_REQUEST_ID, -1));
                    long frame = data.get(Bag.Key.CAMERA_FRAME_NUMBER, -1L);
                    fireCaptureStarted(request, data.get(Bag.Key.CAMERA_TIMESTAMP, 0L), frame);
                    break;

                case 16:
                    request = mRequests.get(
                            data.get(Bag.Key.CAMERA_REQUEST_ID, -1));
                    frame = data.get(Bag.Key.CAMERA_FRAME_NUMBER, -1L);
                    Surface target = mOutputs.get(data.get(Bag.Key.CAMERA_OUTPUT_ID, -1));
                    fireCaptureBufferLost(request, target, frame);
                    break;

                case 17:
                    request = mRequests.get(
                            data.get(Bag.Key.CAMERA_REQUEST_ID, -1));
                    int status = data.get(Bag.Key.CAMERA_RESULT_STATUS, 0);
                    // A negative status means success: status -1 posts onCaptureCompleted, while
                    // 0, which is also the default when the key is absent, or 2 posts
                    // onCaptureFailed with that status as reason.
                    if (status < 0) {
                        fireCaptureCompleted(request, new CameraCaptureResult(request, data));
                    } else {
                        fireCaptureFailed(request, new CaptureFailureImpl(request, data));
                    }
                    break;

                case 28:
                    request = mRequests.get(
                            data.get(Bag.Key.CAMERA_REQUEST_ID, -1));
                    firePostprocessCompleted(request, new CameraCaptureResult(request, data));
                    break;

                case 18:
                    frame = data.get(Bag.Key.CAMERA_FRAME_NUMBER, -1L);
                    fireCaptureSequenceCompleted(sequenceId, frame);
                    // Only the completed and aborted cases end the sequence, letting the session
                    // drop a non-repeating wrapper.
                    return true;

                case 19:
                    fireCaptureSequenceAborted(sequenceId);
                    return true;

                default:
                    break;
                }

                return false;
            }

            private boolean isRepeating() {
                return mRepeating;
            }
        }
    }


    /**
     * Failure report built from a result event whose status was not negative.
     */
    public static final class CaptureFailureImpl extends CaptureFailure {
        @NonNull
        private final CaptureRequest mRequest;
        private final int mReason;
        private final int mSequenceId;
        private final long mFrameNumber;
        private final boolean mDropped;

        private CaptureFailureImpl(@NonNull CaptureRequest request, @NonNull Bag data) {
            mRequest = request;
            // The reason is the same status value that chose failure over completion.
            mReason = data.get(Bag.Key.CAMERA_RESULT_STATUS, 0);
            mSequenceId = data.get(Bag.Key.CAMERA_SEQUENCE_ID, -1);
            mFrameNumber = data.get(Bag.Key.CAMERA_FRAME_NUMBER, -1L);
            // Defaults to dropped when the key is absent, so a missing flag means no image was
            // captured.
            mDropped = data.get(Bag.Key.CAMERA_FRAME_DROPPED, true);
        }

        @Override
        public long getFrameNumber() {
            return mFrameNumber;
        }

        @Override
        public int getReason() {
            return mReason;
        }

        @NonNull
        @Override
        public CaptureRequest getRequest() {
            return mRequest;
        }

        @Override
        public int getSequenceId() {
            return mSequenceId;
        }

        @Override
        public String toString() {
            return "CaptureFailure(seqId=" + mSequenceId + " frame=" + mFrameNumber +
                    " reason=" + mReason + " dropped=" + mDropped + " req=" + mRequest + ")";
        }

        @Override
        public boolean wasImageCaptured() {
            return !mDropped;
        }
    }
}
