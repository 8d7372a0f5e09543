/*
 * Runs accelerometer measurement as an Android service that is both started, to hold a foreground
 * notification, and bound, to serve a chart screen. Each sensor event is filtered into residual
 * acceleration and appended to raw lists in the shared MeasurementState singleton. A 100 ms timer
 * posts flushSamples to a handler, which reduces each list to its signed peak, updates rolling
 * history, extremes and peak, appends a CSV row and may beep. A one-second timer advances elapsed
 * time. Buffered rows and a summary go to the database on a background task about every 30 s, on a
 * new session, or on destroy.
 */
package com.dranotia.fentevio.services;

import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dranotia.fentevio.R;
import com.dranotia.fentevio.activities.MainActivity;
import com.dranotia.fentevio.receivers.StopServiceBroadcastReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;

import chart.ChartListener;
import app.fentevio.database.FentevioDatabase;
import app.errors.ErrorMessages;
import app.measure.AlarmController;
import app.measure.MeasurementState;
import prefs.AppPrefs;
import model.HistoryRecord;
import model.SensorSample;
import telemetry.Telemetry;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound clients reach this instance through LocalBinder. They use it to attach a ChartListener,
 * toggle alarms, pause or resume, and start sessions. The service itself is the accelerometer
 * listener.
 */
public class VibrationService extends Service implements SensorEventListener {

    // Notification channel ids
    public static String channelIdLow = "fentevio_channel";
    /**
     * channelIdLow carries the ongoing measurement notification at low importance. channelIdHigh
     * carries the high-importance alert posted when the system refuses startForeground.
     */
    public static String channelIdHigh = "fentevio_channel_02";

    /**
     * Set on the Close action's broadcast intent, which is addressed to
     * StopServiceBroadcastReceiver.
     */
    private final String stopAction = "com.examobile.fentevio.STOP_SERVICE";
    /**
     * notify and startForeground both use this id, so a later onStartCommand replaces the ongoing
     * notification instead of adding a second one.
     */
    private final int notificationId = 0x1DD;
    /**
     * flushSamples compares elapsed time against half of this value, so while logging is on a save
     * happens once more than 30,000 ms have passed since the last one.
     */
    private final int saveInterval = 60_000;

    /**
     * Assigned only in startNewSession. Every SensorSample and HistoryRecord saved before the next
     * call shares this id and date text, which groups them as one session.
     */
    private String sessionId;
    private String sessionDateTime;

    private Sensor accelerometer;
    private SensorManager sensorManager;
    private boolean isBound;
    private boolean isPaused;
    /**
     * Null while no client is attached. Every chart callback checks for null and is also skipped
     * while any alert is enabled and the "stop_chart" preference (default true) is set.
     */
    private ChartListener chartListener;
    /**
     * A null timer means stopped. The start methods only build a timer when the field is null, so
     * a repeated resume cannot schedule a task twice.
     */
    private Timer secondTimer;
    private Timer sampleTimer;
    /**
     * Created in startSampleTimer on the calling thread's looper, so flushSamples runs there and
     * not on the Timer thread. When onCreate makes the call, that is the main thread.
     */
    private Handler uiHandler;

    /**
     * Time of the last periodic save, reset by startNewSession so the first save of a session
     * comes about 30 s after it starts.
     */
    private long lastSaveMillis;
    private AlarmController alarmController;
    private ToneGenerator toneGenerator;

    // Low-pass gravity estimate and dead zone for the residual acceleration.
    private static final float GRAVITY_ALPHA = 0.45f;
    /**
     * The gravity estimate is smoothed = 0.45·old + 0.55·reading, and residual = reading −
     * smoothed. From a zero start with a steady 9.81 on z, the first residual is about 4.41, the
     * second about 1.99 and the third about 0.89, which is why early samples are replaced by
     * zeros. Residuals smaller in size than DEAD_ZONE become exactly 0.
     */
    private static final float DEAD_ZONE = 0.05f;
    /**
     * Reused for every event. smoothed keeps the filter state from one event to the next and
     * starts at zero.
     */
    float[] residual = new float[3];
    float[] smoothed = new float[3];

