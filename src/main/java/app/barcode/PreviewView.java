/*
 * A View built with its owning BarcodeFragment. The constructor first runs View's own setup with
 * the Context and then throws RuntimeException, and the layout and draw overrides throw as well.
 */
package app.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class PreviewView extends View {

    public PreviewView(BarcodeFragment owner, Context context) {
        super(context);
        throw new RuntimeException("stub");
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        throw new RuntimeException("stub");
    }

    @Override
    public void onDraw(Canvas c) {
        throw new RuntimeException("stub");
    }
}
