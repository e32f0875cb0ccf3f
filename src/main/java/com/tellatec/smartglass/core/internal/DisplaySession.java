/*
 * Tracks one remote display. DISPLAY_OPENED delivers a Surface, which, depending on mMode, is
 * wrapped in a local VirtualDisplay or passed to the listener directly. DISPLAY_CLOSED tears it
 * down. mSurface and mDisplay hold the open display between the two events, and listener calls are
 * posted to mHandler.
 */
package com.tellatec.smartglass.core.internal;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;

import java.util.Objects;

public class DisplaySession {
	public enum Mode {
		VIRTUAL_DISPLAY, SURFACE
	}

	@NonNull
	private final Context mContext;
	@NonNull
	private final DisplayListener mListener;
	@NonNull
	private final Handler mHandler;
	@NonNull
	private final Mode mMode;
	@NonNull
	private final IBinder mToken;
	@Nullable
	private Surface mSurface;
	@Nullable
	private VirtualDisplay mDisplay;

	public DisplaySession(@NonNull Context context, @NonNull DisplayListener listener,
						  @NonNull Handler handler, @NonNull Mode mode, @NonNull IBinder token) {
		mContext = context;
		mListener = listener;
		mHandler = handler;
		mMode = mode;
		mToken = token;
	}

	@NonNull
	public IBinder getToken() {
		return mToken;
	}

	/**
	 * Returns true only for DISPLAY_CLOSED. A missing surface throws NullPointerException before
	 * any state changes, while missing sizes default to 0.
	 */
	public boolean handleEvent(@NonNull ClientEvent event, @NonNull Bag data) {
		switch (event) {
			case DISPLAY_OPENED:
				final Surface surface = data.get(Bag.Key.DISPLAY_SURFACE);
				final int width = data.get(Bag.Key.DISPLAY_WIDTH, 0);
				final int height = data.get(Bag.Key.DISPLAY_HEIGHT, 0);
				final int density = data.get(Bag.Key.DISPLAY_DENSITY, 0);
				Objects.requireNonNull(surface, "Missing display surface");
				// A second open first releases the old one, so the listener gets
				// onDisplayClosed(4) before the new open is posted.
				if (mSurface != null) {
					Log.w("TellatecApi", "DISPLAY_OPENED receive on already opened display");
					release(4);
				}
				mSurface = surface;
				switch (mMode) {
					case VIRTUAL_DISPLAY:
						// Below API 19, or without a DisplayManager, the listener is told the
						// display closed with reason 4.
						if (Build.VERSION.SDK_INT >= 19) {
							DisplayManager manager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
							if (manager != null) {
								mDisplay = manager.createVirtualDisplay("Tellatec Display", width, height,
										density, mSurface, 0);
								final Display display = mDisplay.getDisplay();
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mListener.onDisplayOpened(display);
									}
								});
							} else {
								Log.e("TellatecApi", "Failed to get DisplayManager");
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mListener.onDisplayClosed(4);
									}
								});
							}
						} else {
							Log.e("TellatecApi", "Creating virtual displays requires API level 19");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mListener.onDisplayClosed(4);
								}
							});
						}
						break;
					case SURFACE:
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mListener.onDisplaySurfaceOpened(surface, width, height, density);
							}
						});
						break;
				}
				return false;
			case DISPLAY_CLOSED:
				// A missing close reason defaults to 4.
				release(data.get(Bag.Key.DISPLAY_CLOSE_REASON, 4));
				return true;
			default:
				return false;
		}
	}

	public void release(final int reason) {
		// On API 20 and above, the surface is detached from the virtual display immediately rather
		// than in the posted task.
		if (Build.VERSION.SDK_INT >= 20) {
			if (mDisplay != null) {
				mDisplay.setSurface(null);
			}
		}
		// Locals are captured and the fields are cleared at once, so the listener is notified
		// before the display and surface are released. With nothing open, onDisplayClosed is still
		// posted.
		final Surface surface = mSurface;
		final VirtualDisplay virtualDisplay = mDisplay;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onDisplayClosed(reason);
				if (Build.VERSION.SDK_INT >= 19) {
					if (virtualDisplay != null) {
						virtualDisplay.release();
					}
				}
				if (surface != null) {
					surface.release();
				}
			}
		});
		mDisplay = null;
		mSurface = null;
	}
}
