/*
 * Dialog key listener that sends key events to one of two MainActivity handlers along with code
 * and text. The constructor that is used fixes the mode: a boolean[] payload goes to
 * onChoiceDialogKey and a String payload goes to onInputDialogKey. The handler's boolean result
 * decides whether the key counts as consumed.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import cn.pelredex.dmr.MainActivity;

import java.io.Serializable;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final MainActivity activity;
    public final int mode;
    /**
     * The field is typed Serializable so it can hold either kind of payload. onKey casts it back
     * according to mode, so mode and payload type must always match.
     */
    public final Serializable payload;
    public final String text;
    public final int code;

    public DialogKeyListener(MainActivity activity, int code, boolean[] payload, String text) {
        this.mode = 0;
        this.activity = activity;
        this.code = code;
        this.payload = payload;
        this.text = text;
    }

    public DialogKeyListener(MainActivity activity, int code, String text, String payload) {
        this.mode = 1;
        this.activity = activity;
        this.code = code;
        this.text = text;
        this.payload = payload;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0: {
                boolean[] flags = (boolean[]) payload;
                return MainActivity.onChoiceDialogKey(activity, code, flags, text, dialog, keyCode, event);
            }
            default: {
                String target = (String) payload;
                return MainActivity.onInputDialogKey(activity, code, text, target, dialog, keyCode, event);
            }
        }
    }
}
