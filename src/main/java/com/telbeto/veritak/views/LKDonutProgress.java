package com.telbeto.veritak.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Determinate ring progress for media downloads and uploads. Callers set max 100 and a percent;
 * the ring is a grey circle with the done part drawn over it from 12 o'clock clockwise and the
 * percent written in the middle.
 */
public class LKDonutProgress extends ProgressBar {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public LKDonutProgress(Context context) {
        this(context, null);
    }

    public LKDonutProgress(Context context, AttributeSet attrs) {
        // The plain ProgressBar style is indeterminate only and would ignore setProgress; the
        // horizontal style is determinate.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        // ProgressBar draws its own (indeterminate) drawable; the ring is drawn in onDraw instead.
        setProgressDrawable(null);
        setIndeterminateDrawable(null);

        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(Color.rgb(204, 204, 204));
        donePaint.setStyle(Paint.Style.STROKE);
        donePaint.setStrokeWidth(4 * density);
        donePaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, ringPaint);

        float sweep = getMax() > 0 ? 360f * getProgress() / getMax() : 0;
        canvas.drawArc(bounds, -90, sweep, false, donePaint);

        int percent = getMax() > 0 ? getProgress() * 100 / getMax() : 0;
        float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(percent + "%", bounds.centerX(), y, textPaint);
    }
}
