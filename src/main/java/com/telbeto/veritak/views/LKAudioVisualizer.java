package com.telbeto.veritak.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the waveform of the playing audio as a line through the samples of the last capture of an
 * android.media.audiofx.Visualizer (8-bit unsigned PCM, 128 is silence).
 */
public class LKAudioVisualizer extends View {

    private byte[] bytes;
    private float[] points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LKAudioVisualizer(Context context) {
        this(context, null);
    }

    public LKAudioVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(1f * getResources().getDisplayMetrics().density);
        paint.setColor(Color.rgb(0, 128, 255));
    }

    /** Called from AudioPlayer's capture listener. */
    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        invalidate();
    }

    /** Called from AudioPlayer2's capture listener; the same waveform bytes. */
    public void updateWaveform(byte[] bytes) {
        updateVisualizer(bytes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes == null || bytes.length < 2) {
            return;
        }
        if (points == null || points.length < bytes.length * 4) {
            points = new float[bytes.length * 4];
        }
        int w = getWidth();
        int h = getHeight();
        for (int i = 0; i < bytes.length - 1; i++) {
            // (byte) (b + 128) turns the unsigned sample into its signed distance from silence.
            points[i * 4] = w * i / (float) (bytes.length - 1);
            points[i * 4 + 1] = h / 2f + ((byte) (bytes[i] + 128)) * (h / 2f) / 128;
            points[i * 4 + 2] = w * (i + 1) / (float) (bytes.length - 1);
            points[i * 4 + 3] = h / 2f + ((byte) (bytes[i + 1] + 128)) * (h / 2f) / 128;
        }
        canvas.drawLines(points, 0, (bytes.length - 1) * 4, paint);
    }
}
