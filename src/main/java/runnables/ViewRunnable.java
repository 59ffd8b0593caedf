/*
 * Runnable whose kind selects both the action and the type that target must have; a target of the
 * wrong type throws ClassCastException when run.
 */
package runnables;

import app.ui.EqualizerView;
import cn.pelredex.dmr.ArchPttAccessibilityService;

/**
 * Kind 3 stops the accessibility service's timed transmit; kind 6 draws EqualizerView's next
 * frame.
 */
public final class ViewRunnable implements Runnable {

    public final int kind;

    public final Object target;

    public ViewRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                ArchPttAccessibilityService.stopTimedTx((ArchPttAccessibilityService) target);
                break;
            case 6: {
                EqualizerView view = (EqualizerView) target;
                view.animating = false;
                // Redraws at once, then asks the view for the following frame.
                view.invalidate();
                view.scheduleFrame();
                break;
            }
            // Any other kind is ignored.
            default:
                break;
        }
    }
}
