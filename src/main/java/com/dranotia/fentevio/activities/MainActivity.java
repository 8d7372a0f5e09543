/*
 * Main screen. It starts the measuring service in the foreground, binds to it, and acts as its
 * ChartListener. Readings and maxima update text views, elapsed time arrives on a timer thread and
 * is posted to the UI thread, and refreshChart copies the filtered axis data from the
 * MeasurementState singleton into the chart. The service controls work only while the service is
 * bound; settings, history, help, premium and recording work at any time. Leaving the screen
 * pauses measuring unless the user has already paused it or background work is on, and returning
 * resumes that pause. A broadcast with closeAction finishes the screen.
 */
package com.dranotia.fentevio.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dranotia.fentevio.R;
import com.dranotia.fentevio.services.VibrationService;
import com.dranotia.fentevio.views.ChartView;

import app.dialog.SettingsDialog;
import app.measure.MeasurementState;
import base.BaseActivity;
import chart.ChartListener;
import prefs.AppPrefs;

/**
 * The main screen: starts and binds the measuring service, charts its readings and holds the
 * alarm, recording and session controls.
 */
public class MainActivity extends BaseActivity implements ChartListener, View.OnClickListener {

    /**
     * A broadcast with this action, received by closeReceiver, finishes the screen.
     */
    private final String closeAction = "com.examobile.fentevio.CLOSE_ACTIVITY";

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * service is null until the binding connects and again after a disconnect, so every use checks
     * it first.
     */
    private VibrationService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to the local binder holds only when the service runs in this process.
            service = ((VibrationService.LocalBinder) binder).getService();
            service.setChartListener(MainActivity.this);
            // The checkboxes take the service's current alarm settings rather than the layout's
            // defaults.
            torchCheckbox.setVisibility(service.isFlashSupported() ? View.VISIBLE : View.GONE);
            torchCheckbox.setChecked(service.isFlashEnabled());
            soundCheckbox.setChecked(service.isSoundEnabled());
            vibrationCheckbox.setChecked(service.isVibrationEnabled());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private ChartView chartView;
    private TextView valuesText;
    private TextView maxText;
    private TextView timeText;
    private CheckBox torchCheckbox;
    private CheckBox soundCheckbox;
    private CheckBox vibrationCheckbox;
    private Button pauseButton;

    private boolean paused;
    private boolean pausedOnLeave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onPostCreate runs after this method, so its consent and premium logic sees
        // the content view set below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        chartView = findViewById(R.id.main_chart);
        valuesText = findViewById(R.id.main_values_tv);
        maxText = findViewById(R.id.main_max_tv);
        timeText = findViewById(R.id.main_time_tv);
        torchCheckbox = findViewById(R.id.main_torch_cbx);
        soundCheckbox = findViewById(R.id.main_sound_cbx);
        vibrationCheckbox = findViewById(R.id.main_vibration_cbx);
        pauseButton = findViewById(R.id.main_pause_btn);
        CheckBox recordCheckbox = findViewById(R.id.main_record_cbx);
        recordCheckbox.setChecked(AppPrefs.isLoggingEnabled(this));

