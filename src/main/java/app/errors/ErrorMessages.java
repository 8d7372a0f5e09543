/*
 * Returns the message text held by a foreground-service start exception, as its getMessage gives
 * it.
 */
package app.errors;

import android.app.ForegroundServiceStartNotAllowedException;

public final class ErrorMessages {

    public static String messageOf(ForegroundServiceStartNotAllowedException exception) {
        return exception.getMessage();
    }
}
