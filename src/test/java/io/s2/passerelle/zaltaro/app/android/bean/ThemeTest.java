/*
 * Checks that Theme.applyButtonStateStyling turns its colour strings into state-dependent colours
 * on a view. The text colours are read from the resulting ColorStateList for fixed state sets. The
 * background is read from the drawable that the view's current pressed or selected state picks. It
 * covers the normal, pressed and selected states, including an rgba colour with alpha.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application is used instead of the app's own application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.s2.passerelle.zaltaro.app.android.application")
public class ThemeTest {

    /**
     * Each state set includes state_enabled; getColorForState returns the fallback 0 when no entry
     * matches.
     */
    private static final int[] NORMAL = {android.R.attr.state_enabled};
    private static final int[] PRESSED = {android.R.attr.state_enabled, android.R.attr.state_pressed};
    private static final int[] SELECTED = {android.R.attr.state_enabled, android.R.attr.state_selected};

    @Test
    public void buttonStatesTakeTheirOwnColours() {
        Theme theme = new Theme();
        theme.primaryColour = "#000000";
        theme.primaryHoverColour = "#FF0000";
        theme.primaryHighlightColour = "#0000FF";
        // An alpha of 0.5 is 127.5 of 255, and the assertion expects 127, so the conversion must
        // round down.
        theme.primaryBackgroundColour = "rgba(255, 255, 255, 0.5)";
        theme.secondaryBackgroundColour = "#FFFFFF";
        theme.primaryHoverBackgroundColour = "#888888";
        theme.primaryHighlightBackgroundColour = "#FFFF00";
        theme.primaryErrorColour = "#FF0000";
        TextView button = new TextView(RuntimeEnvironment.getApplication());

        theme.applyButtonStateStyling(button);

        ColorStateList text = button.getTextColors();
        assertEquals(Color.BLACK, text.getColorForState(NORMAL, 0));
        assertEquals(Color.RED, text.getColorForState(PRESSED, 0));
        assertEquals(Color.BLUE, text.getColorForState(SELECTED, 0));
        assertEquals(Color.argb(127, 255, 255, 255), background(button));
        button.setPressed(true);
        // #888888 is Color.GRAY, whose value is 0xFF888888.
        assertEquals(Color.GRAY, background(button));
        button.setPressed(false);
        button.setSelected(true);
        assertEquals(Color.YELLOW, background(button));
    }

    private static int background(TextView button) {
        // getCurrent returns the layer chosen for the view's present state, and each state's layer
        // is expected to be a ColorDrawable.
        return ((ColorDrawable) button.getBackground().getCurrent()).getColor();
    }
}
