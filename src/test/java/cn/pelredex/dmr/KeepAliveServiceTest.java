/*
 * Robolectric tests that start ArchKeepAliveService and check four things: its foreground
 * notification, the one-time migrations it runs on the "arch" preference store, how PTT broadcasts
 * and reload or destroy commands become overlay press and release broadcasts, and how its media
 * session turns headset-hook presses into transmit toggles. The helpers count broadcasts addressed
 * to this app's own package, read the private mediaSession field by reflection, and idle the main
 * looper so queued receivers run before each assertion. The tests rely on every test starting from
 * an empty preference store. The static ArchAppState.hwTx is cleared by hand before each test.
 */
package cn.pelredex.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    /**
     * Overlay actions the service is expected to emit; PttAccessibilityServiceTest imports these
     * and sent() so both suites count the same broadcasts.
     */
    static final String DOWN = "cn.pelredex.dmr.OVERLAY_PTT_DOWN";
    static final String UP = "cn.pelredex.dmr.OVERLAY_PTT_UP";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this is the store the service reads and migrates, so tests seed and
     * inspect it directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("arch", 0);

    @Before
    public void reset() {
        // A static field can still hold a transmit state left by an earlier test, which would
        // change whether a press sends DOWN or UP.
        ArchAppState.hwTx = false;
    }

    /** How many times action went to this app's own package. */
    static int sent(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // Counts every recorded broadcast since the test began, so assertions compare running
        // totals, not deltas.
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // The package check counts only targeted intents; the test's own broadcast() sends
            // carry no package and so are never counted, and an overlay event sent without
            // setPackage would fail the assertions.
            if (action.equals(i.getAction()) && app.getPackageName().equals(i.getPackage())) n++;
        }
        return n;
    }

    static MediaSession session(ArchKeepAliveService service) throws Exception {
        // Reflection on the private field; the result is null whenever the service holds no
        // session, which the media-session test asserts.
        Field f = ArchKeepAliveService.class.getDeclaredField("mediaSession");
        f.setAccessible(true);
        return (MediaSession) f.get(service);
    }

    private ServiceController<ArchKeepAliveService> start() {
        // create() then startCommand(flags 0, startId 1) mirrors a first system start; the
        // controller is returned so tests can send further commands to the same instance.
        return Robolectric.buildService(ArchKeepAliveService.class).create().startCommand(0, 1);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so without idling the counts would be read before the
        // service reacted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the system does when a media button reaches the session. */
    private void mediaButton(MediaSession session, int action, int repeat) throws Exception {
        // Calls the framework's own media-button dispatch path through reflection, so the session
        // callback runs as it would for a real key.
        Method m = MediaSession.class.getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo.class, Intent.class);
        m.setAccessible(true);
        // Arguments are downTime 0, eventTime 0, action, key code and repeat count; a repeat above
        // 0 models an auto-repeated hold.
        KeyEvent key = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_HEADSETHOOK, repeat);
        // The sender is described as package "android" with pid 1 and uid 1000.
        m.invoke(session, new MediaSessionManager.RemoteUserInfo("android", 1, 1000),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPostsQuietOngoingNotificationInForeground() {
        ArchKeepAliveService s = start().get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        // The test expects this exact title, channel "arch-connection", an ongoing flag and id
        // 1001, all on a low-importance channel with no sound or vibration.
        assertEquals("ARCH 正在后台运行", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("arch-connection", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1001, shadowOf(s).getLastForegroundNotificationId());
        assertFalse(shadowOf(s).isForegroundStopped());
        NotificationChannel ch = app.getSystemService(NotificationManager.class).getNotificationChannel("arch-connection");
        assertEquals(NotificationManager.IMPORTANCE_LOW, ch.getImportance());
        assertNull(ch.getSound());
        assertFalse(ch.shouldVibrate());
    }

    @Test
    public void migrationsOnEmptyStoreRunOnce() {
        start();
        // On an empty store the first start writes every default shown here.
        assertEquals("1", prefs.getString("showYsf", null));
        assertEquals("1", prefs.getString("autoYsf", null));
        assertEquals("0", prefs.getString("showDigital", null));
        assertEquals("1", prefs.getString("showDstar", null));
        assertEquals("0", prefs.getString("showNetwork", null));
        assertEquals("NXDN-46002", prefs.getString("nxdnServer", null));
        assertEquals("A", prefs.getString("dstarModule", null));
        assertEquals("1", prefs.getString("bmEssid", null));
        assertEquals("ARCH业余无线电融合中枢", prefs.getString("aprsComment", null));
        // The flags keep a user's later change.
        prefs.edit().putString("showNetwork", "1").commit();
        start();
        assertEquals("1", prefs.getString("showNetwork", null));
    }

    @Test
    public void migrationsKeepUserValuesAndFillIdentity() {
        // Seeds padded and blank values: the padded ysfCallsign must come back trimmed in both
        // callsign and the blank dstarCallsign, dmrid "0" must take bmId, the old NXDN server must
        // be replaced, and a custom talkgroup list and module must survive.
        prefs.edit().putString("bmTalkgroups", "9:Local").putString("nxdnServer", " nxdn-46045 ")
                .putString("dstarCallsign", " ").putString("ysfCallsign", " BG2ABC ")
                .putString("dmrid", "0").putString("bmId", "4600001").putString("dstarModule", "B").commit();
        start();
        assertEquals("9:Local", prefs.getString("bmTalkgroups", null));
        assertEquals("NXDN-46002", prefs.getString("nxdnServer", null));
        assertEquals("BG2ABC", prefs.getString("callsign", null));
        assertEquals("BG2ABC", prefs.getString("dstarCallsign", null));
        assertEquals("4600001", prefs.getString("dmrid", null));
        assertEquals("B", prefs.getString("dstarModule", null));
    }

    @Test
    public void oldDefaultTalkgroupsAreReplaced() {
        // Only this exact old default list triggers the replacement; the previous test shows a
        // custom list is kept.
        prefs.edit().putString("bmTalkgroups", "91:Worldwide,460:China,46001:National,46045:Heilongjiang").commit();
        start();
        assertEquals("460451", prefs.getString("bmTg", null));
        assertEquals("460451,46001,46002,46020", prefs.getString("bmStaticTgs", null));
    }

    @Test
    public void pttBroadcastsSendOneOverlayPressAndRelease() {
        start();
        broadcast("cn.pelredex.dmr.action.PTT_DOWN");
        // Two different down actions describe the same press, and together they must yield just
        // one overlay DOWN.
        broadcast("android.intent.action.PTT.down");
        assertEquals(1, sent(DOWN));
        broadcast("cn.pelredex.dmr.action.PTT_UP");
        broadcast("android.intent.action.PTT.up");
        assertEquals(1, sent(UP));
        // After the release a new press sends again, so the count reaches 2.
        broadcast("android.intent.action.PTT.down");
        assertEquals(2, sent(DOWN));
    }

    @Test
    public void heldPressIsReleasedByReloadAndDestroy() {
        ServiceController<ArchKeepAliveService> c = start();
        broadcast("cn.pelredex.dmr.action.PTT_DOWN");
        // A reload command while a press is held must send UP first so the overlay is not left
        // transmitting.
        c.withIntent(new Intent(ArchKeepAliveService.ACTION_RELOAD_PTT)).startCommand(0, 2);
        assertEquals(1, sent(UP));
        broadcast("cn.pelredex.dmr.action.PTT_DOWN");
        assertEquals(2, sent(DOWN));
        // Destroy must also release the held press and stop listening: the later PTT_DOWN sends
        // nothing, leaving DOWN at 2.
        c.destroy();
        assertEquals(2, sent(UP));
        broadcast("cn.pelredex.dmr.action.PTT_DOWN");
        assertEquals(2, sent(DOWN));
    }

    @Test
    public void mediaSessionFollowsExternalPttAndTogglesTransmit() throws Exception {
        ServiceController<ArchKeepAliveService> c = start();
        // No session exists until extPttEnabled is "1"; each startCommand re-reads the preference
        // and creates or drops the session.
        assertNull(session(c.get()));
        prefs.edit().putString("extPttEnabled", "1").commit();
        c.startCommand(0, 2);
        MediaSession session = session(c.get());
        assertTrue(session.isActive());
        mediaButton(session, KeyEvent.ACTION_DOWN, 0);
        // The repeat (count 1) and the key-up are ignored, so the first press leaves exactly one
        // DOWN and no UP.
        mediaButton(session, KeyEvent.ACTION_DOWN, 1);
        mediaButton(session, KeyEvent.ACTION_UP, 0);
        assertEquals(1, sent(DOWN));
        assertEquals(0, sent(UP));
        // Each fresh headset-hook press toggles: the second press sends UP and the third sends
        // DOWN again.
        mediaButton(session, KeyEvent.ACTION_DOWN, 0);
        assertEquals(1, sent(UP));
        mediaButton(session, KeyEvent.ACTION_DOWN, 0);
        assertEquals(2, sent(DOWN));
        prefs.edit().putString("extPttEnabled", "0").commit();
        c.startCommand(0, 3);
        // Disabling the preference drops the field and deactivates the old session object.
        assertNull(session(c.get()));
        assertFalse(session.isActive());
    }
}
