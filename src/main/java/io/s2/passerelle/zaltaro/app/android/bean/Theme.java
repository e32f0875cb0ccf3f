/*
 * Holds a theme's colour strings and image references as read from JSON, turns the colour strings
 * into Android colour ints and applies them to views. getThemeColors parses the colour fields once
 * into a Colors set, fills unset ones from app resources, and caches the result; every styling
 * method without a Colors argument reads that cache. Button styling paints the default state at
 * once and, when a hover colour is configured, installs touch and focus listeners that switch the
 * view between default, hover and focus paint as events arrive. StateDrawableBuilder offers
 * another route: it bakes the colours into a StateListDrawable and a ColorStateList so the
 * framework picks the colour for each view state.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.stfalcon.chatkit.R;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.s2.passerelle.zaltaro.app.android.view.CenterDrawableButton;
import io.s2.passerelle.zaltaro.app.android.view.TintableImageButton;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Theme colours and images, with helpers for styling views.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Theme implements Serializable {
    
    private static final String LOG_TAG = Theme.class.getSimpleName();
    
    /**
     * Colour strings from JSON, in the forms parseColor accepts. getThemeColors converts eight of
     * them (primary, hover, highlight, background, secondary background, hover background,
     * highlight background and error); the others are only carried as strings here.
     */
    public String font;
    public String primaryTextColour;
    public String primaryColour;
    public String primaryHoverColour;
    public String primaryHighlightColour;
    public String primaryBackgroundColour;
    public String primaryHoverBackgroundColour;
    public String primaryHighlightBackgroundColour;
    public String primaryFocusBackgroundColour;
    public String primaryToggleColour;
    public String primaryLabelColour;
    public String primarySuccessColour;
    public String primaryHoverSuccessColour;
    public String primaryErrorColour;
    public String primaryHoverErrorColour;
    public String primaryWarningColour;
    public String primaryHoverWarningColour;
    public String primaryPageColour;
    public String primaryEvenTableRowColour;
    public String primaryBorderColour;
    public String primaryHighlightBorderColour;
    public String secondaryBackgroundColour;
    public String secondaryBorderColour;
    
    public String logoUrl;
    public String logoBlobKey;
    public String streamingLogoUrl;
    public String streamingLogoBlobKey;
    public String backgroundImageUrl;
    public String backgroundImageBlobKey;
    public Integer version;

    /**
     * Lazily built by getThemeColors and never rebuilt, so later changes to the colour strings are
     * not reflected. Because it is transient, a Theme restored through Java serialization starts
     * with null and rebuilds the cache on first use.
     */
    private transient Colors themeColors;

    /**
     * Scales only the alpha channel and keeps the RGB channels. For example, a fully opaque colour
     * (alpha 255) with factor 0.5 gives Math.round(127.5) = 128. Factors above 1 can push the
     * value past 255 before Color.argb packs it.
     */
    public static @ColorInt int adjustAlpha(@ColorInt int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Returns a packed ARGB int. Two input forms are handled: "rgba(r, g, b, a)", where a is a 0
     * to 1 fraction, and anything Color.parseColor takes. Number errors in the rgba branch
     * propagate to the caller, while failures in the other branch are logged and give 0.
     */
    private int parseColor(String rgba) {
        int colorValue = 0;
        if (rgba.startsWith("rgba(")) {
            // Strips the leading "rgba(" and the closing ")": "rgba(10, 20, 30, 0.5)" becomes "10,
            // 20, 30, 0.5", which splitting on comma-plus-space turns into ["10", "20", "30",
            // "0.5"].
            String trimmed = rgba.substring(5, rgba.length() - 1);
            String[] parts = trimmed.split(", ");
            float factor = Float.valueOf(parts[3]);
            // The cast truncates, so 0.5 gives 127 rather than 128.
            int alpha  = (int)(255 * factor);
            int red = Integer.valueOf(parts[0]);
            int green = Integer.valueOf(parts[1]);
            int blue = Integer.valueOf(parts[2]);
            colorValue = Color.argb(alpha, red, green, blue);
        } else {
            try {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a few colour names. On any
                // failure the caught exception is logged, and the method returns 0, which is fully
                // transparent black.
                colorValue = Color.parseColor(rgba);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error parsing color: " + rgba, ex);
            }
        }
        return colorValue;
    }

    public String loginPanelColour;
    public String loginLabelColour;
    public String loginBackgroundImageUrl;
    public String loginBackgroundImageBlobKey;

    public Theme() {
    }

    /**
     * Same as the two-argument form, but with the cached theme colours.
     */
    public void applyButtonStateStyling(View button) {
        applyButtonStateStyling(button, getThemeColors());
    }

    /**
     * Unlike applyButtonStyling, this installs no listeners: the view's state lists decide the
     * colour. Normal, pressed and selected map to the background, hover background and highlight
     * background. The six main colours are unboxed to int, so none of them may be null.
     */
    public void applyButtonStateStyling(View button, Colors colors) {
        StateDrawableBuilder stateDrawableBuilder = new StateDrawableBuilder()
                .setNormalColor(colors.backgroundColor)
                .setPressedColor(colors.hoverBackgroundColor)
                .setSelectedColor(colors.highlightBackgroundColor);
        // Background and text get separate builders, so the background and foreground colours for
        // each state stay independent.
        button.setBackground(stateDrawableBuilder.buildDrawable());

        stateDrawableBuilder = new StateDrawableBuilder()
                .setNormalColor(colors.color)
                .setPressedColor(colors.hoverColor)
                .setSelectedColor(colors.highlightColor);

        // Unset focused and disabled entries fall back to the normal colour in the ColorStateList.
        // A view that is neither a TextView nor a TintableImageButton keeps only the background.
        if (button instanceof TextView) {
            ((TextView) button).setTextColor(stateDrawableBuilder.buildColorStateList());
        } else if (button instanceof TintableImageButton) {
            ((TintableImageButton) button).setColorStateList(stateDrawableBuilder.buildColorStateList());
        }
    }

    /**
     * The overloads chain down to the six-argument form. The defaults are: background, hover
     * background and focus background on, drawable tinting off, and the cached theme colours.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void applyButtonStyling(@NonNull View button) {
        applyButtonStyling(button, getThemeColors());
    }

    @SuppressLint("ClickableViewAccessibility")
    public void applyButtonStyling(@NonNull View button, Colors colors) {
        applyButtonStyling(button, true, true, colors);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void applyButtonStyling(@NonNull View button, boolean setBackground, boolean setHoverBackground) {
        applyButtonStyling(button, setBackground, setHoverBackground, getThemeColors());
    }

    @SuppressLint("ClickableViewAccessibility")
    public void applyButtonStyling(@NonNull View button, boolean setBackground, boolean setHoverBackground, Colors colors) {
        applyButtonStyling(button, setBackground, setHoverBackground, false, colors);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void applyButtonStyling(@NonNull View button, boolean setBackground, boolean setHoverBackground, boolean styleDrawable) {
        applyButtonStyling(button, setBackground, setHoverBackground, styleDrawable, getThemeColors());
    }

    @SuppressLint("ClickableViewAccessibility")
    public void applyButtonStyling(@NonNull View button, boolean setBackground, boolean setHoverBackground,
                                   boolean styleDrawable, Colors colors) {
        applyButtonStyling(button, setBackground, setHoverBackground, true, styleDrawable, colors);
    }

    /**
     * The default paint is applied first, so the listeners created below capture the background
     * that was just set as the one to restore.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void applyButtonStyling(@NonNull View button, boolean setBackground, boolean setHoverBackground,
            boolean setFocusBackground, boolean styleDrawable, Colors colors) {

        // apply default state
        applyDefaultButtonStyling(button, setBackground, styleDrawable, colors);

        // if a hover colour or background colour is specified...
        if (primaryHoverBackgroundColour != null || primaryHoverColour != null) {
            // ... then add touch listener to detect hover behaviour
            button.setOnTouchListener(new ButtonTouchListener(button, setBackground, setHoverBackground,
                    styleDrawable, colors));
            // The hover check reads this theme's own hover fields, not the Colors passed in. A
            // View holds one touch listener and one focus listener, so these replace any that were
            // already set.
            button.setOnFocusChangeListener(new ButtonFocusChangeListener(button, setBackground,
                    setFocusBackground, styleDrawable, colors));
        }
    }

    public void applyDefaultButtonStyling(@NonNull View button, boolean setBackground, boolean styleDrawable) {
        applyDefaultButtonStyling(button, setBackground, styleDrawable, getThemeColors());
    }

    /**
     * Paints the resting state. Background is painted only when setBackground is set. Button is
     * tested before TextView because Button is a TextView subclass; a CenterDrawableButton also
     * gets its centre drawable tinted.
     */
    public void applyDefaultButtonStyling(@NonNull View button, boolean setBackground, boolean styleDrawable, Colors colors) {
        if (setBackground) {
            button.setBackgroundColor(colors.getBackgroundColor());
        }

        if (button instanceof Button) {
            ((Button) button).setTextColor(colors.getColor());

            if (button instanceof CenterDrawableButton) {
                DrawableCompat.setTint(((CenterDrawableButton) button).getDrawableCenter(), colors.getColor());
            }
        } else if (button instanceof ImageView && styleDrawable) {
            Drawable drawable = ((ImageView)button).getDrawable();
            // Image views without a drawable have nothing to tint; the early return also skips the
            // branches below.
            if (drawable == null) {
                return;
            }
            DrawableCompat.setTint(drawable, colors.getColor());
        } else if (button instanceof TextView) {
            ((TextView) button).setTextColor(colors.getColor());
        }
    }

    /**
     * Mirrors applyDefaultButtonStyling with the highlight colours. Callers pass
     * setFocusBackground as setBackground, so the focus background can be turned off
     * independently.
     */
    public void applyFocusButtonStyling(@NonNull View button, boolean setBackground, boolean styleDrawable, Colors colors) {
        if (setBackground) {
            button.setBackgroundColor(colors.getHighlightBackgroundColor());
        }

        if (button instanceof Button) {
            ((Button) button).setTextColor(colors.getHighlightColor());

            if (button instanceof CenterDrawableButton) {
                DrawableCompat.setTint(((CenterDrawableButton) button).getDrawableCenter(), colors.getHighlightColor());
            }
        } else if (button instanceof ImageView && styleDrawable) {
            Drawable drawable = ((ImageView)button).getDrawable();
            if (drawable == null) {
                return;
            }
            DrawableCompat.setTint(drawable, colors.getHighlightColor());
        } else if (button instanceof TextView) {
            ((TextView) button).setTextColor(colors.getHighlightColor());
        }
    }

    /**
     * Inner (non-static) class, so it calls the enclosing Theme's styling methods. Its flags and
     * colours are fixed when applyButtonStyling creates it.
     */
    public class ButtonTouchListener implements View.OnTouchListener {
        private final View button;
        private final Drawable defaultBackground;
        private boolean setBackground;
        private boolean setHoverBackground;
        private boolean styleDrawable;
        private Colors colors;

        private ButtonTouchListener(View button, boolean setBackground, boolean setHoverBackground, boolean styleDrawable, Colors colors) {
            this.button = button;
            // Captured once, after the default styling ran. It is put back on release when the
            // default pass does not repaint the background itself.
            this.defaultBackground = button.getBackground();
            this.setBackground = setBackground;
            this.setHoverBackground = setHoverBackground;
            this.styleDrawable = styleDrawable;
            this.colors = colors;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Selected views keep whatever styling selection gave them; touches do not override
            // it.
            if (v.isSelected()) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // reset the button styling
                applyDefaultButtonStyling(button, setBackground, styleDrawable, colors);
                // Without this, a hover background set on press would stay after release, because
                // the default pass only repaints the background when setBackground is on.
                if (!setBackground) {
                    button.setBackground(defaultBackground);
                }
            }else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                applyHoverButtonStyling(button, setHoverBackground, styleDrawable, colors);
            }
            // Returning false leaves the event unconsumed, so normal click handling still runs.
            return false;
        }
    }

    /**
     * Switches to highlight styling on focus gain. On focus loss it restores the default styling
     * and, when setBackground is off, the background captured at construction.
     */
    public class ButtonFocusChangeListener implements View.OnFocusChangeListener {
        private final View button;
        private final Drawable defaultBackground;
        private final boolean setBackground;
        private final boolean setFocusBackground;
        private final boolean styleDrawable;
        private final Colors colors;

        public ButtonFocusChangeListener(View button, boolean setBackground, boolean setFocusBackground, boolean styleDrawable,
                                         Colors colors) {
            this.button = button;
            this.defaultBackground = button.getBackground();
            this.setBackground = setBackground;
            this.setFocusBackground = setFocusBackground;
            this.styleDrawable = styleDrawable;
            this.colors = colors;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                applyFocusButtonStyling(button, setFocusBackground, styleDrawable, colors);
            } else {
                // reset the button styling
                applyDefaultButtonStyling(button, setBackground, styleDrawable, colors);
                if (!setBackground) {
                    button.setBackground(defaultBackground);
                }
            }
        }
    }

    /**
     * A null label is ignored. The label text takes the theme's background colour, not its text
     * colour.
     */
    public void applyFormLabelStyling(TextView label) {
        if (label != null) {
            label.setTextColor(getBackgroundColor());
        }
    }

    public void applyHoverButtonStyling(@NonNull View button, boolean setBackground, boolean styleDrawable) {
        applyHoverButtonStyling(button, setBackground, styleDrawable, getThemeColors());
    }

    /**
     * Mirrors applyDefaultButtonStyling with the hover colours. The touch listener passes
     * setHoverBackground here as setBackground.
     */
    public void applyHoverButtonStyling(@NonNull View button, boolean setBackground, boolean styleDrawable, Colors colors) {
        if (setBackground) {
            button.setBackgroundColor(colors.getHoverBackgroundColor());
        }

        if (button instanceof Button) {
            ((Button) button).setTextColor(colors.getHoverColor());
            if (button instanceof CenterDrawableButton) {
                DrawableCompat.setTint(((CenterDrawableButton) button).getDrawableCenter(), colors.getHoverColor());
            }
        } else if (button instanceof ImageView && styleDrawable) {
            Drawable drawable = ((ImageView)button).getDrawable();
            if (drawable == null) {
                return;
            }
            DrawableCompat.setTint(drawable, colors.getHoverColor());
        } else if (button instanceof TextView) {
            ((TextView) button).setTextColor(colors.getHoverColor());
        }
    }

    public void applyPrimaryBackground(@NonNull View view) {
        view.setBackgroundColor(getBackgroundColor());
    }

    /**
     * Each of these getters goes through getThemeColors, so the first call builds the cache and
     * needs the application instance.
     */
    public Integer getBackgroundColor() {
        return getThemeColors().backgroundColor;
    }

    public Integer getColor() {
        return getThemeColors().color;
    }

    public Integer getErrorColor() {
        return getThemeColors().errorColor;
    }

    public Integer getHighlightBackgroundColor() {
        return getThemeColors().highlightBackgroundColor;
    }

    public Integer getHighlightColor() {
        return getThemeColors().highlightColor;
    }

    public Integer getHoverBackgroundColor() {
        return getThemeColors().hoverBackgroundColor;
    }

    public Integer getHoverColor() {
        return getThemeColors().hoverColor;
    }

    public Integer getSecondaryBackgroundColor() {
        return getThemeColors().secondaryBackgroundColor;
    }

    /**
     * Builds the cache on first call. Each colour string is parsed when present and otherwise
     * replaced by a colour resource from the running application, so every one of the eight values
     * is non-null. Not synchronized: concurrent first calls may each build a Colors, and the last
     * assignment wins.
     */
    public Colors getThemeColors() {
        if (themeColors == null) {
            ZaltaRoApplication context = ZaltaRoApplication.getInstance();
            int color = primaryColour != null ? parseColor(primaryColour) : ContextCompat.getColor(context, R.color.black);
            int hoverColor = primaryHoverColour != null ? parseColor(primaryHoverColour) : ContextCompat.getColor(context, io.supportsquare.passerelle.zaltaro.R.color.white);
            int highlightColor = primaryHighlightColour != null ? parseColor(primaryHighlightColour) : ContextCompat.getColor(context, io.supportsquare.passerelle.zaltaro.R.color.white);
            int backgroundColor = primaryBackgroundColour != null ? parseColor(primaryBackgroundColour) : ContextCompat.getColor(context, com.opentok.android.logging.R.color.colorPrimary);
            int secondaryBackgroundColor = secondaryBackgroundColour != null ? parseColor(secondaryBackgroundColour) : ContextCompat.getColor(context, com.opentok.android.logging.R.color.colorPrimary);
            int hoverBackgroundColor = primaryHoverBackgroundColour != null ? parseColor(primaryHoverBackgroundColour) : ContextCompat.getColor(context, io.supportsquare.passerelle.zaltaro.R.color.button_dark_grey);
            int highlightBackgroundColor = primaryHighlightBackgroundColour != null ? parseColor(primaryHighlightBackgroundColour) : ContextCompat.getColor(context, io.supportsquare.passerelle.zaltaro.R.color.button_light_grey);
            int errorColor = primaryErrorColour != null ? parseColor(primaryErrorColour) : ContextCompat.getColor(context, io.supportsquare.passerelle.zaltaro.R.color.error);
            // The arguments go in the constructor's order. That order is not the order the locals
            // were computed in, so care is needed when adding colours.
            themeColors = new Colors(color, hoverColor, highlightColor, backgroundColor, hoverBackgroundColor, highlightBackgroundColor,
                    errorColor, secondaryBackgroundColor);
        }
        return themeColors;
    }

    /**
     * Value holder for one set of colour ints. The styling methods take it so callers can style a
     * view with colours other than the theme's own.
     */
    public static class Colors {
        private Integer color;
        private Integer hoverColor;
        private Integer highlightColor;
        private Integer backgroundColor;
        private Integer hoverBackgroundColor;
        private Integer highlightBackgroundColor;
        private Integer errorColor;
        private Integer secondaryBackgroundColor;

        /**
         * Leaves the error and secondary background colours null; their getters then return null.
         */
        public Colors(Integer color, Integer hoverColor, Integer highlightColor, Integer backgroundColor,
                      Integer hoverBackgroundColor, Integer highlightBackgroundColor) {
            this(color, hoverColor, highlightColor, backgroundColor, hoverBackgroundColor, highlightBackgroundColor, null, null);
        }

        public Colors(Integer color, Integer hoverColor, Integer highlightColor, Integer backgroundColor,
                      Integer hoverBackgroundColor, Integer highlightBackgroundColor,
                      Integer errorColor, Integer secondaryBackgroundColor) {
            this.color = color;
            this.hoverColor = hoverColor;
            this.highlightColor = highlightColor;
            this.backgroundColor = backgroundColor;
            this.hoverBackgroundColor = hoverBackgroundColor;
            this.highlightBackgroundColor = highlightBackgroundColor;
            this.errorColor = errorColor;
            this.secondaryBackgroundColor = secondaryBackgroundColor;
        }

        public Integer getBackgroundColor() {
            return backgroundColor;
        }

        public Integer getColor() {
            return color;
        }

        public Integer getErrorColor() {
            return errorColor;
        }

        public Integer getHighlightBackgroundColor() {
            return highlightBackgroundColor;
        }

        public Integer getHighlightColor() {
            return highlightColor;
        }

        public Integer getHoverBackgroundColor() {
            return hoverBackgroundColor;
        }

        public Integer getHoverColor() {
            return hoverColor;
        }

        public Integer getSecondaryBackgroundColor() {
            return secondaryBackgroundColor;
        }
    }

    /**
     * Convenience class for creating StateListDrawables.
     */
    public static class StateDrawableBuilder {
        /**
         * Single-attribute state specs. A negative attribute means "not in this state", so
         * STATE_DISABLED matches views that are not enabled.
         */
        private static final int[] STATE_SELECTED = {android.R.attr.state_selected};
        private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
        private static final int[] STATE_ENABLED = { android.R.attr.state_enabled };
        private static final int[] STATE_DISABLED = { -android.R.attr.state_enabled };
        private static final int[] STATE_FOCUSED = { android.R.attr.state_focused };

        private Drawable selectedDrawable;
        private Drawable pressedDrawable;
        private Drawable normalDrawable;
        private Drawable disabledDrawable;
        private Drawable focusedDrawable;
        /**
         * Black is the fallback for every state whose colour was never set.
         */
        private Integer normalColor = Color.BLACK;
        private Integer pressedColor;
        private Integer selectedColor;
        private Integer disabledColor;
        private Integer focusedColor;

        /**
         * Private, so builders can only be created from code inside Theme.
         */
        private StateDrawableBuilder() {
        }

        /**
         * ColorStateList uses the first spec that matches, so a pressed and selected view takes
         * the selected colour. For example, with only the normal and pressed colours set, the
         * selected, focused and disabled entries all repeat the normal colour.
         */
        public ColorStateList buildColorStateList() {
            int[][] states = new int[5][];
            int[] colors = new int[5];
            // The first matching state wins, so the specific states come before enabled.
            states[0] = STATE_SELECTED;
            colors[0] = selectedColor != null ? selectedColor : normalColor;
            states[1] = STATE_PRESSED;
            colors[1] = pressedColor != null ? pressedColor : normalColor;
            states[2] = STATE_FOCUSED;
            colors[2] = focusedColor != null ? focusedColor : normalColor;
            states[3] = STATE_DISABLED;
            colors[3] = disabledColor != null ? disabledColor : normalColor;
            states[4] = STATE_ENABLED;
            colors[4] = normalColor;
            return new ColorStateList(states, colors);
        }

        /**
         * StateListDrawable also takes the first matching entry, in the order added here. Only
         * drawables that were set get an entry, so a view state with no match draws nothing.
         */
        public StateListDrawable buildDrawable() {
            StateListDrawable stateDrawable = new StateListDrawable();
            if (selectedDrawable != null) {
                stateDrawable.addState(STATE_SELECTED, selectedDrawable);
            }
            if (pressedDrawable != null) {
                stateDrawable.addState(STATE_PRESSED, pressedDrawable);
            }
            if (normalDrawable != null) {
                stateDrawable.addState(STATE_ENABLED, normalDrawable);
            }
            if (disabledDrawable != null) {
                stateDrawable.addState(STATE_DISABLED, disabledDrawable);
            }
            if (focusedDrawable != null) {
                stateDrawable.addState(STATE_FOCUSED, focusedDrawable);
            }
            return stateDrawable;
        }

        /**
         * Each colour setter records the colour for buildColorStateList and also stores a
         * ColorDrawable of it for buildDrawable.
         */
        public StateDrawableBuilder setDisabledColor(int disabledColor) {
            this.disabledColor = disabledColor;
            return setDisabledDrawable(new ColorDrawable(disabledColor));
        }

        public StateDrawableBuilder setDisabledDrawable(Drawable disabledDrawable) {
            this.disabledDrawable = disabledDrawable;
            return this;
        }

        public StateDrawableBuilder setFocusedColor(int focusedColor) {
            this.focusedColor = focusedColor;
            return setFocusedDrawable(new ColorDrawable(focusedColor));
        }

        public StateDrawableBuilder setFocusedDrawable(Drawable focusedDrawable) {
            this.focusedDrawable = focusedDrawable;
            return this;
        }

        public StateDrawableBuilder setNormalColor(int normalColor) {
            this.normalColor = normalColor;
            return setNormalDrawable(new ColorDrawable(normalColor));
        }

        public StateDrawableBuilder setNormalDrawable(Drawable normalDrawable) {
            this.normalDrawable = normalDrawable;
            return this;
        }

        public StateDrawableBuilder setPressedColor(int pressedColor) {
            this.pressedColor = pressedColor;
            return setPressedDrawable(new ColorDrawable(pressedColor));
        }

        public StateDrawableBuilder setPressedDrawable(Drawable pressedDrawable) {
            this.pressedDrawable = pressedDrawable;
            return this;
        }

        public StateDrawableBuilder setSelectedColor(int selectedColor) {
            this.selectedColor = selectedColor;
            return setSelectedDrawable(new ColorDrawable(selectedColor));
        }

        public StateDrawableBuilder setSelectedDrawable(Drawable selectedDrawable) {
            this.selectedDrawable = selectedDrawable;
            return this;
        }
    }
}
