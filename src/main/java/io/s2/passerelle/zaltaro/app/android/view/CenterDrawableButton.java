/*
 * Extends Button only to expose its icon through getDrawableCenter.
 */
package io.s2.passerelle.zaltaro.app.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose icon (its compound drawable) sits centred with its text; the theme tints that
 * icon like the text.
 */
public class CenterDrawableButton extends Button {

    public CenterDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getDrawableCenter() {
        // getCompoundDrawablesRelative lists start, top, end and bottom, so the first one set in
        // that order is returned, or null when none is set.
        for (Drawable drawable : getCompoundDrawablesRelative()) {
            if (drawable != null) {
                return drawable;
            }
        }
        return null;
    }
}
