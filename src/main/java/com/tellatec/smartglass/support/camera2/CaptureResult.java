package com.tellatec.smartglass.support.camera2;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.util.Pair;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import androidx.annotation.RequiresApi;

import com.tellatec.smartglass.support.camera2.internal.ImplementationException;
import com.tellatec.smartglass.support.camera2.internal.ImplementationProvider;
import com.tellatec.smartglass.support.camera2.internal.KeyConverter;
import com.tellatec.smartglass.support.camera2.internal.Util;
import com.tellatec.smartglass.support.camera2.params.ColorSpaceTransform;
import com.tellatec.smartglass.support.camera2.params.Face;
import com.tellatec.smartglass.support.camera2.params.LensShadingMap;
import com.tellatec.smartglass.support.camera2.params.MeteringRectangle;
import com.tellatec.smartglass.support.camera2.params.RggbChannelVector;
import com.tellatec.smartglass.support.camera2.params.TonemapCurve;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every constant below reads a field of android.hardware.camera2.CaptureResult, and that package
 * exists from Lollipop on. The class needs at least that API level.
 */
@RequiresApi(VERSION_CODES.LOLLIPOP)
@Deprecated
public abstract class CaptureResult extends CameraMetadata<CaptureResult.Key<?, ?, ?>> {

	/**
	 * The provider is passed to CameraMetadata unchanged. Subclasses supply the actual values
	 * through get and containsKey.
	 */
	public CaptureResult(ImplementationProvider provider) {
		super(provider);
	}

	/**
	 * Get one of the capture results.
	 *
	 * @param key The result field to read.
	 * @return The value of that key.
	 */
	public abstract <T, TA, TI> T get(Key<T, TA, TI> key);

	/**
	 * Retrieves the capture result keys.
	 * <p>
	 * This implementation returns {@code null}.
	 * </p>
	 *
	 * @return {@code null}
	 */
	@SuppressWarnings("SameReturnValue")
	@Override
	public List<Key<?, ?, ?>> getKeys() {
		// Returns null rather than an empty list, so callers must check for null before iterating.
		// Individual keys remain reachable through getKeyByAndroidName and getKeyByTellatecName.
		return null;
	}

	/**
	 * Determine if a particular {@link Key capture result field} has a value associated with it.
	 *
	 * @param key The field to query
	 * @return True if the field is not null.
	 */
	public abstract <T, TA, TI> boolean containsKey(Key<T, TA, TI> key);

	/**
	 * Retrieve the capture request for this capture result.
	 *
	 * @return The capture request for this capture result.
	 */
	public abstract CaptureRequest getRequest();

	/**
	 * Returns the sequence ID for this capture result.
	 *
	 * @return The sequence ID associated with this capture result.
	 */
	public abstract int getSequenceId();

	/**
	 * Get the frame number associated with this result.
	 *
	 * @return The frame number for this result.
	 */
	public abstract long getFrameNumber();

	/**
	 * Get the tag for this capture result.
	 *
	 * @return The tag object associated with the capture request.
	 */
	public abstract Object getTag();

	/**
	 * The key entry
	 * <p>
	 * The key aggregates an <code>Android</code> key and an <code>Tellatec</code> key.
	 * </p>
	 *
	 * @param <TE>  The entry type accessed by the generic.
	 * @param <TIA> The <code>Android</code> entry type accessed by the provider.
	 * @param <TII> The <code>Tellatec</code> entry type accessed by the provider.
	 */
	public final static class Key<TE, TIA, TII> {
		/**
		 * Sole basis of identity: equals and hashCode depend on this field and nothing else.
		 */
		private final String mName;
		/**
		 * Exposed value type. For generic types such as Range<Integer> or Pair<Float, Float>, it
		 * comes from a Util.TypeHelp subclass, because a class literal cannot carry type
		 * arguments.
		 */
		private final Class<TE> mType;
		/**
		 * Null when the key has no platform counterpart. The constructors that take dispatch keys
		 * require at least one of the two; only the name-only constructor leaves both null.
		 */
		private final android.hardware.camera2.CaptureResult.Key<TIA> mDispatchKeyAndroid;
		private final com.tellatec.smartglass.core.camera.CaptureResult.Key<TII> mDispatchKeyTellatec;
		/**
		 * Translates between the exposed type TE, the platform type TIA and the Tellatec type TII.
		 * Most keys use the identity converter; params types such as faces, metering rectangles or
		 * tonemap curves get a dedicated converter.
		 */
		private final KeyConverter<TE, TIA, TII> mConvert;
		/**
		 * The only mutable field of a key. It starts false in every constructor and changes only
		 * through setUnlisted.
		 */
		private boolean mUnlisted;

		/**
		 * Key backed by both sources with identical value types, such as a Float focus distance or
		 * a Long timestamp. No conversion is applied either way.
		 */
		private Key(android.hardware.camera2.CaptureResult.Key<TIA> keyAndroid,
		            com.tellatec.smartglass.core.camera.CaptureResult.Key<TII> keyTellatec,
		            Class<TE> type) {
			// Uses an identity converter, so values pass through unchanged between the Android,
			// Tellatec and exposed forms. Callers must choose TE, TIA and TII that are the same
			// runtime type, as in Key<Long, Long, Long>.
			this(keyAndroid, keyTellatec, type, new KeyConverter.Identity());
		}

