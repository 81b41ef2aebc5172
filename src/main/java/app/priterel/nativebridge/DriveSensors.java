/*
 * Samples gravity, magnetic field and air pressure between start and stop, and throttles what it
 * sends to a Listener. Gravity comes from TYPE_GRAVITY or, when that sensor is absent, from a
 * smoothed accelerometer. Once both gravity and magnetic readings exist, copies of the two vectors
 * go out at most every 200 ms along with the latest magnetometer accuracy. Pressure is passed on
 * at most every 500 ms. start and stop are synchronized and ignore repeated calls, and start
 * clears the have-flags so no vector from an earlier run is sent.
 */
package app.priterel.nativebridge;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

final class DriveSensors implements SensorEventListener {
  interface Listener {
    void orientation(float[] up, float[] mag, int accuracy);
    void pressure(float hPa);
  }

  private static final long ORIENTATION_MS = 200;
  private static final long PRESSURE_MS = 500;

  /**
   * The SensorManager may be null, in which case every sensor stays null and start does nothing.
   */
  private final SensorManager sm;
  private final Sensor gravity;
  private final Sensor magnetic;
  private final Sensor pressure;
  private final Listener listener;
  private final float[] up = new float[3];
  private final float[] mag = new float[3];
  /**
   * The value stays unreliable until onAccuracyChanged reports on the magnetometer.
   */
  private int magAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
  private boolean haveUp;
  private boolean haveMag;
  private boolean running;
  /**
   * These are elapsedRealtime milliseconds, starting at zero so the first reading passes the
   * throttle.
   */
  private long lastOrientation;
  private long lastPressure;

  DriveSensors(Context context, Listener listener) {
    this.listener = listener;
    sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    Sensor gravitySensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
    if (gravitySensor == null) gravitySensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    gravity = gravitySensor;
    magnetic = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    pressure = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
  }

  boolean hasCompass() {
    return gravity != null && magnetic != null;
  }

  boolean hasBarometer() {
    return pressure != null;
  }

  synchronized void start() {
    // Without a SensorManager, start returns early and running stays false.
    if (running || sm == null) return;
    running = true;
    haveUp = false;
    haveMag = false;
    // The compass sensors register only as a pair, since orientation needs both vectors.
    if (hasCompass()) {
      sm.registerListener(this, gravity, SensorManager.SENSOR_DELAY_UI);
      sm.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
    }
    if (hasBarometer()) sm.registerListener(this, pressure, SensorManager.SENSOR_DELAY_NORMAL);
  }

  synchronized void stop() {
    if (!running || sm == null) return;
    running = false;
    // This one call unregisters the listener from every sensor at once.
    sm.unregisterListener(this);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    long now = SystemClock.elapsedRealtime();
    int type = event.sensor.getType();
    if (type == Sensor.TYPE_PRESSURE) {
      if (now - lastPressure < PRESSURE_MS) return;
      lastPressure = now;
      // values[0] is the pressure in hPa.
      listener.pressure(event.values[0]);
      return;
    }
    if (type == Sensor.TYPE_GRAVITY || type == Sensor.TYPE_ACCELEROMETER) {
      // Raw accelerometer readings are low-pass filtered to approximate gravity
      if (type == Sensor.TYPE_ACCELEROMETER && haveUp) {
        // Each reading moves the estimate a tenth of the way, so an estimate of 9.0 and a reading
        // of 10.0 give 9.1.
        for (int i = 0; i < 3; i++) up[i] += (event.values[i] - up[i]) * 0.1f;
      } else {
        // The first accelerometer reading after start, and every gravity-sensor reading, is taken
        // as it is.
        System.arraycopy(event.values, 0, up, 0, 3);
      }
      haveUp = true;
    } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
      System.arraycopy(event.values, 0, mag, 0, 3);
      haveMag = true;
    }
    // An update from either compass sensor can emit, but only after both have reported and the 200
    // ms interval has passed.
    if (!haveUp || !haveMag || now - lastOrientation < ORIENTATION_MS) return;
    lastOrientation = now;
    // Clones are sent so the next event cannot overwrite arrays the listener still holds.
    listener.orientation(up.clone(), mag.clone(), magAccuracy);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Only magnetometer accuracy is tracked, and accuracy changes for gravity or pressure are
    // ignored.
    if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) magAccuracy = accuracy;
  }
}
