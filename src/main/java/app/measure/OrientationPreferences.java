/*
 * Stores the orientation in the app's shared preferences as its int code under "orientation", and
 * reads it back. Code 1 maps to LANDSCAPE and 0 to PORTRAIT; any other value, including a missing
 * key, maps to NONE.
 */
package app.measure;

import android.content.Context;
import android.content.SharedPreferences;

import prefs.AppPrefs;

public class OrientationPreferences {
    private static final String KEY_ORIENTATION = "orientation";

    public static void saveOrientation (Context context, MeasurementState.Orientation orientation){
        SharedPreferences preferences = AppPrefs.getPreferences(context);

        // apply() updates the in-memory values at once and writes them to disk in the background.
        preferences.edit()
                .putInt(KEY_ORIENTATION, orientation.getAngle())
                .apply();
    }

    public static MeasurementState.Orientation loadOrientation (Context context){
        SharedPreferences preferences = AppPrefs.getPreferences(context);

        int savedAngle = preferences.getInt(KEY_ORIENTATION, -1);

        if (savedAngle == 1) {
            return MeasurementState.Orientation.LANDSCAPE;
        } else if (savedAngle == 0) {
            return MeasurementState.Orientation.PORTRAIT;
        }
        return MeasurementState.Orientation.NONE;
    }
}