		/**
		 * Full constructor. Converter keys pass null for the Tellatec key together with a
		 * converter from the platform params type to the matching type in this package. For
		 * example, COLOR_CORRECTION_GAINS maps the platform RggbChannelVector to the local one.
		 */
		private Key(android.hardware.camera2.CaptureResult.Key<TIA> keyAndroid,
		            com.tellatec.smartglass.core.camera.CaptureResult.Key<TII> keyTellatec,
		            Class<TE> type, KeyConverter<TE, TIA, TII> convert) {
			// At least one dispatch key is required, because the name is taken from whichever one
			// is present. With both null there would be nothing to name the key by, and equals and
			// hashCode rely on that name.
			if(keyAndroid == null && keyTellatec == null)
				throw new IllegalArgumentException("key parameters can't be both null.");

			// The Android name takes precedence when both keys are given. A dual key is therefore
			// named, compared, hashed and printed by its Android name, even where its Tellatec
			// name differs. The null check above guarantees that the branch taken has a key to
			// read the name from.
			mName = (keyAndroid == null) ? keyTellatec.getName() : keyAndroid.getName();
			mType = type;
			mDispatchKeyAndroid = keyAndroid;
			mDispatchKeyTellatec = keyTellatec;
			mConvert = convert;
			mUnlisted = false;

			// Registering here means that declaring a static Key is enough to make it reachable by
			// name. A key with both dispatch keys is put in both maps, so both lookups return this
			// same instance.
			if(keyAndroid != null)
				KEYS_ANDROID.put(keyAndroid.getName(), this);
			if(keyTellatec != null)
				KEYS_TELLATEC.put(keyTellatec.getName(), this);
		}

		private Key(android.hardware.camera2.CaptureResult.Key<TIA> keyAndroid,
		            Class<TE> type) {
			// Android-only key without conversion. It lands only in the Android map, and TE must
			// match the platform value type because the identity converter does not transform
			// values.
			this(keyAndroid, null, type, new KeyConverter.Identity());
		}

		/**
		 * Tellatec-only key whose value type is read from the Tellatec key instead of being passed
		 * in. It is put only in the Tellatec map, so the Android lookup does not return this
		 * instance.
		 */
		@SuppressWarnings("unchecked")
		private Key(com.tellatec.smartglass.core.camera.CaptureResult.Key<TII> keyTellatec) {
			if(keyTellatec == null)
				throw new IllegalArgumentException("key parameter can't be null.");

			mName = keyTellatec.getName();
			try {
				// The unchecked cast takes the Tellatec value type as the exposed type TE. The
				// identity converter set below depends on the two being the same.
				mType = (Class<TE>) keyTellatec.getType();
			} catch(ClassCastException ex) {
				throw new ImplementationException("Key error: type mismatch for key value types.", ex);
			}

			mDispatchKeyAndroid = null;
			mDispatchKeyTellatec = keyTellatec;
			mConvert = new KeyConverter.Identity<>();
			mUnlisted = false;

			// Registered under mName, which for this constructor is always the Tellatec name.
			KEYS_TELLATEC.put(mName, this);
		}

		/**
		 * Builds a key with no dispatch keys and does not register it in either map, so neither
		 * getKeyByAndroidName nor getKeyByTellatecName can return it. The name is stored as given
		 * and becomes the whole identity of the key.
		 */
		private Key(String name, final Class<TE> type) {
			mName = name;
			mType = type;

			mDispatchKeyAndroid = null;
			mDispatchKeyTellatec = null;
			mConvert = new KeyConverter.Identity<>();
			mUnlisted = false;
		}

		/**
		 * The only place that sets the flag. Nothing in this class resets it to false.
		 */
		private void setUnlisted() {
			mUnlisted = true;
		}

		/**
		 * Equality uses the name alone and ignores value type, dispatch keys and converter. Two
		 * keys that share a name are interchangeable as map or set entries. This has to stay in
		 * step with hashCode, which also uses only the name.
		 */
		@Override
		public boolean equals(Object o) {
			if(o != null && o instanceof Key) {
				Key<?, ?, ?> key = (Key<?, ?, ?>) o;
				return mName.equals(key.getName());
			}
			return false;
		}

		/**
		 * Return the conversion class for that key.
		 *
		 * @return The conversion object between all key entries types.
		 */
		public KeyConverter<TE, TIA, TII> getConverter() {
			// Converter keys translate platform params objects into the params types of this
			// package. Keys without a converter argument return an identity converter.
			return mConvert;
		}

		/**
		 * Return the name of this key.
		 *
		 * @return The key name.
		 */
		public String getName() {
			return mName;
		}

		/**
		 * Return the value type of this key.
		 *
		 * @return The key value type.
		 */
		public Class<TE> getType() {
			return mType;
		}

