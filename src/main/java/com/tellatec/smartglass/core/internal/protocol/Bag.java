/*
 * Stores binder-action arguments and results as a typed multimap from Key constants to ordered
 * value lists, and serializes it through Parcel. Each Key fixes the Java type its values must
 * have: put replaces a key's values, append and extend add to them, and mCount tracks the total
 * number of values across all keys so that writeToParcel can write that total first. On the wire a
 * bag is that count followed by one record per value: the key ordinal, the payload length in
 * bytes, then a payload whose encoding is chosen by the key's type. readFromParcel reverses this
 * and uses each length to step to the next record, even for ordinals it does not recognise. Error
 * state is kept under the ERROR and ERROR_MESSAGE keys.
 */
package com.tellatec.smartglass.core.internal.protocol;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Contains arguments and results for binder actions.
 */
public class Bag implements Parcelable {
	/**
	 * Codes stored under Key.ERROR; getError reports ERROR_NONE when that key is absent, so a bag
	 * without an error entry counts as success.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_GENERIC = 1;
	public static final int ERROR_DISCONNECTED = 2;
	public static final int ERROR_SESSION_CLOSED = 3;
	public static final int ERROR_FUTURE_API = 4;
	public static final int ERROR_DEPRECATED_API = 5;
	@Deprecated
	public static final int ERROR_INVALID_LICENSE = 6;
	public static final int ERROR_RESOURCES_EXHAUSTED = 7;

	/**
	 * EnumMap keeps entries in Key declaration order, so toString and writeToParcel walk keys by
	 * ascending ordinal; a key may map to an empty list after extend with no values or after a
	 * failed put.
	 */
	private final Map<Key, List<Object>> mMap = new EnumMap<>(Key.class);
	/**
	 * Sum of all list sizes in mMap; every mutator must keep it in step, because writeToParcel
	 * writes it as the record count that readFromParcel trusts.
	 */
	private int mCount = 0;

	public Bag() {
	}

	/**
	 * Builds an error result; a null message is simply omitted, so getErrorMessage then returns
	 * null.
	 */
	public Bag(int error, @Nullable String errorMessage) {
		put(Key.ERROR, error);
		if (errorMessage != null)
			put(Key.ERROR_MESSAGE, errorMessage);
	}

	/**
	 * Writes only a zero item count, which readFromParcel and CREATOR turn back into an empty bag;
	 * flags is not used.
	 */
	public static void writeEmptyBagToParcel(@NonNull Parcel dest, int flags) {
		dest.writeInt(0);
	}

	/**
	 * Adds one value after any existing ones; the type check uses the runtime class, so a subclass
	 * of key.type is accepted and a mismatch throws before anything changes.
	 */
	@NonNull
	public Bag append(@NonNull Key key, @NonNull Object value) {
		if (!key.type.isAssignableFrom(value.getClass()))
			throw new ClassCastException("Invalid value type for key " + key);
		final List<Object> list = mMap.get(key);
		if (list == null) {
			final ArrayList<Object> temp = new ArrayList<>();
			mMap.put(key, temp);
			temp.add(value);
		} else {
			list.add(value);
		}
		mCount++;
		return this;
	}

