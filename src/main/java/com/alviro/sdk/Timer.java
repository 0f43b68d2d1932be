/*
 * Pausable one-shot countdown run on a Handler. start posts the timer with a delay; stop cancels
 * it and keeps the remaining time, so the next start resumes. run resets to the full duration
 * before invoking the callback. Example: a 5000 ms timer stopped after 2000 ms resumes with 3000
 * ms left.
 */
package com.alviro.sdk;

import android.os.Handler;
import android.util.Log;

class Timer implements Runnable {
    private Handler handler;

    private long millisToWait;
    /**
     * Remaining milliseconds for the next start. It equals millisToWait again after the timer
     * finishes or after reset().
     */
    private long currentMillisToWait;
    private long startTime;
    private boolean running;

    private Runnable callback;

    public Timer(long millisToWait, Runnable callback) {
        this.millisToWait = millisToWait;
        this.callback = callback;

        currentMillisToWait = millisToWait;

        handler = new Handler();
    }

    public void start() {
        if (!running) {
            running = true;

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Start. currentMillisToWait: " + currentMillisToWait);
            }

            // With nothing left to wait, the callback runs synchronously inside start.
            if (currentMillisToWait == 0) {
                run();
            } else {
                startTime = System.currentTimeMillis();
                handler.postDelayed(this, currentMillisToWait);
            }
        }
    }

    public void stop() {
        if (running) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Stop.");
            }

            handler.removeCallbacks(this);

            long diff = System.currentTimeMillis() - startTime;
            // Clamped at zero, so a later start then fires at once.
            currentMillisToWait = Math.max(0, currentMillisToWait - diff);

            running = false;
        }
    }

    public void reset() {
        reset(millisToWait);
    }

    /**
     * Allowed only while stopped; negative values become 0. millisToWait is unchanged, so the next
     * completion restores the old full duration.
     */
    public void reset(long millisToWait) {
        if (!running) {
            currentMillisToWait = Math.max(0, millisToWait);
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, "Can't reset while running.");
            }
        }
    }

    @Override
    public void run() {
        running = false;
        currentMillisToWait = millisToWait;

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Finished.");
        }

        if (callback != null) {
            callback.run();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public long getMillisToWait() {
        return millisToWait;
    }

    /**
     * Used only after the next completion or reset(); a countdown already set up is unaffected.
     */
    public void setMillisToWait(long millisToWait) {
        this.millisToWait = millisToWait;
    }
}
