/*
 * Tracks display rotation and view size for an ARCore session but defers applying them.
 * setViewSize and display-change callbacks only raise a pending flag. applyGeometry then pushes
 * rotation, width and height to the session once and clears the flag, so callers register the
 * listener and call applyGeometry repeatedly.
 */
package app.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.ar.core.Session;

import java.util.Objects;

public class DisplayRotationTracker
	implements DisplayManager.DisplayListener {
	/**
	 * Starts false, so applyGeometry does nothing until setViewSize runs or the display changes.
	 */
	private boolean pendingUpdate;
	private final Context context;
	private final Display display;

	private int viewWidth, viewHeight;

	public DisplayRotationTracker(Context context) {
		this.context = context;
		display = Objects.requireNonNull((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public int getRotation() {
		return display.getRotation();
	}

	public void unregister() {
		((DisplayManager) Objects.requireNonNull((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))).unregisterDisplayListener(this);
	}

	/**
	 * A null handler delivers display callbacks on the calling thread's looper.
	 */
	public void register() {
		((DisplayManager) Objects.requireNonNull((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)))
			.registerDisplayListener(this, null);
	}

	public void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		pendingUpdate = true;
	}

	public void applyGeometry(Session session) {
		if (pendingUpdate) {
			session.setDisplayGeometry(display.getRotation(), viewWidth, viewHeight);
			pendingUpdate = false;
		}
	}

	@Override
	public void onDisplayAdded(int displayId) {}

	@Override
	public void onDisplayChanged(int displayId) {
		pendingUpdate = true;
	}

	@Override
	public void onDisplayRemoved(int displayId) {}
}
