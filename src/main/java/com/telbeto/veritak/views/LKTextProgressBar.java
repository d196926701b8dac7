package com.telbeto.veritak.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with a label (a statistics count or a poll option) written over it at
 * the left, vertically centred.
 */
public class LKTextProgressBar extends ProgressBar {

    private String text = "";
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LKTextProgressBar(Context context) {
        this(context, null);
    }

    public LKTextProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public LKTextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setIndeterminate(false);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public synchronized void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, getPaddingLeft() + 4 * getResources().getDisplayMetrics().density, y, textPaint);
    }
}
