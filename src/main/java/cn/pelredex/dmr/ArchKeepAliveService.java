/*
 * Keeps the app alive as a started foreground service with an ongoing notification, listens for
 * PTT broadcasts through a dynamically registered receiver, and holds a MediaSession for
 * media-button PTT when the "extPttEnabled" preference is "1". onCreate registers the receiver,
 * creates the notification channel on Android O and later, then syncs the session. Each
 * onStartCommand can re-register the receiver, re-runs syncMediaSession, and tries startForeground
 * through several fallbacks. syncMediaSession also runs one-time preference migrations, each
 * guarded by its own boolean flag. onDestroy undoes the receiver and the session, sending a PTT
 * key-up first if hardware transmit is active.
 */
package cn.pelredex.dmr;

import compat.ApiHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;

import service.ForegroundCompat;

import media.MediaButtonCallback;

import util.StringPicker;

/**
 * 前台保活服务：启动时挂一个常驻通知，保持前台服务优先级；
 * 同时动态注册 PTT 广播接收器，并按设置持有 MediaSession 接收外部 PTT 按键。
 */
public class ArchKeepAliveService extends Service {
    private static final String CHANNEL = "arch-connection";
    /**
     * Notification id used by the plain startForeground fallbacks.
     */
    private static final int ID = 1001;
    /** 收到此动作时重新注册 PTT 广播接收器。 */
    public static final String ACTION_RELOAD_PTT = "cn.pelredex.dmr.action.RELOAD_PTT";

    private MediaSession mediaSession;
    private ArchPttBroadcastReceiver pttBroadcastReceiver;

