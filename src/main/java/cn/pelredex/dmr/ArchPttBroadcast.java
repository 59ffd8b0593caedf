/*
 * Lists the four PTT broadcast actions the app listens to, and sorts any received action into a
 * press or a release.
 */
package cn.pelredex.dmr;

import android.content.Context;
import android.content.IntentFilter;

/**
 * PTT 广播动作：本应用自己的一对，以及系统或其他应用常用的一对。
 */
public final class ArchPttBroadcast {
    public static final String SYSTEM_PTT_DOWN = "android.intent.action.PTT.down";
    public static final String SYSTEM_PTT_UP = "android.intent.action.PTT.up";

    private ArchPttBroadcast() {}

    public static IntentFilter buildFilter(Context context) {
        String pkg = context.getPackageName();
        IntentFilter f = new IntentFilter();
        // The app's own pair is built from the package name at run time, so it follows whatever
        // application id the app is installed under.
        f.addAction(pkg + ".action.PTT_DOWN");
        f.addAction(pkg + ".action.PTT_UP");
        f.addAction(SYSTEM_PTT_DOWN);
        f.addAction(SYSTEM_PTT_UP);
        return f;
    }

    /** True for a press action; every other action of the filter is a release. */
    public static boolean isPress(String action) {
        return action != null && (action.endsWith(".action.PTT_DOWN") || SYSTEM_PTT_DOWN.equals(action));
    }
}
