/*
 * Robolectric tests that feed key events straight into ArchPttAccessibilityService.onKeyEvent and
 * check three results: whether the key is consumed, how many overlay press and release broadcasts
 * follow, and what ArchAppState records. setUp enables external PTT with the accessibility
 * fallback on the camera key and clears the statics. Transmit timeouts are driven by advancing the
 * main looper's fake clock.
 */
package cn.pelredex.dmr;

import static cn.pelredex.dmr.KeepAliveServiceTest.DOWN;
import static cn.pelredex.dmr.KeepAliveServiceTest.UP;
import static cn.pelredex.dmr.KeepAliveServiceTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PttAccessibilityServiceTest {
    /**
     * The camera key stands in for a hardware PTT button.
     */
    private static final int PTT = KeyEvent.KEYCODE_CAMERA;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0);
    private ArchPttAccessibilityService service;

    @Before
    public void setUp() {
        ArchAppState.hwTx = false;
        // Not visible, so every test runs with the app in the background unless it says otherwise.
        ArchAppState.visible = false;
        prefs.edit().putString("extPttEnabled", "1").putString("extPttA11yFallback", "1")
                .putString("extPttKeyCode", String.valueOf(PTT)).commit();
        // Only create() runs; events are then injected by calling onKeyEvent directly.
        service = Robolectric.buildService(ArchPttAccessibilityService.class).create().get();
    }

    private boolean key(int action, int code, int repeat) {
        // True means the service consumed the key, so it does not reach other apps.
        return service.onKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    private void waitSeconds(int seconds) {
        // Advances the fake clock, running every delayed task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void holdModeTransmitsWhileThePttKeyIsDown() {
        assertTrue(key(KeyEvent.ACTION_DOWN, PTT, 0));
        // An auto-repeat DOWN is passed through and sends nothing, so one hold yields one DOWN.
        assertFalse(key(KeyEvent.ACTION_DOWN, PTT, 1));
        assertEquals(1, sent(DOWN));
        assertTrue(key(KeyEvent.ACTION_UP, PTT, 0));
        assertEquals(1, sent(UP));
    }

    @Test
    public void everyKeyIsRecordedAfterTheMigrations() {
        // A key not configured for PTT is passed through but still recorded with source "a11y" and
        // a timestamp; the migration defaults also appear.
        assertFalse(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
        assertEquals(KeyEvent.KEYCODE_A, ArchAppState.lastKeyCode);
        assertEquals(KeyEvent.ACTION_UP, ArchAppState.lastKeyAction);
        assertEquals("a11y", ArchAppState.lastKeySource);
        assertTrue(ArchAppState.lastKeyAt > 0);
        assertEquals("A", prefs.getString("dstarModule", null));
        assertEquals("0", prefs.getString("showNetwork", null));
    }

    @Test
    public void toggleModeFlipsOnEachPress() {
        prefs.edit().putString("extPttKeyMode", "toggle").commit();
        // In toggle mode the first press starts transmitting and its release is consumed without
        // sending UP; the second press stops.
        assertTrue(key(KeyEvent.ACTION_DOWN, PTT, 0));
        assertTrue(key(KeyEvent.ACTION_UP, PTT, 0));
        assertEquals(1, sent(DOWN));
        assertEquals(0, sent(UP));
        assertTrue(key(KeyEvent.ACTION_DOWN, PTT, 0));
        assertTrue(key(KeyEvent.ACTION_UP, PTT, 0));
        assertEquals(1, sent(DOWN));
        assertEquals(1, sent(UP));
    }

    @Test
    public void releaseKeyStopsWhatThePttKeyStarted() {
        prefs.edit().putString("extPttReleaseKeyCode", String.valueOf(KeyEvent.KEYCODE_BUTTON_B)).commit();
        key(KeyEvent.ACTION_DOWN, PTT, 0);
        // With a release key set, letting go of PTT is consumed but keeps transmitting (hwTx stays
        // true) until the release key is pressed.
        assertTrue(key(KeyEvent.ACTION_UP, PTT, 0));
        assertTrue(ArchAppState.hwTx);
        assertEquals(0, sent(UP));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0));
        assertEquals(1, sent(UP));
        assertFalse(ArchAppState.hwTx);
    }

    @Test
    public void timeOutIsAtLeastTenSeconds() {
        // A timeout of "5" is raised to 10 s: nothing at 9 s, UP at 10 s, and hwTx cleared.
        prefs.edit().putString("extPttTimeout", "5").commit();
        key(KeyEvent.ACTION_DOWN, PTT, 0);
        waitSeconds(9);
        assertEquals(0, sent(UP));
        waitSeconds(1);
        assertEquals(1, sent(UP));
        assertFalse(ArchAppState.hwTx);
    }

    @Test
    public void unreadableTimeOutFallsBackTo180AndAStopCancelsIt() {
        // An unreadable value falls back to 180 s. The key-up at 100 s cancels the first timer, so
        // after the second press only the manual UP exists at 179 s, and the timeout adds the
        // second at 180 s.
        prefs.edit().putString("extPttTimeout", "abc").commit();
        key(KeyEvent.ACTION_DOWN, PTT, 0);
        waitSeconds(100);
        key(KeyEvent.ACTION_UP, PTT, 0);
        key(KeyEvent.ACTION_DOWN, PTT, 0);
        waitSeconds(179);
        assertEquals(1, sent(UP));
        waitSeconds(1);
        assertEquals(2, sent(UP));
    }

    @Test
    public void keysPassWhenNotForPtt() {
        prefs.edit().putString("extPttKeyCode", String.valueOf(KeyEvent.KEYCODE_HEADSETHOOK)).commit();
        // With HEADSETHOOK set as the PTT key the event is passed through and sends nothing.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0));
        // Each disabled condition makes the key pass: fallback off, then PTT off, then background
        // use off while not visible.
        prefs.edit().putString("extPttKeyCode", String.valueOf(PTT)).putString("extPttA11yFallback", "0").commit();
        assertFalse(key(KeyEvent.ACTION_DOWN, PTT, 0));
        prefs.edit().putString("extPttA11yFallback", "1").putString("extPttEnabled", "0").commit();
        assertFalse(key(KeyEvent.ACTION_DOWN, PTT, 0));
        prefs.edit().putString("extPttEnabled", "1").putString("extPttBackground", "0").commit();
        assertFalse(key(KeyEvent.ACTION_DOWN, PTT, 0));
        assertEquals(0, sent(DOWN));
        // Once the app is visible the background setting no longer blocks it, so the same key is
        // consumed and sends DOWN.
        ArchAppState.visible = true;
        assertTrue(key(KeyEvent.ACTION_DOWN, PTT, 0));
        assertEquals(1, sent(DOWN));
    }
}
