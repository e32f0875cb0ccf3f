/*
 * Turns accelerometer changes into scaled two-axis nudges for a Listener. start and stop register
 * and unregister this object on the default accelerometer. onSensorChanged compares x and z
 * against the last accepted values and reports only changes past the threshold, keeping the larger
 * axis.
 */
package app.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class TiltDetector implements SensorEventListener {

  private static final float X_SCALE        = -500.0f;
  private static final float Y_SCALE        = 300.0f;
  public static final float DEFAULT_THRESHOLD = 1.0f/2.0f;

  private float threshold;

  private float lastX;
  private float lastZ;

  private boolean initialized;
  private SensorManager sensorManager;
  private Sensor sensor;
  private Listener listener;

  public interface Listener {
    void onTilt(int dx, int dy);
  }

  public TiltDetector(SensorManager sensorManager, Listener l) {
    this.initialized = false;
    this.lastX = 0;
    this.lastZ = 0;

    this.sensorManager = sensorManager;
    this.listener = l;
    this.threshold = DEFAULT_THRESHOLD;

    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
  }

  public void stop() {
    sensorManager.unregisterListener(this, sensor);
  }

  public void start() {
    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
  }

  public void setThreshold(float threshold) {
    this.threshold = threshold;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

    float x = event.values[0];
    float z = event.values[2];

    // The first reading only sets the baselines and reports nothing.
    if (!initialized) {
      lastX = x;
      lastZ = z;
      initialized = true;
      return;
    }

    float dx = x-lastX;
    float dz = z-lastZ;

    float outX = 0.0f;
    float outY = 0.0f;

    // Each baseline moves only when its axis passes the threshold, so slow drift builds up until
    // it crosses. With threshold 0.5, dx = 0.6 gives outX = -300.
    if (dx < -threshold || dx > threshold) {
      outX  = X_SCALE * dx;
      lastX = x;
    }
    if (dz < -threshold || dz > threshold) {
      outY  = Y_SCALE * dz;
      lastZ = z;
    }

    // Only the dominant axis is reported; on a tie x is cleared. The int casts truncate toward
    // zero, so values under 1 in magnitude become 0.
    if (Math.abs(outX) > Math.abs(outY)) {
      outY = 0.0f;
    } else {
      outX = 0.0f;
    }

    if (outX != 0.0f || outY != 0.0f) listener.onTilt((int) outX, (int) outY);
  }
}
