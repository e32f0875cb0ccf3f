/*
 * Interaction rule held as a typed key-value bundle plus lists of view resource names and
 * view-name regexes, which getBag packs into one Bag for the service. A static table built by
 * reflection maps each key name to the Key constant declared on InteractionRule, so getKeys can
 * turn bundle names back into Key objects. match and set change this rule and return it for
 * chaining, and copy gives an instance with its own lists.
 */
package com.tellatec.smartglass.core.internal;

import android.content.Context;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.internal.protocol.Bag;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class InteractionRuleImpl extends InteractionRule {
	private final TypedBundle mBundle;
	private final List<String> mViewIds;
	private final List<String> mRegexes;
	@NonNull
	private static final Map<String, Key<?>> KEYS = new HashMap<>();

	static {
		for (Field field : InteractionRule.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == Key.class) {
				try {
					//noinspection unchecked
					final Key<Object> key = (Key<Object>) field.get(null);
					KEYS.put(key.getName(), key);
				} catch (IllegalAccessException ignored) {
				}
			}
		}
	}

	public InteractionRuleImpl() {
		mBundle = new TypedBundle();
		mViewIds = new ArrayList<>(0);
		mRegexes = new ArrayList<>(0);
	}

	/**
	 * Builds new lists and a new TypedBundle from the source, so later match calls on either rule
	 * don't touch the other's lists.
	 */
	private InteractionRuleImpl(@NonNull final InteractionRuleImpl rule) {
		mBundle = new TypedBundle(rule.mBundle);
		mViewIds = new ArrayList<>(rule.mViewIds);
		mRegexes = new ArrayList<>(rule.mRegexes);
	}

	@Nullable
	private static Key<?> getKeyByName(String name) {
		return KEYS.get(name);
	}

	@Override
	public boolean containsKey(@NonNull Key<?> key) {
		return mBundle.containsKey(key);
	}

	@NonNull
	@Override
	public InteractionRule copy() {
		return new InteractionRuleImpl(this);
	}

	@Override
	@Nullable
	public <T> T get(@NonNull Key<T> key) {
		return mBundle.get(key);
	}

	@NonNull
	public Bag getBag() {
		Bag bag = new Bag();
		for (final String p : mViewIds) {
			bag.append(Bag.Key.INTERACTION_VIEWID, p);
		}
		for (final String p : mRegexes) {
			bag.append(Bag.Key.INTERACTION_VIEWREGEX, p);
		}
		bag.put(Bag.Key.INTERACTION_RULE_BUNDLE, mBundle.getBundle());
		return bag;
	}

	@NonNull
	@Override
	public List<Key<?>> getKeys() {
		// Bundle names without a matching Key constant are left out, and the returned list is
		// read-only.
		List<Key<?>> list = new ArrayList<>();
		for (String name : mBundle.keySet()) {
			Key<?> key = getKeyByName(name);
			if (key != null) {
				list.add(key);
			}
		}
		return Collections.unmodifiableList(list);
	}

	@NonNull
	@Override
	public InteractionRule match(@NonNull final Context context, @IdRes final int r) {
		// Stores the full resource name, not the int id; an unknown id makes getResourceName throw
		// Resources.NotFoundException.
		mViewIds.add(context.getResources().getResourceName(r));
		return this;
	}

	@NonNull
	@Override
	public InteractionRule match(@NonNull final String regex) {
		// Validates the expression; throws if it is malformed
		Pattern.compile(regex);
		mRegexes.add(regex);
		return this;
	}

	@NonNull
	@Override
	public <T> InteractionRule set(@NonNull final Key<T> key, @Nullable final T value) {
		mBundle.put(key, value);
		return this;
	}
}
