/*
 * Counts whole seconds down on the main thread. It posts a tick every 1000 ms through AppHandler,
 * calls onTick with the seconds left, and calls finish when the count reaches zero. pause removes
 * the pending tick, so a partly elapsed second starts over in full on resume. cancel also zeroes
 * the count, so a later resume does nothing.
 */
package ads.sdk.core.util;

import ads.sdk.core.ad.AppHandler;

public class CountDownTimer {
    public interface TimerCallback {
        void onTick(long second);

        void finish();
    }

    private long left;
    private boolean running;
    private TimerCallback callback;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The count is decremented first: starting at 3, the ticks report 2 and then 1, and
            // the third tick calls finish without any onTick for 0.
            if (--left > 0) {
                // The next tick is posted before onTick runs, so if the callback pauses or
                // cancels, removeCallbacks still finds and removes that posting.
                AppHandler.handler.postDelayed(this, 1000);
                callback.onTick(left);
            } else {
                running = false;
                callback.finish();
            }
        }
    };

    /**
     * A count of 0 or less means start does nothing and no callback ever fires.
     */
    public CountDownTimer(int seconds) {
        left = seconds;
    }

    /**
     * The callback must be set before start, because tick calls it without a null check.
     */
    public void setCallback(TimerCallback callback) {
        this.callback = callback;
    }

    public void start() {
        resume();
    }

    public void pause() {
        running = false;
        AppHandler.handler.removeCallbacks(tick);
    }

    public void resume() {
        // The running flag stops a second resume from posting a duplicate tick, which would make
        // the count run twice as fast.
        if (!running && left > 0) {
            running = true;
            AppHandler.handler.postDelayed(tick, 1000);
        }
    }

    public void cancel() {
        pause();
        left = 0;
    }
}
