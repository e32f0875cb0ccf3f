/*
 * Builds one carousel cell as a RelativeLayout holding a fixed-size image centred in the cell and
 * a short black text label. The label sits horizontally centred and is aligned to the image's
 * bottom edge. The width and height passed in are kept in maxWidth and maxHeight, which
 * CarouselView reads to find each item's centre and the pivot for its rotation.
 */
package io.s2.passerelle.zaltaro.app.android.carousel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.carousel.FixedSizeImageView;
import app.ui.carousel.LayoutHelper;

public class CarouselViewItem extends RelativeLayout {

    /**
     * Set only by the image constructor. CarouselView uses half of it as the item's centre offset
     * and as the rotation pivot.
     */
    public int maxWidth;
    public int maxHeight;

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    @SuppressLint("ResourceType")
    public CarouselViewItem(Context context, Bitmap image, String name, float nameSize, int width, int height) {
        super(context);

        maxWidth = width;
        maxHeight = height;

        ImageView imageView = new FixedSizeImageView(context, width, height);
        // The label's ALIGN_BOTTOM rule below finds the image by this id, so it only has to be
        // unique among this layout's children.
        final int imageViewId = 100;
        imageView.setId(imageViewId);
        imageView.setImageBitmap(image);
        LayoutHelper.addViewWithRules(this, imageView, width, height, new int[][]{{RelativeLayout.CENTER_IN_PARENT}}, -1, -1);

        TextView labelView = new TextView(context);
        labelView.setText(LayoutHelper.ellipsize(name, 18));
        labelView.setTextColor(Color.BLACK);
        labelView.setTextSize(nameSize);
        // -2 is the value of LayoutParams.WRAP_CONTENT, so the label takes its text's size.
        LayoutHelper.addViewWithRules(this, labelView, -2, -2, new int[][]{
                {RelativeLayout.CENTER_HORIZONTAL},
                {RelativeLayout.ALIGN_BOTTOM, imageViewId}}, -1, -1);
    }

    /**
     * The inflation constructor adds no children and leaves maxWidth and maxHeight at 0.
     */
    public CarouselViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
