/*
 * ImageView that always reports the width and height given at construction, whatever measure specs
 * the parent passes.
 */
package app.ui.carousel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

@SuppressLint({"AppCompatCustomView", "ViewConstructor"})
public class FixedSizeImageView extends ImageView {
    public int width;
    public int height;

    public FixedSizeImageView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
    }

    @Override
    public int getMaxHeight() {
        return height;
    }

    @Override
    public int getMaxWidth() {
        return width;
    }

    // super.onMeasure runs first, then its measured size is replaced; changes to the public width
    // and height fields take effect only on the next measure pass.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width,  height);
    }

}
