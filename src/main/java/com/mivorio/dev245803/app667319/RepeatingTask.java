/*
 * Repeats a Runnable on a Handler bound to the constructing thread's Looper, every interval ms
 * (500 by default). start posts the first tick one interval ahead, and each tick runs the task and
 * then reposts itself. stop removes any pending tick so a later start can begin again.
 */
package com.mivorio.dev245803.app667319;

import android.os.Handler;

public final class RepeatingTask
{
    Handler handler;
    Runnable tick;
    private boolean running;     // State for whether we are repeating currently.

    Runnable task = null;    // The action to perform
    int interval = 500;         // The default interval between repetitions

    public RepeatingTask(Runnable task)
    {
        this.task = task;
        this.tick = new Runnable() {
            @Override
            public final void run() {
                // With a null task nothing is reposted, so the chain ends after that tick.
                if (RepeatingTask.this.task != null) {
                    RepeatingTask.this.task.run();
                    handler.postDelayed(tick, interval);
                }
            }
        };
        this.handler = new Handler();
    }

    public final void start()
    {
        if (!running) {
            handler.postDelayed(tick, interval);
            running = true;
        }
    }

    public final void stop()
    {
        handler.removeCallbacks(tick);
        running = false;
    }
}
