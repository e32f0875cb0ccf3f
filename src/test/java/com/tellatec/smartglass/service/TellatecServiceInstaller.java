/*
 * Creates a TellatecService and registers it with Robolectric as the binder returned for the
 * component TellatecService.PACKAGE / TellatecService.CLASS, returning it so tests can drive it;
 * it must run before the application binds.
 */
package com.tellatec.smartglass.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

/** Hands the stand-in glasses host to Robolectric as the binder of the glasses' service app. */
public final class TellatecServiceInstaller {
	private TellatecServiceInstaller() {
	}

	public static TellatecService install(Application application) {
		TellatecService host = new TellatecService();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(TellatecService.PACKAGE, TellatecService.CLASS), host);
		return host;
	}
}
