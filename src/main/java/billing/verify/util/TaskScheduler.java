/*
 * One shared instance posts delayed tasks to the main looper; schedule simply forwards to
 * postDelayed.
 */
package billing.verify.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs delayed work on the main thread.
 */
public class TaskScheduler {
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public void postDelayed(Runnable task, long delayMillis) {
        // Builds a new Handler per call, always on the main looper, so tasks run on the main
        // thread whatever thread posted them. No Handler is kept, so a posted task cannot be
        // removed.
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    public void schedule(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }
}
