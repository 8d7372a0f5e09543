/*
 * Reacts to the stop-service broadcast, matching its action without regard to case. It first sends
 * a close-activity broadcast limited to this package, then stops VibrationService. Any other
 * action is ignored.
 */
package com.dranotia.fentevio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranotia.fentevio.services.VibrationService;

public class StopServiceBroadcastReceiver extends BroadcastReceiver {

    private final String closeActivityAction = "com.examobile.fentevio.CLOSE_ACTIVITY";
    private final String stopServiceAction = "com.examobile.fentevio.STOP_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(stopServiceAction)) {
            // setPackage limits delivery of the close broadcast to receivers in this app's
            // package.
            Intent closeApp = new Intent(closeActivityAction);
            closeApp.setPackage("com.dranotia.fentevio");
            context.sendBroadcast(closeApp);
            Intent serviceIntent = new Intent(context, VibrationService.class);
            serviceIntent.setPackage("com.dranotia.fentevio");
            context.stopService(serviceIntent);
        }
    }
}
