/*
 * Merges the system camera2 cameras and the cameras of connected Tellatec headsets into one
 * registry, mCameras, keyed by camera id and guarded by mLock. System availability and torch
 * events arrive through ACB and TCB. Headset connects and disconnects arrive through the
 * TellatecConnection methods, which add or remove that headset's entries. Each state change is
 * fanned out to the registered listeners by posting Runnables to the Handler stored for each one.
 * Camera and torch updates for headsets are held back until onTellatecServiceInitialized marks the
 * service ready. A listener registered later is first sent the current state.
 */
package com.tellatec.smartglass.support.camera2.internal.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecManager;
import com.tellatec.smartglass.support.app.TellatecApp;
import com.tellatec.smartglass.support.camera2.CameraCharacteristics;
import com.tellatec.smartglass.support.camera2.CameraDevice;
import com.tellatec.smartglass.support.camera2.CameraManager;
import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compatibility implementation of camera2 API.
 * <p>
 * This is the Android >= 5.0 implementation of camera2 API.
 */
@SuppressLint("UseSparseArrays")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class CameraManagerImpl extends CameraManager implements TellatecConnection {
    //region Service Status

    private static final int SERVICE_STATUS_NOT_INITIALIZED = -2;
    /**
     * The service status sentinels are negative so that any value >= 0 can hold an error code from
     * onTellatecServiceError. registerHeadsetCallback reads any value >= 0 as an error.
     */
    private static final int SERVICE_STATUS_READY = -1;

    //endregion

    //region Camera Availability Status

    private static final int CAMERA_UNKNOWN = 0;
    /**
     * notifyCameraAvailable reports only CAMERA_AVAILABLE as available, so both CAMERA_UNKNOWN and
     * CAMERA_UNAVAILABLE reach listeners as onCameraUnavailable.
     */
    private static final int CAMERA_UNAVAILABLE = 1;
    private static final int CAMERA_AVAILABLE = 2;

    //endregion

    //region Torch Availability Status

    private static final int TORCH_UNKNOWN = 0;
    /**
     * The numeric order is relied on: notifyTorchAvailable treats values above TORCH_UNAVAILABLE
     * (OFF = 3, ON = 4) as a known torch mode. It posts nothing for UNKNOWN (0) or NOTORCH (1).
     */
    private static final int TORCH_NOTORCH = 1;
    private static final int TORCH_UNAVAILABLE = 2;
    private static final int TORCH_OFF = 3;
    private static final int TORCH_ON = 4;

    //endregion

    @SuppressLint("StaticFieldLeak") // safe because only the application context is kept
    private static CameraManagerImpl mInstance;

    /**
     * Holds SERVICE_STATUS_NOT_INITIALIZED until the first service callback, then
     * SERVICE_STATUS_READY or the last error code. Only the service callbacks write it, under
     * mLock.
     */
    private int mServiceStatus;
    /**
     * Guards the listener maps, mCameras, mHeadsets and the fields of every CameraData. The public
     * methods, the service callbacks and ACB/TCB all synchronize on it.
     */
    private final Object mLock;
    private Context mContext;
    private android.hardware.camera2.CameraManager mManagerAndroid;
    /**
     * Each listener map ties a callback to the Handler its notifications are posted on. A callback
     * is stored once, and registering it again replaces its Handler.
     */
    private Map<AvailabilityCallback, Handler> mAvailabilityListeners;
    private Map<TorchCallback, Handler> mTorchListeners;
    private Map<HeadsetCallback, Handler> mHeadsetListeners;
    /**
     * Holds one entry per camera id across both providers. A headset camera whose id matches an
     * existing entry replaces it, because put overwrites.
     */
    private Map<String, CameraData> mCameras;
    /**
     * Connected headsets in connect order, kept unique by the contains check in
     * onHeadsetConnected. New headset listeners are sent this list, and the service-ready update
     * is sent for each entry.
     */
    private List<Headset> mHeadsets;
    /**
     * Registered with the system CameraManager in the constructor. They mirror system events into
     * mCameras.
     */
    private ACB mAvailabilityCallback;
    private TCB mTorchCallback;
    /**
     * Set when the service is initialized. It is handed to headset listeners, including those that
     * register later.
     */
    private TellatecBinding mTellatecBinding;

    /**
     * Lists the system cameras, then either joins the TellatecApp connection or binds to the
     * Tellatec service directly. Throws IllegalArgumentException for a null context.
     */
    private CameraManagerImpl(Context context) {
        // The collections and ACB/TCB are created before the context is checked, because every
        // later step and the system callbacks use them.
        mServiceStatus = SERVICE_STATUS_NOT_INITIALIZED;
        mLock = new Object();
        mAvailabilityListeners = new HashMap<>();
        mTorchListeners = new HashMap<>();
        mHeadsetListeners = new HashMap<>();
        mCameras = new HashMap<>();
        mHeadsets = new ArrayList<>();
        mAvailabilityCallback = new ACB();
        mTorchCallback = new TCB();

        // The assignment stores the context and rejects null in one step. Through getInstance this
        // is the application context.
        if (null == (mContext = context))
            throw new IllegalArgumentException("'context' is 'null'");
        // If getSystemService returns null, no system ids are listed and no system callbacks are
        // registered. Only headset cameras then appear.
        mManagerAndroid = (android.hardware.camera2.CameraManager)
                context.getSystemService(Context.CAMERA_SERVICE);

        if (null != mManagerAndroid) {
            try {
                // Every system id starts with UNKNOWN availability and torch state. A listener
                // registered before ACB/TCB report therefore hears onCameraUnavailable and gets no
                // torch event for these ids.
                for (String id : mManagerAndroid.getCameraIdList()) {
                    CameraData data = new CameraData(id, ImplementationProvider.ANDROID);
                    data.available = CAMERA_UNKNOWN;
                    data.torch = TORCH_UNKNOWN;
                    mCameras.put(id, data);
                }

                // Both system callbacks use a Handler on the main looper, so ACB and TCB run on
                // the main thread and take mLock there.
                mManagerAndroid.registerAvailabilityCallback(mAvailabilityCallback, new Handler(mContext.getMainLooper()));
                // Torch callbacks exist only from API 23. Below that, the torch state of system
                // cameras changes only through sendTorchUpdateFromCamera.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    mManagerAndroid.registerTorchCallback(mTorchCallback, new Handler(mContext.getMainLooper()));
            } catch (android.hardware.camera2.CameraAccessException e) {
                // A failure keeps any ids added before it. The instance is still created and still
                // connects to the Tellatec service.
                Log.e("TellatecCompatibility", "Failed to get initial list of cameras", e);
            }
        }

        // check if library was initialized, and register listener or do default initialization
        if (TellatecApp.isInitialized())
            TellatecApp.registerConnectionListener(this, null);
        else
            TellatecManager.getInstance().bind(this, context, null);
    }

    /**
     * Compatibility implementation of {@link CameraManager} singleton.
     * <p>
     * This method always returns the same instance of the {@link CameraManager} interface class,
     * created with the application context. It serves both the native
     * {@link android.hardware.camera2} cameras and the cameras of connected Tellatec headsets.
     *
     * @param context Application {@link Context}.
     * @return The global {@link CameraManager} instance.
     */
    public static synchronized CameraManager getInstance(Context context) {
        // The method is synchronized on the class, so concurrent first calls build one instance.
        // The context passed on later calls is ignored. A null context fails at
        // getApplicationContext, before the constructor's own check.
        if (null == mInstance)
            mInstance = new CameraManagerImpl(context.getApplicationContext());

        return mInstance;
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CameraManager#getCameraCharacteristics(String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public CameraCharacteristics getCameraCharacteristics(String cameraId)
            throws com.tellatec.smartglass.support.camera2.CameraAccessException {
        // A new wrapper is built on every call; nothing is cached.
        CameraCharacteristics chars;

        synchronized (mLock) {
            // An unknown id throws IllegalArgumentException, not CameraAccessException.
            CameraData data = mCameras.get(cameraId);
            if (null == data)
                throw new IllegalArgumentException("No camera with id " + cameraId);

            switch (data.provider) {
                case ANDROID:
                    try {
                        // A system CameraAccessException is rethrown wrapped in the library's
                        // CameraAccessException type.
                        chars = new CameraCharacteristicsImplAndroid(mManagerAndroid.getCameraCharacteristics(cameraId));
                    } catch (android.hardware.camera2.CameraAccessException e) {
                        throw new com.tellatec.smartglass.support.camera2.CameraAccessException(e);
                    }
                    break;
                case TELLATEC:
                    // data.headset is set for each TELLATEC entry created in onHeadsetConnected.
                    chars = new CameraCharacteristicsImplTellatec(
                            data.headset.getCameraCharacteristics(cameraId));
                    break;
                default:
                    throw new ImplementationException("Unknown implementation provider.");
            }
        }

        return chars;
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CameraManager#getCameraIdList()
     */
    @Override
    public String[] getCameraIdList() throws com.tellatec.smartglass.support.camera2.CameraAccessException {
        // System ids are read fresh from the system manager rather than from mCameras, so an id
        // ACB added later is listed only if the system still lists it. Headset ids come from
        // mCameras and follow the system ids, in HashMap order. A system failure throws, and no
        // headset ids are returned.
        List<String> idList = new ArrayList<>();

        synchronized (mLock) {
            if (null != mManagerAndroid) {
                try {
                    Collections.addAll(idList, mManagerAndroid.getCameraIdList());
                } catch (android.hardware.camera2.CameraAccessException e) {
                    throw new com.tellatec.smartglass.support.camera2.CameraAccessException(e);
                }
            }
            for (CameraData data : mCameras.values()) {
                if (data.provider == ImplementationProvider.TELLATEC)
                    idList.add(data.id);
            }
        }

        return idList.toArray(new String[idList.size()]);
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.core.TellatecConnection#onHeadsetConnected(Headset)
     */
    @Override
    public void onHeadsetConnected(@NonNull final Headset headset) {
        synchronized (mLock) {
            // A headset already in the list keeps its existing camera entries, but listeners are
            // still told it connected.
            if (!mHeadsets.contains(headset)) {
                mHeadsets.add(headset);

                for (String cameraId : headset.getCameraIdList()) {
                    CameraData data = new CameraData(cameraId, ImplementationProvider.TELLATEC);
                    // Headset cameras start available with NOTORCH, so torch listeners never
                    // receive an event for them.
                    data.available = CAMERA_AVAILABLE;
                    data.torch = TORCH_NOTORCH;
                    data.headset = headset;
                    mCameras.put(cameraId, data);
                }
            }

            // The Runnable captures the entry and runs later on the listener's Handler, outside
            // mLock.
            for (final Map.Entry<HeadsetCallback, Handler> entry : mHeadsetListeners.entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onHeadsetConnected(headset);
                    }
                });
            }

            // Until the service is ready, camera and torch updates are held back.
            // onTellatecServiceInitialized sends them for every known headset.
            if (mServiceStatus == SERVICE_STATUS_READY)
                sendHeadsetUpdate(headset, true);
        }
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.core.TellatecConnection#onHeadsetDisconnected(Headset)
     */
    @Override
    public void onHeadsetDisconnected(@NonNull final Headset headset) {
        synchronized (mLock) {
            mHeadsets.remove(headset);
            String[] cameraIds = headset.getCameraIdList();

            // The update must go out before the entries are removed: sendHeadsetUpdate looks each
            // id up in mCameras and returns at the first missing one. Sent after removal, it would
            // notify nothing.
            if (mServiceStatus == SERVICE_STATUS_READY)
                sendHeadsetUpdate(headset, false);

            // The ids come from the headset itself, so its entries are removed even if it was
            // never in mHeadsets.
            for (String c : cameraIds)
                mCameras.remove(c);

            for (final Map.Entry<HeadsetCallback, Handler> entry : mHeadsetListeners.entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onHeadsetDisconnected(headset);
                    }
                });
            }
        }
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.core.TellatecConnection#onTellatecServiceError(int)
     */
    @Override
    public void onTellatecServiceError(final int error) {
        synchronized (mLock) {
            Log.e("TellatecCompatibility",
                    "Connecting to the Tellatec service failed with error code " + error);

            // Any error code overwrites the status, including READY. registerHeadsetCallback then
            // sends the error to new listeners instead of the initialization.
            mServiceStatus = error;

            for (final Map.Entry<HeadsetCallback, Handler> entry : mHeadsetListeners.entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onTellatecServiceError(error);
                    }
                });
            }
        }
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.core.TellatecConnection#onTellatecServiceInitialized(com.tellatec.smartglass.core.TellatecBinding)
     */
    @Override
    public void onTellatecServiceInitialized(@NonNull final TellatecBinding binding) {
        synchronized (mLock) {
            mServiceStatus = SERVICE_STATUS_READY;
            mTellatecBinding = binding;

            // Headsets that connected before the service was ready get their held-back updates
            // here, with their stored states. Example: a camera that is AVAILABLE with NOTORCH
            // posts onCameraAvailable and no torch event.
            if (!mHeadsets.isEmpty()) {
                for (Headset headset : mHeadsets)
                    sendHeadsetUpdate(headset, true);
            }

            for (final Map.Entry<HeadsetCallback, Handler> entry : mHeadsetListeners.entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onTellatecServiceInitialized(binding);
                    }
                });
            }
        }
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CameraManager#openCamera(String, CameraDevice.StateCallback, Handler)
     */
    @SuppressWarnings("unchecked")
    @Override
    @RequiresPermission(android.Manifest.permission.CAMERA)
    public void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler)
            throws com.tellatec.smartglass.support.camera2.CameraAccessException {
        synchronized (mLock) {
            CameraData data = mCameras.get(cameraId);
            if (null == data)
                throw new IllegalArgumentException("No camera with id " + cameraId);

            // There is no default branch, so a provider other than ANDROID or TELLATEC returns
            // without creating a device or calling the callback.
            switch (data.provider) {
                case ANDROID:
                    // getCameraCharacteristics locks mLock again. Java monitors are reentrant, so
                    // this nested call on the same thread does not block. This method does not
                    // keep the device object it creates.
                    new CameraDeviceImplAndroid(this, mManagerAndroid, cameraId, callback, handler,
                            getCameraCharacteristics(cameraId));
                    break;
                case TELLATEC:
                    if (null == data.headset)
                        throw new ImplementationException("Found Tellatec camera with unknown headset.");
                    new CameraDeviceImplTellatec(this, data.headset, cameraId, callback, handler,
                            getCameraCharacteristics(cameraId));
                    break;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CameraManager#registerAvailabilityCallback(CameraManager.AvailabilityCallback, android.os.Handler)
     */
    @Override
    public void registerAvailabilityCallback(final AvailabilityCallback callback, Handler handler) {
        // With no Handler given, the current thread's Looper is used, and a thread without a
        // Looper is rejected.
        if (null == handler) {
            Looper looper = Looper.myLooper();
            if (null == looper)
                throw new IllegalArgumentException("Couldn't get handler for the current thread.");
            handler = new Handler(looper);
        }

        synchronized (mLock) {
            // put returns the previous Handler, so null means a first registration. Only then is
            // the state of every camera sent to this callback alone. A repeat registration just
            // swaps the Handler.
            if (null == mAvailabilityListeners.put(callback, handler)) {
                for (CameraData data : mCameras.values())
                    notifyCameraAvailable(callback, handler, data);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CameraManager#registerHeadsetCallback(HeadsetCallback, android.os.Handler)
     */
    @Override
    public void registerHeadsetCallback(final HeadsetCallback callback, Handler handler) {
        if (null == handler) {
            Looper looper = Looper.myLooper();
            if (null == looper)
                throw new IllegalArgumentException("Couldn't get handler for the current thread.");
            handler = new Handler(looper);
        }

        synchronized (mLock) {
            if (null == mHeadsetListeners.put(callback, handler)) {
                // When ready, the binding is posted. A status of 0 or more posts the stored error
                // code. NOT_INITIALIZED posts nothing, and the callback waits for the service
                // callback. The Runnables read mServiceStatus and mTellatecBinding when they run,
                // not when they are posted.
                if (mServiceStatus == SERVICE_STATUS_READY) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTellatecServiceInitialized(mTellatecBinding);
                        }
                    });
                } else if (mServiceStatus >= 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTellatecServiceError(mServiceStatus);
                        }
                    });
                }

                // Each known headset is posted after the status and on the same Handler, so the
                // listener hears the service state first, then the headsets in connect order.
                for (final Headset headset : mHeadsets) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onHeadsetConnected(headset);
                        }
                    });
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CameraManager#registerTorchCallback(CameraManager.TorchCallback, android.os.Handler)
     */
    @Override
    @RequiresApi(api=Build.VERSION_CODES.M)
    public void registerTorchCallback(TorchCallback callback, Handler handler) {
        if (null == handler) {
            Looper looper = Looper.myLooper();
            if (null == looper)
                throw new IllegalArgumentException("Couldn't get handler for the current thread.");
            handler = new Handler(looper);
        }

        synchronized (mLock) {
            // Cameras whose torch state is UNKNOWN or NOTORCH produce nothing, as
            // notifyTorchAvailable decides.
            if (null == mTorchListeners.put(callback, handler)) {
                for (CameraData data : mCameras.values())
                    notifyTorchAvailable(callback, handler, data);
            }
        }
    }

    /**
     * Send a camera update to a specific camera.
     * <p>
     * This affects every handler stored in {@link #mAvailabilityListeners}.
     *
     * @param cameraId Camera id of camera to update.
     * @param available Availability of camera, true if available.
     */
    public void sendCameraUpdateFromCamera(String cameraId, boolean available) {
        CameraData data;
        synchronized (mLock) {
            // An unknown id is ignored. The state is changed under mLock, but the broadcast below
            // runs after the lock is released.
            data = mCameras.get(cameraId);
            if (null == data)
                return;

            data.available = available ? CAMERA_AVAILABLE : CAMERA_UNAVAILABLE;
        }

        sendCameraUpdate(data);
    }

    /**
     * Send a torch update to a specific camera.
     * <p>
     * This affects every handler stored in {@link #mTorchListeners}. A camera without torch
     * stays without torch.
     *
     * @param cameraId Camera id of camera to update.
     * @param available Whether the torch is available (reported as off) or unavailable.
     */
    public void sendTorchUpdateFromCamera(String cameraId, boolean available) {
        CameraData data;
        synchronized (mLock) {
            data = mCameras.get(cameraId);
            if (null == data)
                return;

            // NOTORCH stays NOTORCH. Otherwise true gives TORCH_OFF and false gives
            // TORCH_UNAVAILABLE. Example: a camera at TORCH_ON (4) updated with true becomes
            // TORCH_OFF (3), and listeners hear onTorchModeChanged with false.
            data.torch = data.torch == TORCH_NOTORCH ? TORCH_NOTORCH : available ? TORCH_OFF : TORCH_UNAVAILABLE;
        }

        sendTorchUpdate(data);
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CameraManager#setTorchMode(String, boolean)
     */
    @SuppressWarnings("unchecked")
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void setTorchMode(String cameraId, boolean enabled)
            throws com.tellatec.smartglass.support.camera2.CameraAccessException {
        synchronized (mLock) {
            CameraData data = mCameras.get(cameraId);
            if (null == data)
                throw new IllegalArgumentException("No camera with id " + cameraId);

            switch (data.provider) {
                case ANDROID:
                    try {
                        mManagerAndroid.setTorchMode(cameraId, enabled);
                    } catch (android.hardware.camera2.CameraAccessException e) {
                        throw new com.tellatec.smartglass.support.camera2.CameraAccessException(e);
                    }
                    break;
                case TELLATEC:
                    // Headset cameras always reject torch changes here, with code 6.
                    throw new com.tellatec.smartglass.support.camera2.CameraAccessException(6,
                            "Tellatec camera doesn't support changing torch mode directly.");
                default:
                    throw new ImplementationException("Unknown implementation provider.");
            }
        }
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CameraManager#unregisterAvailabilityCallback(CameraManager.AvailabilityCallback)
     */
    @Override
    public void unregisterAvailabilityCallback(AvailabilityCallback callback) {
        synchronized (mLock) {
            // Removing an unregistered callback does nothing. Runnables already posted to its
            // Handler still run.
            mAvailabilityListeners.remove(callback);
        }
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CameraManager#unregisterHeadsetCallback(HeadsetCallback)
     */
    @Override
    public void unregisterHeadsetCallback(HeadsetCallback callback) {
        synchronized (mLock) {
            mHeadsetListeners.remove(callback);
        }
    }

    /* (non-Javadoc)
     * @see com.tellatec.smartglass.support.camera2.CameraManager#unregisterTorchCallback(CameraManager.TorchCallback)
     */
    @Override
    @RequiresApi(api=Build.VERSION_CODES.M)
    public void unregisterTorchCallback(TorchCallback callback) {
        synchronized (mLock) {
            mTorchListeners.remove(callback);
        }
    }

    private void notifyCameraAvailable(final AvailabilityCallback callback, Handler handler,
                                       final CameraData data) {
        // Which Runnable is posted is chosen from data.available at post time, while data.id is
        // final. Example: a system camera still at CAMERA_UNKNOWN when a listener registers is
        // reported unavailable.
        handler.post(data.available == CAMERA_AVAILABLE ? new Runnable() {
            @Override
            public void run() {
                callback.onCameraAvailable(data.id);
            }
        } : new Runnable() {
            @Override
            public void run() {
                callback.onCameraUnavailable(data.id);
            }
        });
    }

    private void notifyTorchAvailable(final TorchCallback callback, Handler handler, final CameraData data) {
        // OFF and ON post onTorchModeChanged, with the on flag read from data.torch when the
        // Runnable runs. UNAVAILABLE posts onTorchModeUnavailable, and UNKNOWN or NOTORCH post
        // nothing.
        if (data.torch > TORCH_UNAVAILABLE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onTorchModeChanged(data.id, data.torch == TORCH_ON);
                }
            });
        } else if (data.torch == TORCH_UNAVAILABLE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onTorchModeUnavailable(data.id);
                }
            });
        }
    }

    /**
     * Every caller but sendCameraUpdateFromCamera holds mLock while this iterates the listener
     * map.
     */
    private void sendCameraUpdate(CameraData data) {
        for (Map.Entry<AvailabilityCallback, Handler> entry : mAvailabilityListeners.entrySet())
            notifyCameraAvailable(entry.getKey(), entry.getValue(), data);
    }

    private void sendHeadsetUpdate(Headset headset, boolean available) {
        // With true, both stored states are kept and simply broadcast again. With false,
        // availability becomes CAMERA_UNAVAILABLE and torch becomes TORCH_UNAVAILABLE unless it is
        // NOTORCH.
        for (String cameraId : headset.getCameraIdList()) {
            CameraData data = mCameras.get(cameraId);
            // Later ids in this headset's list get no update either, even if they are known.
            if (data == null) // stop at the first unknown camera
                return;

            data.available = available ? data.available : CAMERA_UNAVAILABLE;
            // Example: on disconnect, a headset camera that is AVAILABLE with NOTORCH becomes
            // UNAVAILABLE with NOTORCH. Availability listeners hear onCameraUnavailable and torch
            // listeners hear nothing.
            data.torch = available ? data.torch : data.torch == TORCH_NOTORCH ?
                    TORCH_NOTORCH : TORCH_UNAVAILABLE;

            sendCameraUpdate(data);
            sendTorchUpdate(data);
        }
    }

    /**
     * Every caller but sendTorchUpdateFromCamera holds mLock while this iterates the listener map.
     */
    private void sendTorchUpdate(CameraData data) {
        for (Map.Entry<TorchCallback, Handler> entry : mTorchListeners.entrySet())
            notifyTorchAvailable(entry.getKey(), entry.getValue(), data);
    }

    /**
     * State of one camera id. available holds a CAMERA_* value and torch a TORCH_* value. headset
     * is set only for TELLATEC cameras.
     */
    public class CameraData {
        public final String id;
        public final ImplementationProvider provider;
        public int available;
        public int torch;
        public Headset headset;

        public CameraData(final String id, final ImplementationProvider provider) {
            this.id = id;
            this.provider = provider;
            // 0 equals both CAMERA_UNKNOWN and TORCH_UNKNOWN, so a new entry starts in the unknown
            // state for both until a caller sets it.
            this.available = 0;
            this.torch = 0;
            this.headset = null;
        }
    }

    /**
     * Mirrors system availability events into mCameras under mLock and broadcasts each change. An
     * id missing from the map is added as an ANDROID entry with unknown torch state.
     */
    @SuppressWarnings("WeakerAccess") 
    public class ACB extends android.hardware.camera2.CameraManager.AvailabilityCallback {
        private ACB() { }

        @Override
        public void onCameraAvailable(@NonNull String cameraId) {
            synchronized (mLock) {
                CameraData data = mCameras.get(cameraId);
                // A camera the system reports after construction gets a new ANDROID entry here, so
                // it can be looked up and opened afterwards.
                if (null == data) {
                    String message = "Found completely new camera with id " + cameraId;
                    data = new CameraData(cameraId, ImplementationProvider.ANDROID);
                    data.torch = TORCH_UNKNOWN;
                    mCameras.put(cameraId, data);
                }
                data.available = CAMERA_AVAILABLE;
                sendCameraUpdate(data);
            }
        }

        @Override
        public void onCameraUnavailable(@NonNull String cameraId) {
            synchronized (mLock) {
                CameraData data = mCameras.get(cameraId);
                if (null == data) {
                    String message = "Found completely new camera with id " + cameraId;
                    data = new CameraData(cameraId, ImplementationProvider.ANDROID);
                    data.torch = TORCH_UNKNOWN;
                    mCameras.put(cameraId, data);
                }
                data.available = CAMERA_UNAVAILABLE;
                sendCameraUpdate(data);
            }
        }
    }

    /**
     * Mirrors system torch events into mCameras under mLock and broadcasts them. An id missing
     * from the map is added as an ANDROID entry whose availability stays UNKNOWN, and no
     * availability update is sent for it.
     */
    @SuppressWarnings("WeakerAccess") 
    @RequiresApi(api = Build.VERSION_CODES.M)
    public class TCB extends android.hardware.camera2.CameraManager.TorchCallback {
        private TCB() { }

        @Override
        public void onTorchModeChanged(@NonNull String cameraId, boolean enabled) {
            synchronized (mLock) {
                CameraData data = mCameras.get(cameraId);
                if (null == data) {
                    String message = "Found completely new camera with id " + cameraId;
                    data = new CameraData(cameraId, ImplementationProvider.ANDROID);
                    data.available = CAMERA_UNKNOWN;
                    mCameras.put(cameraId, data);
                }
                // Any system torch report overwrites the stored torch state, whatever it was
                // before.
                data.torch = enabled ? TORCH_ON : TORCH_OFF;
                sendTorchUpdate(data);
            }
        }

        @Override
        public void onTorchModeUnavailable(@NonNull String cameraId) {
            synchronized (mLock) {
                CameraData data = mCameras.get(cameraId);
                if (null == data) {
                    String message = "Found completely new camera with id " + cameraId;
                    data = new CameraData(cameraId, ImplementationProvider.ANDROID);
                    data.available = CAMERA_UNKNOWN;
                    mCameras.put(cameraId, data);
                }
                // The camera's availability is left unchanged; only torch listeners are told.
                data.torch = TORCH_UNAVAILABLE;
                sendTorchUpdate(data);
            }
        }
    }
}
