/*
 * Runs queued Runnables strictly one after another, each on a new thread named ARCH-tasks, with
 * running as the gate. add queues a task and tries to start it. A started task always ends by
 * posting DeferredAction 0 to the main thread, and nothing new starts until resetState clears
 * running.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import cn.pelredex.dmr.MainActivity;

import java.util.ArrayDeque;

/**
 * MainActivity's serial background queue: one task at a time, each on its own thread. When a task
 * ends the main thread starts the next through DeferredAction 0.
 */
public final class TaskQueue {

    public final MainActivity activity;

    public final Handler handler = new Handler(Looper.getMainLooper());

    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

    private boolean running;

    public TaskQueue(MainActivity activity) {
        this.activity = activity;
        // Posted instead of run here, so it runs on the main thread only after the current
        // main-thread work has returned, such as the onCreate that builds this queue.
        handler.post(new DeferredAction(this, 1));
    }

    public final synchronized void add(Runnable task) {
        tasks.add(task);
        processNext();
    }

    public final synchronized void processNext() {
        if (running || tasks.isEmpty()) {
            return;
        }
        running = true;
        final Runnable task = tasks.poll();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    android.util.Log.w("ARCH", "background task failed: " + t);
                } finally {
                    handler.post(new DeferredAction(TaskQueue.this, 0));
                }
            }
        }, "ARCH-tasks").start();
    }

    public final synchronized void resetState() {
        running = false;
    }
}
