package com.tellatec.smartglass.core.internal.protocol;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Binder that maps transaction codes to constants of the action enum. The enum must declare a
 * static String DESCRIPTOR.
 */
public abstract class Endpoint<T extends Enum> extends Binder {
	@NonNull
	private final T[] mActions;

	/**
	 * Create a binder implementing Endpoints enum provided
	 *
	 * @param actions The actions to implement
	 */
	public Endpoint(@NonNull Class<T> actions) {
		mActions = actions.getEnumConstants();
		try {
			// The descriptor set here is what RemoteEndpoint compares through
			// getInterfaceDescriptor.
			attachInterface(null, (String) actions.getField("DESCRIPTOR").get(null));
		} catch (NoSuchFieldException e) {
			throw new RuntimeException("Missing DESCRIPTOR in enum class", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Can't access DESCRIPTOR in enum class", e);
		}
	}

	/**
	 * Implementation for the action
	 *
	 * @param action The action to execute
	 * @param args   The arguments/parameters/input data for the action
	 * @return The result/output params for the action
	 */
	@Nullable
	public abstract Bag onExecute(@NonNull T action, @NonNull Bag args);

	@Override
	public boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
		// Codes are 1-based ordinals, matching RemoteEndpoint (ordinal + 1). Any other code goes
		// to Binder's default handling.
		if (code >= 1 && code < mActions.length + 1) {
			// args
			final Bag args = Bag.CREATOR.createFromParcel(data);

			// execute
			final Bag ret = this.onExecute(this.mActions[code - 1], args);

			// return
			if (reply != null) {
				// The exception header must come before the bag, because the caller calls
				// readException before reading the result.
				reply.writeNoException();
				if (ret == null) {
					Bag.writeEmptyBagToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else
					ret.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			}
			return true;
		} else
			return super.onTransact(code, data, reply, flags);
	}
}
