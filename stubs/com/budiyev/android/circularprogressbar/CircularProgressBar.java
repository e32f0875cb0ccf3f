// Stand-in for CircularProgressBar (com.budiyev.android.circularprogressbar, not served): a ring
// whose foreground arc, from the top clockwise, shows progress out of maximum (XML app:maximum,
// 100 by default).
package com.budiyev.android.circularprogressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressBar extends View {
    private final Paint foreground = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float maximum = 100f;
    private float progress;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            // Only app:maximum is read here. The library's other XML attributes, such as stroke
            // colours and widths, are ignored by this stub.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar);
            maximum = a.getFloat(R.styleable.CircularProgressBar_maximum, maximum);
            a.recycle();
        }
        float stroke = 4 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{foreground, background}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
        }
        foreground.setColor(Color.rgb(0x1E, 0x5A, 0xA8));
        background.setColor(Color.LTGRAY);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(progress, maximum));
        invalidate();
    }

    public void setForegroundStrokeColor(int color) {
        foreground.setColor(color);
        invalidate();
    }

    public void setBackgroundStrokeColor(int color) {
        background.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = foreground.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset,
                getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(oval, 0, 360, false, background);
        canvas.drawArc(oval, -90, maximum > 0 ? 360 * progress / maximum : 0, false, foreground);
    }
}
