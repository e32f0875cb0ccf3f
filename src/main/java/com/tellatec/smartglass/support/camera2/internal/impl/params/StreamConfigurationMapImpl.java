/*
 * Presents one stream configuration map API over two sources. Every call goes to the platform map
 * when one was given and is otherwise answered from the headset map. The two constructors set
 * exactly one field, so mMapTellatec is non-null whenever mMapAndroid is null, and the methods
 * rely on that. Headset sizes arrive as Points and are turned into Sizes. For features a headset
 * lacks, the methods return empty arrays, null or zero, or throw IllegalArgumentException.
 */
package com.tellatec.smartglass.support.camera2.internal.impl.params;

import android.graphics.Point;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.params.StreamConfigurationMap;

import java.util.Objects;

/**
 * Wraps either a platform stream configuration map, to which every call is forwarded, or a
 * headset's one. A headset camera has output streams only: no input (reprocessing) streams, no
 * high-speed video and no stall durations; a class-typed output uses its default format.
 */
@RequiresApi(21)
public final class StreamConfigurationMapImpl extends StreamConfigurationMap {
	@Nullable
	private final android.hardware.camera2.params.StreamConfigurationMap mMapAndroid;
	@Nullable
	private final com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap mMapTellatec;

	public StreamConfigurationMapImpl(@NonNull android.hardware.camera2.params.StreamConfigurationMap map) {
		// Checked at run time because @NonNull is not enforced; a null would break the one-source
		// rule.
		if (map == null)
			throw new IllegalArgumentException("'map' may not be 'null'.");
		mMapAndroid = map;
		mMapTellatec = null;
	}

	public StreamConfigurationMapImpl(@NonNull com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap map) {
		if (map == null)
			throw new IllegalArgumentException("'map' may not be 'null'.");
		mMapAndroid = null;
		mMapTellatec = map;
	}

	/** The platform map, or null for a headset camera's map. */
	@Nullable
	public android.hardware.camera2.params.StreamConfigurationMap toAndroid() {
		return mMapAndroid;
	}

	/** The headset's map, or null for a phone camera's map. */
	@Nullable
	public com.tellatec.smartglass.core.camera.CameraCharacteristics.StreamConfigurationMap toTellatec() {
		return mMapTellatec;
	}

