/*
 * Reports the app's current view and its interaction rules to the service through one Connection.
 * The int overloads send only the view's resource name, while the View overloads always send the
 * on-screen bounds and add the name only when it resolves. setInteractionRules packs every rule
 * into one INTERACTION_CONFIGURE request.
 */
package com.tellatec.smartglass.core.internal;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.List;

public final class TellatecBindingImpl extends TellatecBinding {
	@NonNull
	private final Connection mConnection;
	/**
	 * Public and volatile so it can be written from outside this class and read by getGlobalState
	 * on any thread; -1 until written.
	 */
	public volatile int mState = -1;

	public TellatecBindingImpl(@NonNull final Connection c) {
		mConnection = c;
	}

	@Override
	public void enterView(int view) {
		// NO_ID sends nothing; any other id must name a resource, or Resources.NotFoundException
		// reaches the caller.
		if (view != View.NO_ID) {
			Bag bag = new Bag();
			String resourceName = mConnection.getContext().getResources().getResourceName(view);
			bag.put(Bag.Key.INTERACTION_VIEWID, resourceName);
			mConnection.execute(ServiceAction.INTERACTION_ENTER, bag);
		}
	}

	@Override
	public void enterView(@NonNull final View view) {
		Bag bag = new Bag();
		if (view.getId() != View.NO_ID) {
			// An id with no resource name is ignored, so the request still goes out, carrying
			// bounds only.
			try {
				String resourceName = mConnection.getContext().getResources().getResourceName(view.getId());
				bag.put(Bag.Key.INTERACTION_VIEWID, resourceName);
			} catch (Resources.NotFoundException ignored) {
			}
		}
		Rect rect = new Rect();
		// Fills the rect in screen coordinates; the visibility result is ignored and the request
		// is sent either way.
		view.getGlobalVisibleRect(rect);
		bag.put(Bag.Key.INTERACTION_BOUNDS, rect);
		mConnection.execute(ServiceAction.INTERACTION_ENTER, bag);
	}

	@Override
	public void focusView(int view) {
		if (view != View.NO_ID) {
			Bag bag = new Bag();
			String resourceName = mConnection.getContext().getResources().getResourceName(view);
			bag.put(Bag.Key.INTERACTION_VIEWID, resourceName);
			mConnection.execute(ServiceAction.INTERACTION_FOCUS, bag);
		}
	}

	@Override
	public void focusView(@NonNull final View view) {
		Bag bag = new Bag();
		if (view.getId() != View.NO_ID) {
			try {
				String resourceName = mConnection.getContext().getResources().getResourceName(view.getId());
				bag.put(Bag.Key.INTERACTION_VIEWID, resourceName);
			} catch (Resources.NotFoundException ignored) {
			}
		}
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		bag.put(Bag.Key.INTERACTION_BOUNDS, rect);
		mConnection.execute(ServiceAction.INTERACTION_FOCUS, bag);
	}

	@Override
	public int getGlobalState() {
		return mState;
	}

	@Override
	public void setInteractionRules(@Nullable List<InteractionRule> rules) {
		Bag bag = new Bag();
		// Null or an empty list sends a bag with no rules.
		if (rules != null) {
			for (final InteractionRule r : rules) {
				// Each rule must be an InteractionRuleImpl or the cast throws ClassCastException;
				// each becomes one nested INTERACTION_RULE entry.
				bag.append(Bag.Key.INTERACTION_RULE, ((InteractionRuleImpl) r).getBag());
			}
		}
		mConnection.execute(ServiceAction.INTERACTION_CONFIGURE, bag);
	}
}