    /** 供外部调用本服务的 sendPtt。 */
    public static void requestPtt(ArchKeepAliveService service, String action) {
        service.sendPtt(action);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerPttBroadcastReceiver();
        // Notification channels exist only from API 26, so older devices skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = ApiHelper.newNotificationChannel();
            ApiHelper.applyChannelSettings(ch);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(ch);
        }
        syncMediaSession();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a START_STICKY service with a null intent, so the null check keeps a
        // restart from re-registering the receiver.
        if (intent != null && ACTION_RELOAD_PTT.equals(intent.getAction())) {
            registerPttBroadcastReceiver();
        }
        // Running the sync on every start lets a changed extPttEnabled value take effect without
        // recreating the service.
        syncMediaSession();
        Notification n = build();
        // 按 API 逐级降级：先带类型 startForeground，失败退仅麦克风类型，再失败退无类型 startForeground。
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On R and later the type value is 131, and on Q it is 3; both go to
                // ForegroundCompat unchanged.
                int t = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 131 : 3;
                ForegroundCompat.startForegroundWithType(this, n, t);
            } else {
                startForeground(ID, n);
            }
        } catch (Throwable e) {
            android.util.Log.w("ARCH", "带类型 startForeground 失败，尝试仅麦克风类型: " + e);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ForegroundCompat.startForegroundMicrophone(this, n);
                } else {
                    startForeground(ID, n);
                }
            } catch (Throwable e2) {
                android.util.Log.w("ARCH", "仅麦克风 startForeground 失败，降级: " + e2);
                try {
                    startForeground(ID, n);
                } catch (Throwable e3) {
                    android.util.Log.w("ARCH", "startForeground 失败: " + e3);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering and releasing sit in separate try blocks, so a failed unregister still
        // lets release run.
        try {
            ArchPttBroadcastReceiver r = pttBroadcastReceiver;
            if (r != null) {
                unregisterReceiver(r);
            }
        } catch (Throwable ignored) {
        }
        try {
            ArchPttBroadcastReceiver r = pttBroadcastReceiver;
            if (r != null) {
                r.release();
            }
        } catch (Throwable ignored) {
        }
        pttBroadcastReceiver = null;
        if (mediaSession != null) {
            try {
                // A transmission that a media button keyed is released with the session.
                if (ArchAppState.hwTx) {
                    ArchAppState.hwTx = false;
                    sendPtt(ArchPttBroadcastReceiver.PTT_UP);
                }
                mediaSession.setActive(false);
                mediaSession.release();
            } catch (Throwable ignored) {
            }
            mediaSession = null;
        }
        super.onDestroy();
    }

    /**
     * 先对 SharedPreferences 做一次性默认值迁移；再依据 extPttEnabled=="1"
     * 决定是否持有 MediaSession 接收媒体按键触发 PTT，关闭时释放。
     */
    private void syncMediaSession() {
        // The migration blocks run in a fixed order, and later blocks overwrite earlier ones. On a
        // fresh install showYsf goes to "0", then "1", then stays "1". showNetwork goes to "1"
        // under the public defaults and ends at "0".
        SharedPreferences p = getSharedPreferences("arch", MODE_PRIVATE);
        // 老版本默认 talkgroups 整串命中 → 覆盖为新默认。仅精确命中老串才升级。
        String oldDefaultTgs = "91:Worldwide,460:China,46001:National,46045:Heilongjiang";
        // An absent key reads as "" and never matches, so only the exact old default string is
        // replaced.
        if (oldDefaultTgs.equals(p.getString("bmTalkgroups", ""))) {
            p.edit().putString("bmTalkgroups", "460451:哈市组,46001:中国组,46002:二区组,46020:广州组")
             .putString("bmStaticTgs", "460451,46001,46002,46020")
             .putString("bmTg", "460451").apply();
        }
        // aprsComment 为空或仍是旧英文默认值时改为中文默认值，其余不动。
        String curCmt = p.getString("aprsComment", "");
        if (curCmt == null || curCmt.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(curCmt)) {
            p.edit().putString("aprsComment", "ARCH业余无线电融合中枢").apply();
        }
        // DStar 模块未设则补 "A"。
        if (!p.contains("dstarModule")) {
            p.edit().putString("dstarModule", "A").apply();
        }
        // —— 统一身份迁移：统一键为空时从各模式键回填，不覆盖已有值 ——
        if (!p.getBoolean("unifiedIdentity_v1", false)) {
            String cs = p.getString("callsign", "");
            if (cs == null || cs.trim().isEmpty()) {
                String v = StringPicker.firstNonEmpty(
                        p.getString("dstarCallsign", ""), p.getString("ysfCallsign", ""),
                        p.getString("bmCallsign", ""));
                if (!v.isEmpty()) { p.edit().putString("callsign", v).apply(); }
            }
            String rid = p.getString("dmrid", "");
            // A dmrid of "0" counts as unset, like an empty one.
            if (rid == null || rid.trim().isEmpty() || "0".equals(rid.trim())) {
                String v = StringPicker.firstNonEmpty(p.getString("bmId", ""), p.getString("dstarId", ""));
                if (!v.isEmpty()) { p.edit().putString("dmrid", v).apply(); }
            }
            String es = p.getString("essid", "");
            if (es == null || es.trim().isEmpty()) {
                String v = StringPicker.firstNonEmpty(p.getString("bmEssid", ""));
                if (!v.isEmpty()) { p.edit().putString("essid", v).apply(); }
            }
            p.edit().putBoolean("unifiedIdentity_v1", true).apply();
        }
        // —— DStar/YSF/BM 身份改为各自独立：各模式键为空时用统一键填入 ——
        if (!p.getBoolean("independentIdentity_v2", false)) {
            String cs = p.getString("callsign", "").trim();
            String rid = p.getString("dmrid", "").trim();
            String es  = p.getString("essid", "").trim();
            SharedPreferences.Editor ed = p.edit();
            if (p.getString("dstarCallsign", "").trim().isEmpty()) { ed.putString("dstarCallsign", cs); }
            if (p.getString("ysfCallsign", "").trim().isEmpty())   { ed.putString("ysfCallsign", cs); }
            if (p.getString("bmCallsign", "").trim().isEmpty())    { ed.putString("bmCallsign", cs); }
            if (p.getString("bmId", "").trim().isEmpty() || "0".equals(p.getString("bmId", "").trim()))
                { ed.putString("bmId", rid); }
            if (p.getString("bmEssid", "").trim().isEmpty())       { ed.putString("bmEssid", es.isEmpty() ? "1" : es); }
            ed.putBoolean("independentIdentity_v2", true).apply();
        }
        // —— 一次性把 showDstar/showYsf/modeYsf 置关 + 标志 ——
        if (!p.getBoolean("showModes250_v1", false)) {
            p.edit().putString("showDstar", "0").putString("showYsf", "0").putString("modeYsf", "0")
             .putBoolean("showModes250_v1", true).apply();
        }
        // —— 默认 NXDN 服务器改为 46002 ——
        // 仅当为空/46001/46045 时改 46002；其他值不动。
        if (!p.getBoolean("nxdnDefault46002_v1", false)) {
            String ns = p.getString("nxdnServer", "").trim();
            SharedPreferences.Editor ed = p.edit();
            // The match ignores case, so "nxdn-46045" is also replaced. Any other server name is
            // kept.
            if (ns.isEmpty() || "NXDN-46001".equalsIgnoreCase(ns) || "NXDN-46045".equalsIgnoreCase(ns)) {
                ed.putString("nxdnServer", "NXDN-46002");
            }
            ed.putBoolean("nxdnDefault46002_v1", true).apply();
        }
        // —— 一次性打开数字(DMR)与 YSF 的显示 + 自动登录 ——
        if (!p.getBoolean("autoConnectModes_v1", false)) {
            p.edit()
             .putString("showDigital", "1").putString("dmrAuto", "1").putString("autoDigital", "1")
             .putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1")
             .putBoolean("autoConnectModes_v1", true).apply();
        }
        // —— 公共版默认项：数字、模拟关；BM/P25/YSF/DStar/NXDN/网络 开 ——
        // 一次性铺设 + 标志，此后用户改动不再被覆盖。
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
        // YSF 显示开启(showYsf=1)时打开自动登录与模式；显示关闭则不强开。
        if (!p.getBoolean("ysfAutoLogin_v2", false)) {
            // The "1" default only applies when showYsf is absent. The earlier blocks normally
            // write it first, so the stored value decides.
            boolean ysfShown = "1".equals(p.getString("showYsf", "1"));
            SharedPreferences.Editor ed = p.edit();
            if (ysfShown) { ed.putString("autoYsf", "1").putString("modeYsf", "1"); }
            ed.putBoolean("ysfAutoLogin_v2", true).apply();
        }
        // —— 一次性关闭网络/音频接口模式：showNetwork/modeNetwork/autoNetwork="0" + 标志 ——
        if (!p.getBoolean("netDefaultOff_v1", false)) {
            p.edit().putString("showNetwork", "0").putString("modeNetwork", "0").putString("autoNetwork", "0")
             .putBoolean("netDefaultOff_v1", true).apply();
        }
        // Only the exact string "1" enables external PTT; any other value releases a held session.
        boolean want = "1".equals(p.getString("extPttEnabled", "0"));
        if (!want) {
            if (mediaSession != null) {
                try { mediaSession.setActive(false); mediaSession.release(); } catch (Throwable ignored) {}
                mediaSession = null;
            }
            return;
        }
        // An existing session is kept, so repeated syncs never create a second one.
        if (mediaSession != null) return;
        mediaSession = new MediaSession(this, "ARCH-PTT");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaButtonCallback(1, this));
        // If activation fails, the session is still held and is released later by the disable path
        // or by onDestroy.
        try { mediaSession.setActive(true); } catch (Throwable ignored) {}
    }

    /**
     * On O and later the builder comes from ApiHelper; older devices use the plain constructor.
     */
    private Notification build() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = ApiHelper.newNotificationBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle("ARCH 正在后台运行")
         .setContentText("连接与 PTT 保持中")
         .setSmallIcon(R.drawable.ic_launcher)
         .setOngoing(true);
        return b.build();
    }

    /**
     * 以本应用包名定向发送 PTT 广播。
     */
    private void sendPtt(String action) {
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /**
     * 动态注册 PTT 广播接收器，动作列表由 ArchPttBroadcast.buildFilter 提供。
     */
    private void registerPttBroadcastReceiver() {
        // The old receiver is unregistered and released before a new one replaces it. A failed
        // unregister is swallowed, so release still runs.
        try {
            // 重注册前先注销并释放旧接收器。
            ArchPttBroadcastReceiver old = pttBroadcastReceiver;
            if (old != null) {
                try { unregisterReceiver(old); } catch (Throwable ignored) {}
                old.release();
                pttBroadcastReceiver = null;
            }
        } catch (Throwable ignored) {}
        try {
            pttBroadcastReceiver = new ArchPttBroadcastReceiver(this);
            android.content.IntentFilter f = ArchPttBroadcast.buildFilter(this);
            // From TIRAMISU the registration goes through ApiHelper; older versions call
            // registerReceiver directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ApiHelper.registerReceiver(this, pttBroadcastReceiver, f);
            } else {
                registerReceiver(pttBroadcastReceiver, f);
            }
            android.util.Log.i("ARCH", "PTT broadcast receiver ready: " + f.countActions() + " actions");
        } catch (Throwable t) {
            // If registration fails, the field may still hold the new receiver, and onDestroy's
            // guarded unregister and release cover it.
            android.util.Log.w("ARCH", "PTT broadcast receiver failed: " + t);
        }
    }

}
