/*
 * Binds to an external service on construction, registers with it once the binder arrives, then
 * receives ClientEvents through onExecute and sends ServiceActions through execute. Each incoming
 * event is replayed on mHandler. There, connect and disconnect events update the headset and
 * pocket unit lists, and other events go to the matching HeadsetImpl or PocketUnitImpl. mService,
 * mHeadsets and mPocketUnits are shared between binder callbacks and the handler and are guarded
 * by the Connection monitor. close or a service drop clears this state and reports each tracked
 * device as disconnected.
 */
package com.tellatec.smartglass.core.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecConnection2;
import com.tellatec.smartglass.core.PocketUnit;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.Endpoint;
import com.tellatec.smartglass.core.internal.protocol.RemoteEndpoint;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;
import com.tellatec.smartglass.core.internal.protocol.UnknownDescriptorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Binds to the Tellatec service, relays its ClientEvents and tracks the connected headsets and
 * pocket units. Every listener callback is posted to mHandler, never called inline.
 */
public class Connection extends Endpoint<ClientEvent> implements ServiceConnection {
	/**
	 * Compared with the descriptor carried by UnknownDescriptorException in onServiceConnected; a
	 * match gives error 3 instead of 4.
	 */
	private static final String OLD_SERVICE_DESCRIPTOR = "com.tellatec.smartglass.core.internal.ITellatecService";
	// Vendor id in the high 16 bits, product id in the low 16 bits
	private static final int[] USB_VIDPIDS = { 0x16D00D79, 0x16D00D95 };

	@NonNull
	private final Context mContext;
	@NonNull
	private final TellatecConnection mListener;
	@NonNull
	private final TellatecBindingImpl mBinding;
	@NonNull
	private final Handler mHandler;
	@Nullable
	private RemoteEndpoint<ServiceAction> mService = null;
	@NonNull
	private List<HeadsetImpl> mHeadsets = new ArrayList<>(1);
	@NonNull
	private List<PocketUnitImpl> mPocketUnits = new ArrayList<>(1);

