/*
 * Tests the plugin's sensor streaming through Page against Robolectric's SensorManager shadow.
 * Each test registers orientation and pressure listeners in launch, then adds only the sensors it
 * needs before startSensors, so what a start reports and what gets registered depend on those.
 * Readings are fed through reading, which moves the system clock after each one; this lets the
 * tests check the orientation and pressure throttles by elapsed time. The clock is moved on ten
 * seconds in launch before any reading is sent.
 */
package app.priterel.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import app.priterel.Page;
import java.time.Duration;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    private Page page;
    private ShadowSensorManager device;
    /**
     * Sensors are made by type only; one becomes present when a test adds it to the manager before
     * startSensors.
     */
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private final Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
    private String orientation;
    private String barometer;

    @Before
    public void launch() throws Exception {
        page = new Page();
        device = shadowOf(page.activity.getSystemService(SensorManager.class));
        // Callback ids of the two listeners; every event the plugin emits arrives as an answer
        // under the matching id.
        orientation = page.send("addListener", "{\"eventName\":\"orientation\"}");
        barometer = page.send("addListener", "{\"eventName\":\"pressure\"}");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    /** The device reports a reading, then the clock moves on by the given milliseconds. */
    private void reading(Sensor sensor, long thenMs, float... values) {
        // The event goes to every listener the plugin registered, so its type decides how it is
        // handled.
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
        ShadowSystemClock.advanceBy(Duration.ofMillis(thenMs));
    }

    private static float[] floats(JSONArray array) throws Exception {
        // Only the first three entries of an axis array are read.
        return new float[] {(float) array.getDouble(0), (float) array.getDouble(1), (float) array.getDouble(2)};
    }

    @Test
    public void startSensorsReportsWhatTheDeviceHasAndStreamsOrientationAndPressure() throws Exception {
        device.addSensor(gravity);
        device.addSensor(magnetic);
        device.addSensor(pressure);
        JSONObject res = page.call("startSensors", "{}").getJSONObject("data");
        // Gravity with magnetic field counts as a compass, and the pressure sensor as a barometer.
        assertTrue(res.getBoolean("compass") && res.getBoolean("barometer"));
        reading(gravity, 0, 0f, 0.5f, 9.8f);
        // Gravity alone emits no orientation event; a magnetic reading is needed too.
        assertTrue(page.answers(orientation).isEmpty());
        // Accuracy goes through the plugin's own registered listener and is later carried in the
        // event as acc.
        device.getListeners().get(0).onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        reading(magnetic, 0, 10f, 20f, 30f);
        reading(pressure, 0, 1013.25f);
        JSONObject event = page.answers(orientation).get(0).getJSONObject("data");
        // up carries the gravity values and mag the magnetic ones as read.
        assertEquals(0.5f, floats(event.getJSONArray("up"))[1], 1e-6f);
        assertEquals(30f, floats(event.getJSONArray("mag"))[2], 1e-6f);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, event.getInt("acc"));
        assertEquals(1013.25, page.answers(barometer).get(0).getJSONObject("data").getDouble("hPa"), 1e-3);
    }

    @Test
    public void stopSensorsStopsThemAndDoesNothingBeforeAStart() throws Exception {
        device.addSensor(pressure);
        // Stopping before any start still answers with success.
        assertTrue(page.call("stopSensors", "{}").getBoolean("success"));
        JSONObject res = page.call("startSensors", "{}").getJSONObject("data");
        // Only pressure is present: no compass, a barometer, and a single registered listener.
        assertFalse(res.getBoolean("compass"));
        assertTrue(res.getBoolean("barometer"));
        assertEquals(1, device.getListeners().size());
        page.call("stopSensors", "{}");
        assertTrue(device.getListeners().isEmpty());
    }

    @Test
    public void destroyingTheActivityStopsTheSensors() throws Exception {
        device.addSensor(pressure);
        page.call("startSensors", "{}");
        page.controller.pause().stop().destroy();
        // Destroying the activity unregisters every listener the start made.
        assertTrue(device.getListeners().isEmpty());
    }

    @Test
    public void eventsAreThrottledToTwoHundredAndFiveHundredMilliseconds() throws Exception {
        device.addSensor(gravity);
        device.addSensor(magnetic);
        device.addSensor(pressure);
        page.call("startSensors", "{}");
        reading(gravity, 0, 0f, 0f, 9.8f);
        // Trace with clock T: the first magnetic reading at T emits; the next at T+199 is dropped;
        // the one at T+200 emits, so two events and the last carries 3.
        reading(magnetic, 199, 1f, 1f, 1f);
        reading(magnetic, 1, 2f, 2f, 2f);
        reading(magnetic, 0, 3f, 3f, 3f);
        List<JSONObject> events = page.answers(orientation);
        assertEquals(2, events.size());
        assertEquals(3f, floats(events.get(1).getJSONObject("data").getJSONArray("mag"))[0], 0f);
        // Pressure first emits at T+200; the reading at T+699 is 499 ms later and dropped, the one
        // at T+700 emits 1002.
        reading(pressure, 499, 1000f);
        reading(pressure, 1, 1001f);
        reading(pressure, 0, 1002f);
        events = page.answers(barometer);
        assertEquals(2, events.size());
        assertEquals(1002f, events.get(1).getJSONObject("data").getDouble("hPa"), 0f);
    }

    @Test
    public void accelerometerReadingsAreEasedTenPercentFromTheFirstOneTakenAsItIs() throws Exception {
        device.addSensor(accelerometer);
        device.addSensor(magnetic);
        assertTrue(page.call("startSensors", "{}").getJSONObject("data").getBoolean("compass"));
        // The first accelerometer reading is taken as it is, so the event at T carries 9.
        reading(accelerometer, 0, 0f, 0f, 9f);
        reading(magnetic, 200, 1f, 1f, 1f);
        // This reading moves 10% toward the new value: 9 + 0.1 × (10 − 9) = 9.1, and it emits
        // because 200 ms have passed.
        reading(accelerometer, 0, 0f, 0f, 10f);
        List<JSONObject> events = page.answers(orientation);
        assertEquals(9f, floats(events.get(0).getJSONObject("data").getJSONArray("up"))[2], 1e-6f);
        assertEquals(9.1f, floats(events.get(1).getJSONObject("data").getJSONArray("up"))[2], 1e-5f);
    }

    @Test
    public void startAndStopActOnceAndARestartWaitsForBothSensors() throws Exception {
        device.addSensor(gravity);
        device.addSensor(magnetic);
        page.call("startSensors", "{}");
        reading(gravity, 0, 0f, 0f, 9.8f);
        reading(magnetic, 200, 1f, 1f, 1f);
        // A second start while running changes nothing: the next magnetic reading still reports.
        page.call("startSensors", "{}");
        reading(magnetic, 200, 2f, 2f, 2f);
        assertEquals(2, page.answers(orientation).size());
        page.call("stopSensors", "{}");
        // A second stop is harmless, and no listener is left.
        page.call("stopSensors", "{}");
        assertTrue(device.getListeners().isEmpty());
        page.call("startSensors", "{}");
        // The restart registers for gravity again.
        assertTrue(device.hasListener(device.getListeners().get(0), gravity));
        // Readings from before the stop are forgotten: a magnetic reading alone emits nothing
        // until gravity arrives again.
        reading(magnetic, 200, 3f, 3f, 3f);
        assertEquals(2, page.answers(orientation).size());
        reading(gravity, 0, 0f, 0f, 9.8f);
        assertEquals(3, page.answers(orientation).size());
    }
}