	@Nullable
	private Size[] toSizes(@NonNull Point[] points) {
		// Empty means unsupported, so a format with no sizes yields null rather than a zero-length
		// array.
		if (points.length == 0)
			return null;
		Size[] sizes = new Size[points.length];
		for (int i = 0; i < points.length; i++)
			sizes[i] = new Size(points[i].x, points[i].y);
		return sizes;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StreamConfigurationMapImpl))
			return false;
		StreamConfigurationMapImpl other = (StreamConfigurationMapImpl) obj;
		// Equal only when both wrap equal maps of the same kind; a phone map never equals a
		// headset map, since each holds null where the other does not.
		return Objects.equals(mMapAndroid, other.mMapAndroid) && Objects.equals(mMapTellatec, other.mMapTellatec);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mMapAndroid, mMapTellatec);
	}

	@Override
	public String toString() {
		// Shows whichever map is present.
		return "StreamConfigurationMapImpl(" + (mMapAndroid != null ? mMapAndroid : mMapTellatec) + ")";
	}

	@NonNull
	@Override
	public int[] getOutputFormats() {
		// A headset map's formats are all output formats.
		return mMapAndroid != null ? mMapAndroid.getOutputFormats() : mMapTellatec.getFormats();
	}

	@Override
	public int[] getInputFormats() {
		// Returns an empty array rather than null for a headset.
		return mMapAndroid != null ? mMapAndroid.getInputFormats() : new int[0];
	}

	@Nullable
	@Override
	public Size[] getInputSizes(int format) {
		// Null for every format on a headset.
		return mMapAndroid != null ? mMapAndroid.getInputSizes(format) : null;
	}

	@NonNull
	@Override
	public int[] getValidOutputFormatsForInput(int inputFormat) {
		return mMapAndroid != null ? mMapAndroid.getValidOutputFormatsForInput(inputFormat) : new int[0];
	}

	@NonNull
	@Override
	public Size[] getHighSpeedVideoSizesFor(@NonNull Range<Integer> fpsRange) {
		if (mMapAndroid != null)
			return mMapAndroid.getHighSpeedVideoSizesFor(fpsRange);
		// No range is supported on a headset, so every call throws.
		throw new IllegalArgumentException("FpsRange " + fpsRange + " does not support high speed video recording");
	}

	@SuppressWarnings("unchecked")
	@NonNull
	@Override
	public Range<Integer>[] getHighSpeedVideoFpsRanges() {
		// A raw generic array, hence the suppressed unchecked warning.
		return mMapAndroid != null ? mMapAndroid.getHighSpeedVideoFpsRanges() : new Range[0];
	}

	@NonNull
	@Override
	public Range<Integer>[] getHighSpeedVideoFpsRangesFor(@NonNull Size size) {
		if (mMapAndroid != null)
			return mMapAndroid.getHighSpeedVideoFpsRangesFor(size);
		throw new IllegalArgumentException("Size " + size + " does not support high speed video recording");
	}

	@NonNull
	@Override
	public Size[] getHighSpeedVideoSizes() {
		return mMapAndroid != null ? mMapAndroid.getHighSpeedVideoSizes() : new Size[0];
	}

	@NonNull
	@Override
	public Size[] getHighResolutionOutputSizes(int format) {
		if (mMapAndroid != null)
			return mMapAndroid.getHighResolutionOutputSizes(format);
		return new Size[0];
	}

	@Nullable
	@Override
	public Size[] getOutputSizes(int format) {
		// Headset sizes for the format, converted; null when the headset has none.
		return mMapAndroid != null ? mMapAndroid.getOutputSizes(format) : toSizes(mMapTellatec.getSizes(format));
	}

	@Nullable
	@Override
	public <T> Size[] getOutputSizes(Class<T> klass) {
		if (mMapAndroid != null)
			return mMapAndroid.getOutputSizes(klass);
		// Class-typed outputs get the headset's default-format sizes, but only for classes that
		// isOutputSupportedFor accepts; others get null.
		return isOutputSupportedFor(klass) ? toSizes(mMapTellatec.getSizes()) : null;
	}

	@Override
	public long getOutputMinFrameDuration(int format, Size size) {
		if (mMapAndroid != null)
			return mMapAndroid.getOutputMinFrameDuration(format, size);
		// The Size is turned back into a Point of width and height for the headset map.
		return mMapTellatec.getMinFrameDuration(format, new Point(size.getWidth(), size.getHeight()));
	}

	@Override
	public <T> long getOutputMinFrameDuration(Class<T> klass, Size size) {
		if (mMapAndroid != null)
			return mMapAndroid.getOutputMinFrameDuration(klass, size);
		// The class is not passed on; the headset map answers for its default format.
		return mMapTellatec.getMinFrameDuration(new Point(size.getWidth(), size.getHeight()));
	}

	@Override
	public long getOutputStallDuration(int format, Size size) {
		if (mMapAndroid != null)
			return mMapAndroid.getOutputStallDuration(format, size);
		getOutputMinFrameDuration(format, size); // throws for a format or size the headset lacks
		// A pair the headset accepts has no stall, so the result is 0.
		return 0;
	}

	@Override
	public <T> long getOutputStallDuration(Class<T> klass, Size size) {
		if (mMapAndroid != null)
			return mMapAndroid.getOutputStallDuration(klass, size);
		// Same check as the format-typed version, for a class-typed output, then 0.
		getOutputMinFrameDuration(klass, size);
		return 0;
	}

	@Override
	public boolean isOutputSupportedFor(int format) {
		// On a headset, a format is supported when it appears in the map.
		return mMapAndroid != null ? mMapAndroid.isOutputSupportedFor(format) : mMapTellatec.hasFormat(format);
	}

	@Override
	public boolean isOutputSupportedFor(Surface surface) {
		if (mMapAndroid != null)
			return mMapAndroid.isOutputSupportedFor(surface);
		// Any valid surface is accepted for a headset, and its format is not checked; a null or
		// invalid surface is not.
		return surface != null && surface.isValid();
	}
}