        int[] clickable = {R.id.main_settings_btn, R.id.main_history_btn, R.id.main_help_btn,
                R.id.main_premium_btn, R.id.main_torch_cbx, R.id.main_sound_cbx, R.id.main_vibration_cbx,
                R.id.main_record_cbx, R.id.main_pause_btn, R.id.main_new_session_btn};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }

        // Runs on each creation, so MeasurementState matches the stored preferences before
        // measuring starts.
        applyNotificationSettings();

        Intent serviceIntent = new Intent(this, VibrationService.class);
        // The service is started as well as bound, so it can outlive the binding; onDestroy
        // decides whether to stop it.
        ContextCompat.startForegroundService(this, serviceIntent);
        bindService(serviceIntent, connection, BIND_AUTO_CREATE);

        registerReceiver(closeReceiver, new IntentFilter(closeAction));
    }

    /**
     * Gives MeasurementState the stored notification mode and its threshold, as SettingsDialog
     * does when they change.
     */
    private void applyNotificationSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Mode 0, the default, sets no threshold. Mode 1 uses the threshold chosen in
        // NotificationsIntensityDialog, defaulting to the third of its values. Mode 2 uses the
        // acceleration threshold, defaulting to 0.2. Any other mode sets no threshold.
        int mode = prefs.getInt("notifications", 0);
        MeasurementState.getInstance().setNotificationMode(mode);
        if (mode == 1) {
            MeasurementState.getInstance().setThreshold(prefs.getFloat("notifications_intensity", 0.90252f));
        } else if (mode == 2) {
            MeasurementState.getInstance().setThreshold(prefs.getFloat("notifications_accelerations", 0.2f));
        }
    }

    private boolean worksInBackground() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("work_in_background", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyThemeColors();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_screen_on", false)) {
            keepScreenOn();
        } else {
            clearKeepScreenOn();
        }
        // Only a pause that onPause made is undone here, so a pause the user chose survives
        // leaving and coming back.
        if (pausedOnLeave && service != null) {
            service.resumeMeasurement();
        }
        pausedOnLeave = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is skipped when the user has already paused, so pausedOnLeave stays false and
        // onResume will not override the user's choice.
        if (service != null && !paused && !worksInBackground()) {
            service.pauseMeasurement();
            pausedOnLeave = true;
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        if (service != null) {
            // The listener is cleared before unbinding, so the service stops calling into this
            // screen.
            service.setChartListener(null);
        }
        unbindService(connection);
        // The service keeps running across a configuration change, where the activity is not
        // finishing, and whenever background work is on.
        if (isFinishing() && !worksInBackground()) {
            stopService(new Intent(this, VibrationService.class));
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_settings_btn) {
            new SettingsDialog().show(getSupportFragmentManager(), "SettingsDialog");
        } else if (id == R.id.main_history_btn) {
            startActivity(new Intent(this, HistoryActivity.class));
        } else if (id == R.id.main_help_btn) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (id == R.id.main_premium_btn) {
            // has_flash is true while the service is unbound, because flash support is not known
            // yet.
            startActivity(new Intent(this, PremiumActivity.class)
                    .putExtra("has_flash", service == null || service.isFlashSupported()));
        } else if (id == R.id.main_record_cbx) {
            AppPrefs.setLoggingEnabled(this, ((CheckBox) v).isChecked());
        } else if (service == null) {
            return;
        } else if (id == R.id.main_torch_cbx) {
            service.setFlashAlarm(torchCheckbox.isChecked());
        } else if (id == R.id.main_sound_cbx) {
            service.setSoundAlarm(soundCheckbox.isChecked());
        } else if (id == R.id.main_vibration_cbx) {
            service.setVibrationAlarm(vibrationCheckbox.isChecked());
        } else if (id == R.id.main_pause_btn) {
            if (paused) {
                service.resumeMeasurement();
            } else {
                service.pauseMeasurement();
            }
            // paused changes only here; pausedOnLeave tracks the pauses caused by leaving the
            // screen.
            paused = !paused;
            pauseButton.setText(paused ? R.string.resume : R.string.pause);
        } else if (id == R.id.main_new_session_btn) {
            service.startNewSession();
            // Settings are applied again after reset, so the new session uses the stored mode and
            // threshold.
            MeasurementState.getInstance().reset();
            applyNotificationSettings();
        }
    }

    /**
     * The "color" preference: 0, the default, gives colorPrimary, any other value colorMainText.
     */
    public void applyThemeColors() {
        int color = PreferenceManager.getDefaultSharedPreferences(this).getInt("color", 0) == 0
                ? R.color.colorPrimary : R.color.colorMainText;
        findViewById(R.id.main_top_bar).setBackgroundColor(getResources().getColor(color));
    }

    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onAccelerationChanged(float x, float y, float z) {
        valuesText.setText(getString(R.string.main_values, x, y, z));
    }

    @Override
    public void updateValuesFromService(boolean invalidReading) {
        MeasurementState state = MeasurementState.getInstance();
        maxText.setText(getString(R.string.main_max, state.getMaxX(), state.getMaxY(), state.getMaxZ(), state.getPeak()));
    }

    @Override
    public void updateElapsedTime(long elapsed) {
        // This is called on a timer thread, so the text change is posted to the UI thread.
        // Milliseconds become seconds: 3725000 ms is 3725 s, shown as "1:02:05".
        runOnUiThread(() -> timeText.setText(DateUtils.formatElapsedTime(elapsed / 1000)));
    }

    @Override
    public void refreshChart() {
        MeasurementState state = MeasurementState.getInstance();
        chartView.setxAxisValues(state.getFilteredX());
        chartView.setyAxisValues(state.getFilteredY());
        chartView.setzAxisValues(state.getFilteredZ());
        chartView.setAxisToDraw(state.getAxisEnabled());
        // Requests a redraw with the arrays just set.
        chartView.invalidate();
    }
}
