/*
 * Lists, in a fixed order, the requests a client can send to the service: registration, camera,
 * display, interaction, laser, torch, sensor, touch and voice.
 */
package com.tellatec.smartglass.core.internal.protocol;

/**
 * Actions a client asks of the Tellatec service. Transaction codes are ordinal + 1, so constants
 * are only ever added at the end.
 */
public enum ServiceAction {
	REGISTER,
	UNREGISTER,
	CAMERA_OPEN,
	CAMERA_CLOSE,
	CAMERA_CREATE_REQUEST,
	CAMERA_CREATE_SESSION,
	CAMERA_CLOSE_SESSION,
	CAMERA_CAPTURE,
	CAMERA_SET_REPEATING_CAPTURE,
	CAMERA_ABORT_CAPTURES,
	DISPLAY_OPEN,
	DISPLAY_CLOSE,
	INTERACTION_CONFIGURE,
	INTERACTION_ENTER,
	INTERACTION_FOCUS,
	LASER_SET,
	TORCH_SET,
	SENSOR_SETUP,
	TOUCH_REGISTER,
	TOUCH_UNREGISTER,
	VOICE_REGISTER,
	VOICE_UNREGISTER,
	VOICE_CONFIGURE;

	/**
	 * Matches the enum's own package and class name.
	 */
	public static final String DESCRIPTOR = "com.tellatec.smartglass.core.internal.protocol.ServiceAction";
}
