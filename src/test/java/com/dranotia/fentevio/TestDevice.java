package com.dranotia.fentevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device under the tests: an accelerometer to shake, and the main looper and its clock run in
 * step with real time, so that the service's timers reach it.
 */
public final class TestDevice {
    private static Sensor accelerometer;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
    }

    /** Gives the device an accelerometer; call it before the service starts. */
    public static void addAccelerometer() {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors().addSensor(accelerometer);
    }

    public static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            pump(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Swings x by the given amplitude for a while, readings every 20 ms. */
    public static void shake(float amplitude, long millis) {
        long end = System.currentTimeMillis() + millis;
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            float x = i % 2 == 0 ? amplitude : -amplitude;
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0.2f, 9.81f}).build());
            pump(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
