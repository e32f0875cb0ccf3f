package com.tellatec.smartglass.core;

import android.content.Context;
import android.view.View;

import androidx.annotation.CheckResult;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellatec.smartglass.core.internal.InteractionRuleImpl;

import java.util.List;

/**
 * Defines GUI rules for interaction with the headset
 */
@Deprecated
public abstract class InteractionRule {

    /**
     * Each group of int options below starts with a DEFAULT value of 0. Values are only meaningful
     * under their matching Key, since different groups reuse the same numbers.
     */
    public static final int FOCUSABLE_DEFAULT = 0;
    public static final int FOCUSABLE_NOT_FOCUSABLE = 1;
    public static final int FOCUSABLE_FOCUSABLE = 2;

    public static final int NAVIGATION_DEFAULT = 0;
    public static final int NAVIGATION_DISABLED = 1;
    public static final int NAVIGATION_CYCLIC = 2;
    public static final int NAVIGATION_NONCYCLIC = 3;
    public static final int NAVIGATION_NONCYCLIC_EXIT_FORWARD = 4;
    public static final int NAVIGATION_NONCYCLIC_EXIT_BACKWARD = 5;
    public static final int NAVIGATION_NONCYCLIC_EXIT_BIDIRECTIONAL = 6;

    public static final int SCROLL_DEFAULT = 0;
    public static final int SCROLL_NAVIGATION = 1;
    public static final int SCROLL_PAGED = 2;
    public static final int SCROLL_RESET_FOCUS = 3;

    public static final int KEYBOARD_DEFAULT = 0;
    public static final int KEYBOARD_DISABLED = 1;

    public static final int KEYBOARD_VOICE_DEFAULT = 0;
    public static final int KEYBOARD_VOICE_NO_INHIBIT = 1;

    public static final int HIGHLIGHT_STYLE_DEFAULT = 0;
    public static final int HIGHLIGHT_STYLE_BRIGHT_DARK = 1;
    public static final int HIGHLIGHT_STYLE_DARK_BRIGHT = 2;
    public static final int HIGHLIGHT_STYLE_SINGLE_COLOR = 3;

    /**
     * Infinity serves as the default marker because no real stroke width can equal it, and unlike
     * NaN it compares equal to itself with ==.
     */
    public static final float HIGHLIGHT_STROKE_WIDTH_DEFAULT = Float.POSITIVE_INFINITY;

    /**
     * Zero width is a separate marker from the default, so "no stroke" and "use default" stay
     * distinguishable.
     */
    public static final float HIGHLIGHT_STROKE_WIDTH_NONE = 0;

    /**
     * As Android color ints, this value and HIGHLIGHT_COLOR_NONE both have alpha zero and differ
     * only in the RGB bits. They must therefore be compared by exact value, not by alpha.
     */
    public static final int HIGHLIGHT_COLOR_DEFAULT = 0x00FFFFFF;

    public static final int HIGHLIGHT_COLOR_NONE = 0x00000000;

    /**
     * Option for making views focusable or unfocusable.
     */
    public static final Key<Integer> FOCUSABLE = new Key<>("focusable", Integer.class);

    /**
     * Every key's name must be unique, because Key equality and hashing use the name alone.
     */
    public static final Key<Integer> NAVIGATION = new Key<>("navigation", Integer.class);

    public static final Key<Integer> SCROLL = new Key<>("scroll", Integer.class);

    public static final Key<Integer> KEYBOARD = new Key<>("keyboard", Integer.class);

    public static final Key<Integer> KEYBOARD_VOICE = new Key<>("keyboard_voice", Integer.class);

    public static final Key<Integer> HIGHLIGHT_STYLE = new Key<>("highlight_style", Integer.class);

    /**
     * This is the only Float-typed key, so its values are HIGHLIGHT_STROKE_WIDTH_* or a width, not
     * an int constant.
     */
    public static final Key<Float> HIGHLIGHT_STROKE_WIDTH = new Key<>("highlight_stroke_width", Float.class);

