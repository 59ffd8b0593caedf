/*
 * Runnable that switches on an action code. Code 0 resets its TaskQueue and advances it, and any
 * other code hands the queue to MainActivity.onTaskQueueReady.
 */
package app.ui;

import cn.pelredex.dmr.MainActivity;

public final class DeferredAction implements Runnable {

    public final TaskQueue owner;
    public final int action;

    public DeferredAction(TaskQueue owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // Holding the queue's monitor keeps resetState and processNext together as one
                // step.
                synchronized (owner) {
                    owner.resetState();
                    owner.processNext();
                }
                break;
            }
            default:
                MainActivity.onTaskQueueReady(owner);
                break;
        }
    }
}
