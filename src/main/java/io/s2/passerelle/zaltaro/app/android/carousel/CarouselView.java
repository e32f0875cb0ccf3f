package io.s2.passerelle.zaltaro.app.android.carousel;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery that tilts each child around the Y axis by its distance from the centre. Every child
 * must be a CarouselViewItem, or the cast in getChildStaticTransformation throws
 * ClassCastException.
 */
public class CarouselView extends Gallery {

	private Camera camera = new Camera();	
	private int centerX;
	private int maxRotationAngle = 60;

	public CarouselView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Without this, Gallery never calls getChildStaticTransformation, so no tilt is drawn.
		setStaticTransformationsEnabled(true);	
	}

	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);		
	}


	public CarouselView(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	private void applyItemTransform(CarouselViewItem view, Transformation t, int rotation) {
		// save camera state BEFORE transform
		camera.save();

		// get transformation matrix
		Matrix matrix = t.getMatrix();

		// get view's size
		int maxW = view.getMaxWidth();
		// Depth grows with the angle, so a 60 degree item is pushed back by 180.
		int maxH = view.getMaxHeight();
		// get rotation as modulate
		int af = Math.abs(rotation);
		// calculate depth
		int depth = af * 3;

		// apply transformation to camera
		camera.translate(0f, 0.0f, depth);
		// Translate comes before rotate so the depth is applied along the camera axis before
		// tilting.
		camera.rotateY(rotation);		
		camera.getMatrix(matrix);

		// apply view's size to the matrix
		matrix.preTranslate(-maxW / 2f, -maxH / 2f);
		// Together with the preTranslate above, this pivots the rotation around the item's centre
		// rather than its top-left corner.
		matrix.postTranslate(maxW / 2f, maxH / 2f);

		// restore camera state AFTER transform
		camera.restore();
	}

	@Override
	public boolean getChildStaticTransformation(View view, Transformation t) {
		// make sure we are using custom view
		CarouselViewItem item = (CarouselViewItem) view;

		// calculate view's center
		int viewCenter = item.getLeft() + item.getMaxWidth()/2;
		// get view's width;	
		int viewWidth = item.getMaxWidth();
		// clear
		t.clear();
		// set starting transformation type - <matrix>
		t.setTransformationType(Transformation.TYPE_MATRIX);

		// the diff between center positions
		int diff = 0;	

		// make sure center of view and center of parent are not the same
		if (viewCenter == centerX) {
			diff = 0;
		} else {
			// Positive when the item sits left of centre, negative when right of it.
			diff = centerX - viewCenter;
		}

		// get rotation as modulated
		int rotation = (int) ( ((float)diff / viewWidth) * maxRotationAngle );

		// check rotation for magnitude
		if (Math.abs(rotation) > maxRotationAngle) {
			// Example: centerX 300, item centre 150 and width 100 give diff 150 and rotation 90,
			// clamped here to 60.
			if (rotation < 0) {
				rotation = -maxRotationAngle;
			} else {
				rotation = maxRotationAngle;
			}
		}

		// apply the transformation
		applyItemTransform(item, t, rotation);

		return true;
	}

	public int getMaxRotationAngle() {
		return maxRotationAngle;
	}		

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();

		int workableWidth = getWidth() - paddingLeft - paddingRight;
		// Example: width 500 with padding 20 and 40 gives workable 440 and centerX 240. This is 0
		// until the first size change.
		centerX = (workableWidth / 2) + paddingLeft;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Takes effect on the next transformation pass; nothing is redrawn here.
	 */
	public void setMaxRotationAngle(int maxRotationAngle) {
		this.maxRotationAngle = maxRotationAngle;
	}		

}
