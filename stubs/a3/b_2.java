package a3;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Stand-in for the consent SDK's consent form. It shows nothing and writes no consent: it is
 * dismissed at once, without an error, on the main thread.
 */
public class b_2 {

    public void show(Activity activity, Consumer<e_2> onDismissed) {
        new Handler(Looper.getMainLooper()).post(() -> onDismissed.accept(null));
    }
}
