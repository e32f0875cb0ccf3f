/*
 * Adds nothing to Presentation; it gives HUD content its own type, built on the context and
 * display passed in.
 */
package com.tellatec.smartglass.support.app;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/**
 * A presentation shown on the headset's display (the HUD), as opened by
 * {@link com.tellatec.smartglass.core.Headset#openDisplay}.
 */
public class HudPresentation extends Presentation {
	public HudPresentation(Context outerContext, Display display) {
		super(outerContext, display);
	}
}
