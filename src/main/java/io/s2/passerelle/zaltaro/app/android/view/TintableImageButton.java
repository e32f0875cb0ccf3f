/*
 * Extends ImageButton with a setter that hands a colour state list to the image tint.
 */
package io.s2.passerelle.zaltaro.app.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button whose image is tinted by state (pressed, selected...) from a colour list.
 */
public class TintableImageButton extends ImageButton {

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorStateList(ColorStateList colorStateList) {
        // setImageTintList picks the tint that matches the button's current state from the list.
        setImageTintList(colorStateList);
    }
}
