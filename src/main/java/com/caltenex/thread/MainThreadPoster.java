/*
 * Posts and cancels Runnables on one Handler bound to the main Looper, so delayed tasks run on the
 * main thread; removeCallbacks ignores null.
 */
package com.caltenex.thread;

import android.os.Handler;
import android.os.Looper;

public class MainThreadPoster {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }
}
