/*
 * Builds the settings screen entirely in code and starts ArchKeepAliveService. Every setting is
 * kept as a string in the "arch" SharedPreferences: "1"/"0" flags, key codes and seconds. Switch
 * changes and dialog handlers write a pref and then call refreshRows, so each row's text follows
 * the stored value. The recent-play list goes through TaskQueue: a load task fills history, and
 * every change shows the rows at once and then saves a copy in the background. All colors come
 * from the static darkMode, which onCreate sets.
 */
package cn.pelredex.dmr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.ui.CornerFrameView;
import app.ui.DialogActionListener;
import app.ui.DialogKeyListener;
import app.ui.EqualizerView;
import app.ui.GridBackgroundDrawable;
import app.ui.ListActionRunnable;
import app.ui.SwipeToRemoveListener;
import app.ui.SwitchClickListener;
import app.ui.TaskQueue;
import host.ToastHost;
import util.StringPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：电平表、最近按键、外部 PTT 设置与最近播放，全部在代码里搭建。
 * The classes in app.ui call back into the static members here.
 */
public class MainActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DialogInterface.OnMultiChoiceClickListener {

    /**
     * Index-matched with MODE_NAMES: entry i of this array names the pref, and entry i of the
     * other is its label. Flag arrays are sized by MODE_KEYS.length, so both arrays must keep the
     * same order and length.
     */
    private static final String[] MODE_KEYS = { "showDigital", "showAnalog", "showBm", "showP25",
            "showYsf", "showDstar", "showNxdn", "showNetwork" };
    private static final String[] MODE_NAMES = { "数字", "模拟", "BM", "P25", "YSF", "D-STAR", "NXDN", "网络" };
    /**
     * Seconds offered by the timeout dialog. Its labels are built in this order, so a chosen index
     * maps straight back to the value that gets stored.
     */
    private static final int[] TIMEOUTS = { 30, 60, 120, 180, 300 };

    /**
     * Static, so the color helpers can read it without an activity. It is set again on each
     * onCreate, and views already built keep the colors they were given.
     */
    private static boolean darkMode;

