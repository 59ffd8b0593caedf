/*
 * Turns media-button presses into PTT requests for ArchKeepAliveService. It reads and flips the
 * shared ArchAppState.hwTx to choose between PTT_DOWN and PTT_UP.
 */
package media;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import cn.pelredex.dmr.ArchAppState;
import cn.pelredex.dmr.ArchKeepAliveService;
import cn.pelredex.dmr.ArchPttBroadcastReceiver;

/**
 * 媒体按键（耳机线控、蓝牙按键）切换发射：第一次按下开始，再按一次停止。
 */
public final class MediaButtonCallback extends MediaSession.Callback {

    public final int kind;

    public final ArchKeepAliveService service;

    public MediaButtonCallback(int kind, ArchKeepAliveService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final boolean onMediaButtonEvent(Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the first down of a press acts; its repeats and the up are consumed too.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // The choice rests on the shared hwTx, so the next press sends UP whenever any writer
            // has left hwTx true.
            if (ArchAppState.hwTx) {
                ArchAppState.hwTx = false;
                ArchKeepAliveService.requestPtt(service, ArchPttBroadcastReceiver.PTT_UP);
            } else {
                ArchAppState.hwTx = true;
                ArchKeepAliveService.requestPtt(service, ArchPttBroadcastReceiver.PTT_DOWN);
            }
        }
        // Returning true for every event, even one with no key event, keeps the session from
        // applying any default media handling.
        return true;
    }
}
