package telemetry;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the telemetry service: start only notes that it started.
 */
public final class Telemetry {

    public static void start(Context context) {
        Log.i("Telemetry", "started for " + context.getPackageName());
    }
}
