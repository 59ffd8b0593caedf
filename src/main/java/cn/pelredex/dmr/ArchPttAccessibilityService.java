package cn.pelredex.dmr;

import runnables.ViewRunnable;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import util.StringPicker;

public class ArchPttAccessibilityService extends AccessibilityService {
    private final Handler h = new Handler(Looper.getMainLooper());
    private final Runnable autoStop = new ViewRunnable(3, this);

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}

    /**
     * Returning true consumes the key; false passes it on. Each migration below is gated by its
     * own flag and runs once. Because apply() updates the in-memory values at once, a later block
     * reads what an earlier block wrote.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        try {
            SharedPreferences p = getSharedPreferences("arch", MODE_PRIVATE);
            String oldDefaultTgs = "91:Worldwide,460:China,46001:National,46045:Heilongjiang";
            // Only the exact old default list is replaced, so a list the user edited is kept.
            if (oldDefaultTgs.equals(p.getString("bmTalkgroups", ""))) {
                p.edit().putString("bmTalkgroups", "460451:\u54c8\u5e02\u7ec4,46001:\u4e2d\u56fd\u7ec4,46002:\u4e8c\u533a\u7ec4,46020:\u5e7f\u5dde\u7ec4")
                        .putString("bmStaticTgs", "460451,46001,46002,46020")
                        .putString("bmTg", "460451")
                        .apply();
            }
            String aprsComment = p.getString("aprsComment", "");
            if (aprsComment == null || aprsComment.isEmpty()
                    || "ARCH Amateur Radio Convergence Hub".equals(aprsComment)) {
                p.edit().putString("aprsComment", "ARCH\u4e1a\u4f59\u65e0\u7ebf\u7535\u878d\u5408\u4e2d\u67a2").apply();
            }
            if (!p.contains("dstarModule")) {
                p.edit().putString("dstarModule", "A").apply();
            }
            // A dmrid of "0" counts as unset. The flag is set even when nothing was copied, so
            // this never retries.
            if (!p.getBoolean("unifiedIdentity_v1", false)) {
                String callsign = p.getString("callsign", "");
                if (callsign == null || callsign.trim().isEmpty()) {
                    String cs = StringPicker.firstNonEmpty(p.getString("dstarCallsign", ""), p.getString("ysfCallsign", ""), p.getString("bmCallsign", ""));
                    if (!cs.isEmpty()) {
                        p.edit().putString("callsign", cs).apply();
                    }
                }
                String dmrId = p.getString("dmrid", "");
                if (dmrId == null || dmrId.trim().isEmpty() || "0".equals(dmrId.trim())) {
                    String id = StringPicker.firstNonEmpty(p.getString("bmId", ""), p.getString("dstarId", ""));
                    if (!id.isEmpty()) p.edit().putString("dmrid", id).apply();
                }
                String essid = p.getString("essid", "");
                if (essid == null || essid.trim().isEmpty()) {
                    String es = StringPicker.firstNonEmpty(p.getString("bmEssid", ""));
                    if (!es.isEmpty()) p.edit().putString("essid", es).apply();
                }
                p.edit().putBoolean("unifiedIdentity_v1", true).apply();
            }
            // This must follow unifiedIdentity_v1. It copies the shared callsign, dmrid and essid
            // back into empty per-mode keys. A bmId of "0" counts as empty, and bmEssid falls back
            // to "1".
            if (!p.getBoolean("independentIdentity_v2", false)) {
                String callsign = p.getString("callsign", "").trim();
                String id = p.getString("dmrid", "").trim();
                String essid = p.getString("essid", "").trim();
                SharedPreferences.Editor ed = p.edit();
                if (p.getString("dstarCallsign", "").trim().isEmpty()) ed.putString("dstarCallsign", callsign);
                if (p.getString("ysfCallsign", "").trim().isEmpty()) ed.putString("ysfCallsign", callsign);
                if (p.getString("bmCallsign", "").trim().isEmpty()) ed.putString("bmCallsign", callsign);
                if (p.getString("bmId", "").trim().isEmpty() || "0".equals(p.getString("bmId", "").trim())) ed.putString("bmId", id);
                if (p.getString("bmEssid", "").trim().isEmpty()) ed.putString("bmEssid", essid.isEmpty() ? "1" : essid);
                ed.putBoolean("independentIdentity_v2", true).apply();
            }
            if (!p.getBoolean("showModes250_v1", false)) {
                p.edit().putString("showDstar", "0")
                        .putString("showYsf", "0").putString("modeYsf", "0")
                        .putBoolean("showModes250_v1", true).apply();
            }
            if (!p.getBoolean("nxdnDefault46002_v1", false)) {
                String oldNxdn = p.getString("nxdnServer", "").trim();
                SharedPreferences.Editor ed = p.edit();
                // Only an empty value or these two old servers are replaced, ignoring case. Any
                // other choice is kept.
                if (oldNxdn.isEmpty() || "NXDN-46001".equalsIgnoreCase(oldNxdn) || "NXDN-46045".equalsIgnoreCase(oldNxdn)) {
                    ed.putString("nxdnServer", "NXDN-46002");
                }
                ed.putBoolean("nxdnDefault46002_v1", true).apply();
            }
            // On a fresh install these blocks all run in this order, so the last writer wins. This
            // block turns showYsf back on after the block above set it off. Then
            // publicEditionDefaults turns showDigital off again, and netDefaultOff turns the
            // network mode off after that.
            if (!p.getBoolean("autoConnectModes_v1", false)) {
                p.edit().putString("showDigital", "1").putString("dmrAuto", "1").putString("autoDigital", "1")
                        .putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1")
                        .putBoolean("autoConnectModes_v1", true).apply();
            }
            if (!p.getBoolean("publicEditionDefaults_v1", false)) {
                p.edit()
                        .putString("showDigital", "0").putString("modeDigital", "0").putString("autoDigital", "0")
                        .putString("showAnalog", "0").putString("modeAnalog", "0").putString("autoAnalog", "0")
                        .putString("showBm", "1").putString("autoBm", "1")
                        .putString("showP25", "1").putString("modeP25", "1").putString("autoP25", "1")
                        .putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1")
                        .putString("showDstar", "1").putString("autoDstar", "1")
                        .putString("showNxdn", "1").putString("modeNxdn", "1").putString("autoNxdn", "1")
                        .putString("showNetwork", "1").putString("modeNetwork", "1").putString("autoNetwork", "1")
                        .putBoolean("publicEditionDefaults_v1", true).apply();
            }
            // This reads showYsf after publicEditionDefaults_v1 has set it. A missing value counts
            // as shown.
            if (!p.getBoolean("ysfAutoLogin_v2", false)) {
                boolean ysfShown = "1".equals(p.getString("showYsf", "1"));
                SharedPreferences.Editor ed = p.edit();
                if (ysfShown) {
                    ed.putString("autoYsf", "1").putString("modeYsf", "1");
                }
                ed.putBoolean("ysfAutoLogin_v2", true).apply();
            }
            if (!p.getBoolean("netDefaultOff_v1", false)) {
                p.edit()
                        .putString("showNetwork", "0")
                        .putString("modeNetwork", "0")
                        .putString("autoNetwork", "0")
                        .putBoolean("netDefaultOff_v1", true)
                        .apply();
            }
            // Key handling is opt-in. Unless extPttA11yFallback is "1", every key returns false
            // and goes on to other apps, but only after the settings migrations above have run.
            if (!"1".equals(p.getString("extPttA11yFallback", "0"))) return false;
        } catch (Throwable ignored) {
            // a failing settings migration still lets the key be handled
        }
        try {
            int key = event.getKeyCode();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            boolean up = event.getAction() == KeyEvent.ACTION_UP;
            // Auto-repeat downs are passed through, so holding the key neither re-toggles nor
            // restarts the timer.
            if (down && event.getRepeatCount() > 0) return false;
            if (!down && !up) return false;
            StringPicker sp = new StringPicker(this);
            // The key is recorded before the filters, so it shows up even when not handled.
            ArchAppState.lastKeyCode = key;
            ArchAppState.lastKeyAction = event.getAction();
            ArchAppState.lastKeySource = "a11y";
            ArchAppState.lastKeyAt = System.currentTimeMillis();
            if (!isNoisyKey(key)) sp.logKey(key, "a11y", event.getAction());
            if (!sp.shouldHandle()) return false;
            // Media keys are never consumed, even if one is configured as the PTT key.
            if (isMediaKey(key)) return false;
            // With extPttBackground off, keys are handled only while the app is visible.
            if (!"1".equals(sp.prefs.getString("extPttBackground", "1")) && !ArchAppState.visible) {
                if (down) sp.logKey(key, "a11y-bgskip", event.getAction());
                return false;
            }
            int ptt = sp.getInt(0, "extPttKeyCode");
            // A value of 0 or less means no PTT key is configured.
            if (ptt <= 0) return false;
            int releaseKey = sp.getInt(0, "extPttReleaseKeyCode");
            boolean toggle = "toggle".equals(sp.prefs.getString("extPttKeyMode", "hold"));
            if (key == ptt) {
                // In toggle mode only the down event acts, and up is consumed too.
                if (toggle) {
                    if (down) {
                        if (ArchAppState.hwTx) stopTx("toggle");
                        else startTx(sp);
                    }
                    return true;
                }
                // With a separate release key set, the PTT key-up is consumed but transmission
                // continues until that key is pressed.
                if (down) startTx(sp);
                else if (up && releaseKey <= 0) stopTx("key-up");
                return true;
            }
            if (releaseKey > 0 && key == releaseKey && (down || up)) {
                stopTx("release-key");
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private boolean isMediaKey(int key) {
        return key == KeyEvent.KEYCODE_HEADSETHOOK
                || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_PLAY
                || key == KeyEvent.KEYCODE_MEDIA_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_NEXT
                || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || key == KeyEvent.KEYCODE_MEDIA_STOP;
    }

    private boolean isNoisyKey(int key) {
        return key == KeyEvent.KEYCODE_VOLUME_UP
                || key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_VOLUME_MUTE
                || key == KeyEvent.KEYCODE_POWER
                || key == KeyEvent.KEYCODE_BRIGHTNESS_UP
                || key == KeyEvent.KEYCODE_BRIGHTNESS_DOWN;
    }

    private void startTx(StringPicker sp) {
        // A second start while already transmitting is ignored.
        if (ArchAppState.hwTx) return;
        ArchAppState.hwTx = true;
        send("cn.pelredex.dmr.OVERLAY_PTT_DOWN");
        try {
            int timeout = sp.timeoutSeconds();
            h.removeCallbacks(autoStop);
            // The timer is at least 10 s. A timeout of 5 gives 10000 ms and 60 gives 60000 ms. The
            // earlier removeCallbacks keeps a single pending timer.
            h.postDelayed(autoStop, Math.max(10, timeout) * 1000L);
        } catch (Throwable ignored) {}
    }

    private void stopTx(String source) {
        if (!ArchAppState.hwTx) return;
        ArchAppState.hwTx = false;
        try { h.removeCallbacks(autoStop); } catch (Throwable ignored) {}
        send("cn.pelredex.dmr.OVERLAY_PTT_UP");
    }

    public static void stopTimedTx(ArchPttAccessibilityService service) { service.stopTx("TOT"); }

    private void send(String action) {
        // setPackage limits delivery to this app.
        try { sendBroadcast(new Intent(action).setPackage(getPackageName())); } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        // A hardware transmission still keyed is released, and any pending timer is dropped so
        // it cannot fire after the service is gone.
        stopTx("destroy");
        try { h.removeCallbacks(autoStop); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
