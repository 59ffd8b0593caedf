/*
 * Runnable used as a level listener: kind 18 asks its EqualizerView for a frame, and every other
 * kind does nothing.
 */
package callbacks;

import app.ui.EqualizerView;

/**
 * PlaybackState.levelListener: kind 18 asks the level meter for a frame.
 */
public final class ViewCallback implements Runnable {

    public final int kind;

    public final EqualizerView view;

    public ViewCallback(int kind, EqualizerView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 18:
                view.scheduleFrame();
                break;
            default:
                break;
        }
    }
}
