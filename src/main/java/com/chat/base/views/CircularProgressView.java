/*
 * Draws a translucent white circle as the track, then an arc over it in the progress colour.
 * setProgress and setProgColor only store the value and call invalidate, so the redraw happens in
 * onDraw on the next frame.
 */
package com.chat.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.chat.base.utils.AndroidUtilities;

/** A ring that fills clockwise from the top with progress 0 to 100. */
public class CircularProgressView extends View {
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = AndroidUtilities.dp(3f);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(stroke);
        backPaint.setColor(0x66FFFFFF);
        progPaint.setStyle(Paint.Style.STROKE);
        progPaint.setStrokeWidth(stroke);
        // Round caps round the arc's two ends. The track keeps the default caps, since it is a
        // closed oval.
        progPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgColor(int color) {
        progPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        // The value is not clamped; at 100 or more the arc covers the whole ring.
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the path, so insetting by half its width keeps it inside the
        // view. In a 48 px view with a 9 px stroke, the oval runs from 4.5 to 43.5.
        float inset = progPaint.getStrokeWidth() / 2;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(rect, backPaint);
        // -90 degrees is the top. At progress 25 the sweep is 360 * 25 / 100 = 90, a quarter ring
        // ending at three o'clock.
        canvas.drawArc(rect, -90, 360f * progress / 100, false, progPaint);
    }
}
