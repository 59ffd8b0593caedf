/*
 * Card-styled level meter in which a row of rounded bars in a horizontal track lights up outward
 * from the center as the audio level rises. onAttachedToWindow registers a ViewCallback as
 * PlaybackState.levelListener and starts posting frames through a ViewRunnable.
 * onDetachedFromWindow clears the listener and cancels the pending frame. Each draw takes the
 * louder of the playing output level and a fresh analyzer level and maps it to a fill fraction,
 * which sets how many bars are lit and their color.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import callbacks.ViewCallback;
import cn.pelredex.dmr.MainActivity;
import runnables.ViewRunnable;

public final class EqualizerView extends View {

    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final MainActivity activity;

    /**
     * Scratch HSV array that is reused for every bar, so onDraw does not allocate one per bar.
     */
    public final float[] hsv = new float[3];

    /**
     * Guard that keeps scheduleFrame from posting a second frame while one is pending.
     * onDetachedFromWindow resets it.
     */
    public volatile boolean animating;

    public final ViewRunnable frameCallback = new ViewRunnable(6, this);

    public EqualizerView(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
        setWillNotDraw(false);
        GradientDrawable background = MainActivity.createCardBackground(activity);
        background.setCornerRadius(MainActivity.dp(activity, 14));
        setBackground(background);
        setElevation(MainActivity.dp(activity, 1));
    }

    // Posts the next frame unless one is already pending or the view is hidden.
    public final synchronized void scheduleFrame() {
        if (!animating && getVisibility() == VISIBLE) {
            animating = true;
            postDelayed(frameCallback, 16);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Because the listener field is static, a second attached instance would replace this one.
        PlaybackState.levelListener = new ViewCallback(18, this);
        scheduleFrame();
    }

    @Override
    public final void onDetachedFromWindow() {
        PlaybackState.levelListener = null;
        // The pending callback is removed before animating is reset, so a later attach starts from
        // a clean state.
        removeCallbacks(frameCallback);
        animating = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Drawing is skipped until layout has given the view a size.
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean compact = MainActivity.isCompact(activity);
        float padding = MainActivity.dp(activity, compact ? 8 : 10);
        float trackRightMin = padding + MainActivity.dp(activity, 28);
        float trackRight = Math.max(trackRightMin, width - padding);
        boolean playing = PlaybackState.isPlaying();
        long now = System.currentTimeMillis();
        // Analyzer levels older than 140 ms are treated as silence.
        boolean freshAnalyzer = (now - PlaybackState.analyzerUpdatedAt) < 140L;
        float targetDb = playing ? PlaybackState.outputLevelDb : -120.0F;
        float analyzerDb = freshAnalyzer ? PlaybackState.analyzerLevelDb : -120.0F;
        // The louder source wins. A source that does not apply contributes -120 dB, which is below
        // the -60 dB floor of the fill mapping.
        float db = Math.max(targetDb, analyzerDb);
        boolean active = playing || freshAnalyzer;
        float centerY = height / 2.0F;
        float trackHeight = MainActivity.dp(activity, compact ? 8 : 9);
        float trackTop = centerY - trackHeight / 2.0F;
        float trackBottom = centerY + trackHeight / 2.0F;
        barPaint.setShader(null);
        barPaint.setColor(MainActivity.withAlpha(activity, MainActivity.trackColor(), MainActivity.isDarkMode() ? 20 : 12));
        canvas.drawRoundRect(padding, trackTop, trackRight, trackBottom, MainActivity.dp(activity, 2), MainActivity.dp(activity, 2), barPaint);
        // Maps -60..0 dB onto 0..1.
        float fill = active ? (db + 60.0F) / 60.0F : 0.0F;
        // The clamps keep fill in the range 0 to 1. For example, -15 dB gives (-15+60)/60 = 0.75.
        if (fill < 0.0F) {
            fill = 0.0F;
        }
        if (fill > 1.0F) {
            fill = 1.0F;
        }
        int gap = Math.max(1, MainActivity.dp(activity, 1));
        float availableWidth = trackRight - padding;
        int availableInt = Math.round(availableWidth);
        int visibleBars = compact ? 22 : 26;
        int gaps = gap * (visibleBars - 1);
        // Bar width is the integer share of the space left after the gaps, with a minimum of 2.
        // For example, with 300 available, 26 bars and a gap of 2: gaps = 50, barW = 250/26 = 9,
        // total = 284, and offset = 8.
        int barW = Math.max(2, (availableInt - gaps) / visibleBars);
        int totalBarsWidth = visibleBars * barW + gaps;
        // Pixels left over from the integer division are split between both sides. If the minimum
        // width makes the row overflow, offset is 0.
        float offset = Math.max(0.0F, (availableInt - totalBarsWidth) / 2.0F);
        float left = padding + offset;
        float center = (visibleBars - 1) / 2.0F;
        // Bars within intensity of the center index are lit. With 26 bars, center is 12.5, so fill
        // 0.75 gives intensity 9.75 and lights bars 3 through 22.
        float intensity = fill * (visibleBars / 2.0F);
        float saturation = 0.76F + 0.18F * fill;
        float value = 0.98F - 0.08F * fill;
        float radius = MainActivity.dp(activity, compact ? 1 : 2);
        float bevelInset = MainActivity.dp(activity, 1) / 2.0F;
        float bevel = MainActivity.dp(activity, 1);
        float bevelDepth = Math.max(MainActivity.dp(activity, 1), trackHeight * 0.28F);
        // Bars light up outward from the center; hue shifts from green to red toward the edges.
        for (int i = 0; i < visibleBars; i++) {
            boolean highlight = active && Math.abs(i - center) <= intensity;
            float distance = Math.abs(i - center) / (visibleBars / 2.0F);
            float barLeft = left + i * (barW + gap);
            float barRight = barLeft + barW;
            int shadowColor = MainActivity.withAlpha(activity, Color.BLACK, MainActivity.isDarkMode() ? 96 : 30);
            barPaint.setColor(shadowColor);
            // A slightly larger dark rectangle is drawn first to outline each bar.
            canvas.drawRoundRect(barLeft - bevelInset, trackTop - bevelInset, barRight + bevelInset, trackBottom + bevelInset, radius + bevelInset, radius + bevelInset, barPaint);
            // With 26 bars, distance reaches about 0.96 at the edges, so hue drops to about -5
            // there and is clamped to 0.
            float hue = 110.0F - distance * 120.0F;
            hsv[0] = hue;
            if (hue < 0.0F) {
                hsv[0] = 0.0F;
            }
            if (highlight) {
                hsv[1] = saturation;
                hsv[2] = value;
                barPaint.setColor(Color.HSVToColor(hsv));
            } else {
                hsv[1] = 0.55F;
                hsv[2] = 0.58F;
                barPaint.setColor(MainActivity.withAlpha(activity, Color.HSVToColor(hsv), MainActivity.isDarkMode() ? 120 : 84));
            }
            canvas.drawRoundRect(barLeft, trackTop, barRight, trackBottom, radius, radius, barPaint);
            barPaint.setColor(MainActivity.withAlpha(activity, Color.WHITE, highlight ? (MainActivity.isDarkMode() ? 92 : 112) : (MainActivity.isDarkMode() ? 28 : 34)));
            // A top highlight strip, at most bevelDepth tall, is brighter on lit bars.
            canvas.drawRoundRect(barLeft + bevel, trackTop + MainActivity.dp(activity, 1), barRight - bevel, Math.min(trackBottom - MainActivity.dp(activity, 1), trackTop + bevelDepth), MainActivity.dp(activity, 1), MainActivity.dp(activity, 1), barPaint);
            barPaint.setColor(MainActivity.withAlpha(activity, Color.BLACK, highlight ? 52 : 30));
            // The max keeps this bottom shade strip from starting above trackTop plus 2 on short
            // tracks.
            canvas.drawRoundRect(barLeft + bevel, Math.max(trackTop + MainActivity.dp(activity, 2), trackBottom - MainActivity.dp(activity, 2)), barRight - bevel, trackBottom - MainActivity.dp(activity, 1), MainActivity.dp(activity, 1), MainActivity.dp(activity, 1), barPaint);
        }
    }
}
