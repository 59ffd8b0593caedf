/*
 * Robolectric tests for MainActivity, launched through ArchLauncher, with native graphics so real
 * views can be drawn into bitmaps. The helpers walk the decor view tree to find views by class or
 * a switch by its preference tag. They also click buttons and send keys on the latest AlertDialog,
 * fake swipes measured in dp, and sample the equalizer's pixels. Each test drives a row, switch or
 * dialog, then checks the strings written to the "arch" store and the text shown. Work posted to
 * the main looper is flushed with idle(); asynchronous loading is polled with waitFor().
 */
package cn.pelredex.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import app.ui.CornerFrameView;
import app.ui.EqualizerView;
import app.ui.GridBackgroundDrawable;
import app.ui.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Same store the activity writes; values are always strings such as "1", "0" or a number.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("arch", 0);
    private MainActivity a;

    @Before
    public void setUp() {
        ArchAppState.hwTx = false;
        // The activity reads these statics, so each test starts silent: not playing, with output
        // at -120 dB.
        PlaybackState.playing = false;
        PlaybackState.outputLevelDb = -120;
    }

    private void launch() throws Exception {
        // ArchLauncher also exposes the started service, which launch and switch tests inspect.
        ArchLauncher.launch();
        a = ArchLauncher.activity;
    }

    /**
     * Depth-first, pre-order, root included, so the decor view itself can match.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * isInstance also matches subclasses of the requested type.
     */
    private <T extends View> List<T> all(Class<T> type) {
        List<View> views = new ArrayList<>();
        collect(a.getWindow().getDecorView(), views);
        List<T> found = new ArrayList<>();
        for (View v : views) if (type.isInstance(v)) found.add(type.cast(v));
        return found;
    }

    private Switch switchFor(String pref) {
        // Switches are found by the preference key stored as their tag; a missing key fails with
        // that key as the message.
        for (Switch s : all(Switch.class)) if (pref.equals(s.getTag())) return s;
        throw new AssertionError(pref);
    }

    private static AlertDialog dialog() {
        // Returns the most recent dialog even after it is dismissed, which is how tests check
        // isShowing() turned false.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; each round idles the looper so results
        // posted from background work are delivered.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Sends a full press because the key dialogs act on release: in
     * keyDialogsSaveThePressedKeyAndClearSavesZero a lone DOWN is consumed but the dialog stays
     * open.
     */
    private static void sendKey(DialogInterface d, int code) {
        ((AlertDialog) d).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ((AlertDialog) d).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private void swipe(View row, int dxDp, int dyDp) {
        // Distances are given in dp and converted to pixels with the activity's own dp() so the
        // thresholds match on any density.
        float dx = MainActivity.dp(a, dxDp), dy = MainActivity.dp(a, dyDp);
        // Only DOWN at (10,10) and UP 50 ms later at the offset are sent, with no MOVE events
        // between them.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }

    /** The largest green-over-red lead along the meter's middle line: lit bars are green. */
    private static int greenLead(View meter) {
        // The meter must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888);
        meter.draw(new Canvas(b));
        // -255 is the lowest possible green minus red, so any pixel raises it; pure green gives
        // 255 and grey gives 0.
        int lead = -255;
        for (int x = 0; x < b.getWidth(); x++) {
            // Only the middle row is sampled, which crosses every bar.
            int c = b.getPixel(x, b.getHeight() / 2);
            lead = Math.max(lead, Color.green(c) - Color.red(c));
        }
        return lead;
    }

    @Test
    public void launchShowsTheScreenAndRunsTheService() throws Exception {
        launch();
        // The screen is expected to have a grid background, one corner frame, one equalizer, four
        // switches and these default row texts.
        assertTrue(a.getWindow().getDecorView().getBackground() instanceof GridBackgroundDrawable);
        assertEquals(1, all(CornerFrameView.class).size());
        assertEquals(1, all(EqualizerView.class).size());
        assertEquals(4, all(Switch.class).size());
        assertEquals("PTT 键：未设置", a.pttKeyRow.getText().toString());
        assertEquals("发射超时：180 秒", a.timeoutRow.getText().toString());
        assertEquals("最近播放", a.recentTitle.getText().toString());
        assertTrue(ArchAppState.visible);
        // Launching must leave the service in the foreground with notification id 1001, as
        // KeepAliveServiceTest expects.
        assertFalse(shadowOf(ArchLauncher.service).isForegroundStopped());
        assertEquals(1001, shadowOf(ArchLauncher.service).getLastForegroundNotificationId());
    }

    @Test
    public void levelMeterLightsBarsOnlyWhilePlaying() throws Exception {
        launch();
        EqualizerView meter = all(EqualizerView.class).get(0);
        // At -30 dB while playing some pixel must be strongly green (lead above 100); once
        // stopped, no pixel may lead by 60 or more.
        PlaybackState.outputLevelDb = -30;
        PlaybackState.playing = true;
        assertTrue(greenLead(meter) > 100);
        PlaybackState.playing = false;
        assertTrue(greenLead(meter) < 60);
    }

    @Test
    public void switchRowAndLabelFlipTheSwitchAndWriteItsPref() throws Exception {
        launch();
        Switch neon = switchFor("neonTheme");
        ViewGroup row = (ViewGroup) neon.getParent();
        // Clicking the row and clicking its first child, the label, must both flip the switch and
        // write "1" then "0".
        row.performClick();
        assertTrue(neon.isChecked());
        assertEquals("1", prefs.getString("neonTheme", null));
        row.getChildAt(0).performClick();
        assertFalse(neon.isChecked());
        assertEquals("0", prefs.getString("neonTheme", null));
    }

    @Test
    public void externalPttSwitchRestartsTheServiceWithItsSession() throws Exception {
        launch();
        ((View) switchFor("extPttEnabled").getParent()).performClick();
        // Robolectric records the started service intent instead of delivering it, so the test
        // hands the reload to the running instance by hand.
        Intent restart = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(ArchKeepAliveService.ACTION_RELOAD_PTT, restart.getAction());
        ArchLauncher.service.onStartCommand(restart, 0, 2);
        assertTrue(KeepAliveServiceTest.session(ArchLauncher.service).isActive());
    }

    @Test
    public void accessibilitySwitchPromptsWhileTheServiceIsOff() throws Exception {
        launch();
        ((View) a.a11ySwitch.getParent()).performClick();
        // The preference is written as "1" as soon as the switch turns on, before the prompt is
        // answered; the negative button reverts both switch and preference.
        assertEquals("1", prefs.getString("extPttA11yFallback", null));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.a11ySwitch.isChecked());
        assertEquals("0", prefs.getString("extPttA11yFallback", null));
        a.a11ySwitch.setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button must open the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.a11ySwitch.setChecked(false);
        AlertDialog before = dialog();
        // The enabled list is colon-separated; once it names this app's accessibility service,
        // turning the switch on must show no new prompt, so the latest dialog stays the same
        // object.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/.Service:cn.pelredex.dmr/.ArchPttAccessibilityService");
        a.a11ySwitch.setChecked(true);
        assertSame(before, dialog());
    }

    @Test
    public void keyDialogsSaveThePressedKeyAndClearSavesZero() throws Exception {
        launch();
        a.pttKeyRow.performClick();
        AlertDialog d = dialog();
        // BACK is not consumed, so the dialog can still close normally; the PTT key's DOWN is
        // consumed.
        assertFalse(d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
        assertTrue(d.isShowing());
        sendKey(d, KeyEvent.KEYCODE_CAMERA);
        // KEYCODE_CAMERA is 27, stored as a string; the row shows its keyCodeToString name.
        assertEquals("27", prefs.getString("extPttKeyCode", null));
        assertFalse(d.isShowing());
        assertEquals("PTT 键：" + KeyEvent.keyCodeToString(27), a.pttKeyRow.getText().toString());
        a.releaseKeyRow.performClick();
        sendKey(dialog(), KeyEvent.KEYCODE_BUTTON_B);
        assertEquals("97", prefs.getString("extPttReleaseKeyCode", null));
        a.releaseKeyRow.performClick();
        // Cancel keeps the earlier release key; the neutral button clears it to "0" without
        // touching the PTT key.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertEquals("97", prefs.getString("extPttReleaseKeyCode", null));
        a.releaseKeyRow.performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("0", prefs.getString("extPttReleaseKeyCode", null));
        assertEquals("27", prefs.getString("extPttKeyCode", null));
    }

    @Test
    public void choiceDialogsWriteTheirPrefs() throws Exception {
        launch();
        a.keyModeRow.performClick();
        // The second mode item stores "toggle"; the first timeout item stores "30" and closes its
        // dialog at once.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("toggle", prefs.getString("extPttKeyMode", null));
        a.timeoutRow.performClick();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("30", prefs.getString("extPttTimeout", null));
        assertFalse(dialog().isShowing());

        a.displayRow.performClick();
        // The multi-choice dialog is shown through the looper, so it must be idled before clicking
        // an item.
        idle();
        shadowOf(dialog()).clickOnItem(1);
        // The positive button commits the checked item (showAnalog "1") and leaves the other
        // display flags as migrated.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", prefs.getString("showAnalog", null));
        assertEquals("1", prefs.getString("showYsf", null));
        a.displayRow.performClick();
        idle();
        shadowOf(dialog()).clickOnItem(1);
        // Cancel discards the unchecking, so showAnalog stays "1".
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", prefs.getString("showAnalog", null));
        a.displayRow.performClick();
        idle();
        AlertDialog d = dialog();
        shadowOf(d).clickOnItem(1);
        // BACK, unlike cancel, keeps the unchecking and closes the dialog, leaving "0".
        sendKey(d, KeyEvent.KEYCODE_BACK);
        assertEquals("0", prefs.getString("showAnalog", null));
        assertFalse(d.isShowing());
    }

    @Test
    public void recentHistoryLoadsAndAHorizontalSwipeRemovesARow() throws Exception {
        // History is stored as newline-separated entries.
        prefs.edit().putString("recentPlays", "a\nb\nc").commit();
        launch();
        // History loads asynchronously, so the test polls until three rows appear.
        waitFor(() -> a.recentList.getChildCount() == 3);
        View b = a.recentList.getChildAt(1);
        // A 40 dp move is too short and 80 dp across with 60 dp down is not horizontal enough, so
        // neither removes the row; 80 across with 10 down does.
        swipe(b, 40, 0);
        swipe(b, 80, 60);
        assertEquals(3, a.recentList.getChildCount());
        swipe(b, 80, 10);
        assertEquals("已从最近播放移除", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "最近播放（2）".equals(a.recentTitle.getText().toString()));
        assertEquals(2, a.recentList.getChildCount());
        // The middle entry is gone and the store is rewritten without it.
        assertEquals("a\nc", prefs.getString("recentPlays", null));
    }

    @Test
    public void clearWithConfirmEmptiesTheHistory() throws Exception {
        prefs.edit().putString("recentPlays", "a\nb").commit();
        launch();
        waitFor(() -> a.recentList.getChildCount() == 2);
        a.clearButton.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "最近播放（0）".equals(a.recentTitle.getText().toString()));
        assertEquals(0, a.recentList.getChildCount());
        // Confirming the clear writes an empty string rather than removing the key.
        assertEquals("", prefs.getString("recentPlays", null));
    }
}
