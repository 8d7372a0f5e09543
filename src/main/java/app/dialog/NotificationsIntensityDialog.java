/*
 * Shows a list of intensity ranges. A tap stores the matching threshold under
 * "notifications_intensity" and then passes the tapped index to an optional listener. INTENSITIES
 * and VALUES are parallel arrays read at the same index.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranotia.fentevio.R;

import app.listener.IntensityListener;

/**
 * Picks the intensity that notifies. The values are the thresholds that SettingsDialog
 * compares "notifications_intensity" with, in the same order.
 */
public class NotificationsIntensityDialog extends DialogFragment {
    private static final String[] INTENSITIES = {"II-III", "IV-V", "VI-VII", "VIII", "IX-X+"};
    /**
     * This must keep the same length and order as INTENSITIES, because the tapped index reads
     * both.
     */
    private static final float[] VALUES = {0.016677f, 0.13734f, 0.90252f, 3.3354f, 12.1644f};

    private IntensityListener intensityListener;

    public void setIntensityListener(IntensityListener intensityListener) {
        this.intensityListener = intensityListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.intensity_scale)
                .setItems(INTENSITIES, (dialog, which) -> {
                    // The value is stored before the listener runs, so a listener that reads the
                    // preference sees the new threshold.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putFloat("notifications_intensity", VALUES[which])
                            .commit();
                    // The listener is optional; without one the choice is only saved.
                    if (intensityListener != null) {
                        intensityListener.onIntensitySelected(which);
                    }
                })
                .create();
    }
}