	/**
	 * False both for an absent key and for a key whose list is empty, so callers cannot tell those
	 * two cases apart.
	 */
	@CheckResult
	public boolean contains(@NonNull Key key) {
		final List<Object> list = mMap.get(key);
		return list != null && !list.isEmpty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Adds every value in order, creating the list even when values is empty; each value is
	 * null-checked and type-checked as it is reached, and mCount grows by values.size() once the
	 * loop finishes.
	 */
	@NonNull
	public <T> Bag extend(@NonNull Key key, @NonNull List<T> values) {
		List<Object> list = mMap.get(key);
		if (list == null) {
			list = new ArrayList<>();
			mMap.put(key, list);
		}
		for (T value : values) {
			if (value == null) {
				throw new NullPointerException("Attempt to add null value for key " + key);
			}
			if (!key.type.isAssignableFrom(value.getClass()))
				throw new ClassCastException("Invalid value type for key " + key);
			list.add(value);
		}
		mCount += values.size();
		return this;
	}

	/**
	 * Returns the first value for the key, or null if there is none; the cast is unchecked, so a
	 * wrong T fails only where the caller uses the result.
	 */
	@CheckResult
	@Nullable
	public <T> T get(@NonNull Key key) {
		final List<Object> list = mMap.get(key);
		//noinspection unchecked
		return list == null || list.isEmpty() ? null : (T) list.get(0);
	}

	/**
	 * Falls back to defaultValue when the key has no value; for example, getError passes
	 * ERROR_NONE, so a bag without ERROR yields 0.
	 */
	@CheckResult
	@NonNull
	public <T> T get(@NonNull Key key, @NonNull T defaultValue) {
		final T value = this.get(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Returns a read-only view of the live list rather than a copy, so later put, append or remove
	 * calls on this bag show through it; an absent key gives an empty list.
	 */
	@CheckResult
	@NonNull
	public <T> List<T> getAll(@NonNull Key key) {
		final List<T> list = selfCast(mMap.get(key));
		return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
	}

	@CheckResult
	public int getError() {
		return this.get(Key.ERROR, ERROR_NONE);
	}

	@CheckResult
	@Nullable
	public String getErrorMessage() {
		return this.get(Key.ERROR_MESSAGE);
	}

	@CheckResult
	public boolean isError() {
		return this.getError() != ERROR_NONE;
	}

	/**
	 * Replaces all values for the key with the single value; for example, a key holding 3 values
	 * with mCount 5 goes to mCount 5 - 3 + 1 = 3.
	 */
	@NonNull
	public Bag put(@NonNull Key key, @NonNull Object value) {
		if (!key.type.isAssignableFrom(value.getClass()))
			throw new ClassCastException("Invalid value type for key " + key);
		List<Object> list = mMap.get(key);
		if (list == null) {
			list = new ArrayList<>(1);
			mMap.put(key, list);
		} else {
			// The old values are subtracted before clearing so mCount matches the single value
			// added below.
			mCount -= list.size();
			list.clear();
		}
		list.add(value);
		mCount++;
		return this;
	}

	/**
	 * Replaces the whole content of this bag with what the parcel holds, reading records in the
	 * layout written by writeToParcel.
	 */
	public void readFromParcel(@NonNull Parcel source) {
		mMap.clear();
		mCount = 0;
		int itemCount = source.readInt();
		// Each record needs at least 8 bytes for its ordinal and length ints, so a count larger
		// than dataAvail()/8 cannot be genuine and is rejected before the loop runs.
		if (itemCount > source.dataAvail() / 8)
			throw new BadParcelableException("Bag item count (" + itemCount + ") exceeds available parcel size (" + source.dataAvail() + ")");
		Key[] keys = Key.values();
		for (int i = 0; i < itemCount; i++) {
			// Guards the two header ints of this record; len is then checked against what remains
			// so a record cannot claim bytes past the end.
			if (source.dataAvail() < 8)
				throw new BadParcelableException("End of parcel at item " + i + " out of " + itemCount);
			int ordinal = source.readInt();
			int len = source.readInt();
			if (source.dataAvail() < len)
				throw new BadParcelableException("Bag item " + i + " exceeds available parcel size: need " + len + ", have " + source.dataAvail());
			// The payload start is saved so that setDataPosition(pos + len) below lands on the
			// next record no matter how many bytes the decoder consumed, and so a record whose
			// ordinal is outside this enum is skipped without decoding.
			int pos = source.dataPosition();
			//noinspection ConstantConditions
			if (ordinal >= 0 && ordinal < keys.length) {
				Key key = keys[ordinal];
				Class<?> type = key.type;
				Object o;
				if (type == Boolean.class) {
					o = source.readByte() != 0;
				} else if (type == Integer.class) {
					o = source.readInt();
				} else if (type == Long.class) {
					o = source.readLong();
				} else if (type == Float.class) {
					o = source.readFloat();
				} else if (type == Double.class) {
					o = source.readDouble();
				} else if (type == String.class) {
					// A null string read back is stored as an empty string, since append rejects
					// null values.
					o = source.readString();
					if (o == null)
						o = "";
				} else if (type == byte[].class) {
					// The writer puts its own length int before writeByteArray; it sizes the array
					// here and is checked against the remaining bytes before allocation.
					int size = source.readInt();
					if (size < 0 || size > source.dataAvail())
						throw new BadParcelableException("Bag item " + i + " has invalid byte array length " + size + ", have " + source.dataAvail());
					byte[] data = new byte[size];
					source.readByteArray(data);
					o = data;
				} else if (type == IBinder.class) {
					o = source.readStrongBinder();
				} else if (type == Point.class) {
					o = new Point(source.readInt(), source.readInt());
				} else {
					// Any other key type is decoded through its public static CREATOR, found by
					// reflection; this covers Surface, MotionEvent, Rect, Bundle and nested Bag
					// values, and a type without that field fails as a BadParcelableException.
					Parcelable.Creator creator;
					try {
						creator = (Creator) type.getField("CREATOR").get(null);
					} catch (NoSuchFieldException e) {
						throw new BadParcelableException(e);
					} catch (IllegalAccessException e) {
						throw new BadParcelableException(e);
					}
					//noinspection ConstantConditions
					o = creator.createFromParcel(source);
				}
				// append rather than put, so repeated records with the same ordinal rebuild a
				// multi-value list in wire order and mCount is recounted as records are read.
				this.append(key, o);
			}
			source.setDataPosition(pos + len);
		}
	}

	/**
	 * Drops every value for the key and subtracts them from mCount; removing an absent key changes
	 * nothing.
	 */
	@NonNull
	public Bag remove(@NonNull Key key) {
		final List<Object> list = mMap.remove(key);
		if (list != null)
			mCount -= list.size();
		return this;
	}

	@Override
	@CheckResult
	@NonNull
	public String toString() {
		final StringBuilder builder = new StringBuilder().append('{');
		boolean first = true;
		for (Map.Entry<Key, List<Object>> entry : mMap.entrySet()) {
			final Key key = entry.getKey();
			final List<Object> value = entry.getValue();
			if (first)
				first = false;
			else
				builder.append(", ");
			builder.append(key).append('=');
			// Any lookup makes a Bundle read its parcelled contents, so the appended text lists
			// its entries; the key looked up does not matter.
			if (key.type == Bundle.class) { // unpack bundle contents
				for (Bundle i : Bag.<Object, Bundle>selfCast(value)) {
					i.get("_dummy");
				}
			}
			if (value.size() == 1)
				builder.append(value.get(0));
			else
				builder.append(value);
		}
		return builder.append('}').toString();
	}

	/**
	 * Reinterprets the list's element type with no runtime check; the caller must know the stored
	 * values really are of type U.
	 */
	@SuppressWarnings("unchecked")
	@NonNull
	private static <T, U> List<U> selfCast(@Nullable List<T> list) {
		// noinspection unchecked
		return (List<U>) list;
	}

	/**
	 * Writes mCount, then one record per value in key order; each record holds the ordinal, a byte
	 * length, and the payload encoded by key.type, and flags is passed on to nested Parcelable
	 * values.
	 */
	@Override
	@SuppressWarnings("ConstantConditions")
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeInt(mCount);
		for (Map.Entry<Key, List<Object>> entry : mMap.entrySet()) {
			Key key = entry.getKey();
			for (Object o : entry.getValue()) {
				int ordinal = key.ordinal();
				dest.writeInt(ordinal);
				int len;
				// The length is not known until the payload has been written, so a zero is written
				// here and overwritten afterwards.
				int pos = dest.dataPosition();
				dest.writeInt(0); // placeholder for the item length
				int pos2 = dest.dataPosition();
				Class<?> type = key.type;
				if (type == Boolean.class) {
					dest.writeByte((byte) ((Boolean) o ? 1 : 0));
				} else if (type == Integer.class) {
					dest.writeInt((Integer) o);
				} else if (type == Long.class) {
					dest.writeLong((Long) o);
				} else if (type == Float.class) {
					dest.writeFloat((Float) o);
				} else if (type == Double.class) {
					dest.writeDouble((Double) o);
				} else if (type == String.class) {
					dest.writeString((String) o);
				} else if (type == byte[].class) {
					byte[] data = (byte[]) o;
					dest.writeInt(data.length);
					dest.writeByteArray(data);
				} else if (type == IBinder.class) {
					dest.writeStrongBinder((IBinder) o);
				} else if (type == Point.class) {
					Point point = (Point) o;
					dest.writeInt(point.x);
					dest.writeInt(point.y);
				} else
					((Parcelable) o).writeToParcel(dest, flags);
				// For example, an Integer payload advances the position by 4, so 4 is written back
				// at pos and the position returns to pos2 + 4, where the next record starts.
				len = dest.dataPosition() - pos2;
				dest.setDataPosition(pos);
				dest.writeInt(len);
				dest.setDataPosition(pos2 + len);
			}
		}
	}

	/**
	 * Ordinals are the wire identifiers, so inserting or reordering constants changes the meaning
	 * of existing parcels; a reader whose enum has fewer constants skips ordinals it does not
	 * know.
	 */
	public enum Key {
		// general
		@SuppressWarnings("unused") ERROR(Integer.class),
		@SuppressWarnings("unused") ERROR_MESSAGE(String.class),
		@SuppressWarnings("unused") CLIENT(IBinder.class),
		@SuppressWarnings("unused") VERSION(String.class),
		@SuppressWarnings("unused") HEADSET_ID(String.class),

		// display
		@SuppressWarnings("unused") DISPLAY_SURFACE(Surface.class),
		@SuppressWarnings("unused") DISPLAY_WIDTH(Integer.class),
		@SuppressWarnings("unused") DISPLAY_HEIGHT(Integer.class),
		@SuppressWarnings("unused") DISPLAY_DENSITY(Integer.class),
		@SuppressWarnings("unused") DISPLAY_CLOSE_REASON(Integer.class),

		// cameras
		@SuppressWarnings("unused") CAMERA_INFO(Bag.class),
		@SuppressWarnings("unused") CAMERA_ID(String.class),
		@SuppressWarnings("unused") CAMERA_CHARACTERISTICS(Bundle.class),
		@SuppressWarnings("unused") CAMERA_DEFAULT_FORMAT(Integer.class),
		@SuppressWarnings("unused") CAMERA_REQUEST_KEY(String.class),
		@SuppressWarnings("unused") CAMERA_RESULT_KEY(String.class),
		@SuppressWarnings("unused") CAMERA_STREAM_INFO(Bag.class),
		@SuppressWarnings("unused") CAMERA_STREAM_FORMAT(Integer.class),
		@SuppressWarnings("unused") CAMERA_STREAM_SIZE(Point.class),
		@SuppressWarnings("unused") CAMERA_STREAM_MAX_RATE(Long.class),
		@SuppressWarnings("unused") CAMERA_TOKEN(IBinder.class),
		@SuppressWarnings("unused") CAMERA_SESSION_TOKEN(IBinder.class),
		@SuppressWarnings("unused") CAMERA_SEQUENCE_ID(Integer.class),
		@SuppressWarnings("unused") CAMERA_ERROR(Integer.class),
		@SuppressWarnings("unused") CAMERA_TEMPLATE_TYPE(Integer.class),
		@SuppressWarnings("unused") CAMERA_OUTPUT(Surface.class),
		@SuppressWarnings("unused") CAMERA_OUTPUT_ID(Integer.class),
		@SuppressWarnings("unused") CAMERA_REQUEST(Bag.class),
		@SuppressWarnings("unused") CAMERA_REQUEST_ID(Integer.class),
		@SuppressWarnings("unused") CAMERA_REQUEST_BUNDLE(Bundle.class),
		@SuppressWarnings("unused") CAMERA_NEED_CALLBACK(Boolean.class),
		@SuppressWarnings("unused") CAMERA_TIMESTAMP(Long.class),
		@SuppressWarnings("unused") CAMERA_FRAME_NUMBER(Long.class),
		@SuppressWarnings("unused") CAMERA_RESULT_STATUS(Integer.class),
		@SuppressWarnings("unused") CAMERA_RESULT_BUNDLE(Bundle.class),
		@SuppressWarnings("unused") CAMERA_FRAME_DROPPED(Boolean.class),

		// motion sensors
		@SuppressWarnings("unused") SENSOR_INFO(Bag.class),
		@SuppressWarnings("unused") SENSOR_ID(Integer.class),
		@SuppressWarnings("unused") SENSOR_TYPE(Integer.class),
		@SuppressWarnings("unused") SENSOR_RATE(Integer.class),
		@SuppressWarnings("unused") SENSOR_VALUE(Float.class),

		// touchpad
		@SuppressWarnings("unused") TOUCH_GESTURE(Integer.class),
		@SuppressWarnings("unused") TOUCH_MOTION(MotionEvent.class),

		// interaction
		@SuppressWarnings("unused") INTERACTION_MODE(Integer.class),
		@SuppressWarnings("unused") TOUCHPAD_FLAGS(Integer.class),
		@SuppressWarnings("unused") DISPLAY_TOKEN(IBinder.class),
		@Deprecated
		@SuppressWarnings("unused") LICENSE(String.class),
		@SuppressWarnings("unused") INTERACTION_RULE(Bag.class),
		@SuppressWarnings("unused") INTERACTION_VIEWID(String.class),
		@SuppressWarnings("unused") INTERACTION_VIEWREGEX(String.class),
		@SuppressWarnings("unused") INTERACTION_RULE_BUNDLE(Bundle.class),
		@SuppressWarnings("unused") INTERACTION_BOUNDS(Rect.class),

		// voice
		@SuppressWarnings("unused") VOICE_TOKEN(IBinder.class),
		@SuppressWarnings("unused") VOICE_TEXT(String.class),
		@SuppressWarnings("unused") VOICE_INDEX(Integer.class),
		@SuppressWarnings("unused") VOICE_FLAGS(Integer.class),

		// torch
		@SuppressWarnings("unused") TORCH_MODE(Integer.class),

		// laser
		@SuppressWarnings("unused") LASER_MODE(Integer.class),

		// camera errors
		@SuppressWarnings("unused") CAMERA_SESSION_ERROR(Integer.class),

		// device state
		@SuppressWarnings("unused") GLOBAL_STATE(Integer.class),
		@SuppressWarnings("unused") POCKET_ID(String.class),
		@SuppressWarnings("unused") POCKET_SERIAL(String.class),
		@SuppressWarnings("unused") HEADSET_SERIAL(String.class),

		// battery
		@SuppressWarnings("unused") BATTERY_LEVEL(Float.class),

		// barcode
		@SuppressWarnings("unused") CAMERA_BARCODE(Bag.class),
		@SuppressWarnings("unused") CAMERA_BARCODE_VALUE(String.class),
		@SuppressWarnings("unused") CAMERA_BARCODE_FORMAT(String.class),
		@SuppressWarnings("unused") CAMERA_BARCODE_POINT(Point.class),
		@SuppressWarnings("unused") CAMERA_BARCODE_DATA(byte[].class),
		;

		/**
		 * Required class of every value under this key; it is checked on put, append and extend,
		 * and it selects the parcel encoding in writeToParcel and readFromParcel.
		 */
		@NonNull
		public final Class<?> type;

		Key(@NonNull Class<?> type) {
			this.type = type;
		}
	}

	/**
	 * A null parcel yields an empty bag instead of an exception.
	 */
	public static final Parcelable.Creator<Bag> CREATOR = new Parcelable.Creator<Bag>() {
		@Override
		public Bag createFromParcel(Parcel source) {
			final Bag bag = new Bag();
			if (source != null)
				bag.readFromParcel(source);
			return bag;
		}

		@Override
		public Bag[] newArray(int size) {
			return new Bag[size];
		}
	};
}
