/*
 * Drives the settings dialog of MainActivity and checks that each control stores its value in the
 * default shared preferences and also updates the running state or the screen. Each test starts
 * from a reset MeasurementState and a freshly set-up activity whose settings button has been
 * clicked. pump(0) runs the looper so the dialog fragment is shown before it is looked up by its
 * tag. The notification test walks the modes in the order 1, 2, 0, because the label and seek bar
 * it checks depend on the mode chosen last.
 */
package app.dialog;

import static com.dranotia.fentevio.TestDevice.app;
import static com.dranotia.fentevio.TestDevice.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranotia.fentevio.R;
import com.dranotia.fentevio.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.measure.MeasurementState;
import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Dialog dialog;
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        MeasurementState.getInstance().reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.main_settings_btn).performClick();
        pump(0);
        dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsDialog")).getDialog();
    }

    @After
    public void tearDown() {
        // Pumping after destroy runs whatever the teardown posted before the next test starts.
        controller.pause().stop().destroy();
        pump(0);
    }

    /**
     * Picks a notification mode through the spinner and checks that it reached both the
     * "notifications" preference and MeasurementState; the default of -1 makes a missing write
     * fail.
     */
    private void choose(int mode) {
        ((Spinner) dialog.findViewById(R.id.dialog_notify_spinner)).setSelection(mode);
        pump(0);
        assertEquals(mode, prefs.getInt("notifications", -1));
        assertEquals(mode, MeasurementState.getInstance().getNotificationMode());
    }

    private String notifyText() {
        return ((TextView) dialog.findViewById(R.id.dialog_notify_tv)).getText().toString();
    }

    @Test
    public void theNotificationModesSetTheThresholdFromThePickerAndTheSeekBar() {
        // Before any mode is chosen, as after mode 0, the threshold row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_notify_layout).getVisibility());

        choose(1);
        assertEquals("VI-VII", notifyText());
        assertEquals(View.GONE, dialog.findViewById(R.id.range_seek_bar).getVisibility());
        dialog.findViewById(R.id.dialog_notify_layout).performClick();
        pump(0);
        AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NotificationsIntensityDialog")).getDialog();
        // Item 3 of the intensity picker stores 3.3354 as the threshold and labels it "VIII"; mode
        // 1 uses this list and keeps the seek bar hidden.
        picker.getListView().performItemClick(null, 3, 3);
        pump(0);
        assertEquals(3.3354f, prefs.getFloat("notifications_intensity", 0f), 0f);
        assertEquals(3.3354f, MeasurementState.getInstance().getThreshold(), 0f);
        assertEquals("VIII", notifyText());

        choose(2);
        // Mode 2 switches to an acceleration threshold set by the seek bar, and the label first
        // shows 0.2 m/s2.
        assertEquals("0.2 m/s2", notifyText());
        SeekBar seekBar = dialog.findViewById(R.id.range_seek_bar);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // Progress 10 stores 1.29, and the label rounds it to one decimal, 1.3 m/s2; the stored
        // value is checked with no pump, so the listener acts at once.
        seekBar.setProgress(10);
        assertEquals(1.29f, prefs.getFloat("notifications_accelerations", 0f), 1e-5f);
        assertEquals(1.29f, MeasurementState.getInstance().getThreshold(), 1e-5f);
        assertEquals("1.3 m/s2", notifyText());

        choose(0);
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_notify_layout).getVisibility());
    }

    @Test
    public void theSwitchesActOnTheMainScreenAndAreStored() {
        // The colour-scheme switch stores 1 under "color" and recolours the main screen's top bar
        // straight away.
        dialog.findViewById(R.id.dialog_color_scheme_cbx).performClick();
        assertEquals(1, prefs.getInt("color", 0));
        assertEquals(activity.getColor(R.color.colorMainText),
                ((ColorDrawable) activity.findViewById(R.id.main_top_bar).getBackground()).getColor());

        dialog.findViewById(R.id.dialog_keep_screen_on_cbx).performClick();
        // Keep-screen-on is set on the activity's window and cleared again by the second click.
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        dialog.findViewById(R.id.dialog_keep_screen_on_cbx).performClick();
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // Turning on background work also asks for the notification permission.
        dialog.findViewById(R.id.dialog_work_in_background_cbx).performClick();
        assertTrue(prefs.getBoolean("work_in_background", false));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Reading with a default of true makes a missing write of false fail, here and for
        // analytics.
        dialog.findViewById(R.id.dialog_stop_chart_cbx).performClick();
        assertFalse(prefs.getBoolean("stop_chart", true));
        dialog.findViewById(R.id.dialog_settings_analytics_cbx).performClick();
        assertFalse(AppPrefs.getAnalyticsEnabled(app(), true));
    }
}