    public static final Key<Integer> HIGHLIGHT_STROKE_COLOR_PRIMARY = new Key<>("highlight_stroke_color_primary", Integer.class);

    public static final Key<Integer> HIGHLIGHT_STROKE_COLOR_SECONDARY = new Key<>("highlight_stroke_color_secondary", Integer.class);
    public static final Key<Integer> HIGHLIGHT_FILL_COLOR_PRIMARY = new Key<>("highlight_fill_color_primary", Integer.class);
    public static final Key<Integer> HIGHLIGHT_FILL_COLOR_SECONDARY = new Key<>("highlight_fill_color_secondary", Integer.class);

    /**
     * Create an empty interaction rule.
     *
     * @return the new interaction rule
     * @see #match(String)
     */
    @CheckResult
    @NonNull
    public static InteractionRule create() {
        // Every rule made here is an InteractionRuleImpl, so the abstract methods below always
        // resolve to that class.
        return new InteractionRuleImpl();
    }

    /**
     * Create an independent copy of this interaction rule.
     *
     * @return the new interaction rule
     */
    @NonNull
    public abstract InteractionRule copy();

    /**
     * Restrict this interaction rule to views matching the given pattern.
     *
     * @param pattern the matching pattern
     * @return the interaction rule
     */
    @NonNull
    public abstract InteractionRule match(@NonNull String pattern);

    /**
     * Restrict this interaction rule to the view with the given ID {@code id} in context {@code c}.
     *
     * @param c  the context of the view
     * @param id the view ID
     * @return the interaction rule
     */
    @NonNull
    public abstract InteractionRule match(@NonNull Context c, @IdRes int id);

    /**
     * Restrict this interaction rule to the given view. This is equivalent to calling
     * {@link #match(Context, int)} with the context and ID of the view.
     *
     * @param view  the view for matching
     * @return the interaction rule
     * @see #match(Context, int)
     */
    @NonNull
    public final InteractionRule match(@NonNull View view) {
        // This reads the view's current ID. A view without an ID yields View.NO_ID, which matches
        // by that value rather than by the view object.
        return match(view.getContext(), view.getId());
    }


    /**
     * The Key type parameter ties the value type to the key at compile time. A null value is
     * accepted.
     */
    @NonNull
    public abstract <T> InteractionRule set(@NonNull Key<T> key, @Nullable T value);


    /**
     * Return all settings of an interaction rule
     *
     * @return the settings
     */
    @CheckResult
    @NonNull
    public abstract List<Key<?>> getKeys();

    /**
     * Return whether an interaction rule contains a specific setting
     *
     * @param key the setting
     * @return {@code true} if the setting is in the rule, {@code false} otherwise
     */
    @CheckResult
    public abstract boolean containsKey(@NonNull Key<?> key);

    /**
     * Return the interaction rule for a specific setting
     *
     * @param key the setting
     * @return the setting value, or {@code null} if not present
     */
    @CheckResult
    @Nullable
    public abstract <T> T get(@NonNull Key<T> key);

    /**
     * Key for an interaction rule setting
     */
    @Deprecated
    public static final class Key<T> {
        private final String mName;
        private final Class<T> mType;

        /**
         * A private constructor means only the constants declared in this class can exist as keys.
         */
        private Key(String name, Class<T> type) {
            mName = name;
            mType = type;
        }

        /**
         * Only the name is compared, so two keys with the same name but different types would be
         * equal.
         */
        @Override
        public boolean equals(Object other) {
            return (!(other instanceof Key))
                    ? false
                    : mName.equals(((Key) other).getName());
        }

        @CheckResult
        @NonNull
        public String getName() {
            return mName;
        }

        @CheckResult
        @NonNull
        public Class<T> getType() {
            return mType;
        }

        @Override
        public int hashCode() {
            // This uses the same field as equals, which keeps equal keys in the same hash bucket.
            return mName.hashCode();
        }

        @Override
        public String toString() {
            return "InteractionRule.Key(" + getName() + ")";
        }
    }
}
