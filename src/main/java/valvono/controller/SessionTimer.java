/*
 * Schedules one timeout task on the main looper and tracks whether it is still pending. stop
 * cancels the task, and start schedules it again.
 */
package valvono.controller;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts the seconds of a capture session on the main thread and runs its task once when they
 * have passed without the timer being stopped.
 */
public class SessionTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int seconds;
    private final Runnable onTimeout;
    private boolean running;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Cleared before the task runs, so onTimeout sees isRunning() return false.
            running = false;
            onTimeout.run();
        }
    };

    public SessionTimer(int seconds, Runnable onTimeout) {
        this.seconds = seconds;
        this.onTimeout = onTimeout;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
        // Example: 30 seconds gives a delay of 30000 ms. Multiplying by a long keeps large second
        // counts from overflowing an int.
        handler.postDelayed(timeout, seconds * 1000L);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(timeout);
    }
}
