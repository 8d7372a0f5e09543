/*
 * Builds the settings dialog that edits the default shared preferences and pushes notification
 * settings into the MeasurementState singleton. Each control reads its preference when the dialog
 * is created and writes it back with a synchronous commit on every change. The notification
 * section has three modes, stored as "notifications": 0 hides it, 1 shows an intensity label tied
 * to five fixed thresholds, and 2 shows a seek bar for an acceleration threshold. The spinner
 * handler switches between modes. In mode 1, tapping the section opens
 * NotificationsIntensityDialog, which reports the chosen index back through onIntensitySelected.
 */
package app.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dranotia.fentevio.R;
import com.dranotia.fentevio.activities.MainActivity;

import app.listener.IntensityListener;
import app.measure.MeasurementState;
import prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the IntensityListener for the NotificationsIntensityDialog that this dialog opens.
 */
public class SettingsDialog extends DialogFragment implements IntensityListener {
    private LinearLayout notifyLayout;
    private TextView rangeText, notifyText, notifyChangeText;
    private SeekBar rangeSeekBar;
    /**
     * Mirrors the "notifications" preference: 0 none, 1 intensity scale, 2 acceleration. The
     * section's click handler reads it to decide whether to open the intensity picker.
     */
    private int notifyMode;

    /**
     * Only the label and the live threshold change here. This class never writes
     * "notifications_intensity", so the label shown on the next open comes from whatever that key
     * holds.
     */
    @Override
    public void onIntensitySelected(int value) {
        // Index 0..4 picks the intensity label and the matching threshold. These five literals
        // must equal the ones compared against "notifications_intensity" below, because those
        // checks use exact float equality. Any other value changes nothing here.
        switch (value) {
            case 0:
                notifyText.setText("II-III");
                MeasurementState.getInstance().setThreshold(0.016677f);
                break;
            case 1:
                notifyText.setText("IV-V");
                MeasurementState.getInstance().setThreshold(0.13734f);
                break;
            case 2:
                notifyText.setText("VI-VII");
                MeasurementState.getInstance().setThreshold(0.90252f);
                break;
            case 3:
                notifyText.setText("VIII");
                MeasurementState.getInstance().setThreshold(3.3354f);
                break;
            case 4:
                notifyText.setText("IX-X+");
                MeasurementState.getInstance().setThreshold( 12.1644f);
                break;


        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_settings, null);

        // OK only dismisses, because every change below is saved as soon as it happens.
        builder.setView(mView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final Button cbx = mView.findViewById(R.id.dialog_color_scheme_cbx);
        // Color 0 shows the white swatch; any other stored value shows the black one.
        cbx.setBackgroundResource(prefs.getInt("color", 0) == 0 ? R.drawable.cbx_white : R.drawable.cbx_black);

        cbx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();

                // Flips the stored value between 0 and 1. commit writes synchronously, so the new
                // value is stored before applyThemeColors runs. The host activity must be a
                // MainActivity, or the cast fails.
                if (prefs.getInt("color", 0) == 0) {
                    cbx.setBackgroundResource(R.drawable.cbx_black);
                    editor.putInt("color", 1);
                } else {
                    cbx.setBackgroundResource(R.drawable.cbx_white);
                    editor.putInt("color", 0);
                }

                editor.commit();

                ((MainActivity) getActivity()).applyThemeColors();
            }
        });

        // Defaults to 0, no notifications, when the key is absent.
        notifyMode = prefs.getInt("notifications", 0);

        notifyLayout = mView.findViewById(R.id.dialog_notify_layout);
        rangeText = mView.findViewById(R.id.dialog_range_tv);
        notifyText = mView.findViewById(R.id.dialog_notify_tv);

        notifyChangeText = mView.findViewById(R.id.dialog_notify_change_tv);

        rangeSeekBar = mView.findViewById(R.id.range_seek_bar);

        // Opening only sets up the views. MeasurementState is left as it is until the spinner or
        // the seek bar changes it.
        if (notifyMode == 0) {
            // Mode 0 hides the whole notification section, including the label and the seek bar.
            notifyLayout.setVisibility(View.GONE);
        } else if (notifyMode == 1) {
            notifyLayout.setVisibility(View.VISIBLE);
            rangeSeekBar.setVisibility(View.GONE);
            rangeText.setText(getString(R.string.range));
            notifyChangeText.setVisibility(View.VISIBLE);

            // Exact float match against the five thresholds, with 0.90252f as the default, so a
            // missing key shows VI-VII. A stored value equal to none of them leaves the label as
            // the layout defines it.
            if(prefs.getFloat("notifications_intensity", 0.90252f) == 0.016677f)
                notifyText.setText( "II-III");
            else if(prefs.getFloat("notifications_intensity", 0.90252f)  == 0.13734f)
                notifyText.setText( "IV-V");
            else if(prefs.getFloat("notifications_intensity", 0.90252f)  == 0.90252f)
                notifyText.setText( "VI-VII");
            else if(prefs.getFloat("notifications_intensity", 0.90252f)  == 3.3354f)
                notifyText.setText( "VIII");
            else if(prefs.getFloat("notifications_intensity", 0.90252f)  == 12.1644f)
                notifyText.setText( "IX-X+");
        } else {
            // Any mode other than 0 or 1 lands here and is treated as acceleration.
            notifyLayout.setVisibility(View.VISIBLE);

            // Defaults to 0.2 m/s² when the key is absent.
            float accelerations = prefs.getFloat("notifications_accelerations", 0.2f);

            // Html.fromHtml turns <sup>2</sup> into a plain "2" that is the last character of the
            // text, so lastIndexOf finds the exponent and the span halves its size. The number is
            // formatted in the default locale, so the decimal separator can be a comma.
            SpannableString span = new SpannableString(Html.fromHtml(String.format("%.1f", accelerations) + " m/s<sup>2</sup>"));
            span.setSpan(new RelativeSizeSpan(0.5f), span.toString().lastIndexOf("2"), span.toString().lastIndexOf("2") + 1, 0);

            notifyText.setIncludeFontPadding(false);
            notifyText.setText(span, TextView.BufferType.SPANNABLE);

            notifyChangeText.setVisibility(View.GONE);

            rangeText.setText(getString(R.string.value));

            rangeSeekBar.setVisibility(View.VISIBLE);
            // The bar always spans 0..100, the range that the listeners map onto 0.1..12.0.
            rangeSeekBar.setMax(100);
            rangeSeekBar.setProgress((int) ((accelerations * 100f - 0.1) / 11.9));

            rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0..100 maps to 0.1..12.0 m/s²
                    double val = (0.1 + progress / 100.0 * 11.9);
                    // Every progress step writes the preference and updates the threshold at
                    // once, not only when the drag ends.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("notifications_accelerations", (float) val);
                    editor.commit();
                    MeasurementState.getInstance().setThreshold((float) val);
                        // Same superscript formatting as on open, applied to the new value. For
                        // example, progress 10 gives 0.1 + 0.1 × 11.9 = 1.29, shown as 1.3.
                        SpannableString span = new SpannableString(Html.fromHtml(String.format("%.1f", val) + " m/s<sup>2</sup>"));
                        span.setSpan(new RelativeSizeSpan(0.5f), span.toString().lastIndexOf("2"), span.toString().lastIndexOf("2") + 1, 0);

                        notifyText.setIncludeFontPadding(false);
                        notifyText.setText(span, TextView.BufferType.SPANNABLE);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Spinner positions 0..2 match the stored notification modes, so the stored mode is passed
        // straight to setSelection below, before the listener is attached.
        Spinner notifySpinner = mView.findViewById(R.id.dialog_notify_spinner);

        List<String> categories = new ArrayList<>();
        categories.add(getString(R.string.none));
        categories.add(getString(R.string.intensity_scale));
        categories.add(getString(R.string.acceleration));


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        notifySpinner.setAdapter(dataAdapter);
        notifySpinner.setSelection(notifyMode);

        notifySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // One editor serves whichever branch runs, and each branch commits its own writes.
                SharedPreferences.Editor editor = prefs.edit();
                // Each branch stores the mode, switches the visible controls and passes the mode
                // index to setNotificationMode.
                if (position == 0) {
                    editor.putInt("notifications", 0);
                    editor.commit();
                    // Updating notifyMode makes the section's click handler follow the new mode.
                    notifyMode = 0;
                    notifyLayout.setVisibility(View.GONE);
                    MeasurementState.getInstance().setNotificationMode(0);
                } else if(position == 1){
                    editor.putInt("notifications", 1);
                    editor.commit();
                    notifyMode = 1;
                    notifyLayout.setVisibility(View.VISIBLE);
                    // The intensity mode shows only the label; the seek bar belongs to the
                    // acceleration mode.
                    rangeSeekBar.setVisibility(View.GONE);

                    rangeText.setText(getString(R.string.range));

                    notifyChangeText.setVisibility(View.VISIBLE);

                    // Same exact-match lookup as on open. This branch also sets the threshold.
                    // If nothing matches, the offset keeps its previous value.
                    if(prefs.getFloat("notifications_intensity", 0.90252f) == 0.016677f) {
                        notifyText.setText("II-III");
                        MeasurementState.getInstance().setThreshold(0.016677f);
                    }
                    else if(prefs.getFloat("notifications_intensity", 0.90252f)  == 0.13734f) {
                        notifyText.setText( "IV-V");
                        MeasurementState.getInstance().setThreshold(0.13734f);
                    }
                    else if(prefs.getFloat("notifications_intensity", 0.90252f)  == 0.90252f) {
                        notifyText.setText( "VI-VII");
                        MeasurementState.getInstance().setThreshold(0.90252f);
                    }
                    else if(prefs.getFloat("notifications_intensity", 0.90252f)  == 3.3354f) {
                        notifyText.setText( "VIII");
                        MeasurementState.getInstance().setThreshold(3.3354f);
                    }
                    else if(prefs.getFloat("notifications_intensity", 0.90252f)  == 12.1644f) {
                        notifyText.setText( "IX-X+");
                        MeasurementState.getInstance().setThreshold( 12.1644f);
                    }
                    // Runs whether or not one of the thresholds matched.
                    MeasurementState.getInstance().setNotificationMode(1);
                }else {
                    editor.putInt("notifications", 2);
                    editor.commit();
                    notifyMode = 2;
                    notifyLayout.setVisibility(View.VISIBLE);
                    notifyChangeText.setVisibility(View.GONE);
                    rangeText.setText(getString(R.string.value));

                    rangeSeekBar.setVisibility(View.VISIBLE);

                    SpannableString span = new SpannableString(Html.fromHtml(String.format("%.1f", prefs.getFloat("notifications_accelerations", 0.2f)) + " m/s<sup>2</sup>"));
                    span.setSpan(new RelativeSizeSpan(0.5f), span.toString().lastIndexOf("2"), span.toString().lastIndexOf("2") + 1, 0);

                    notifyText.setIncludeFontPadding(false);
                    notifyText.setText(span, TextView.BufferType.SPANNABLE);
                    // Restores the threshold from the stored acceleration, defaulting to 0.2,
                    // before switching the mode.
                    MeasurementState.getInstance().setThreshold(prefs.getFloat("notifications_accelerations", 0.2f));
                    MeasurementState.getInstance().setNotificationMode(2);
                    float accelerations = prefs.getFloat("notifications_accelerations", 0.2f);

                    rangeSeekBar.setMax(100);
                    rangeSeekBar.setProgress((int) ((accelerations * 100f - 0.1) / 11.9));

                    // Replaces any seek bar listener set on open, so the bar behaves the same
                    // whichever path showed it.
                    rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Same 0.1..12.0 mapping as the listener set on open. Each step
                            // commits the value and updates the threshold.
                            double val = (0.1 + progress / 100.0 * 11.9);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putFloat("notifications_accelerations", (float) val);
                            editor.commit();
                            MeasurementState.getInstance().setThreshold((float) val);
                            SpannableString span = new SpannableString(Html.fromHtml(String.format("%.1f", val) + " m/s<sup>2</sup>"));
                            span.setSpan(new RelativeSizeSpan(0.5f), span.toString().lastIndexOf("2"), span.toString().lastIndexOf("2") + 1, 0);

                            notifyText.setIncludeFontPadding(false);
                            notifyText.setText(span, TextView.BufferType.SPANNABLE);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Only mode 1 opens the intensity picker; in the other modes a tap does nothing.
        notifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(notifyMode == 1){
                    // The picker reports an index 0..4 to onIntensitySelected through the listener
                    // registered right after show.
                    NotificationsIntensityDialog intensityDialog = new NotificationsIntensityDialog();
                    intensityDialog.show(getActivity().getSupportFragmentManager(), "NotificationsIntensityDialog");
                    intensityDialog.setIntensityListener(SettingsDialog.this);
                } else if(notifyMode == 2){

                }
            }
        });

        final CheckBox stopChartCheckbox = mView.findViewById(R.id.dialog_stop_chart_cbx);
        // Defaults to checked when the key is absent.
        stopChartCheckbox.setChecked(prefs.getBoolean("stop_chart", true));

        stopChartCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fetches the same default preferences again, and commit writes the value
                // synchronously.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("stop_chart", isChecked);
                editor.commit();
            }
        });

        // Hidden unless AppPrefs.isStopChartAvailable returns true; its stored value is still
        // loaded and editable in code.
        stopChartCheckbox.setVisibility(AppPrefs.isStopChartAvailable(getContext()) ? View.VISIBLE : View.GONE);

        final CheckBox backgroundCheckbox = mView.findViewById(R.id.dialog_work_in_background_cbx);
        // Defaults to unchecked when the key is absent.
        backgroundCheckbox.setChecked(prefs.getBoolean("work_in_background", false));

        backgroundCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("work_in_background", isChecked);
                editor.commit();

                // On Android 13 and later, turning this on asks for the notification permission if
                // it is not yet granted, using request code 0. The preference is saved before the
                // request and stays set whatever the user answers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isChecked) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
                    }
                }
            }
        });

        final CheckBox keepScreenOnCheckbox = mView.findViewById(R.id.dialog_keep_screen_on_cbx);
        // Defaults to unchecked when the key is absent.
        keepScreenOnCheckbox.setChecked(prefs.getBoolean("keep_screen_on", false));

        keepScreenOnCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("keep_screen_on", isChecked);
                editor.commit();

                // The host must be a MainActivity. The screen flag is applied at once, not only on
                // the next start.
                MainActivity activity = (MainActivity) getActivity();
                if (isChecked) activity.keepScreenOn();
                else activity.clearKeepScreenOn();
            }
        });

        final CheckBox analyticsCheckbox = mView.findViewById(R.id.dialog_settings_analytics_cbx);
        // Analytics is read and written through AppPrefs rather than the keys used above, and
        // defaults to enabled.
        analyticsCheckbox.setChecked(AppPrefs.getAnalyticsEnabled(getActivity(), true));
        analyticsCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setAnalyticsEnabled(getActivity(), isChecked);
            }
        });

        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

            }
        });

        return dialog;
    }

}
