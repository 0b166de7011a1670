/*
 * Shares one Handler bound to the main looper, so background threads can post callbacks that run
 * on the main thread.
 */
package ads.sdk.core.ad;

import android.os.Handler;
import android.os.Looper;

public class AppHandler {
    public static final Handler handler = new Handler(Looper.getMainLooper());
}
