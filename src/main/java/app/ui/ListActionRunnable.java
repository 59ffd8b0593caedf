/*
 * Runnable that carries a list to MainActivity. Action 0 calls onItemsLoaded, and any other value
 * calls onItemsUpdated, each with the stored activity and list.
 */
package app.ui;

import cn.pelredex.dmr.MainActivity;

import java.util.List;

public final class ListActionRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * The raw List is passed through unchanged, and the handlers decide its element type.
     */
    public final List items;
    public final int action;

    public ListActionRunnable(MainActivity activity, List list, int action) {
        this.action = action;
        this.activity = activity;
        this.items = list;
    }

    @Override
    public final void run() {
        switch(action) {
            case 0: {
                MainActivity.onItemsLoaded(activity, items);
                break;
            }
            default: {
                MainActivity.onItemsUpdated(activity, items);
                break;
            }
        }
    }
}
