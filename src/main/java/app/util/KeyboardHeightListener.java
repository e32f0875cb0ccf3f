/*
 * Receives the keyboard height in pixels together with the configuration orientation.
 */
package app.util;

/**
 * It is called when the size of the opened soft keyboard
 * changes on its orientation.
 *
 * @see KeyboardHeightPopup
 */
public interface KeyboardHeightListener {
    void onKeyboardHeightChanged(int height, int orientation);
}
