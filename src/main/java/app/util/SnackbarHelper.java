package app.util;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Holds one snackbar at a time. isShowing only checks the field, which only dismissSnackbar
 * clears.
 */
public final class SnackbarHelper {

  private Snackbar snackbar;
  private static final int BACKGROUND_COLOR = 0xbf323232;  // Snackbar's background color.

  public SnackbarHelper() {
    snackbar = null;
  }

  private void dismissSnackbar() {
    if (snackbar != null) snackbar.dismiss();
    snackbar = null;
  }

  /**
   * Built on the UI thread and shown until dismissed (LENGTH_INDEFINITE).
   */
  private void showSnackbar(final Activity activity, final String message, final boolean dismissible) {
    activity.runOnUiThread(new Runnable() {

      private void onDismissClick(View view) {
        snackbar.dismiss();
      }

      @Override
      public void run() {
        snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(BACKGROUND_COLOR);

        if (dismissible) {
          snackbar.setAction("Dismiss", (view) -> onDismissClick(view));
          // Any dismissal of a dismissible snackbar finishes the activity, including the Dismiss
          // action and dismissOnUiThread.
          snackbar.addCallback(
              new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                  super.onDismissed(transientBottomBar, event);
                  activity.finish();
                }
              });
        }

        snackbar.show();
      }
    });
  }

  /** Hide the snackbar on the UI thread. */
  public void dismissOnUiThread(Activity activity) {
    activity.runOnUiThread(() -> dismissSnackbar());
  }

  /** Ret true if the snackbar is currently shown. */
  public boolean isShowing() {
    return snackbar != null;
  }

  /** Shows a snackbar with a dismiss button on the specified activity. */
  public void showDismissible(Activity activity, String message) {
    showSnackbar(activity, message, true);
  }

  /** Shows a snackbar with just text on the specified activity. */
  public void showMessage(Activity activity, String message) {
    showSnackbar(activity, message, false);
  }
}