    /**
     * Stays 0 until the first sample tick, which only increments it. After that, sensor samples
     * are stored as measured, flushes do real work, and the one-second task ticks the clock.
     */
    private int warmupCount;

    /**
     * Rows of "x,y,z,millis" joined by ';'. The buffer is emptied by every saveSession call,
     * whether or not the database write then succeeds.
     */
    private String csvBuffer = "";

    private final IBinder binder = new LocalBinder();
    /**
     * Time of the last reported foreground-start failure. It limits the alert and analytics event
     * to one per 300,000 ms.
     */
    private long lastErrorMillis = 0;


    /**
     * A cancelled java.util.Timer cannot be rescheduled, so the field is nulled. startSecondTimer
     * then builds a fresh timer on resume.
     */
    private void stopSecondTimer() {
        if (secondTimer != null) {
            secondTimer.cancel();
            secondTimer = null;
        }
    }

    private void stopSampleTimer() {
        if (sampleTimer != null) {
            sampleTimer.cancel();
            sampleTimer = null;
        }
    }

    /**
     * Needs sensorManager and accelerometer from initSensors, so it must not run before onCreate.
     */
    private void unregisterSensor() {
        sensorManager.unregisterListener(this, accelerometer);
    }

    private void playBeep() {
        // Any failure while creating the generator or starting the tone is printed and swallowed,
        // so a beep never aborts the flush that triggered it.
        try {
            // The volume is 100 on the 0–100 ToneGenerator scale, and the tone lasts 250 ms. One
            // generator serves every beep and is released when the service ends.
            if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 250);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the per-tick magnitude from processSample. For any non-zero mode, a sample counts as
     * over when the magnitude is at least the threshold. For example, with a threshold of 1.5, a
     * magnitude of 1.5 triggers updateSession and a beep.
     */
    private void checkThreshold(double magnitude, long currentTime) {
        MeasurementState state = MeasurementState.getInstance();
        // A notification mode of 0 disables threshold checks until something sets it to non-zero
        // again.
        if (state.getNotificationMode() == 0) {
            return;
        }
        int mode = state.getNotificationMode();
        boolean over;
        if (mode == 1) {
            over = magnitude >= state.getThreshold();
        } else {
            over = magnitude >= state.getThreshold();
        }
        if (over) {
            updateSession(state, currentTime);
        }
    }

    /**
     * Receives the signed per-axis peaks of one tick from flushSamples. If more than 1000 ms have
     * passed since MeasurementState's last update, yMean is reset to 0. The threshold check runs
     * before the chart gate, so beeps still sound while chart updates are suppressed.
     */
    private void processSample(float x, float y, float z) {
        long now = System.currentTimeMillis();

        if (now - MeasurementState.getInstance().getLastUpdate() > 1000L) {
            MeasurementState.getInstance().setYMean(0.0f);
        }

        // Largest absolute component across the three axes.
        float magnitude = Math.abs(x);
        if (Math.abs(y) > magnitude) magnitude = Math.abs(y);
        if (Math.abs(z) > magnitude) magnitude = Math.abs(z);
        checkThreshold(magnitude, now);

        if (chartListener != null) {
            if (isAlertActive() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("stop_chart", true)) {
                return;
            }
            chartListener.onAccelerationChanged(x, y, z);
        }
    }


    /**
     * Builds the alert shown when the foreground start is refused. Tapping it opens MainActivity
     * like the launcher does. It uses the same request code 1 and FLAG_UPDATE_CURRENT as the
     * ongoing notification's content intent, so both share one PendingIntent.
     */
    private Notification buildAlertNotification(Context context) {
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setAction("android.intent.action.MAIN");
        appIntent.addCategory("android.intent.category.LAUNCHER");
        // FLAG_IMMUTABLE is added only from API 23, the level where that flag exists.
        int intentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingAppIntent = PendingIntent.getActivity(context, 1, appIntent, intentFlag);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        // Notification channels exist from API 26. Older builders take no channel id and rely on
        // setPriority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notification_title);
            NotificationChannel channel = new NotificationChannel(channelIdHigh, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channelIdHigh);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        builder
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(context.getString(R.string.notification_title))
                .setTicker(context.getString(R.string.notification_title))
                .setContentText(context.getString(R.string.notification_description))
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.notification_description)))
                .setContentIntent(pendingAppIntent);

        return builder.build();
    }

    /**
     * Must run before registerSensor, unregisterSensor, pause or resume, because those use
     * sensorManager and accelerometer.
     */
    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        registerSensor();
    }

    private void startSecondTimer() {
        if (secondTimer == null) {
            secondTimer = new Timer();
            // The first tick comes after 1 s, then one every second on the Timer's own thread.
            secondTimer.schedule(new SecondTask(), 1000L, 1000L);
        }
    }

    private void startSampleTimer() {
        // Replaced on every call, even when the sample timer already exists, so it binds to the
        // looper of the latest caller.
        uiHandler = new Handler();
        if (sampleTimer == null) {
            sampleTimer = new Timer();
            // A flush is posted every 100 ms, starting after 100 ms.
            sampleTimer.schedule(new SampleTask(), 100L, 100L);
        }
    }

    private void storeSample(float x, float y, float z) {
        // The rawX list is the single lock for lastSample and all three raw lists. flushSamples
        // takes the same lock, so a flush reads and clears the three lists together while no new
        // sample is being appended.
        synchronized (MeasurementState.getInstance().getRawX()) {
            MeasurementState state = MeasurementState.getInstance();
            state.getLastSample()[0] = x;
            state.getLastSample()[1] = y;
            state.getLastSample()[2] = z;
            state.getRawX().add(state.getLastSample()[0]);
            state.getRawY().add(state.getLastSample()[1]);
            state.getRawZ().add(state.getLastSample()[2]);
        }
    }

    /**
     * A start time of 0 means no session is active. Once more than 2000 ms have passed since the
     * start, the notification mode is cleared, which stops further checks, and the start time is
     * restarted. A beep plays on every over-threshold call regardless of the branch taken.
     */
    private void updateSession(MeasurementState state, long now) {
        long start = state.getStartTime();
        if (start != 0L) {
            // For example, with start at 10,000 and now at 12,001, the gap of 2,001 exceeds 2,000,
            // so the mode becomes 0 and the start moves to 12,001.
            if (now - start > 2_000L) {
                state.setNotificationMode(0);
                state.setStartTime(now);
            }
        } else {
            state.setStartTime(now);
        }
        playBeep();
    }

    /**
     * The first call after creation only increments warmupCount. Later calls reduce each raw list
     * to the value with the largest absolute size, keeping its sign. Because the comparison is
     * strict, the first of two equal sizes wins, and an empty list yields 0. For example, rawX
     * [0.2, -0.7, 0.7] gives -0.7.
     */
    private void flushSamples() {
        if (warmupCount > 0) {
            synchronized (MeasurementState.getInstance().getRawX()) {
                float xSigned = 0;
                float maxAbsX = 0;
                for (float v : MeasurementState.getInstance().getRawX()) {
                    if (Math.abs(v) > maxAbsX) {
                        xSigned = v;
                        maxAbsX = Math.abs(v);
                    }
                }

                float ySigned = 0;
                float maxAbsY = 0;
                for (float v : MeasurementState.getInstance().getRawY()) {
                    if (Math.abs(v) > maxAbsY) {
                        ySigned = v;
                        maxAbsY = Math.abs(v);
                    }
                }

                float zSigned = 0;
                float maxAbsZ = 0;
                for (float v : MeasurementState.getInstance().getRawZ()) {
                    if (Math.abs(v) > maxAbsZ) {
                        zSigned = v;
                        maxAbsZ = Math.abs(v);
                    }
                }
                long now = System.currentTimeMillis();
                // Locale.US keeps '.' as the decimal mark so the commas only separate fields. The
                // first row in an empty buffer gets no leading ';'. A row looks like
                // "0.100000,-0.700000,0.000000,<millis>".
                if (AppPrefs.isLoggingEnabled(this)) {
                    if (!csvBuffer.isEmpty()) {
                        csvBuffer += String.format(";%s,%s,%s,%d", String.format(Locale.US,"%f", xSigned), String.format(Locale.US,"%f", ySigned), String.format(Locale.US,"%f", zSigned), now);
                    } else {
                        csvBuffer += String.format("%s,%s,%s,%d", String.format(Locale.US,"%f", xSigned), String.format(Locale.US,"%f", ySigned), String.format(Locale.US,"%f", zSigned), now);
                    }
                    // saveInterval / 2 is 30,000 ms. The save happens inside the lock and the
                    // flush, and it clears csvBuffer.
                    if (now - lastSaveMillis > saveInterval / 2) {
                        lastSaveMillis = now;
                        saveSession();
                    }
                }
                // A NaN peak on any axis discards the tick. The raw lists are cleared, a 0 is
                // pushed to the front of each filtered list without trimming, extremes and peak
                // stay unchanged, and the chart is told true.
                if (Float.isNaN(xSigned) || Float.isNaN(ySigned) || Float.isNaN(zSigned)) {
                    MeasurementState.getInstance().getRawX().clear();
                    MeasurementState.getInstance().getRawY().clear();
                    MeasurementState.getInstance().getRawZ().clear();
                    MeasurementState.getInstance().getFilteredX().addFirst(0f);
                    MeasurementState.getInstance().getFilteredY().addFirst(0f);
                    MeasurementState.getInstance().getFilteredZ().addFirst(0f);
                    if (chartListener != null) {
                        if (isAlertActive() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("stop_chart", true)) {
                            return;
                        }
                        chartListener.updateValuesFromService(true);
                    }
                } else {
                    MeasurementState.getInstance().getRawX().clear();
                    MeasurementState.getInstance().getRawY().clear();
                    MeasurementState.getInstance().getRawZ().clear();

                    // One element is removed only when the size is already over 150 before the
                    // push, so each filtered list settles at 151 entries with the newest first.
                    if (MeasurementState.getInstance().getFilteredX().size() > 150) {
                        MeasurementState.getInstance().getFilteredX().removeLast();
                    }
                    if (MeasurementState.getInstance().getFilteredY().size() > 150) {
                        MeasurementState.getInstance().getFilteredY().removeLast();
                    }
                    if (MeasurementState.getInstance().getFilteredZ().size() > 150) {
                        MeasurementState.getInstance().getFilteredZ().removeLast();
                    }

                    MeasurementState.getInstance().getFilteredX().addFirst(xSigned);
                    MeasurementState.getInstance().getFilteredY().addFirst(ySigned);
                    MeasurementState.getInstance().getFilteredZ().addFirst(zSigned);

                    // Extremes store absolute values. With (-2.0, 0.5, 1.0), maxX becomes 2.0 if
                    // it was smaller.
                    if (Math.abs(xSigned) > MeasurementState.getInstance().getMaxX()) {
                        MeasurementState.getInstance().setMaxX(Math.abs(xSigned));
                    }
                    if (Math.abs(ySigned) > MeasurementState.getInstance().getMaxY()) {
                        MeasurementState.getInstance().setMaxY(Math.abs(ySigned));
                    }
                    if (Math.abs(zSigned) > MeasurementState.getInstance().getMaxZ()) {
                        MeasurementState.getInstance().setMaxZ(Math.abs(zSigned));
                    }
                    if (Math.abs(xSigned) < MeasurementState.getInstance().getMinX()) {
                        MeasurementState.getInstance().setMinX(Math.abs(xSigned));
                    }
                    if (Math.abs(ySigned) < MeasurementState.getInstance().getMinY()) {
                        MeasurementState.getInstance().setMinY(Math.abs(ySigned));
                    }
                    if (Math.abs(zSigned) < MeasurementState.getInstance().getMinZ()) {
                        MeasurementState.getInstance().setMinZ(Math.abs(zSigned));
                    }

                    // Runs after the extremes are updated, so threshold checks and the chart
                    // callback see the statistics of the current tick.
                    processSample(xSigned, ySigned, zSigned);

                    boolean errorOccurred = false;
                    float peakValue = 0;

                    try {
                        // peakValue is the largest of the three per-axis maxima. It is stored
                        // through setPeak, and saveSession records it as the peak.
                        peakValue = MeasurementState.getInstance().getMaxX();
                        if(MeasurementState.getInstance().getMaxY() > peakValue) peakValue = MeasurementState.getInstance().getMaxY();
                        if(MeasurementState.getInstance().getMaxZ() > peakValue) peakValue = MeasurementState.getInstance().getMaxZ();

                        float minVal = MeasurementState.getInstance().getMinX();
                        if(MeasurementState.getInstance().getMinY() > minVal) minVal = MeasurementState.getInstance().getMinY();
                        if(MeasurementState.getInstance().getMinZ() > minVal) minVal = MeasurementState.getInstance().getMinZ();
                    } catch (Exception e) {
                        errorOccurred = true;
                        e.printStackTrace();
                    }

                    if(! errorOccurred ) {
                        // Store the largest peak across all axes.
                        MeasurementState.getInstance().setPeak(peakValue);
                    }
                    if (chartListener != null) {
                        if (isAlertActive() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("stop_chart", true)) {
                            return;
                        }
                        // false marks a normal tick, as opposed to the true sent for a discarded
                        // NaN tick.
                        chartListener.updateValuesFromService(false);
                    }
                }
            }
        } else {
            // The clear, beep and chart steps are all skipped on this first tick.
            warmupCount++;
        }
    }

    private void registerSensor() {
        // SENSOR_DELAY_NORMAL is a rate hint of about 200 ms. With flushes every 100 ms, some
        // ticks find empty raw lists and record 0 on every axis.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Copies the buffer and snapshots elapsed time, peak and xMean from MeasurementState. Both
     * records go to SaveTask, and the buffer is cleared at once, so rows appended later belong to
     * the next save. The sample record always gets id 0.
     */
    private void saveSession() {
        String csv = new String(csvBuffer);
        SensorSample sensorSample = new SensorSample(0L, sessionId, sessionDateTime, csv);
        long duration = MeasurementState.getInstance().getElapsed();
        float peak = MeasurementState.getInstance().getPeak();
        float mean = MeasurementState.getInstance().getXMean();
        HistoryRecord history = new HistoryRecord(sessionId, sessionDateTime, duration, peak, mean);
        try {
            new SaveTask(sensorSample, history).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        csvBuffer = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // alarmController must exist before any flush, because isAlertActive reads it on every
        // chart gate.
        alarmController = new AlarmController(this);
        // Sets the session id and date before the first flush can append rows or save.
        startNewSession();
        initSensors();
        registerSensor();
        startSecondTimer();
        startSampleTimer();
        Telemetry.start(this);
    }

    /**
     * Binding does not start measurement, which already runs from onCreate. The client gets the
     * instance through LocalBinder.getService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        isBound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        // Returning true makes the system call onRebind, and not onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        isBound = true;
    }

    /**
     * Rows recorded since the last save are saved first. Resetting the shared MeasurementState
     * singleton means a later service instance starts with cleared maxima, buffers and times.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        alarmController.stopAll();
        // The sensor and both timers stop before the final save, so no flush can append rows after
        // it.
        unregisterSensor();
        stopSecondTimer();
        stopSampleTimer();
        if (!csvBuffer.equals("")) {
            saveSession();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        // Must come after saveSession, because saveSession reads elapsed time and peak from this
        // shared state.
        MeasurementState.getInstance().reset();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // While MeasurementState is not running, events are dropped entirely and the gravity
        // estimate is not updated.
        if (!MeasurementState.getInstance().getRunning()) {
            return;
        }
        if (event.sensor == accelerometer) {
            smoothed[0] = smoothed[0] * GRAVITY_ALPHA + event.values[0] * (1f - GRAVITY_ALPHA);
            smoothed[1] = smoothed[1] * GRAVITY_ALPHA + event.values[1] * (1f - GRAVITY_ALPHA);
            smoothed[2] = smoothed[2] * GRAVITY_ALPHA + event.values[2] * (1f - GRAVITY_ALPHA);
            residual[0] = event.values[0] - smoothed[0];
            residual[1] = event.values[1] - smoothed[1];
            residual[2] = event.values[2] - smoothed[2];
            // Dead zone: a residual of 0.03 or -0.049 becomes 0, while 0.05 and -0.05 are kept.
            if ((residual[0] >= 0 && residual[0] < DEAD_ZONE) || (residual[0] < 0 && residual[0] > -DEAD_ZONE)) residual[0] = 0f;
            if ((residual[1] >= 0 && residual[1] < DEAD_ZONE) || (residual[1] < 0 && residual[1] > -DEAD_ZONE)) residual[1] = 0f;
            if ((residual[2] >= 0 && residual[2] < DEAD_ZONE) || (residual[2] < 0 && residual[2] > -DEAD_ZONE)) residual[2] = 0f;
            if (warmupCount > 0) {
                storeSample(residual[0], residual[1], residual[2]);
            } else {
                // Discard samples while the sensor and smoothed estimate settle.
                storeSample(0.0f, 0.0f, 0.0f);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent appIntent = new Intent(this, MainActivity.class);
        appIntent.setAction("android.intent.action.MAIN");
        appIntent.addCategory("android.intent.category.LAUNCHER");
        int intentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingAppIntent = PendingIntent.getActivity(this, 1, appIntent, intentFlag);

        Intent stopIntent = new Intent(this, StopServiceBroadcastReceiver.class);
        stopIntent.setPackage("com.dranotia.fentevio");
        stopIntent.setAction(stopAction);

        PendingIntent pendingStopIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before API 23, FLAG_IMMUTABLE does not exist, so no flags are passed.
            pendingStopIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingStopIntent = PendingIntent.getBroadcast(this, 0, stopIntent, 0);
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelIdLow, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, channelIdLow);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(R.drawable.ic_close, getString(R.string.close), pendingStopIntent)
                .setContentTitle(getString(R.string.application_name))
                .setTicker(getString(R.string.application_name))
                .setContentText(getString(R.string.measuring))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingAppIntent)
                .setOngoing(true);

        if (isServiceRunning(this)) {
            notificationManager.notify(notificationId, builder.build());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 a background start can throw
                // ForegroundServiceStartNotAllowedException. The service then keeps running
                // without foreground status.
                try {
                    startForeground(notificationId, builder.build());
                } catch (ForegroundServiceStartNotAllowedException exception) {
                    long now = System.currentTimeMillis();
                    // 300,000 ms is 5 minutes. Within that window, repeated failures post no alert
                    // and log no analytics event.
                    if (now - lastErrorMillis > 300_000) {
                        notificationManager.notify(0x185, buildAlertNotification(this));

                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, ErrorMessages.messageOf(exception));
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "startForeground");
                        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ForegroundServiceStartNotAllowedException");
                        params.putLong(FirebaseAnalytics.Param.VALUE, 1L);

                        FirebaseAnalytics.getInstance(this)
                                .logEvent("foreground_service_exception", params);

                        lastErrorMillis = System.currentTimeMillis();
                        Log.e("ForegroundService", "Throwing: ForegroundServiceStartNotAllowedException");
                    }
                }
            } else {
                startForeground(notificationId, builder.build());
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // starts a fresh session.
        return START_STICKY;
    }

    /**
     * The alarm getters and setters below all delegate to alarmController. isAlertActive reads the
     * same three flags.
     */
    public void setFlashAlarm(boolean state) {
        alarmController.setFlashEnabled(state);
    }

    public void setSoundAlarm(boolean state) {
        alarmController.setSoundEnabled(state);
    }

    public void setVibrationAlarm(boolean state) {
        alarmController.setVibrationEnabled(state);
    }

    public boolean isFlashEnabled() {
        return alarmController.getFlashEnabled();
    }

    public boolean isSoundEnabled() {
        return alarmController.getSoundEnabled();
    }

    public boolean isVibrationEnabled() {
        return alarmController.getVibrationEnabled();
    }

    public boolean isFlashSupported() {
        return alarmController.getFlashSupported();
    }

    /**
     * Stops the sensor and both timers but keeps csvBuffer, the session and MeasurementState.
     * resumeMeasurement continues the same session, and pending rows are saved later.
     */
    public void pauseMeasurement() {
        unregisterSensor();
        stopSecondTimer();
        stopSampleTimer();
        isPaused = true;
    }

    /**
     * Calls startSampleTimer, which also replaces uiHandler on the calling thread.
     */
    public void resumeMeasurement() {
        registerSensor();
        startSecondTimer();
        startSampleTimer();
        isPaused = false;
    }

    /**
     * True when any of vibration, sound or flash is enabled. Together with the "stop_chart"
     * preference, this decides whether chart callbacks are skipped.
     */
    public boolean isAlertActive() {
        return alarmController.getVibrationEnabled() || alarmController.getSoundEnabled() || alarmController.getFlashEnabled();
    }

    /**
     * Rows still buffered are saved under the old session id before the id changes. The id is
     * "session_id_" plus the current millis, so two calls in the same millisecond produce the same
     * id.
     */
    public void startNewSession() {
        if (!csvBuffer.equals("")) {
            saveSession();
        }
        lastSaveMillis = System.currentTimeMillis();
        sessionId = "session_id_" + lastSaveMillis;
        sessionDateTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
        csvBuffer = "";
    }

    /**
     * Scans ActivityManager.getRunningServices and returns true at the first entry whose
     * getClass() name equals this class's name. A null context or manager gives false.
     */
    public boolean isServiceRunning(Context context) {
        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (service.getClass().getName().equals(VibrationService.class.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Passing null detaches the chart. Every callback site checks for null first.
     */
    public void setChartListener(ChartListener listener) {
        chartListener = listener;
    }

    public class LocalBinder extends Binder {
        public VibrationService getService() {
            return VibrationService.this;
        }
    }

    /**
     * Runs the two inserts off the calling thread. Each insert gets its own FentevioDatabase
     * instance. Any exception is printed and logged, and the rows it carried are not retried.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {

        private SensorSample session;
        private HistoryRecord stats;

        public SaveTask(SensorSample session, HistoryRecord stats) {
            this.session = session;
            this.stats = stats;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                FentevioDatabase db = new FentevioDatabase(getApplicationContext());
                db.insertSensorSample(session);
                db = new FentevioDatabase(getApplicationContext());
                db.saveSession(stats);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Fentevio", "Database save error: " + e.toString());
            }
            return null;
        }
    }

    private class SecondTask extends TimerTask {
        /**
         * Runs on secondTimer's thread, not the handler, so tick and updateElapsedTime are called
         * from that thread. Nothing happens before the first flush ends warm-up.
         */
        @Override
        public void run() {
            if (warmupCount > 0) {
                MeasurementState.getInstance().tick();
                if (chartListener != null) {
                    if (isAlertActive() && PreferenceManager.getDefaultSharedPreferences(VibrationService.this).getBoolean("stop_chart", true)) {
                        return;
                    }
                    chartListener.updateElapsedTime(MeasurementState.getInstance().getElapsed());
                }
            }
        }
    }

    private class SampleTask extends TimerTask {
        /**
         * Runs on the Timer thread, so it only posts the work to uiHandler. The flush and chart
         * refresh then run on the handler's looper, in the same order as the posts.
         */
        @Override
        public void run() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Exceptions from the flush or the refresh are printed here, so they never
                    // propagate out of the handler's thread.
                    try {
                        flushSamples();
                        if (chartListener != null) {
                            if (isAlertActive() && PreferenceManager.getDefaultSharedPreferences(VibrationService.this).getBoolean("stop_chart", true)) {
                                return;
                            }
                            chartListener.refreshChart();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
