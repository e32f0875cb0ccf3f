package com.tellatec.smartglass.support.camera2.params;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.internal.impl.params.OutputConfigurationImpl;

import java.util.List;

/**
 * A class for describing camera output, which contains a {@link Surface} and its specific
 * configuration for creating capture session.
 */
@Deprecated
@RequiresApi(24)
public abstract class OutputConfiguration implements Parcelable {

    /**
     * getSurfaceGroupId returns this value when the configuration belongs to no surface group.
     */
    public static final int SURFACE_GROUP_ID_NONE = -1;

    /**
     * Android finds this creator by the field name CREATOR when unparceling. It rebuilds an
     * instance from fields in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<OutputConfigurationImpl> CREATOR =
            new Parcelable.Creator<OutputConfigurationImpl>() {
        @Override
        public OutputConfigurationImpl createFromParcel(final Parcel source) {
            return new OutputConfigurationImpl(source);
        }

        @Override
        public OutputConfigurationImpl[] newArray(final int size) {
            // The array comes back with the requested length and every element null. The caller
            // fills it.
            return new OutputConfigurationImpl[size];
        }
    };

    @NonNull
    public static OutputConfiguration create(final int surfaceGroupId, @NonNull final Surface surface) {
        // This wraps the platform configuration. The second argument is false for every
        // Surface-based form and true only for the size-and-class form.
        return new OutputConfigurationImpl(new android.hardware.camera2.params.OutputConfiguration(surfaceGroupId, surface), false);
    }

    @NonNull
    @RequiresApi(Build.VERSION_CODES.O)
    public static <T> OutputConfiguration create(@NonNull final Size size, @NonNull final Class<T> klass) {
        // The platform's size-and-class constructor exists only from API 26. No Surface exists yet
        // at creation time here, hence the true flag.
        return new OutputConfigurationImpl(new android.hardware.camera2.params.OutputConfiguration(size, klass), true);
    }

    @NonNull
    public static OutputConfiguration create(@NonNull final Surface surface) {
        // This form takes no group id, so the wrapped platform configuration keeps its default
        // surface group.
        return new OutputConfigurationImpl(new android.hardware.camera2.params.OutputConfiguration(surface), false);
    }

    @Override
    public abstract int describeContents();

    /**
     * Get the {@link Surface} associated with this {@link OutputConfiguration}.
     *
     * <p> If more than one surface is associated with this {@link OutputConfiguration}, return the
     * first one as specified in the constructor or {@link OutputConfiguration#addSurface}.</p>
     *
     * @return The first surface associated with this {@link OutputConfiguration}.
     */
    @Nullable
    public abstract Surface getSurface();

    /**
     * Add a surface to this OutputConfiguration.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public abstract void addSurface(@NonNull final Surface surface);

    /**
     * Get the immutable list of surfaces associated with this {@link OutputConfiguration}.
     *
     * @return The list of surfaces associated with this {@link OutputConfiguration} in the order
     *         of being added.
     *
     * @see OutputConfiguration#getSurface
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @NonNull
    public abstract List<Surface> getSurfaces();

    /**
     * Get the surface group ID of this {@link OutputConfiguration}.
     *
     * @return the surface group ID, or {@link #SURFACE_GROUP_ID_NONE}.
     */
    public abstract int getSurfaceGroupId();

    /**
     * Enable multiple surfaces sharing the same OutputConfiguration.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public abstract void enableSurfaceSharing();

    /**
     * This must agree with hashCode so equal configurations hash alike.
     */
    @Override
    public abstract boolean equals(@Nullable final Object obj);

    @Override
    public abstract int hashCode();

    /**
     * The write order must match what the Parcel constructor used by CREATOR reads back.
     */
    @Override
    public abstract void writeToParcel(final Parcel dest, final int flags);


}
