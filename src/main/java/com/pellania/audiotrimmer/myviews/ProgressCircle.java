/*
 * Draws a circular progress ring: a full track circle, an arc sweeping clockwise from the 3
 * o'clock position in proportion to progress out of 100, and the rounded percentage as centred
 * text. Colours and stroke width are read once from styled attributes at construction, and
 * setProgress triggers a redraw.
 */
package com.pellania.audiotrimmer.myviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import com.pellania.audiotrimmer.R;

public class ProgressCircle extends View {

    private float progress = 0;
    private float strokeWidth = 16;
    private int trackColor = 0xff444444;
    private int progressColor = 0xff00ccff;
    private int textColor = 0xff00ccff;
    private final RectF bounds = new RectF();
    private final Paint paint = new Paint();

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * A missing stroke width gives 12 px, not the field's 16.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ProgressCircle,
                0, 0
        );
        try {
            // getInteger reads each colour attribute as a raw int, with the same defaults as the
            // field initialisers.
            progressColor = a.getInteger(R.styleable.ProgressCircle_progressColor, 0xff00ccff);
            trackColor = a.getInteger(R.styleable.ProgressCircle_circleColor, 0xff444444);
            textColor = a.getInteger(R.styleable.ProgressCircle_textColor, 0xff00ccff);
            strokeWidth = a.getDimensionPixelSize(R.styleable.ProgressCircle_circleWidth, 12);
        } finally {
            a.recycle();
        }
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    @Override
    protected void onDraw(Canvas c) {
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        // The radius comes from the width alone and is inset by a full stroke so the ring stays
        // inside the view. For example, a 200 px wide view with a 12 px stroke gives cx 100,
        // radius 88 and horizontal bounds from 12 to 188. A view taller than it is wide is still
        // sized by its width.
        float radius = cx - strokeWidth;
        float textSize = cx * .5f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        paint.setColor(trackColor);
        c.drawOval(bounds, paint);
        // Progress 25 sweeps 90 degrees; a value past 100 just draws a full ring, while the text
        // still shows the number.
        float sweepAngle = progress / 100f * 360;
        paint.setColor(progressColor);
        c.drawArc(bounds, 0, sweepAngle, false, paint);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.5f);
        // drawText puts the baseline at y, so the text is moved down by 0.4 of its size to sit
        // near the centre. %.0f rounds, so 49.6 shows "50%".
        c.drawText(String.format(Locale.US, "%.0f%%", progress), cx, cy + textSize * .4f, paint);
    }

    public void setProgress(float value) {
        progress = value;
        invalidate();
    }
}