    public SharedPreferences prefs;
    /** Recent-play ids, newest first; stored as the pref recentPlays, one id a line. */
    public final List<String> history = new ArrayList<>();
    public TaskQueue taskQueue;
    public TextView statusText;
    public TextView pttKeyRow;
    public TextView releaseKeyRow;
    public TextView keyModeRow;
    public TextView timeoutRow;
    public TextView displayRow;
    public TextView recentTitle;
    public LinearLayout recentList;
    public Button clearButton;
    public Switch a11ySwitch;
    /** The pref of the open key dialog, which its 清除 button resets. */
    public String keyDialogPref;
    /** The open display dialog's flags, one per MODE_KEYS entry. */
    public boolean[] modeFlags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Masks out the night bits of uiMode, so only UI_MODE_NIGHT_YES turns dark mode on;
        // NIGHT_NO and NIGHT_UNDEFINED both give light.
        int night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        darkMode = night == Configuration.UI_MODE_NIGHT_YES;
        prefs = getSharedPreferences("arch", MODE_PRIVATE);
        getWindow().setBackgroundDrawable(new GridBackgroundDrawable(this));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(this, 16);
        column.setPadding(pad, dp(this, 28), pad, dp(this, 28));
        // The meter is 44dp tall on screens under 600dp high and 56dp on taller ones.
        column.addView(new EqualizerView(this, this), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(this, isCompact(this) ? 44 : 56)));
        statusText = addText(column, 13);
        // The last argument is the default used when the pref is missing; only the string "1"
        // shows the switch as on.
        addSwitchRow(column, "外部 PTT", "extPttEnabled", "0");
        a11ySwitch = addSwitchRow(column, "无障碍按键 PTT", "extPttA11yFallback", "0");
        addSwitchRow(column, "后台响应 PTT", "extPttBackground", "1");
        addSwitchRow(column, "霓虹主题", "neonTheme", "0");
        pttKeyRow = addDialogRow(column);
        releaseKeyRow = addDialogRow(column);
        keyModeRow = addDialogRow(column);
        timeoutRow = addDialogRow(column);
        displayRow = addDialogRow(column);
        recentTitle = addText(column, 16);
        recentTitle.setText("最近播放");
        recentList = new LinearLayout(this);
        recentList.setOrientation(LinearLayout.VERTICAL);
        column.addView(recentList);
        clearButton = new Button(this);
        clearButton.setText("清空");
        clearButton.setOnClickListener(this);
        column.addView(clearButton);
        // Must come after all five dialog rows exist, since it sets their text.
        refreshRows();

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        FrameLayout root = new FrameLayout(this);
        // -1 is MATCH_PARENT for both width and height.
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // Added after the scroll view, so it is drawn over the content and does not scroll with
        // it.
        root.addView(new CornerFrameView(this, this), new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // Built after setContentView. Its first posted action runs only once onCreate has
        // returned, by which point this field is set.
        taskQueue = new TaskQueue(this);
        // A null action starts the service plainly, with no command.
        startKeepAlive(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArchAppState.visible = true;
        // A code of 0 or below means no key has been seen and shows 无. Otherwise the key name is
        // followed by its source in full-width brackets.
        int code = ArchAppState.lastKeyCode;
        statusText.setText("最近按键：" + (code > 0
                ? KeyEvent.keyCodeToString(code) + "（" + ArchAppState.lastKeySource + "）" : "无"));
    }

    @Override
    protected void onPause() {
        ArchAppState.visible = false;
        super.onPause();
    }

    private void startKeepAlive(String action) {
        Intent intent = new Intent(this, ArchKeepAliveService.class).setAction(action);
        // From API 26 a start may need startForegroundService, and after that call the service
        // must call startForeground within a short time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private TextView addText(LinearLayout parent, int sizeSp) {
        TextView text = new TextView(this);
        text.setTextSize(sizeSp);
        text.setTextColor(textColor());
        text.setPadding(dp(this, 4), dp(this, 12), dp(this, 4), dp(this, 4));
        parent.addView(text);
        return text;
    }

    private void addCard(LinearLayout parent, View view) {
        // Each card gets a new drawable, because one GradientDrawable shared by several views
        // would share its state and bounds.
        view.setBackground(createCardBackground(this));
        view.setPadding(dp(this, 14), dp(this, 12), dp(this, 14), dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(this, 8);
        parent.addView(view, lp);
    }

    private Switch addSwitchRow(LinearLayout parent, String label, String key, String def) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextSize(15);
        text.setTextColor(textColor());
        Switch sw = new Switch(this);
        // The tag carries the pref key that onCheckedChanged writes to.
        sw.setTag(key);
        // The checked state is set before the listener is attached, so loading the stored value
        // neither writes it back nor triggers the service reload.
        sw.setChecked("1".equals(prefs.getString(key, def)));
        sw.setOnCheckedChangeListener(this);
        // Both the row and its label toggle the switch, and toggling goes through
        // onCheckedChanged, so a tap anywhere on the card saves the pref.
        row.setOnClickListener(new SwitchClickListener(sw, 0));
        text.setOnClickListener(new SwitchClickListener(sw, 1));
        // Width 0 with weight 1 lets the label take all the space the switch leaves, which pushes
        // the switch to the end.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(sw);
        addCard(parent, row);
        return sw;
    }

    private TextView addDialogRow(LinearLayout parent) {
        TextView row = new TextView(this);
        row.setTextSize(15);
        row.setTextColor(textColor());
        // The activity is the shared click listener for all rows; onClick tells them apart by
        // identity.
        row.setOnClickListener(this);
        addCard(parent, row);
        return row;
    }

    /** Shows each dialog row's current value. */
    private void refreshRows() {
        // StringPicker turns missing or non-numeric values into the default 0, so a bad key code
        // shows as 未设置.
        StringPicker sp = new StringPicker(this);
        pttKeyRow.setText("PTT 键：" + keyName(sp.getInt(0, "extPttKeyCode")));
        releaseKeyRow.setText("松开键：" + keyName(sp.getInt(0, "extPttReleaseKeyCode")));
        // Only the exact string toggle shows 按一下切换; hold, a missing pref or any other value shows
        // 按住发射.
        keyModeRow.setText("按键方式：" + ("toggle".equals(prefs.getString("extPttKeyMode", "hold")) ? "按一下切换" : "按住发射"));
        timeoutRow.setText("发射超时：" + sp.timeoutSeconds() + " 秒");
        boolean[] flags = readModeFlags();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < MODE_KEYS.length; i++) {
            if (flags[i]) shown.add(MODE_NAMES[i]);
        }
        // E.g. with only showBm and showYsf set to "1" this reads 显示模式：BM、YSF; with none set it
        // reads 无.
        displayRow.setText("显示模式：" + (shown.isEmpty() ? "无" : TextUtils.join("、", shown)));
    }

    private static String keyName(int code) {
        // Zero or negative codes show 未设置, and that includes the "0" stored by onDialogNeutral.
        return code > 0 ? KeyEvent.keyCodeToString(code) : "未设置";
    }

    private void savePref(String key, String value) {
        // apply writes to disk later but updates the in-memory values at once, so the refreshRows
        // right after it already sees the new value.
        prefs.edit().putString(key, value).apply();
        refreshRows();
    }

    private boolean[] readModeFlags() {
        boolean[] flags = new boolean[MODE_KEYS.length];
        for (int i = 0; i < MODE_KEYS.length; i++) {
            // A missing pref reads as "0", so every mode starts hidden.
            flags[i] = "1".equals(prefs.getString(MODE_KEYS[i], "0"));
        }
        return flags;
    }

    private void saveModes(boolean[] flags) {
        SharedPreferences.Editor ed = prefs.edit();
        for (int i = 0; i < MODE_KEYS.length; i++) {
            ed.putString(MODE_KEYS[i], flags[i] ? "1" : "0");
        }
        // One apply stores all eight keys together.
        ed.apply();
        refreshRows();
    }

    private boolean isA11yServiceEnabled() {
        // The setting is a colon-separated list of flattened component names, or null when no
        // service is enabled.
        String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName self = new ComponentName(this, ArchPttAccessibilityService.class);
        if (enabled != null) {
            for (String name : enabled.split(":")) {
                // unflattenFromString gives null for a malformed entry, and equals(null) is false,
                // so such entries never match.
                if (self.equals(ComponentName.unflattenFromString(name))) return true;
            }
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        String key = (String) button.getTag();
        // Stored for every switch first, before the per-key follow-up below runs.
        prefs.edit().putString(key, checked ? "1" : "0").apply();
        if ("extPttEnabled".equals(key)) {
            // The service takes or releases its MediaSession on each start.
            startKeepAlive(ArchKeepAliveService.ACTION_RELOAD_PTT);
        } else if ("extPttA11yFallback".equals(key) && checked && !isA11yServiceEnabled()) {
            new AlertDialog.Builder(this).setTitle("开启无障碍服务")
                    .setMessage("无障碍按键 PTT 需要在系统设置中开启 ARCH 的无障碍服务。")
                    .setPositiveButton("去设置", new DialogActionListener(2, this))
                    .setNegativeButton("暂不", new DialogActionListener(3, this))
                    .show();
        } else if ("neonTheme".equals(key)) {
            // The neon switch changes nothing else; invalidating the decor view lets views that
            // check isNeonTheme when drawing pick up the new value.
            getWindow().getDecorView().invalidate();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == pttKeyRow) {
            showKeyDialog("PTT 键", "extPttKeyCode");
        } else if (view == releaseKeyRow) {
            showKeyDialog("松开键", "extPttReleaseKeyCode");
        } else if (view == keyModeRow) {
            new AlertDialog.Builder(this).setTitle("按键方式")
                    .setItems(new String[] { "按住发射", "按一下切换" }, new DialogActionListener(5, this))
                    .show();
        } else if (view == timeoutRow) {
            int current = new StringPicker(this).timeoutSeconds();
            String[] labels = new String[TIMEOUTS.length];
            // Stays -1 when the stored timeout is not one of TIMEOUTS, e.g. 90, and then no item
            // is checked.
            int checked = -1;
            for (int i = 0; i < TIMEOUTS.length; i++) {
                labels[i] = TIMEOUTS[i] + " 秒";
                if (TIMEOUTS[i] == current) checked = i;
            }
            new AlertDialog.Builder(this).setTitle("发射超时")
                    .setSingleChoiceItems(labels, checked, new DialogActionListener(6, this))
                    .show();
        } else if (view == displayRow) {
            // A fresh array is read from prefs each time. The check boxes write into it, so it
            // holds the edits until saveModes stores them, and closing without saving leaves prefs
            // unchanged.
            modeFlags = readModeFlags();
            new AlertDialog.Builder(this).setTitle("显示模式")
                    .setMultiChoiceItems(MODE_NAMES, modeFlags, this)
                    .setOnKeyListener(new DialogKeyListener(this, MODE_KEYS.length, modeFlags, "显示模式"))
                    .setPositiveButton("应用", new DialogActionListener(7, this))
                    .setNegativeButton("关闭", new DialogActionListener(8, this))
                    .show();
        } else if (view == clearButton) {
            new AlertDialog.Builder(this).setTitle("清空最近播放？")
                    .setPositiveButton("清空", new DialogActionListener(0, this))
                    .setNegativeButton("取消", new DialogActionListener(1, this))
                    .show();
        }
    }

    /** A display dialog's check box. */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean checked) {
        // which is the item's index in MODE_NAMES, the same index as in MODE_KEYS, so this sets
        // the flag for that mode.
        modeFlags[which] = checked;
    }

    private void showKeyDialog(String title, String prefKey) {
        // Stored before the dialog shows, because only one key dialog is tracked at a time, and
        // onDialogNeutral resets whichever pref this names.
        keyDialogPref = prefKey;
        int code = new StringPicker(this).getInt(0, prefKey);
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage("请按下要用作" + title + "的按键")
                .setOnKeyListener(new DialogKeyListener(this, code, title, prefKey))
                .setNeutralButton("清除", new DialogActionListener(4, this))
                .setNegativeButton("取消", new DialogActionListener(1, this))
                .show();
    }

    private void showRecentRows() {
        // Rebuilt from scratch each time, so the rows always match history, one card per id in
        // list order.
        recentList.removeAllViews();
        for (String id : history) {
            TextView row = new TextView(this);
            row.setText(id);
            row.setTextSize(14);
            row.setTextColor(textColor());
            // Clickable, so the row keeps the touch stream through to the swipe's ACTION_UP.
            row.setClickable(true);
            row.setOnTouchListener(new SwipeToRemoveListener(this, id));
            addCard(recentList, row);
        }
    }

    // —— called from app.ui ——

    public static int dp(MainActivity a, int v) {
        // Rounds dp times density to pixels; e.g. 16 at density 2.0 gives 32, and 10 at density
        // 1.5 gives 15.
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    public static int withAlpha(MainActivity a, int color, int alpha) {
        // Keeps the low 24 RGB bits and puts alpha in the top byte; e.g. 0xFFB0C4D8 with alpha 48
        // gives 0x30B0C4D8. Alpha should stay within 0 to 255.
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    public static boolean isDarkMode() {
        return darkMode;
    }

    /**
     * Each color helper returns a fixed ARGB value: the first for dark mode, the second for light.
     */
    public static int accentColor() {
        return darkMode ? 0xFF4FC3F7 : 0xFF0277BD;
    }

    public static int trackColor() {
        return darkMode ? 0xFFFFFFFF : 0xFF000000;
    }

    public static int backgroundColor() {
        return darkMode ? 0xFF0E1217 : 0xFFF2F4F7;
    }

    public static int gridColor() {
        return darkMode ? 0xFFB0C4D8 : 0xFF26384A;
    }

    private static int textColor() {
        return darkMode ? 0xFFE6EDF3 : 0xFF1F2933;
    }

    public static boolean isNeonTheme(MainActivity a) {
        return "1".equals(a.prefs.getString("neonTheme", "0"));
    }

    public static boolean isCompact(MainActivity a) {
        // E.g. a screen 760dp tall is not compact, while one 560dp tall is.
        return a.getResources().getConfiguration().screenHeightDp < 600;
    }

    public static GradientDrawable createCardBackground(MainActivity a) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(darkMode ? 0xFF1A2129 : 0xFFFFFFFF);
        card.setCornerRadius(dp(a, 10));
        // At least one pixel wide, even where dp(1) rounds to 0 on densities under 0.5. The border
        // is the grid color at alpha 48 in dark mode and 30 in light.
        card.setStroke(Math.max(1, dp(a, 1)), withAlpha(a, gridColor(), darkMode ? 48 : 30));
        return card;
    }

    public static void showToast(MainActivity a, String text) {
        new ToastHost(a).showToast(text);
    }

    public static void onSwitchRowClick(Switch toggle, View view) {
        // toggle fires onCheckedChanged, which stores the new value.
        toggle.toggle();
    }

    public static void onSwitchLabelClick(Switch toggle, View view) {
        onSwitchRowClick(toggle, view);
    }

    /** Key dialog: any key but BACK is taken; its ACTION_UP saves the code and closes. */
    public static boolean onInputDialogKey(MainActivity a, int code, String tag, String target,
            DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false lets the dialog handle BACK itself and close without saving.
        if (keyCode == KeyEvent.KEYCODE_BACK) return false;
        // The DOWN is consumed without saving, so each press is stored once, on release. The
        // stored value is the pressed keyCode, e.g. "24" for volume up.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            a.savePref(target, String.valueOf(keyCode));
            dialog.dismiss();
        }
        return true;
    }

    /** Display dialog: BACK saves the flags and closes; other keys go to the dialog. */
    public static boolean onChoiceDialogKey(MainActivity a, int code, boolean[] flags, String tag,
            DialogInterface dialog, int keyCode, KeyEvent event) {
        // Other keys return false, so the dialog can still move focus and tick items with them.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        // The BACK DOWN is also consumed, so the dialog does not close before the UP has saved the
        // flags.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            a.saveModes(flags);
            dialog.dismiss();
        }
        return true;
    }

    public static void onDialogConfirm(MainActivity a, DialogInterface dialog, int which) {
        // Empties the shown list and, through refreshRecent, stores the empty list too.
        a.history.clear();
        refreshRecent(a);
    }

    public static void onDialogCancel(MainActivity a, DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public static void onDialogPositive(MainActivity a, DialogInterface dialog, int which) {
        // Opens the system accessibility settings; the switch and its pref stay on.
        a.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    /** 暂不: the switch goes back off, and its change writes the pref. */
    public static void onDialogNegative(MainActivity a, DialogInterface dialog, int which) {
        a.a11ySwitch.setChecked(false);
    }

    public static void onDialogNeutral(MainActivity a, DialogInterface dialog, int which) {
        // "0" reads back as unset in both StringPicker.getInt and keyName.
        a.savePref(a.keyDialogPref, "0");
    }

    public static void onDialogItem(MainActivity a, DialogInterface dialog, int which) {
        // Item 0 is 按住发射 and is stored as hold; any other index stores toggle.
        a.savePref("extPttKeyMode", which == 0 ? "hold" : "toggle");
    }

    public static void onDialogChoice(MainActivity a, DialogInterface dialog, int which) {
        // which indexes TIMEOUTS in label order; e.g. the third item stores "120".
        a.savePref("extPttTimeout", String.valueOf(TIMEOUTS[which]));
        // Tapping a single-choice item does not close the dialog by itself, hence the dismiss.
        dialog.dismiss();
    }

    public static void onDialogApply(MainActivity a, DialogInterface dialog, int which) {
        // Saves the edits held in modeFlags; a positive button closes the dialog on its own.
        a.saveModes(a.modeFlags);
    }

    public static void onDialogClose(MainActivity a, DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static List<String> recentHistory(MainActivity a) {
        // Returns the live list, so callers see, and can change, the same list the rows are built
        // from.
        return a.history;
    }

    public static void onTaskQueueReady(TaskQueue q) {
        // Queues the load of the saved ids; the result comes back on the main thread.
        q.add(new HistoryTask(0, q.activity, null));
    }

    public static void onItemsLoaded(MainActivity a, List items) {
        a.history.clear();
        // Replaces the whole list with the loaded ids, in stored order.
        a.history.addAll(items);
        a.showRecentRows();
    }

    public static void refreshRecent(MainActivity a) {
        // The rows update at once, and the save then runs on the queue with a copy, so the
        // background thread never reads history while the main thread changes it.
        a.showRecentRows();
        a.taskQueue.add(new HistoryTask(1, a, new ArrayList<>(a.history)));
    }

    public static void onItemsUpdated(MainActivity a, List items) {
        // E.g. three saved ids make the title 最近播放（3）.
        a.recentTitle.setText("最近播放（" + items.size() + "）");
    }

    /** Kind 0 loads the history, any other kind saves ids; both run on the TaskQueue. */
    static final class HistoryTask implements Runnable {
        final int kind;
        final MainActivity activity;
        final List<String> ids;

        HistoryTask(int kind, MainActivity activity, List<String> ids) {
            this.kind = kind;
            this.activity = activity;
            this.ids = ids;
        }

        @Override
        public void run() {
            switch (kind) {
                case 0: {
                    List<String> loaded = new ArrayList<>();
                    // Splits the stored text on newlines, trims each id and drops blank ones, so
                    // an empty pref gives an empty list.
                    for (String id : activity.prefs.getString("recentPlays", "").split("\n")) {
                        if (!id.trim().isEmpty()) loaded.add(id.trim());
                    }
                    // Handed back to the main thread, since views may only be touched there.
                    activity.runOnUiThread(new ListActionRunnable(activity, loaded, 0));
                    break;
                }
                default:
                    // commit writes synchronously, which blocks only this queue thread; the queue
                    // starts no other task until this one ends.
                    activity.prefs.edit().putString("recentPlays", TextUtils.join("\n", ids)).commit();
                    // Passes the saved ids back on the main thread.
                    activity.runOnUiThread(new ListActionRunnable(activity, ids, 1));
                    break;
            }
        }
    }
}
