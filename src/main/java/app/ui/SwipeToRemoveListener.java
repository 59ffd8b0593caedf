/*
 * Touch listener that treats a long, mostly horizontal swipe as removing itemId from
 * MainActivity.recentHistory. ACTION_DOWN records the start point, and ACTION_UP measures the
 * displacement from it. After a removal, the recent list is refreshed and a toast is shown.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class SwipeToRemoveListener implements View.OnTouchListener {

    public final MainActivity activity;

    public final String itemId;

    public float downX;

    public float downY;

    public SwipeToRemoveListener(MainActivity activity, String itemId) {
        this.activity = activity;
        this.itemId = itemId;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Returning false leaves the press to the view's own handling, such as clicks.
                return false;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // A mostly horizontal swipe longer than 64dp removes the entry.
                if (Math.abs(dx) > MainActivity.dp(activity, 64) && Math.abs(dx) > Math.abs(dy) * 1.5F) {
                    MainActivity.recentHistory(activity).remove(itemId);
                    MainActivity.refreshRecent(activity);
                    MainActivity.showToast(activity, "已从最近播放移除");
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
