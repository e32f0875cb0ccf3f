/*
 * Exercises the glasses protocol classes under Robolectric. A Bag is written to a Parcel and read
 * back, an error Bag is built, and Bag's value type checks are tried. An Endpoint dispatches a raw
 * binder transaction code to an enum action and writes the reply. RemoteEndpoint calls a local
 * endpoint in process and refuses a binder attached under another descriptor. EchoEndpoint records
 * the last dispatched action so each test can see which enum constant a code or call selected.
 */
package com.tellatec.smartglass.core.internal.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Point;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The glasses protocol: a Bag on the wire, and Endpoint/RemoteEndpoint dispatch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolTest {
	/**
	 * The endpoints are typed by this enum. Transaction codes follow its ordinals, and the
	 * DESCRIPTOR constant names the protocol that a binder must carry.
	 */
	public enum Action {
		FIRST, ECHO;
		public static final String DESCRIPTOR = "test.Action";
	}

	/**
	 * Records every action it receives; ECHO replies with a Bag holding the VERSION from its
	 * arguments, and every other action replies null.
	 */
	private static class EchoEndpoint extends Endpoint<Action> {
		Action last;

		EchoEndpoint() {
			super(Action.class);
		}

		@Override
		public Bag onExecute(Action action, Bag args) {
			last = action;
			return action == Action.ECHO ? new Bag().put(Bag.Key.VERSION, args.get(Bag.Key.VERSION)) : null;
		}
	}

	@Test
	public void bagSurvivesAParcel() {
		Bag info = new Bag().put(Bag.Key.CAMERA_ID, "0").put(Bag.Key.CAMERA_STREAM_SIZE, new Point(640, 480));
		// extend stores a list of values under VOICE_TEXT, read back with getAll, and append nests
		// a whole Bag under CAMERA_INFO.
		Bag bag = new Bag().put(Bag.Key.HEADSET_ID, "h1")
				.extend(Bag.Key.VOICE_TEXT, Arrays.asList("zoom in", "zoom out"))
				.append(Bag.Key.CAMERA_INFO, info);
		Parcel parcel = Parcel.obtain();
		bag.writeToParcel(parcel, 0);
		// Writing leaves the parcel's position at its end, so it must be rewound to 0 before the
		// read, or createFromParcel would start past the data.
		parcel.setDataPosition(0);
		Bag read = Bag.CREATOR.createFromParcel(parcel);

		assertEquals("h1", read.get(Bag.Key.HEADSET_ID));
		assertEquals(Arrays.asList("zoom in", "zoom out"), read.getAll(Bag.Key.VOICE_TEXT));
		Bag readInfo = read.get(Bag.Key.CAMERA_INFO);
		assertEquals(new Point(640, 480), readInfo.get(Bag.Key.CAMERA_STREAM_SIZE));
		assertFalse(read.isError());
	}

	@Test
	public void errorBagAndTypeChecks() {
		Bag error = new Bag(Bag.ERROR_DISCONNECTED, "gone");
		assertTrue(error.isError());
		assertEquals("gone", error.getErrorMessage());
		try {
			// put checks the value against the key's type: HEADSET_ID holds a String, so an
			// Integer raises ClassCastException.
			new Bag().put(Bag.Key.HEADSET_ID, 3);
			fail("a value of the wrong type is refused");
		} catch (ClassCastException expected) {
		}
		// remove returns the Bag itself for chaining, and get on a key that is no longer present
		// gives null.
		assertNull(new Bag().put(Bag.Key.HEADSET_ID, "x").remove(Bag.Key.HEADSET_ID).get(Bag.Key.HEADSET_ID));
	}

	@Test
	public void transactionCodeSelectsTheActionAndReplyCarriesTheBag() throws Exception {
		EchoEndpoint endpoint = new EchoEndpoint();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		new Bag().put(Bag.Key.VERSION, "1.2.7").writeToParcel(data, 0);
		data.setDataPosition(0);

		// The code is the action's ordinal plus one, matching Binder's first user transaction code
		// of 1; ECHO has ordinal 1, so code 2 selects it.
		assertTrue(endpoint.transact(Action.ECHO.ordinal() + 1, data, reply, 0));
		reply.setDataPosition(0);
		// The reply begins with the exception header, which has to be consumed (and would throw if
		// one was written) before the Bag can be read after it.
		reply.readException();
		Bag result = new Bag();
		result.readFromParcel(reply);
		assertEquals(Action.ECHO, endpoint.last);
		assertEquals("1.2.7", result.get(Bag.Key.VERSION));
	}

	@Test
	public void remoteEndpointCallsInProcessAndChecksTheDescriptor() throws Exception {
		EchoEndpoint endpoint = new EchoEndpoint();
		// Wrapping the endpoint object itself gives a local remote endpoint, and execute reaches
		// onExecute directly, as endpoint.last shows.
		RemoteEndpoint<Action> remote = new RemoteEndpoint<>(endpoint, Action.class);
		assertTrue(remote.isLocal());
		assertFalse(remote.execute(Action.FIRST, new Bag()).isError());
		assertEquals(Action.FIRST, endpoint.last);

		Binder other = new Binder();
		// The binder is attached with no owner under a foreign descriptor, which RemoteEndpoint
		// refuses with UnknownDescriptorException.
		other.attachInterface(null, "other.Descriptor");
		try {
			new RemoteEndpoint<>(other, Action.class);
			fail("a binder of another protocol is refused");
		} catch (UnknownDescriptorException expected) {
		}
	}
}
