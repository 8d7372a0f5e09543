/*
 * Runs the whole app start under Robolectric and feeds the accelerometer a swinging series of
 * readings while real time passes. It then draws the activity's window into a bitmap and writes
 * the bitmap as a PNG. Each reading is followed by a real sleep and an idle of the main looper, so
 * timers and posted work in the app and its service run between readings.
 */
package com.dranotia.fentevio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.dranotia.fentevio.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start on this machine, with Robolectric as the device: FentevioApp, then the launcher
 * activity MainActivity, which starts and binds VibrationService. The device's accelerometer
 * gives a slow swing for a few seconds, then the main screen is saved to target/main-screen.png.
 * Run it with `mvn -q test -Dtest=AppStart`; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The accelerometer is added before the activity is built, so it exists from the moment
        // MainActivity starts.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // 80 steps of 50 ms take about four seconds; sin(step / 3) repeats every 6π, about 19
        // steps, so x, y and z swing by 4, 2 and 1 m/s² around gravity on z.
        for (int step = 0; step < 80; step++) {
            float swing = (float) Math.sin(step / 3.0);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[]{4 * swing, -2 * swing, 9.81f + swing}).build());
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View screen = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the screen qualifiers
        // above.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The main screen: " + file.getAbsolutePath());
        controller.pause().stop().destroy();
    }
}
