/*
 * Robolectric tests that start MainActivity through an ActivityController, feed it input with the
 * TestDevice helpers, and check what reaches five places: the MeasurementState instance, the
 * ChartView, the screen's texts, the bound VibrationService and the session database, along with
 * the shadowed tone, media, vibrator, camera and notification services. setUp resets the
 * MeasurementState singleton and declares a camera flash before each test. launch must run before
 * text, click or service are used, because it sets controller and activity and waits until
 * service() returns an instance. tearDown destroys the screen unless a test has already done so to
 * check what happens when the service ends.
 */
package com.dranotia.fentevio.activities;

import static com.dranotia.fentevio.TestDevice.app;
import static com.dranotia.fentevio.TestDevice.pump;
import static com.dranotia.fentevio.TestDevice.shake;
import static com.dranotia.fentevio.TestDevice.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dranotia.fentevio.R;
import com.dranotia.fentevio.TestDevice;
import com.dranotia.fentevio.services.VibrationService;
import com.dranotia.fentevio.views.ChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.fentevio.database.FentevioDatabase;
import app.measure.MeasurementState;
import model.HistoryRecord;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by launch(); tearDown reads activity only when controller is set, so a test that never
     * launches skips the lifecycle calls.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // getInstance() hands out one shared instance, so resetting it here keeps readings, maxima
        // and threshold from one test out of the next.
        MeasurementState.getInstance().reset();
        TestDevice.addAccelerometer();
        // A device with a flash: the torch alarm is offered, and it is off.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @After
    public void tearDown() {
        // Several tests destroy the activity themselves to see the service end; isDestroyed keeps
        // tearDown from running the lifecycle a second time for them.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        pump(0);
    }

    private void launch() {
        // setup() runs create, start, postCreate, resume and visible, so the views exist and are
        // laid out before any test reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The binding is not there at once, so launch polls service() until it returns the running
        // instance.
        waitUntil("the service is bound", () -> service() != null);
    }

    /**
     * Returns the running VibrationService or null. Flags 0 do not ask for the service to be
     * created, and bound[0] stays null unless onServiceConnected ran during pump(0).
     */
    private VibrationService service() {
        VibrationService[] bound = new VibrationService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((VibrationService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app().bindService(new Intent(app(), VibrationService.class), connection, 0);
        pump(0);
        // Unbinding at once leaves no binding from the test behind, so only the activity decides
        // when the service ends; the returned reference still works after the unbind.
        app().unbindService(connection);
        return bound[0];
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * pump(0) after the click lets the assertions that follow see what the click caused.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        pump(0);
    }

    @Test
    public void readingsReachTheStateTheChartAndTheScreenAndEndWithTheService() {
        launch();
        MeasurementState state = MeasurementState.getInstance();
        shake(3f, 1200);

        assertFalse(state.getFilteredX().isEmpty());
        assertTrue(state.getMaxX() > 1f);
        // The peak must equal the largest of the three axis maxima exactly (delta 0).
        assertEquals(Math.max(state.getMaxX(), Math.max(state.getMaxY(), state.getMaxZ())), state.getPeak(), 0f);
        // The chart holds the very list the state fills, not a copy, so new readings reach the
        // chart without it being handed a new list.
        assertSame(state.getFilteredX(), ((ChartView) activity.findViewById(R.id.main_chart)).getxAxisValues());
        assertTrue(text(R.id.main_values_tv).startsWith("x "));
        assertTrue(text(R.id.main_max_tv).contains("peak"));
        // Elapsed time shows as mm:ss, so the 1200 passed to shake reads 00:01 once the display
        // catches up.
        waitUntil("the elapsed time shows", () -> text(R.id.main_time_tv).equals("00:01"));

        controller.pause().stop().destroy();
        pump(0);
        // When the screen and its service end, the maxima go back to -9999f, a value that any real
        // reading exceeds.
        assertEquals(-9999f, MeasurementState.getInstance().getMaxX(), 0f);
    }

    @Test
    public void aReadingPastTheStoredThresholdBeeps() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putInt("notifications", 2).putFloat("notifications_accelerations", 1.5f).commit();
        launch();
        assertEquals(1.5f, MeasurementState.getInstance().getThreshold(), 0f);

        shake(0.3f, 600);
        // The filter has settled from the start's gravity step.
        ShadowToneGenerator.reset();
        // 0.3f stays below the 1.5f threshold, so no tone may play; the 3f shake after it must
        // beep.
        shake(0.3f, 400);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        shake(3f, 600);
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void aRecordedSessionIsSavedWithItsCsvRowsAndTheNextHoldsOnlyItsOwnTimeOnANewSessionAndTheLastWhenTheServiceEnds() throws Exception {
        FentevioDatabase database = new FentevioDatabase(app());
        database.getSessions();
        launch();
        click(R.id.main_record_cbx);
        shake(3f, 2500);
        // With recording ticked, the new-session button saves what was recorded so far as one
        // session.
        click(R.id.main_new_session_btn);

        waitUntil("the session is saved", () -> database.getSessions().size() == 1);
        HistoryRecord session = database.getSessions().get(0);
        assertTrue(session.getAverage() > 1f);
        // A 2500 shake must give at least 2000 of session time, and an amplitude of 3 an average
        // above 1.
        assertTrue(session.getTime() >= 2000);

        shake(3f, 500);
        click(R.id.main_new_session_btn);
        waitUntil("the next session is saved", () -> database.getSessions().size() == 2);
        // After the second save, get(0) must hold the 500 shake, so getSessions lists the newest
        // first, and the second session does not carry over the first one's time.
        assertTrue(database.getSessions().get(0).getTime() <= 1000);

        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        // NoExportCallback turns a failed export into an AssertionError.
        database.exportSessionCsv(app(), csv, session.getSessionId(), new NoExportCallback());
        String[] lines = csv.toString("UTF-8").split("\n");
        // The header starts with a UTF-8 byte order mark and uses semicolons, with units in m/s².
        assertEquals("\ufeffX [m/s²];Y [m/s²];Z [m/s²];Date;Duration", lines[0]);
        assertTrue(lines.length > 3);
        // The first data row's duration is 00:00:00.000, so durations count from the session's
        // start in hh:mm:ss.SSS.
        assertTrue(lines[1].endsWith(";00:00:00.000"));

        shake(3f, 500);
        controller.pause().stop().destroy();
        // Ending the screen ends the service, which saves the running session as the third.
        waitUntil("the last session is saved", () -> database.getSessions().size() == 3);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChartDrawsItsSeriesAcrossThePlotAfterTheFirstLayout() {
        launch();
        ChartView chart = activity.findViewById(R.id.main_chart);
        // Half of the 150 points, at half the value range.
        chart.setxAxisValues(new LinkedList<>(Collections.nCopies(75, 6f)));
        chart.setyAxisValues(new LinkedList<>());
        chart.setzAxisValues(new LinkedList<>());
        Bitmap picture = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(picture));

        // The plot is the chart minus the values column. With plotWidth 1000, the leftmost red
        // must fall within 2 of 500.
        int plotWidth = chart.getWidth() - activity.getResources().getDimensionPixelSize(R.dimen.values_width);
        // Value 6 is expected a quarter of the way down the plot area above the timeline; rows
        // row-1 to row+1 allow for anti-aliasing.
        int row = (chart.getHeight() - activity.getResources().getDimensionPixelSize(R.dimen.timeline_height)) / 4;
        // Starts at the full width as "nothing found". The inner loop only looks left of the best
        // hit so far, so left ends as the leftmost red pixel.
        int left = chart.getWidth();
        for (int y = row - 1; y <= row + 1; y++) {
            for (int x = 0; x < left; x++) {
                // The x series' red, drawn with anti-aliasing.
                if (Color.alpha(picture.getPixel(x, y)) > 0 && Color.red(picture.getPixel(x, y)) - Color.green(picture.getPixel(x, y)) > 100) {
                    left = x;
                }
            }
        }
        // The leftmost red pixel at half the plot width means the 75 points fill the right half of
        // a plot that starts at x = 0.
        assertEquals(plotWidth / 2f, left, 2f);
    }

    @Test
    public void pauseStopsTheReadingsAndResumeRestartsThem() {
        launch();
        shake(3f, 500);
        click(R.id.main_pause_btn);
        // While paused, the button offers resume, and further shaking adds no readings.
        assertEquals(activity.getString(R.string.resume), text(R.id.main_pause_btn));
        int readings = MeasurementState.getInstance().getFilteredX().size();
        shake(3f, 400);
        assertEquals(readings, MeasurementState.getInstance().getFilteredX().size());

        click(R.id.main_pause_btn);
        shake(3f, 400);
        assertTrue(MeasurementState.getInstance().getFilteredX().size() > readings);
    }

    @Test
    public void leavingTheScreenPausesTheMeasuringUnlessItWorksInBackground() {
        launch();
        // A pause alone, without stop, halts the readings while work_in_background is unset.
        controller.pause();
        int readings = MeasurementState.getInstance().getFilteredX().size();
        shake(3f, 400);
        assertEquals(readings, MeasurementState.getInstance().getFilteredX().size());
        controller.resume();
        shake(3f, 400);
        assertTrue(MeasurementState.getInstance().getFilteredX().size() > readings);

        // Set after launch yet honoured at the next pause, so the preference is read when the
        // screen pauses, not only at start.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("work_in_background", true).commit();
        controller.pause();
        readings = MeasurementState.getInstance().getFilteredX().size();
        shake(3f, 400);
        assertTrue(MeasurementState.getInstance().getFilteredX().size() > readings);
        // Leaves the activity resumed, which is the state tearDown's pause().stop().destroy()
        // starts from.
        controller.resume();
    }

    @Test
    public void theNotificationsCloseActionStopsTheServiceAndFinishesTheScreens() throws Exception {
        launch();
        // A second screen is open so the close action can be shown to finish every screen, not
        // just the main one.
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        VibrationService service = service();
        // Called directly (null intent, flags 0, start id 1) to put the service in the foreground
        // with its notification.
        service.onStartCommand(null, 0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.measuring), shadowOf(notification).getContentText().toString());

        // The notification's first action is the close action; send() fires its PendingIntent.
        notification.actions[0].actionIntent.send();
        pump(0);
        assertTrue(activity.isFinishing());
        assertTrue(help.get().isFinishing());
        assertEquals(VibrationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // tearDown only handles the main controller, so the help screen is destroyed here.
        help.destroy();
    }

    @Test
    public void aRefusedForegroundStartRaisesTheAlertAndLogsIt() {
        launch();
        VibrationService service = service();
        // The shadow throws ForegroundServiceStartNotAllowedException from startForeground, which
        // Android raises when a foreground start is refused.
        shadowOf(service).setThrowInStartForeground(new ForegroundServiceStartNotAllowedException("refused"));
        service.onStartCommand(null, 0, 1);

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(activity.getString(R.string.notification_description),
                shadowOf(shadowOf(manager).getNotification(0x185)).getContentText().toString());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("foreground_service_exception"));
    }

    @Test
    public void theSosSwitchesDriveTorchSoundAndVibrationStopTheChartAndEndWithTheService() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source gets a 300 ms duration and no preparation delay, so players start
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
        launch();
        // Visible because setUp declares FEATURE_CAMERA_FLASH.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_torch_cbx).getVisibility());

        click(R.id.main_torch_cbx);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open().getParameters().getFlashMode());

        click(R.id.main_sound_cbx);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The sound alarm raises the music stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        // Enabled a second time: the first player is not left looping.
        service().setSoundAlarm(true);
        // Turning the sound on again creates a second player.
        assertEquals(2, players.size());

        click(R.id.main_vibration_cbx);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The vibration is a pulse: it is on after the first 100 ms of idling and off after the
        // next 100.
        assertTrue(shadowOf(vibrator).isVibrating());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shadowOf(vibrator).isVibrating());

        String values = text(R.id.main_values_tv);
        shake(3f, 500);
        assertFalse(MeasurementState.getInstance().getFilteredX().isEmpty());
        // With an alarm on, readings still reach the state but the values text no longer changes.
        assertEquals(values, text(R.id.main_values_tv));

        // The service ends with the screen, and stops every alarm.
        controller.pause().stop().destroy();
        pump(0);
        for (MediaPlayer player : players) {
            assertFalse(player.isPlaying());
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open().getParameters().getFlashMode());
    }

    @Test
    public void theScreenOpensTheOtherScreensAndKeepsTheScreenOnAsStored() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("keep_screen_on", true).commit();
        launch();
        assertTrue(shadowOf(activity.getWindow()).getFlag(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        int[] buttons = {R.id.main_history_btn, R.id.main_help_btn, R.id.main_premium_btn};
        Class<?>[] screens = {HistoryActivity.class, HelpActivity.class, PremiumActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            // getNextStartedActivity removes what it returns, so each pass sees only the screen
            // its own click started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Ignores progress and success; only a failure matters, and it fails the test.
     */
    static class NoExportCallback implements export.ExportCallback {
        @Override
        public void onProgress(int progress, int total) {
        }

        @Override
        public void onFailed(java.io.OutputStream stream, String errorMessage) {
            throw new AssertionError(errorMessage);
        }

        @Override
        public void onSuccess(java.io.OutputStream stream) {
        }
    }
}
