/*
 * Holds an EditText together with the x and y position where it is placed, and measures the pixel
 * bounds of its text in a fixed font. The positions are public fields and also have getters and
 * setters; onClick does nothing.
 */
package io.s2.passerelle.zaltaro.app.android.annotations;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import android.widget.EditText;

import app.util.FontUtils;

public class AnnotationsText implements View.OnClickListener {
    private EditText editText;

    /**
     * Cache for measureTextBounds; null until the first measurement and never cleared afterwards,
     * not even by setEditText.
     */
    private Rect textBounds;

    public float positionX;
    public float positionY;

    public AnnotationsText() {
        super();
    }

    public AnnotationsText(EditText editText, float positionX, float positionY) {
        this.editText = editText;
        this.positionX = positionX;
        this.positionY = positionY;
    }

    @Override
    public void onClick(View view) {
        // Nothing
    }

    /**
     * Measures once: the text, font size and typeface at the first call fix the result, and later
     * calls return the same Rect even if fontSize or the text has changed. It sets the typeface
     * and size directly on the EditText's own TextPaint, and they stay applied to it. getEditText
     * must be non-null on the first call.
     */
    public Rect measureTextBounds(Context context, int fontSize) {
        if (textBounds == null) {
            textBounds = new Rect();
            String text = getEditText().getText().toString();

            TextPaint paint = getEditText().getPaint();
            Typeface typeFace = FontUtils.loadTypeface(context, "fonts/OpenSans-Regular.ttf");

            paint.setTypeface(typeFace);
            paint.setTextSize(fontSize);
            paint.getTextBounds(text, 0, text.length(), textBounds);
        }

        return textBounds;
    }

    public EditText getEditText() {
        return editText;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void setPositionX(float positionX) {
        this.positionX = positionX;
    }

    public void setPositionY(float positionY) {
        this.positionY = positionY;
    }
}
