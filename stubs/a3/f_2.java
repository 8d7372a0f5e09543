package a3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Stand-in for the consent SDK's form loader. A form is available only where privacy options are
 * required; elsewhere loading fails, as the SDK's does. Either answer comes on the main thread.
 */
public class f_2 {
    private static final int FORM_UNAVAILABLE = 3;

    public static void b(Context context, Consumer<b_2> onLoaded, Consumer<e_2> onFailed) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (new c_2(context).getPrivacyOptionsRequirementStatus() == c_2.c_3.REQUIRED) {
            handler.post(() -> onLoaded.accept(new b_2()));
        } else {
            handler.post(() -> onFailed.accept(new e_2(FORM_UNAVAILABLE, "No consent form is available")));
        }
    }
}
