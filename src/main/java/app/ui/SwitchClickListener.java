/*
 * Click listener tied to a Switch. Action 0 passes the switch and the clicked view to
 * MainActivity.onSwitchRowClick, and any other value passes them to onSwitchLabelClick. This lets
 * one class serve two clickable views that control the same switch.
 */
package app.ui;

import android.view.View;
import android.widget.Switch;

import cn.pelredex.dmr.MainActivity;

public final class SwitchClickListener implements View.OnClickListener {

    public final Switch toggle;

    public final int action;

    public SwitchClickListener(Switch toggle, int action) {
        this.action = action;
        this.toggle = toggle;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                MainActivity.onSwitchRowClick(toggle, view);
                break;
            default:
                MainActivity.onSwitchLabelClick(toggle, view);
                break;
        }
    }
}
