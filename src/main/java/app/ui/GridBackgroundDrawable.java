/*
 * Full-bounds background that fills with the theme background color and overlays a radial accent
 * glow centered just above the top edge. The neon theme adds a cyan sheen. A square grid is
 * stroked over the result, and the neon theme adds thin scanlines. The two gradient shaders are
 * cached in fields and rebuilt only when the size changes. Alpha and color filters are ignored.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import cn.pelredex.dmr.MainActivity;

public final class GridBackgroundDrawable extends Drawable {

    public final MainActivity activity;

    public final Paint gridPaint;

    public final Paint glowPaint;

    public final Paint sheenPaint;

    public RadialGradient radialShader;

    public LinearGradient linearShader;

    public int cachedWidth;

    public int cachedHeight;

    public GridBackgroundDrawable(MainActivity activity) {
        this.gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Together with the null shader, the -1 values force the shaders to be built on the first
        // draw.
        this.cachedWidth = -1;
        this.cachedHeight = -1;
        this.activity = activity;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawColor(MainActivity.backgroundColor());
        int width = bounds.width();
        int height = bounds.height();
        // The glow and sheen shaders are rebuilt only when the size changes.
        if (radialShader == null || cachedWidth != width || cachedHeight != height) {
            float cx = width / 2.0F;
            // The glow center sits above the top edge by 6% of the height, with a radius of 58% of
            // the larger side. For example, 1080x1920 gives center (540, -115.2) and radius
            // 1113.6.
            float cy = -height * 0.06F;
            float radius = Math.max(width, height) * 0.58F;
            int[] colors = new int[] { MainActivity.withAlpha(activity, MainActivity.accentColor(), MainActivity.isDarkMode() ? 34 : 14), MainActivity.withAlpha(activity, MainActivity.accentColor(), 0) };
            // CLAMP keeps everything beyond the radius at the transparent end color.
            radialShader = new RadialGradient(cx, cy, radius, colors, null, Shader.TileMode.CLAMP);
            cachedWidth = width;
            cachedHeight = height;
            // The sheen depends on the height too, so it is rebuilt at the next neon draw.
            linearShader = null;
        }
        glowPaint.setShader(radialShader);
        canvas.drawRect(bounds, glowPaint);
        if (MainActivity.isNeonTheme(activity)) {
            // Cyan sheen fading in over the lower half.
            if (linearShader == null) {
                linearShader = new LinearGradient(0, height * 0.48F, 0, height,
                    new int[] { 0x0000E5FF, 0x1100E5FF, 0x2A00E5FF },
                    null, Shader.TileMode.CLAMP);
            }
            sheenPaint.setShader(linearShader);
            canvas.drawRect(bounds, sheenPaint);
        }
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1.0F);
        gridPaint.setColor(MainActivity.isNeonTheme(activity) ? MainActivity.withAlpha(activity, 0xFF00E5FF, 18) : MainActivity.withAlpha(activity, MainActivity.gridColor(), MainActivity.isDarkMode() ? 10 : 7));
        int step = MainActivity.dp(activity, MainActivity.isNeonTheme(activity) ? 24 : 36);
        // The loop bounds are inclusive, so a line also lands on the far edge when the size is an
        // exact multiple of step.
        for (int x = bounds.left; x <= bounds.right; x += step) {
            canvas.drawLine(x, bounds.top, x, bounds.bottom, gridPaint);
        }
        for (int y = bounds.top; y <= bounds.bottom; y += step) {
            canvas.drawLine(bounds.left, y, bounds.right, y, gridPaint);
        }
        if (MainActivity.isNeonTheme(activity)) {
            // One-pixel scanlines every 4dp.
            gridPaint.setStyle(Paint.Style.FILL);
            gridPaint.setColor(MainActivity.withAlpha(activity, 0xFF00E5FF, 5));
            for (int scan = bounds.top; scan <= bounds.bottom; scan += MainActivity.dp(activity, 4)) {
                canvas.drawRect(bounds.left, scan, bounds.right, scan + 1, gridPaint);
            }
        }
    }

    @Override
    public final void setAlpha(int alpha) {}

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
