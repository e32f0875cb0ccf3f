/*
 * Keeps a single process-wide binding to the service, with all its state in static fields. init
 * binds sConnection, whose callbacks arrive on the main looper. Each callback first records the
 * binding, headset or pocket unit, then posts the event to every registered listener on that
 * listener's handler. registerConnectionListener replays the recorded state to a late listener, so
 * listeners may be added before or after init. Access to the listener map is synchronized on the
 * class, and callbacks iterate a copy of it.
 */
package com.tellatec.smartglass.support.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecConnection2;
import com.tellatec.smartglass.core.TellatecManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One binding to the Tellatec service for the whole application. It keeps the connected headset
 * and pocket unit and passes every connection callback on to the registered listeners, each on
 * its own handler.
 */
public final class TellatecApp {
	@Nullable
	private static Context sContext;
	@Nullable
	private static TellatecBinding sBinding;
	@Nullable
	private static Headset sHeadset;
	@Nullable
	private static PocketUnit sPocketUnit;
	/**
	 * Each listener maps to the handler its callbacks are posted on; registering the same listener
	 * again replaces its handler.
	 */
	private static final Map<TellatecConnection, Handler> sListeners = new HashMap<>();

	/**
	 * Receives every event from the manager; listeners only ever see what this object posts to
	 * them.
	 */
	private static final TellatecConnection2 sConnection = new TellatecConnection2() {
		@Override
		public void onTellatecServiceInitialized(@NonNull TellatecBinding binding) {
			sBinding = binding;
			for (Map.Entry<TellatecConnection, Handler> e : listeners().entrySet())
				e.getValue().post(() -> e.getKey().onTellatecServiceInitialized(binding));
		}

		@Override
		public void onTellatecServiceError(int err) {
			super.onTellatecServiceError(err);
			for (Map.Entry<TellatecConnection, Handler> e : listeners().entrySet())
				e.getValue().post(() -> e.getKey().onTellatecServiceError(err));
		}

		@Override
		public void onHeadsetConnected(@NonNull Headset headset) {
			sHeadset = headset;
			for (Map.Entry<TellatecConnection, Handler> e : listeners().entrySet())
				e.getValue().post(() -> e.getKey().onHeadsetConnected(headset));
		}

		@Override
		public void onHeadsetDisconnected(@NonNull Headset headset) {
			// Clears the stored headset only when the disconnecting one is the one held, so a late
			// disconnect of an earlier headset does not wipe a newer one.
			if (sHeadset == headset)
				sHeadset = null;
			for (Map.Entry<TellatecConnection, Handler> e : listeners().entrySet())
				e.getValue().post(() -> e.getKey().onHeadsetDisconnected(headset));
		}

		@Override
		public void onPocketUnitConnected(@NonNull PocketUnit pocketUnit) {
			sPocketUnit = pocketUnit;
			// Pocket unit events exist only on TellatecConnection2, so plain TellatecConnection
			// listeners are skipped here and on disconnect.
			for (Map.Entry<TellatecConnection, Handler> e : listeners().entrySet())
				if (e.getKey() instanceof TellatecConnection2)
					e.getValue().post(() -> ((TellatecConnection2) e.getKey()).onPocketUnitConnected(pocketUnit));
		}

		@Override
		public void onPocketUnitDisconnected(@NonNull PocketUnit pocketUnit) {
			if (sPocketUnit == pocketUnit)
				sPocketUnit = null;
			for (Map.Entry<TellatecConnection, Handler> e : listeners().entrySet())
				if (e.getKey() instanceof TellatecConnection2)
					e.getValue().post(() -> ((TellatecConnection2) e.getKey()).onPocketUnitDisconnected(pocketUnit));
		}
	};

	private TellatecApp() {
	}

	/**
	 * Returns a copy made under the class lock, so callbacks can iterate and post without holding
	 * the lock, and a listener added meanwhile causes no ConcurrentModificationException.
	 */
	private static synchronized Map<TellatecConnection, Handler> listeners() {
		return new HashMap<>(sListeners);
	}

	/**
	 * Binds the application to the Tellatec service; later calls for the same application do
	 * nothing. Where a process hosts several application objects in turn (tests), the binding and
	 * its listeners move to the newest one.
	 */
	public static synchronized void init(@NonNull Context context) {
		// Falls back to the given context when it has no application context, so the check below
		// compares application objects.
		Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Identity comparison: repeated calls from the activities of one application return here.
		if (sContext == application)
			return;
		// A different application replaces the earlier one: its listeners are dropped, the old
		// binding is released and cached devices are forgotten before the new bind.
		if (sContext != null) {
			sListeners.clear();
			TellatecManager.getInstance().unbind(sConnection);
			sBinding = null;
			sHeadset = null;
			sPocketUnit = null;
		}
		sContext = application;
		// Events are delivered on the main looper, where sConnection records state and fans it
		// out.
		TellatecManager.getInstance().bind(sConnection, sContext, new Handler(Looper.getMainLooper()));
	}

	public static synchronized boolean isInitialized() {
		return sContext != null;
	}

	/**
	 * Adds a listener, called on the given handler (the main looper when null). A listener that
	 * comes after the service or a device was connected is told of them first.
	 */
	public static synchronized void registerConnectionListener(@NonNull TellatecConnection listener,
			@Nullable Handler handler) {
		// A null handler means the main looper; a new Handler is made on each call.
		final Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
		sListeners.put(listener, h);
		// Takes the cached state under the lock, so the replay below reflects a single moment.
		final TellatecBinding binding = sBinding;
		final Headset headset = sHeadset;
		final PocketUnit pocketUnit = sPocketUnit;
		// Replay order is service first, then pocket unit (to TellatecConnection2 listeners only),
		// then headset. All are posted, so they run on h after this call returns.
		if (binding != null)
			h.post(() -> listener.onTellatecServiceInitialized(binding));
		if (pocketUnit != null && listener instanceof TellatecConnection2)
			h.post(() -> ((TellatecConnection2) listener).onPocketUnitConnected(pocketUnit));
		if (headset != null)
			h.post(() -> listener.onHeadsetConnected(headset));
	}

	@Nullable
	public static Headset getHeadset() {
		// Null until a headset connects and again after it disconnects; read without the class
		// lock.
		return sHeadset;
	}

	@Nullable
	public static PocketUnit getPocketUnit() {
		return sPocketUnit;
	}

	/** The context activities attach; the headset needs nothing of its own in it. */
	@NonNull
	public static Context wrapContext(@NonNull Context base) {
		return base;
	}
}
