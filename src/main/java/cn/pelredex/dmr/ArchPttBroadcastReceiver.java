/*
 * Forwards PTT broadcasts to ArchKeepAliveService.requestPtt, using held so the service sees
 * exactly one DOWN before each UP.
 */
package cn.pelredex.dmr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 把外部 PTT 广播转成本应用的 OVERLAY_PTT_DOWN / OVERLAY_PTT_UP。
 * A second press while held, or a release while not held, sends nothing.
 */
public final class ArchPttBroadcastReceiver extends BroadcastReceiver {
    public static final String PTT_DOWN = "cn.pelredex.dmr.OVERLAY_PTT_DOWN";
    public static final String PTT_UP = "cn.pelredex.dmr.OVERLAY_PTT_UP";

    public final ArchKeepAliveService service;
    /**
     * Set on the first press and cleared by release; e.g. DOWN, DOWN, UP, UP sends exactly one
     * PTT_DOWN and one PTT_UP.
     */
    private boolean held;

    public ArchPttBroadcastReceiver(ArchKeepAliveService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ArchPttBroadcast.isPress(intent.getAction())) {
            if (held) return;
            held = true;
            ArchKeepAliveService.requestPtt(service, PTT_DOWN);
        } else {
            // Any action that is not a press counts as a release, including a null action.
            release();
        }
    }

    /** Sends the UP if this receiver still holds PTT, so transmit never stays keyed. */
    public void release() {
        if (!held) return;
        held = false;
        ArchKeepAliveService.requestPtt(service, PTT_UP);
    }
}