		@Override
		public int hashCode() {
			// Hashes the same field that equals compares, which keeps keys usable in hash-based
			// collections.
			return mName.hashCode();
		}

		/**
		 * Return whether the key is marked as unlisted.
		 *
		 * @return True if the key has been marked as unlisted.
		 */
		public boolean isUnlisted() {
			return mUnlisted;
		}

		/**
		 * Return the Android Key entry.
		 *
		 * @return The Android entry, or {@code null} if there is none.
		 */
		public android.hardware.camera2.CaptureResult.Key<TIA> toAndroidKey() {
			return mDispatchKeyAndroid;
		}

		/**
		 * Return the Tellatec Key entry.
		 *
		 * @return The Tellatec entry, or {@code null} if there is none.
		 */
		public com.tellatec.smartglass.core.camera.CaptureResult.Key<TII> toTellatecKey() {
			return mDispatchKeyTellatec;
		}

		@Override
		public String toString() {
			// Built from getName, so a key backed by both sources prints its Android name.
			return "CaptureResult.Key(" + getName() + ")";
		}
	}


	/**
	 * Both maps must stay declared above every Key constant. Static fields are initialized in
	 * textual order, and each Key constructor that takes a dispatch key writes into these maps as
	 * a side effect. If the constants came first, the maps would still be null while those
	 * constants are built, and class initialization would fail with a NullPointerException.
	 * Entries are keyed by the name of the Android or Tellatec key, and a later put under the same
	 * name replaces the earlier entry, so the last declared key wins a name clash.
	 */
	private final static Map<String, Key<?, ?, ?>> KEYS_ANDROID = new HashMap<>();
	/**
	 * Filled only by the Key constructors that receive an Tellatec key. Keys built with a null
	 * Tellatec key, such as the ones that carry a converter to a params type of this package, are
	 * absent from this map.
	 */
	private final static Map<String, Key<?, ?, ?>> KEYS_TELLATEC = new HashMap<>();

	/**
	 * Looks up a key by the name of its platform key, for example the name of
	 * android.hardware.camera2.CaptureResult.SENSOR_TIMESTAMP. Returns null for a name that was
	 * never registered. Only keys declared with a non-null Android key can be found here.
	 */
	public static Key<?, ?, ?> getKeyByAndroidName(String name) {
		return KEYS_ANDROID.get(name);
	}

	/**
	 * Looks up a key by its Tellatec name, and returns null when nothing was registered under that
	 * name. A dual key is found here too, even though its own getName reports the Android name.
	 */
	public static Key<?, ?, ?> getKeyByTellatecName(String name) {
		return KEYS_TELLATEC.get(name);
	}

	/* ======================================== <RESULT> ======================================== */

	/**
	 * The value of android.blackLevel.lock set by the HAL for the request.
	 * <p>
	 * Refer to android.blackLevel.lock for the keys details.
	 * </p>
	 */
	public static final Key<Boolean, Boolean, Boolean> BLACK_LEVEL_LOCK = new Key<>(
			android.hardware.camera2.CaptureResult.BLACK_LEVEL_LOCK,
			Boolean.class);

	/**
	 * The value of android.colorCorrection.aberrationMode set by the HAL for the
	 * request to account for focal length or shading corrections.
	 * <p>
	 * Refer to android.colorCorrection.aberrationMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> COLOR_CORRECTION_ABERRATION_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.COLOR_CORRECTION_ABERRATION_MODE,
			Integer.class);

	/**
	 * The value of android.colorCorrection.gains set by the HAL for the request.
	 * <p>
	 * Refer to android.colorCorrection.gains for the keys details.
	 * </p>
	 */
	public static final Key<RggbChannelVector, android.hardware.camera2.params.RggbChannelVector, RggbChannelVector>
			COLOR_CORRECTION_GAINS = new Key<>(
			android.hardware.camera2.CaptureResult.COLOR_CORRECTION_GAINS, null,
			RggbChannelVector.class, new KeyConverter.RggbChannelVectorConverter());

	/**
	 * The value of android.colorCorrection.mode set by the HAL for the request.
	 * <p>
	 * Refer to android.colorCorrection.mode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> COLOR_CORRECTION_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.COLOR_CORRECTION_MODE,
			Integer.class);

	/**
	 * The value of android.colorCorrection.transform set by the HAL for the request
	 * to correct the color accuracy of the image.
	 * <p>
	 * Refer to android.colorCorrection.transform for the keys details.
	 * </p>
	 */
	public static final Key<ColorSpaceTransform, android.hardware.camera2.params.ColorSpaceTransform, ColorSpaceTransform>
			COLOR_CORRECTION_TRANSFORM = new Key<>(
			android.hardware.camera2.CaptureResult.COLOR_CORRECTION_TRANSFORM, null,
			ColorSpaceTransform.class, new KeyConverter.ColorSpaceTransformConverter());

