/*
 * Converts sensor tilt angles into portrait or landscape results for a subclass.
 * onOrientationChanged sorts each angle into a quarter-turn bucket. When the bucket changes,
 * applyOrientation combines it with the device's natural orientation and passes the result to
 * onOrientationResolved. computeOrientation works out that natural orientation once and keeps it
 * in cachedOrientation. resolveOrientation applies the same cached value to a window's current
 * rotation instead of a sensor bucket.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.locks.ReentrantLock;

public abstract class AutoOrientationListener extends OrientationEventListener {

  public static final int DEFAULT_ORIENTATION  = 0;

  private ReentrantLock lock                  = new ReentrantLock(true);

  /**
   * Holds 0 until the first getCachedOrientation call; computeOrientation only returns 1 or 2, so
   * after that the value is not recomputed.
   */
  private volatile int cachedOrientation      = DEFAULT_ORIENTATION;
  public int lastBucket                       = -1;

  private Context context;

  public AutoOrientationListener(Context context) {
    super(context);

    this.context = context;
  }

  public AutoOrientationListener(Context context, int rate) {
    super(context, rate);

    this.context = context;
  }

  private int getCachedOrientation() {
    if (cachedOrientation == DEFAULT_ORIENTATION) {
      lock.lock();
      cachedOrientation = computeOrientation(context);
      lock.unlock();
    }

    return cachedOrientation;
  }

  /**
   * The device is naturally landscape when the screen is wide exactly when rotation is 0 or 180.
   * For example, rotation 90 with a portrait configuration gives false == false, so landscape,
   * while rotation 0 with a portrait configuration gives portrait. Without a window manager,
   * rotation stays 0.
   */
  private int computeOrientation(Context context) {
    int rotation              = 0;
    boolean defaultWide       = false;
    boolean currentlyWide     = false;
    int orientation;
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Configuration config      = context.getResources().getConfiguration();

    if (windowManager != null) rotation = windowManager.getDefaultDisplay().getRotation();

    currentlyWide =
        config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    defaultWide =
        rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;

    if (defaultWide == currentlyWide)
      orientation = Configuration.ORIENTATION_LANDSCAPE;
    else
      orientation = Configuration.ORIENTATION_PORTRAIT;

    return orientation;
  }

  /**
   * Buckets 0 and 2 keep the natural orientation and buckets 1 and 3 swap it, so a naturally
   * portrait device (1) in bucket 3 reports 2.
   */
  private void applyOrientation(int bucket) {
    int deviceOrientation = getCachedOrientation();
    int screenOrientation =
        (bucket == 0 || bucket == 2) ? deviceOrientation : deviceOrientation == 2 ? 1 : 2;

    onOrientationResolved(screenOrientation);
  }

  /**
   * Reads the field without computing it, so before the first bucket change its initial 0 takes
   * the landscape branch.
   */
  public int resolveOrientation(WindowManager windowManager) {
    int rotation            = windowManager.getDefaultDisplay().getRotation();
    int adjustedOrientation = -1;
    int currentOrientation  = cachedOrientation;

    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
      adjustedOrientation =
          (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ?
              Configuration.ORIENTATION_LANDSCAPE :
              Configuration.ORIENTATION_PORTRAIT;
    } else {
      adjustedOrientation =
          (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ?
              Configuration.ORIENTATION_PORTRAIT :
              Configuration.ORIENTATION_LANDSCAPE;
    }

    return adjustedOrientation;
  }

  public abstract void onOrientationResolved(int orientation);

  @Override
  public void onOrientationChanged(int angle) {
    // Map the angle to a rotation bucket (0-3), or -1 between buckets.
    int bucket = 0;

    if (angle < 330 && angle >= 30) {
      if (angle >= 60 && angle < 120) {
        bucket = 1;
      } else if (angle >= 150 && angle < 210) {
        bucket = 2;
      } else if (angle >= 240 && angle < 300) {
        bucket = 3;
      } else {
        bucket = -1;
      }
    }

    // Angle -1 falls into bucket 0 above and is skipped here. Gaps store -1 as well, so leaving a
    // bucket and coming back fires again, and the initial -1 lets the first real reading through.
    if (lastBucket != bucket && angle != -1) {
      lastBucket = bucket;

      if (bucket != -1) applyOrientation(bucket);
    }
  }
}
