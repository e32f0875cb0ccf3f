/*
 * Carries a platform camera2 OutputConfiguration together with a deferred flag, for the library's
 * OutputConfiguration type. It can be rebuilt from a Parcel, and it forwards surface queries and
 * surface changes to the wrapped config. toTellatec collects the config's surfaces into a caller's
 * list and refuses deferred configs. The Parcel constructor and writeToParcel must keep the same
 * field order: the parcelable first, then the flag as an int.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.os.Build;
import android.os.Parcel;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.CameraAccessException;
import com.tellatec.smartglass.support.camera2.params.OutputConfiguration;

import java.util.List;

@RequiresApi(24)
public final class OutputConfigurationImpl extends OutputConfiguration {
	private final android.hardware.camera2.params.OutputConfiguration mConfig;
	/**
	 * Deferred flag, fixed at construction and written to the Parcel as 1 or 0.
	 */
	private final boolean mDeferred;

	public OutputConfigurationImpl(android.hardware.camera2.params.OutputConfiguration config, boolean deferred) {
		mConfig = config;
		mDeferred = deferred;
	}

	public OutputConfigurationImpl(Parcel in) {
		// Reads must mirror writeToParcel: the parcelable first, then the int. Only 1 means
		// deferred; any other value reads as false.
		mConfig = in.readParcelable(android.hardware.camera2.params.OutputConfiguration.class.getClassLoader());
		mDeferred = in.readInt() == 1;
	}

	@NonNull
	public android.hardware.camera2.params.OutputConfiguration toAndroid() {
		return mConfig;
	}

	/**
	 * Appends surfaces to the given list instead of replacing it, so existing entries stay. A
	 * deferred config is refused with CameraAccessException before anything is added, and a null
	 * list is rejected after that. From API 26 all surfaces of the config are added; below that,
	 * only the single surface from getSurface is added.
	 */
	public void toTellatec(@NonNull List<Surface> surfaces) throws CameraAccessException {
		if (mDeferred)
			throw new CameraAccessException(6,
					"Tellatec camera doesn't support deffered output configurations.");
		if (surfaces == null)
			throw new IllegalArgumentException("'surfaces' may not be 'null'.");
		if (Build.VERSION.SDK_INT >= 26)
			surfaces.addAll(mConfig.getSurfaces());
		else
			surfaces.add(mConfig.getSurface());
	}

	@Override
	public int describeContents() {
		return mConfig.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as a parcelable so that the Parcel constructor can read it back
		dest.writeParcelable(mConfig, flags);
		// The flag goes after the parcelable, matching the read order in the Parcel constructor.
		dest.writeInt(mDeferred ? 1 : 0);
	}

	@NonNull
	@Override
	public String toString() {
		return mConfig.toString();
	}

	/**
	 * Equality and hashCode look only at the wrapped config, so the deferred flag does not affect
	 * them.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OutputConfigurationImpl))
			return false;
		return mConfig.equals(((OutputConfigurationImpl) obj).mConfig);
	}

	@Override
	public int hashCode() {
		return mConfig.hashCode();
	}

	@Nullable
	@Override
	public Surface getSurface() {
		return mConfig.getSurface();
	}

	@NonNull
	@Override
	@RequiresApi(26)
	public List<Surface> getSurfaces() {
		return mConfig.getSurfaces();
	}

	@Override
	public int getSurfaceGroupId() {
		return mConfig.getSurfaceGroupId();
	}

	/**
	 * Changes the wrapped config in place, so the added surface is also seen through toAndroid and
	 * getSurfaces.
	 */
	@Override
	@RequiresApi(26)
	public void addSurface(@NonNull Surface surface) {
		mConfig.addSurface(surface);
	}

	@Override
	@RequiresApi(26)
	public void enableSurfaceSharing() {
		mConfig.enableSurfaceSharing();
	}
}
