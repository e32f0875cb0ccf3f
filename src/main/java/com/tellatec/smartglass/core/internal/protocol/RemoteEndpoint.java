/*
 * Wraps an IBinder as a client for an action enum whose static DESCRIPTOR string must equal the
 * binder's interface descriptor, which is checked once at construction. If the binder is an
 * in-process Endpoint, calls go straight to onExecute with the caller's Bag objects and no
 * parcelling. Otherwise each action is sent as a transaction whose code is the ordinal plus one,
 * matching Endpoint.onTransact, with the Bag parcelled both ways.
 */
package com.tellatec.smartglass.core.internal.protocol;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RemoteEndpoint<T extends Enum> {
	@NonNull
	private final IBinder mBinder;
	@Nullable
	private final Endpoint<T> mLocalEndpoint;

	/**
	 * A mismatched descriptor raises the checked UnknownDescriptorException; an enum without an
	 * accessible DESCRIPTOR, or a dead binder, raises an unchecked exception instead.
	 */
	public RemoteEndpoint(@NonNull IBinder binder, @NonNull Class<T> actions) throws UnknownDescriptorException {
		mBinder = binder;
		final String actualDescriptor;
		try {
			actualDescriptor = (String) actions.getField("DESCRIPTOR").get(null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException("Missing DESCRIPTOR in enum class", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Can't access DESCRIPTOR in enum class", e);
		}
		final String descriptor;
		try {
			descriptor = binder.getInterfaceDescriptor();
		} catch (RemoteException e) {
			throw new IllegalStateException("Disconnected");
		}
		if (!actualDescriptor.equals(descriptor))
			throw new UnknownDescriptorException(descriptor);
		// A binder created in this process arrives as the Endpoint object itself, which allows the
		// direct-call path.
		if (binder instanceof Endpoint)
			//noinspection unchecked
			mLocalEndpoint = (Endpoint<T>) binder;
		else
			mLocalEndpoint = null;
	}

	@NonNull
	public Bag execute(@NonNull T action, @NonNull Bag args) {
		if (mLocalEndpoint != null) {
			final Bag result = mLocalEndpoint.onExecute(action, args);
			return result == null ? new Bag() : result;
		} else {
			final Parcel argsBuf = Parcel.obtain();
			final Parcel resultBuf = Parcel.obtain();
			try {
				args.writeToParcel(argsBuf, 0);
				// A false return means the receiver did not handle the code, for instance an
				// ordinal beyond its enum.
				if (!mBinder.transact(action.ordinal() + 1, argsBuf, resultBuf, 0))
					throw new UnsupportedOperationException("Unsupported action: " + action);
				// Rethrows any exception the receiving side wrote before the result; Endpoint
				// writes writeNoException first.
				resultBuf.readException();
				final Bag result = new Bag();
				result.readFromParcel(resultBuf);
				return result;
			} catch (RemoteException e) {
				// A lost connection becomes an error bag rather than an exception, so callers
				// check isError.
				return new Bag(Bag.ERROR_DISCONNECTED, "Disconnected");
			} finally {
				argsBuf.recycle();
				resultBuf.recycle();
			}
		}
	}

	@NonNull
	public IBinder getBinder() {
		return mBinder;
	}

	public boolean isLocal() {
		return mLocalEndpoint != null;
	}

	/**
	 * One-way call: no reply parcel is requested, the local result is discarded, and a
	 * RemoteException is swallowed.
	 */
	public void send(@NonNull T action, @NonNull Bag args) {
		if (mLocalEndpoint != null) {
			@SuppressWarnings("unused")
			final Bag result = mLocalEndpoint.onExecute(action, args);
		} else {
			final Parcel argsBuf = Parcel.obtain();
			try {
				args.writeToParcel(argsBuf, 0);
				if (!mBinder.transact(action.ordinal() + 1, argsBuf, null, IBinder.FLAG_ONEWAY))
					throw new UnsupportedOperationException("Unsupported action: " + action);
			} catch (RemoteException e) {
				// ignore
			} finally {
				argsBuf.recycle();
			}
		}
	}
}