	/**
	 * The value of android.control.aeAntibandingMode set by the HAL for the request.
	 * <p>
	 * Refer to android.control.aeAntibandingMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_AE_ANTIBANDING_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AE_ANTIBANDING_MODE,
			Integer.class);

	/**
	 * The value of android.control.aeExposureCompensation set by the HAL for the
	 * request.
	 * <p>
	 * Refer to android.control.aeExposureCompensation for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_AE_EXPOSURE_COMPENSATION = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION,
			Integer.class);

	/**
	 * The value of android.control.aeLock set by the HAL for the request.
	 * <p>
	 * Refer to android.control.aeLock for the keys details.
	 * </p>
	 */
	public static final Key<Boolean, Boolean, Boolean> CONTROL_AE_LOCK = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AE_LOCK,
			Boolean.class);

	/**
	 * The value of android.control.aeMode set by the HAL for the request.
	 * <p>
	 * Refer to android.control.aeMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_AE_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AE_MODE,
			Integer.class);

	/**
	 * The value of android.control.aePrecaptureTrigger set by the HAL to indicate
	 * the metering state of the HAL.
	 * <p>
	 * Refer to android.control.aePrecaptureTrigger for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_AE_PRECAPTURE_TRIGGER = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER,
			Integer.class);

	/**
	 * The value of android.control.aeRegions set by the HAL for the request.
	 * <p>
	 * Refer to android.control.aeRegions for the keys details.
	 * </p>
	 */
	public static final Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[], MeteringRectangle[]>
			CONTROL_AE_REGIONS = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AE_REGIONS, null,
			MeteringRectangle[].class, new KeyConverter.ArrayConverter(
			new KeyConverter.MeteringRectangleConverter(),
			MeteringRectangle.class,
			android.hardware.camera2.params.MeteringRectangle.class,
			MeteringRectangle.class));

	/**
	 * The value of android.control.aeState set by the HAL to specify current AE algorithm
	 * status.
	 * <p>
	 * Refer to android.control.aeState for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_AE_STATE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AE_STATE,
			Integer.class);

	/**
	 * The value of android.control.aeTargetFpsRange set by the HAL for the request.
	 * <p>
	 * Refer to android.control.aeTargetFpsRange for the keys details.
	 * </p>
	 */
	public static final Key<Range<Integer>, Range<Integer>, Range<Integer>>
			CONTROL_AE_TARGET_FPS_RANGE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AE_TARGET_FPS_RANGE,
			new Util.TypeHelp<Range<Integer>>() {
			}.mClass);

	/**
	 * The value of android.control.afMode set by the HAL for the request.
	 * <p>
	 * Refer to android.control.afMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_AF_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AF_MODE,
			Integer.class);

	/**
	 * The value of android.control.afRegions set by the HAL for the request.
	 * <p>
	 * Refer to android.control.afRegions for the keys details.
	 * </p>
	 */
	public static final Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[], MeteringRectangle[]>
			CONTROL_AF_REGIONS = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AF_REGIONS, null,
			MeteringRectangle[].class, new KeyConverter.ArrayConverter(
			new KeyConverter.MeteringRectangleConverter(),
			MeteringRectangle.class,
			android.hardware.camera2.params.MeteringRectangle.class,
			MeteringRectangle.class));

	/**
	 * The value of android.control.afTrigger set by the HAL for the request.
	 * <p>
	 * Refer to android.control.afTrigger for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_AF_TRIGGER =
			new Key<>(android.hardware.camera2.CaptureResult.CONTROL_AF_TRIGGER,
			          Integer.class);

	/**
	 * The value of android.control.afState set by the HAL to specify current AF algorithm
	 * status.
	 * <p>
	 * Refer to android.control.afState for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_AF_STATE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AF_STATE,
			Integer.class);

	/**
	 * The value of android.control.awbLock set by the HAL for the request.
	 * <p>
	 * Refer to android.control.awbLock for the keys details.
	 * </p>
	 */
	public static final Key<Boolean, Boolean, Boolean> CONTROL_AWB_LOCK = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AWB_LOCK,
			Boolean.class);

	/**
	 * The value of android.control.awbMode set by the HAL for the request.
	 * <p>
	 * Refer to android.control.awbMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_AWB_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AWB_MODE,
			Integer.class);

	/**
	 * The value of android.control.awbRegions set by the HAL for the request.
	 * <p>
	 * Refer to android.control.awbRegions for the keys details.
	 * </p>
	 */
	public static final Key<MeteringRectangle[], android.hardware.camera2.params.MeteringRectangle[], MeteringRectangle[]>
			CONTROL_AWB_REGIONS = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AWB_REGIONS, null,
			MeteringRectangle[].class, new KeyConverter.ArrayConverter(
			new KeyConverter.MeteringRectangleConverter(),
			MeteringRectangle.class,
			android.hardware.camera2.params.MeteringRectangle.class,
			MeteringRectangle.class));

	/**
	 * The value of android.control.awbState set by the HAL to specify the current AWB
	 * algorithm status.
	 * <p>
	 * Refer to android.control.awbState for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_AWB_STATE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_AWB_STATE,
			Integer.class);

	/**
	 * The value of android.control.captureIntent set by the HAL for the
	 * request.
	 * <p>
	 * Refer to android.control.captureIntent for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_CAPTURE_INTENT = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_CAPTURE_INTENT,
			Integer.class);

	/**
	 * The value of android.control.effectMode set by the HAL for the request.
	 * <p>
	 * Refer to android.control.effectMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_EFFECT_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_EFFECT_MODE,
			Integer.class);

	/**
	 * The value of android.control.enableZsl set by the HAL for the request.
	 * <p>
	 * Refer to android.control.enableZsl for the keys details.
	 * </p>
	 */
	@RequiresApi(VERSION_CODES.O)
	public static final Key<Boolean, Boolean, Boolean> CONTROL_ENABLE_ZSL =
			Build.VERSION.SDK_INT >= VERSION_CODES.O ? new Key<Boolean, Boolean, Boolean>(
			android.hardware.camera2.CaptureResult.CONTROL_ENABLE_ZSL,
			Boolean.class) : null;

	/**
	 * The value of android.control.mode set by the HAL for the request.
	 * <p>
	 * Refer to android.control.mode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_MODE,
			Integer.class);

	/**
	 * The value of android.control.postRawSensitivityBoost set by the
	 * HAL.
	 * <p>
	 * Refer to android.control.postRawSensitivityBoost for the keys details.
	 * </p>
	 */
	@RequiresApi(VERSION_CODES.N)
	public static final Key<Integer, Integer, Integer> CONTROL_POST_RAW_SENSITIVITY_BOOST = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST,
			Integer.class);

	/**
	 * The value of android.control.sceneMode set by the HAL for the request.
	 * <p>
	 * Refer to android.control.sceneMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_SCENE_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_SCENE_MODE,
			Integer.class);

	/**
	 * The value of android.control.videoStabilizationMode set by the
	 * HAL for the request.
	 * <p>
	 * Refer to android.control.videoStabilizationMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> CONTROL_VIDEO_STABILIZATION_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE,
			Integer.class);

	/**
	 * The value of android.edge.mode set by the HAL for the request.
	 * <p>
	 * Refer to android.edge.mode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> EDGE_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.EDGE_MODE,
			Integer.class);

	/**
	 * The value of android.flash.mode set by the HAL for the request.
	 * <p>
	 * Refer to android.flash.mode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> FLASH_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.FLASH_MODE,
			Integer.class);

	/**
	 * The value of android.flash.state set by the HAL.
	 * <p>
	 * Refer to android.flash.state for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> FLASH_STATE = new Key<>(
			android.hardware.camera2.CaptureResult.FLASH_STATE,
			Integer.class);

	/**
	 * The value of android.hotPixel.mode set by the HAL for the request.
	 * <p>
	 * Refer to android.hotPixel.mode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> HOT_PIXEL_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.HOT_PIXEL_MODE,
			Integer.class);

	/**
	 * The value of android.jpeg.gpsLocation set by the HAL for the request.
	 * <p>
	 * Refer to android.jpeg.gpsLocation for the keys details.
	 * </p>
	 */
	public static final Key<Location, Location, Location> JPEG_GPS_LOCATION = new Key<>(
			android.hardware.camera2.CaptureResult.JPEG_GPS_LOCATION,
			Location.class);

	/**
	 * The value of android.jpeg.orientation set by the HAL for the request.
	 * <p>
	 * Refer to android.jpeg.orientation for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> JPEG_ORIENTATION = new Key<>(
			android.hardware.camera2.CaptureResult.JPEG_ORIENTATION,
			Integer.class);

	/**
	 * The value of android.jpeg.quality set by the HAL for the request.
	 * <p>
	 * Refer to android.jpeg.quality for the keys details.
	 * </p>
	 */
	public static final Key<Byte, Byte, Byte> JPEG_QUALITY = new Key<>(
			android.hardware.camera2.CaptureResult.JPEG_QUALITY,
			Byte.class);

	/**
	 * The value of android.jpeg.thumbnailQuality set by the HAL for the
	 * request.
	 * <p>
	 * Refer to android.jpeg.thumbnailQuality for the keys details.
	 * </p>
	 */
	public static final Key<Byte, Byte, Byte> JPEG_THUMBNAIL_QUALITY = new Key<>(
			android.hardware.camera2.CaptureResult.JPEG_THUMBNAIL_QUALITY,
			Byte.class);

	/**
	 * The value of android.jpeg.thumbnailSize set by the HAL for the request.
	 * <p>
	 * Refer to android.jpeg.thumbnailSize for the keys details.
	 * </p>
	 */
	public static final Key<Size, Size, Size> JPEG_THUMBNAIL_SIZE = new Key<>(
			android.hardware.camera2.CaptureResult.JPEG_THUMBNAIL_SIZE,
			Size.class);

	/**
	 * The value of android.lens.aperture set by the HAL for the request.
	 * <p>
	 * Refer to android.lens.aperture for the keys details.
	 * </p>
	 */
	public static final Key<Float, Float, Float> LENS_APERTURE = new Key<>(
			android.hardware.camera2.CaptureResult.LENS_APERTURE,
			Float.class);

	/**
	 * The value of android.lens.filterDensity set by the HAL for the request.
	 * <p>
	 * Refer to android.lens.filterDensity for the keys details.
	 * </p>
	 */
	public static final Key<Float, Float, Float> LENS_FILTER_DENSITY = new Key<>(
			android.hardware.camera2.CaptureResult.LENS_FILTER_DENSITY,
			Float.class);

	/**
	 * The value of android.lens.focalLength set by the HAL for the request.
	 * <p>
	 * Refer to android.lens.focalLength for the keys details.
	 * </p>
	 */
	public static final Key<Float, Float, Float> LENS_FOCAL_LENGTH = new Key<>(
			android.hardware.camera2.CaptureResult.LENS_FOCAL_LENGTH,
			Float.class);

	/**
	 * The value of android.lens.focusDistance set by the HAL for the request.
	 * <p>
	 * Refer to android.lens.focusDistance for the keys details.
	 * </p>
	 */
	public static final Key<Float, Float, Float> LENS_FOCUS_DISTANCE = new Key<>(
			android.hardware.camera2.CaptureResult.LENS_FOCUS_DISTANCE,
			com.tellatec.smartglass.core.camera.CaptureResult.LENS_FOCUS_DISTANCE,
			Float.class);

	/**
	 * The value of android.lens.focusRange set by the HAL for the request.
	 * <p>
	 * Refer to android.lens.focusRange for the keys details.
	 * </p>
	 */
	public static final Key<Pair<Float, Float>, Pair<Float, Float>, Pair<Float, Float>>
			LENS_FOCUS_RANGE = new Key<>(
			android.hardware.camera2.CaptureResult.LENS_FOCUS_RANGE,
			new Util.TypeHelp<Pair<Float, Float>>() {
			}.mClass);

	/**
	 * The value of android.lens.intrinsicCalibration set by the HAL for the request.
	 * <p>
	 * Refer to android.lens.intrinsicCalibration for the keys details.
	 * </p>
	 */
	@RequiresApi(VERSION_CODES.M)
	public static final Key<float[], float[], float[]> LENS_INTRINSIC_CALIBRATION = new Key<>(
			android.hardware.camera2.CaptureResult.LENS_INTRINSIC_CALIBRATION,
			float[].class);

	/**
	 * The value of android.lens.opticalStabilizationMode set by the HAL for the
	 * request.
	 * <p>
	 * Refer to android.lens.opticalStabilizationMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> LENS_OPTICAL_STABILIZATION_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.LENS_OPTICAL_STABILIZATION_MODE,
			Integer.class);

	/**
	 * The value of android.lens.poseRotation set by the HAL.
	 * <p>
	 * Refer to android.lens.poseRotation for the keys details.
	 * </p>
	 */
	@RequiresApi(VERSION_CODES.M)
	public static final Key<float[], float[], float[]> LENS_POSE_ROTATION = new Key<>(
			android.hardware.camera2.CaptureResult.LENS_POSE_ROTATION,
			float[].class);

	/**
	 * The value of android.lens.poseTranslation set by the HAL.
	 * <p>
	 * Refer to android.lens.poseTranslation for the keys details.
	 * </p>
	 */
	@RequiresApi(VERSION_CODES.M)
	public static final Key<float[], float[], float[]> LENS_POSE_TRANSLATION = new Key<>(
			android.hardware.camera2.CaptureResult.LENS_POSE_TRANSLATION,
			float[].class);

	/**
	 * The value of android.lens.radialDistortion set by the HAL.
	 * <p>
	 * Refer to android.lens.radialDistortion for the keys details.
	 * </p>
	 */
	@RequiresApi(VERSION_CODES.M)
	public static final Key<float[], float[], float[]> LENS_RADIAL_DISTORTION = new Key<>(
			android.hardware.camera2.CaptureResult.LENS_RADIAL_DISTORTION,
			float[].class);

	/**
	 * The value of android.lens.state set by the HAL.
	 * <p>
	 * Refer to android.lens.state for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> LENS_STATE = new Key<>(
			android.hardware.camera2.CaptureResult.LENS_STATE,
			Integer.class);

	/**
	 * The value of android.noiseReduction.mode set by the HAL for the request.
	 * <p>
	 * Refer to android.noiseReduction.mode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> NOISE_REDUCTION_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.NOISE_REDUCTION_MODE,
			Integer.class);

	/**
	 * The value of android.reprocess.effectiveExposureFactor set
	 * by the HAL.
	 * <p>
	 * Refer to android.reprocess.effectiveExposureFactor for the keys details.
	 * </p>
	 */
	@RequiresApi(VERSION_CODES.M)
	public static final Key<Float, Float, Float> REPROCESS_EFFECTIVE_EXPOSURE_FACTOR = new Key<>(
			android.hardware.camera2.CaptureResult.REPROCESS_EFFECTIVE_EXPOSURE_FACTOR,
			Float.class);

	/**
	 * The value of android.request.pipelineDepth set by the HAL.
	 * <p>
	 * Refer to android.request.pipelineDepth for the keys details.
	 * </p>
	 */
	public static final Key<Byte, Byte, Byte> REQUEST_PIPELINE_DEPTH = new Key<>(
			android.hardware.camera2.CaptureResult.REQUEST_PIPELINE_DEPTH,
			Byte.class);

	/**
	 * The value of android.scaler.cropRegion set by the HAL for the request.
	 * <p>
	 * Refer to android.scaler.cropRegion for the keys details.
	 * </p>
	 */
	public static final Key<Rect, Rect, Rect> SCALER_CROP_REGION = new Key<>(
			android.hardware.camera2.CaptureResult.SCALER_CROP_REGION,
			Rect.class);

	/**
	 * The value of android.sensor.dynamicBlackLevel set by the HAL
	 * for the request.
	 * <p>
	 * Refer to android.sensor.dynamicBlackLevel for the keys details.
	 * </p>
	 */
	@RequiresApi(VERSION_CODES.N)
	public static final Key<float[], float[], float[]> SENSOR_DYNAMIC_BLACK_LEVEL = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL,
			float[].class);

	/**
	 * The value of android.sensor.dynamicWhiteLevel set by the HAL
	 * for the request.
	 * <p>
	 * Refer to android.sensor.dynamicWhiteLevel for the keys details.
	 * </p>
	 */
	@RequiresApi(VERSION_CODES.N)
	public static final Key<Integer, Integer, Integer> SENSOR_DYNAMIC_WHITE_LEVEL = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL,
			Integer.class);

	/**
	 * The value of android.sensor.exposureTime set by the HAL for the request.
	 * <p>
	 * Refer to android.sensor.exposureTime for the keys details.
	 * </p>
	 */
	public static final Key<Long, Long, Long> SENSOR_EXPOSURE_TIME = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_EXPOSURE_TIME,
			Long.class);

	/**
	 * The value of android.sensor.frameDuration set by the HAL.
	 * <p>
	 * Refer to android.sensor.frameDuration for the keys details.
	 * </p>
	 */
	public static final Key<Long, Long, Long> SENSOR_FRAME_DURATION = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_FRAME_DURATION,
			Long.class);

	/**
	 * The value of android.sensor.greenSplit set by the HAL.
	 * <p>
	 * Refer to android.sensor.greenSplit for the keys details.
	 * </p>
	 */
	public static final Key<Float, Float, Float> SENSOR_GREEN_SPLIT = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_GREEN_SPLIT, Float.class);

	/**
	 * The value of android.sensor.neutralColorPoint set by the HAL.
	 * <p>
	 * Refer to android.sensor.neutralColorPoint for the keys details.
	 * </p>
	 */
	public static final Key<Rational[], Rational[], Rational[]>
			SENSOR_NEUTRAL_COLOR_POINT = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_NEUTRAL_COLOR_POINT,
			Rational[].class);

	/**
	 * The value of android.sensor.noiseProfile set by the HAL.
	 * <p>
	 * Refer to android.sensor.noiseProfile for the keys details.
	 * </p>
	 */
	public static final Key<Pair<Double, Double>[], Pair<Double, Double>[], Pair<Double, Double>[]>
			SENSOR_NOISE_PROFILE = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_NOISE_PROFILE,
			new Util.TypeHelp<Pair<Double, Double>[]>() {
			}.mClass);

	/**
	 * The value of android.sensor.rollingShutterSkew set by the HAL.
	 * <p>
	 * Refer to android.sensor.rollingShutterSkew for the keys details.
	 * </p>
	 */
	public static final Key<Long, Long, Long> SENSOR_ROLLING_SHUTTER_SKEW = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW,
			Long.class);

	/**
	 * The value of android.sensor.sensitivity set by the HAL for the request.
	 * <p>
	 * Refer to android.sensor.sensitivity for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> SENSOR_SENSITIVITY = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_SENSITIVITY,
			Integer.class);

	/**
	 * The value of android.sensor.testPatternData set by the HAL
	 * for the request.
	 * <p>
	 * Refer to android.sensor.testPatternData for the keys details.
	 * </p>
	 */
	public static final Key<int[], int[], int[]> SENSOR_TEST_PATTERN_DATA = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_TEST_PATTERN_DATA,
			int[].class);

	/**
	 * The value of android.sensor.testPatternMode set by the HAL
	 * for the request.
	 * <p>
	 * Refer to android.sensor.testPatternMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> SENSOR_TEST_PATTERN_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_TEST_PATTERN_MODE,
			Integer.class);

	/**
	 * The value of android.sensor.timestamp set by the HAL for the request.
	 * <p>
	 * Refer to android.sensor.timestamp for the keys details.
	 * </p>
	 */
	public static final Key<Long, Long, Long> SENSOR_TIMESTAMP = new Key<>(
			android.hardware.camera2.CaptureResult.SENSOR_TIMESTAMP,
			com.tellatec.smartglass.core.camera.CaptureResult.SENSOR_TIMESTAMP, Long.class);

	/**
	 * The value of android.shading.mode set by the HAL for the request.
	 * <p>
	 * Refer to android.shading.mode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> SHADING_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.SHADING_MODE,
			Integer.class);

	/**
	 * The value of android.statistics.faces set by the HAL for the request.
	 * <p>
	 * Refer to android.statistics.faces for the keys details.
	 * </p>
	 */
	public static final Key<Face[], android.hardware.camera2.params.Face[], Face[]>
			STATISTICS_FACES = new Key<>(
			android.hardware.camera2.CaptureResult.STATISTICS_FACES, null,
			Face[].class, new KeyConverter.ArrayConverter(
			new KeyConverter.FaceConverter(), Face.class,
			android.hardware.camera2.params.Face.class, Face.class));

	/**
	 * The value of android.statistics.faceDetectMode set by the HAL for the
	 * request.
	 * <p>
	 * Refer to android.statistics.faceDetectMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> STATISTICS_FACE_DETECT_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.STATISTICS_FACE_DETECT_MODE,
			Integer.class);

	/**
	 * The value of android.statistics.hotPixelMap set by the HAL.
	 * <p>
	 * Refer to android.statistics.hotPixelMap for the keys details.
	 * </p>
	 */
	public static final Key<Point[], Point[], Point[]> STATISTICS_HOT_PIXEL_MAP =
			new Key<>(
			android.hardware.camera2.CaptureResult.STATISTICS_HOT_PIXEL_MAP,
			Point[].class);

	/**
	 * The value of android.statistics.hotPixelMapMode set by the HAL for the
	 * request.
	 * <p>
	 * Refer to android.statistics.hotPixelMapMode for the keys details.
	 * </p>
	 */
	public static final Key<Boolean, Boolean, Boolean> STATISTICS_HOT_PIXEL_MAP_MODE =
			new Key<>(
					android.hardware.camera2.CaptureResult.STATISTICS_HOT_PIXEL_MAP_MODE,
					Boolean.class);

	/**
	 * The value of android.statistics.lensShadingCorrectionMap set by the HAL for the request.
	 * <p>
	 * Refer to android.statistics.lensShadingCorrectionMap for the keys details.
	 * </p>
	 */
	public static final Key<LensShadingMap, android.hardware.camera2.params.LensShadingMap, LensShadingMap>
			STATISTICS_LENS_SHADING_CORRECTION_MAP = new Key<>(
			android.hardware.camera2.CaptureResult.STATISTICS_LENS_SHADING_CORRECTION_MAP, null,
			LensShadingMap.class, new KeyConverter.LensShadingMapConverter());

	/**
	 * The value of android.statistics.lensShadingMapMode set by the HAL.
	 * <p>
	 * Refer to android.statistics.lensShadingMapMode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> STATISTICS_LENS_SHADING_MAP_MODE =
			new Key<>(
					android.hardware.camera2.CaptureResult.STATISTICS_LENS_SHADING_MAP_MODE,
					Integer.class);

	/**
	 * The value of android.statistics.sceneFlicker set by the HAL.
	 * <p>
	 * Refer to android.statistics.sceneFlicker for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> STATISTICS_SCENE_FLICKER =
			new Key<>(
					android.hardware.camera2.CaptureResult.STATISTICS_SCENE_FLICKER,
					Integer.class);

	/**
	 * The value of android.tonemap.curve set by the HAL for the request.
	 * <p>
	 * Refer to android.tonemap.curve for the keys details.
	 * </p>
	 */
	public static final Key<TonemapCurve, android.hardware.camera2.params.TonemapCurve,
			TonemapCurve>
			TONEMAP_CURVE = new Key<>(
			android.hardware.camera2.CaptureResult.TONEMAP_CURVE, null,
			TonemapCurve.class, new KeyConverter.TonemapCurveConverter());

	/**
	 * The value of android.tonemap.gamma set by the HAL for the request.
	 * <p>
	 * Refer to android.tonemap.gamma for the keys details.
	 * </p>
	 */
	@RequiresApi(VERSION_CODES.M)
	public static final Key<Float, Float, Float> TONEMAP_GAMMA = new Key<>(
			android.hardware.camera2.CaptureResult.TONEMAP_GAMMA, Float.class);

	/**
	 * The value of android.tonemap.mode set by the HAL for the request.
	 * <p>
	 * Refer to android.tonemap.mode for the keys details.
	 * </p>
	 */
	public static final Key<Integer, Integer, Integer> TONEMAP_MODE = new Key<>(
			android.hardware.camera2.CaptureResult.TONEMAP_MODE,
			Integer.class);

	/**
	 * The value of android.tonemap.presetCurve set by the HAL for the request.
	 * <p>
	 * Refer to android.tonemap.presetCurve for the keys details.
	 * </p>
	 */
	@RequiresApi(VERSION_CODES.M)
	public static final Key<Integer, Integer, Integer> TONEMAP_PRESET_CURVE = new Key<>(
			android.hardware.camera2.CaptureResult.TONEMAP_PRESET_CURVE,
			Integer.class);
}
