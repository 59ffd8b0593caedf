/*
 * Draws a frame of short strokes at each of the four corners, set in from the edges, plus a short
 * accent-colored bar centered on the top edge. The stroke paint is set up once in the constructor,
 * and onDraw changes only its color, picking a higher alpha in dark mode.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import cn.pelredex.dmr.MainActivity;

public final class CornerFrameView extends View {

    public final MainActivity activity;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CornerFrameView(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(MainActivity.dp(activity, 2));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int inset = MainActivity.dp(activity, 14);
        int length = MainActivity.dp(activity, 24);
        paint.setColor(MainActivity.withAlpha(activity, 0xFFFFFF, MainActivity.isDarkMode() ? 95 : 70));
        // Each corner gets one horizontal and one vertical stroke from the same inset point. For
        // example, with inset 14 and length 24 before MainActivity.dp scaling, the top-left pair
        // ends at x=38 and at y=38.
        canvas.drawLine(inset, inset, inset + length, inset, paint);
        canvas.drawLine(inset, inset, inset, inset + length, paint);
        // The right and bottom corners mirror the left and top ones by measuring the inset and
        // length back from width and height.
        canvas.drawLine(width - inset, inset, width - inset - length, inset, paint);
        canvas.drawLine(width - inset, inset, width - inset, inset + length, paint);
        canvas.drawLine(inset, height - inset, inset + length, height - inset, paint);
        canvas.drawLine(inset, height - inset, inset, height - inset - length, paint);
        canvas.drawLine(width - inset, height - inset, width - inset - length, height - inset, paint);
        canvas.drawLine(width - inset, height - inset, width - inset, height - inset - length, paint);
        paint.setColor(MainActivity.withAlpha(activity, MainActivity.accentColor(), MainActivity.isDarkMode() ? 190 : 150));
        int centerX = width / 2;
        // The accent bar is 20 long before scaling, centered on width/2, and lies on the same
        // inset line as the top corner strokes.
        canvas.drawLine(centerX - MainActivity.dp(activity, 10), inset, centerX + MainActivity.dp(activity, 10), inset, paint);
    }
}
