/*
 * One click listener class serves many dialog buttons by switching on kind. Codes 0 to 8 cast
 * target to MainActivity and pass dialog and which to the matching static MainActivity handler.
 * Any other code expects a ToastHost and opens the Android settings screen that lets this package
 * install apps from unknown sources.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.pelredex.dmr.MainActivity;
import host.ToastHost;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Object target;

    public DialogActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // For kinds 0 to 8, target must be a MainActivity, or the cast throws
            // ClassCastException.
            case 0: MainActivity.onDialogConfirm((MainActivity) target, dialog, which);
                break;
            case 1: MainActivity.onDialogCancel((MainActivity) target, dialog, which);
                break;
            case 2: MainActivity.onDialogPositive((MainActivity) target, dialog, which);
                break;
            case 3: MainActivity.onDialogNegative((MainActivity) target, dialog, which);
                break;
            case 4: MainActivity.onDialogNeutral((MainActivity) target, dialog, which);
                break;
            case 5: MainActivity.onDialogItem((MainActivity) target, dialog, which);
                break;
            case 6: MainActivity.onDialogChoice((MainActivity) target, dialog, which);
                break;
            case 7: MainActivity.onDialogApply((MainActivity) target, dialog, which);
                break;
            case 8: MainActivity.onDialogClose((MainActivity) target, dialog, which);
                break;
            default: {
                ToastHost host = (ToastHost) target;
                // host.context must be an Activity, because startActivity is called on it
                // directly.
                Activity activity = (Activity) host.context;
                try {
                    // The package: URI points the settings screen at this app's own entry.
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception innerError) {
                    // If startActivity throws, for example ActivityNotFoundException, the user
                    // gets a toast instead of the exception propagating.
                    host.showToast("请到系统设置里允许安装未知应用");
                }
                break;
            }
        }
    }
}
