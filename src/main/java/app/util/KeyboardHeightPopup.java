/*
 * Measures the soft keyboard with a zero-width, full-height popup window that is resized by the
 * input method. On each layout pass it subtracts the bottom of the visible frame from the display
 * height and reports the result, with the current orientation, to the listener. The caller sets a
 * listener, calls showPopup once the activity's content view is attached, and calls dismissPopup
 * to stop reporting.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import io.supportsquare.passerelle.zaltaro.R;

public class KeyboardHeightPopup extends PopupWindow {

    private Activity activity;
    private View parentView;
    private View popupView;
    private KeyboardHeightListener heightListener;
    private int portraitKeyboardHeight;
    private int landscapeKeyboardHeight;

    private static final String TAG = "sample_KeyboardHeightProvider";

    /**
     * Construct a new KeyboardHeightPopup
     *
     * @param activity The parent activity
     */
    public KeyboardHeightPopup(final Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            this.popupView = inflater.inflate(R.layout.popupwindow, null, false);
        }
        setContentView(popupView);

        // ensure the view's height to always be full screen
        // and let's listen for the layout changes
        // when the keyboard is expanded of collapsed, then the layout's
        // height (not this view since it will always be full screen)
        // will change respectively.
        // then, we can get the keyboard size by calculating the difference
        // between the full screen height and the layout reduced height
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Marks the popup as needing the input method, so its window takes part in the keyboard
        // resizing described above.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // get the parent's view
        parentView = activity.findViewById(android.R.id.content);

        // set the width and height of the popup window
        setWidth(0);
        // Zero width keeps the popup out of sight and out of the way of touches. Full height lets
        // the bottom of its visible frame track the top of the keyboard.
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);

        // recalculate the keyboard height on every layout change of the popup
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(this::onGlobalLayout);
    }

    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void calculateKeyboardHeight() {
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);

        // the keyboard height is the part of the screen below the visible frame
        int orientation = getOrientation();
        // For example, a display height of 2000 and a frame bottom of 1200 give 800. A frame
        // bottom of 2000 means the keyboard is closed and gives 0.
        int keyboardHeight = size.y - rect.bottom;
        // A zero height is still passed to the listener, which is how closing is reported. The
        // stored per-orientation heights keep their last non-zero values.
        if (keyboardHeight == 0) {
            keyboardHeight = 0;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitKeyboardHeight = keyboardHeight;
        } else {
            landscapeKeyboardHeight = keyboardHeight;
        }

        notifyHeightListener(keyboardHeight, orientation);
    }

    private void onGlobalLayout() {
        // Layout passes can only be measured once the popup has a content view.
        if (popupView != null) {
            calculateKeyboardHeight();
        }
    }

    private void notifyHeightListener(int height, int orientation) {
        if (heightListener != null) {
            heightListener.onKeyboardHeightChanged(height, orientation);
        }
    }

    public void dismissPopup() {
        // The listener is cleared before dismiss, so layout passes during teardown reach no stale
        // listener.
        this.heightListener = null;
        dismiss();
    }

    public void setHeightListener(KeyboardHeightListener listener) {
        this.heightListener = listener;
    }

    public void showPopup() {
        // A view without a window token is not yet attached, and showing a popup against it would
        // fail. The isShowing check prevents showing twice.
        if (!isShowing() && parentView.getWindowToken() != null) {
            // A fully transparent background.
            setBackgroundDrawable(new ColorDrawable(0));
            // Placed at the top-left corner of the parent's window.
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

}