	/**
	 * Binding starts here, so onServiceConnected may arrive any time after construction. If
	 * bindService returns false, a USB scan picks the error: 6 when a listed device is attached, 1
	 * otherwise. A SecurityException gives 2. Errors are posted to mHandler, not called inline.
	 */
	public Connection(@NonNull Context context, @NonNull TellatecConnection listener, @NonNull Handler handler) {
		super(ClientEvent.class);
		mContext = context;
		mListener = listener;
		mHandler = handler;
		mBinding = new TellatecBindingImpl(this);
		Intent intent = new Intent();
		intent.setClassName("com.tellatec.smartglass.service",
				"com.tellatec.smartglass.service.TellatecService");
		try {
			if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
				if (isTellatecDeviceAttached(context)) {
					Log.e("TellatecApi", "Tellatec Services not installed, but Tellatec device detected");
					fireOnTellatecServiceError(6);
				} else {
					fireOnTellatecServiceError(1);
				}
			}
		} catch (SecurityException e) {
			Log.e("TellatecApi", e.toString());
			fireOnTellatecServiceError(2);
		}
	}

	/**
	 * Only TellatecConnection2 listeners get this callback. A plain TellatecConnection listener
	 * skips it without notice, as with the pocket unit callbacks.
	 */
	private void fireOnGlobalStateChanged(final int state) {
		if (mListener instanceof TellatecConnection2) {
			final TellatecConnection2 listener = (TellatecConnection2) mListener;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onGlobalStateChanged(state);
				}
			});
		}
	}

	private void fireOnHeadsetConnected(@NonNull final Headset headset) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onHeadsetConnected(headset);
			}
		});
	}

	private void fireOnHeadsetDisconnected(@NonNull final Headset headset) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onHeadsetDisconnected(headset);
			}
		});
	}

	private void fireOnTellatecServiceError(final int error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onTellatecServiceError(error);
			}
		});
	}

	private void fireOnTellatecServiceInitialized() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onTellatecServiceInitialized(mBinding);
			}
		});
	}

	private void fireOnPocketUnitConnected(@NonNull final PocketUnit pocketUnit) {
		if (mListener instanceof TellatecConnection2) {
			final TellatecConnection2 listener = (TellatecConnection2) mListener;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onPocketUnitConnected(pocketUnit);
				}
			});
		}
	}

	private void fireOnPocketUnitDisconnected(@NonNull final PocketUnit pocketUnit) {
		if (mListener instanceof TellatecConnection2) {
			final TellatecConnection2 listener = (TellatecConnection2) mListener;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onPocketUnitDisconnected(pocketUnit);
				}
			});
		}
	}

	@CheckResult
	private static boolean isTellatecDeviceAttached(@NonNull Context context) {
		// A null UsbManager counts as no device attached.
		UsbManager manager = ((UsbManager) context.getSystemService(Context.USB_SERVICE));
		if (manager == null) {
			return false;
		}
		for (UsbDevice dev : manager.getDeviceList().values()) {
			for (int id : USB_VIDPIDS) {
				// Each packed entry is split in two. For 0x16D00D79, id >> 16 gives 0x16D0 as the
				// vendor and id & 0xFFFF gives 0x0D79 as the product, and a device matches only if
				// both are equal.
				if (dev.getVendorId() == id >> 16 && dev.getProductId() == (id & 0xFFFF)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * UNREGISTER is sent while mService is still set, then unbinding failures are ignored.
	 * onServiceDisconnected(null) then clears state and reports every tracked device as
	 * disconnected, and the null name suppresses error 0.
	 */
	public void close() {
		execute(ServiceAction.UNREGISTER, new Bag());
		try {
			mContext.unbindService(this);
		} catch (Exception ignored) {
		}
		onServiceDisconnected(null);
	}

	@NonNull
	public Bag execute(@NonNull ServiceAction action, @NonNull Bag data) {
		RemoteEndpoint<ServiceAction> service;
		// mService is read under the lock, but the remote call runs outside it, so a slow service
		// call never holds the monitor.
		synchronized (this) {
			service = mService;
			if (service == null) {
				return new Bag(2, "Disconnected");
			}
		}
		// The caller's Bag is modified: this Connection is added under CLIENT before sending.
		data.put(Bag.Key.CLIENT, this);
		return service.execute(action, data);
	}

	@CheckResult
	@NonNull
	public Context getContext() {
		return mContext;
	}

	@CheckResult
	@Nullable
	public RemoteEndpoint<ServiceAction> getRemoteEndpoint() {
		return mService;
	}

	@Override
	@Nullable
	public Bag onExecute(@NonNull final ClientEvent event, @NonNull final Bag data) {
		final String headsetId = data.get(Bag.Key.HEADSET_ID);
		final String pocketId = data.get(Bag.Key.POCKET_ID);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					HeadsetImpl headset;
					PocketUnitImpl pocketUnit;
					synchronized (Connection.this) {
						// Events are dropped here once mService has been cleared, or if
						// registration never stored it.
						if (mService == null) {
							return;
						}
						switch (event) {
							case REGISTERED:
								// The state falls back to -1 when the Bag has no GLOBAL_STATE.
								mBinding.mState = data.get(Bag.Key.GLOBAL_STATE, -1);
								fireOnTellatecServiceInitialized();
								return;
							case GLOBAL_STATE_CHANGED:
								mBinding.mState = data.get(Bag.Key.GLOBAL_STATE, -1);
								fireOnGlobalStateChanged(mBinding.mState);
								return;
							case HEADSET_CONNECTED:
								// A new entry is always added, even if a headset with this id is
								// already listed.
								HeadsetImpl nH = new HeadsetImpl(Connection.this, headsetId, data);
								mHeadsets.add(nH);
								fireOnHeadsetConnected(nH);
								return;
							case HEADSET_DISCONNECTED:
								Iterator<HeadsetImpl> iterH = mHeadsets.iterator();
								// The loop does not stop at the first match, so every entry with
								// this id is disconnected, removed and reported.
								while (iterH.hasNext()) {
									HeadsetImpl nextH = iterH.next();
									if (nextH.getId().equals(headsetId)) {
										nextH.disconnect();
										iterH.remove();
										fireOnHeadsetDisconnected(nextH);
									}
								}
								return;
							case POCKET_CONNECTED:
								PocketUnitImpl nP = new PocketUnitImpl(Connection.this, pocketId, data);
								mPocketUnits.add(nP);
								fireOnPocketUnitConnected(nP);
								return;
							case POCKET_DISCONNECTED:
								Iterator<PocketUnitImpl> iterP = mPocketUnits.iterator();
								while (iterP.hasNext()) {
									PocketUnitImpl nextP = iterP.next();
									if (nextP.getId().equals(pocketId)) {
										nextP.disconnect();
										iterP.remove();
										fireOnPocketUnitDisconnected(nextP);
									}
								}
								return;
							default:
								// Other events are device events. Both lists are searched by id,
								// and a null or unknown id leaves that target null.
								headset = null;
								if (headsetId != null) {
									for (HeadsetImpl tH : mHeadsets) {
										if (tH.getId().equals(headsetId)) {
											headset = tH;
											break;
										}
									}
								}
								pocketUnit = null;
								if (pocketId != null) {
									for (PocketUnitImpl tP : mPocketUnits) {
										if (tP.getId().equals(pocketId)) {
											pocketUnit = tP;
											break;
										}
									}
								}
						}
					}
					// Device handlers run after the lock is released. One event reaches both a
					// headset and a pocket unit when the Bag names both.
					if (headset != null) {
						headset.handleEvent(event, data);
					}
					if (pocketUnit != null) {
						pocketUnit.handleEvent(event, data);
					}
				} catch (Exception e) {
					Log.e("TellatecApi", "Error while handling event " + event, e);
				}
			}
		});
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			RemoteEndpoint<ServiceAction> newService = new RemoteEndpoint<>(
					service, ServiceAction.class);
			Bag data = new Bag();
			data.put(Bag.Key.CLIENT, this);
			data.put(Bag.Key.VERSION, "1.2.7");
			synchronized (this) {
				data = newService.execute(ServiceAction.REGISTER, data);
				switch (data.getError()) {
					case 0:
						mService = newService;
						break;
					case 4:
						fireOnTellatecServiceError(3);
						break;
					case 5:
						fireOnTellatecServiceError(4);
						break;
					default:
						Log.e("TellatecApi", "Unknown error on service connection: "
								+ data.getErrorMessage());
						fireOnTellatecServiceError(0);
						break;
				}
			}
		} catch (UnknownDescriptorException e) {
			// The older descriptor maps to error 3; any other unknown descriptor maps to 4.
			if (OLD_SERVICE_DESCRIPTOR.equals(e.getDescriptor())) {
				fireOnTellatecServiceError(3);
			} else {
				fireOnTellatecServiceError(4);
			}
		} catch (IllegalStateException ignored) {
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		List<HeadsetImpl> headsets;
		List<PocketUnitImpl> pocketUnits;
		synchronized (this) {
			headsets = mHeadsets;
			pocketUnits = mPocketUnits;
			mHeadsets = new ArrayList<>(1);
			mPocketUnits = new ArrayList<>(1);
			mService = null;
		}
		for (HeadsetImpl h : headsets) {
			h.disconnect();
			fireOnHeadsetDisconnected(h);
		}
		for (PocketUnitImpl p : pocketUnits) {
			p.disconnect();
			fireOnPocketUnitDisconnected(p);
		}
		// Only a real service loss, with a non-null name, reports error 0.
		if (name != null) {
			fireOnTellatecServiceError(0);
		}
	}
}
