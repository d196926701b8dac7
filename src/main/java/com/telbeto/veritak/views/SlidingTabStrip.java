/*
 * Draws a tab row's selection bar: a LinearLayout of tab title views whose onDraw paints a bar
 * under the selected child and a full-width bottom border. setSelectedIndicator stores the
 * position and scroll fraction, and onDraw slides the bar and blends its color toward the next tab
 * as that fraction grows. Colors come from a custom TabColorizer when one is set, otherwise from a
 * default one that cycles through a color array. Both shapes are drawn only when the session's
 * appCode equals a fixed value.
 */
package com.telbeto.veritak.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.telbeto.veritak.core.LKApp;

class SlidingTabStrip extends LinearLayout {

    /**
     * 0x26 is 38 of 255, about 15% opacity, applied to the theme foreground color for the border.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;

    private final int bottomBorderHeight;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorHeight;
    private final Paint selectedIndicatorPaint;

    private final int defaultBottomBorderColor;

    private int selectedPosition;
    private float positionOffset;

    private SlidingTabLayout.TabColorizer customColorizer;
    private final DefaultTabColorizer defaultColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw when it has no background; clearing this flag makes onDraw
        // run.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        defaultBottomBorderColor = setColorAlpha(themeForegroundColor,
                DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setColors(DEFAULT_SELECTED_INDICATOR_COLOR);

        // Multiplying by 0 gives 0 pixels at any density, so the border rectangle in onDraw has no
        // height.
        bottomBorderHeight = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        // 3 dp in pixels, truncated: density 2.0 gives 6 and density 1.5 gives 4.
        selectedIndicatorHeight = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     * 0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Alpha is dropped and the result is opaque. With ratio 0.25, red 200 in color1 and 100 in
        // color2 give 50 + 75 = 125.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    void setSelectedIndicator(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomColorizer(SlidingTabLayout.TabColorizer customColorizer) {
        this.customColorizer = customColorizer;
        invalidate();
    }

    /**
     * Clears the custom colorizer so these colors take effect; the varargs array is kept as
     * passed.
     */
    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null
                ? customColorizer
                : defaultColorizer;

        if (childCount > 0) {
            // selectedPosition must be below the child count, since getChildAt returns null past
            // the end.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Blending happens only while scrolling toward an existing next tab. positionOffset
            // weights nextColor, so 0 keeps this tab's color and values near 1 approach the next
            // one.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of both edges: with the current tab at 0 to 100, the next
                // at 100 to 250 and offset 0.5, left is 50 and right is 175.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            if (LKApp.instance.session.appCode.equals("LIMEKAST")) {
                canvas.drawRect(left, height - selectedIndicatorHeight,
                        right, height, selectedIndicatorPaint);
            }
        }

        // Thin underline along the entire bottom edge
        if (LKApp.instance.session.appCode.equals("LIMEKAST")) {
            canvas.drawRect(0, height - bottomBorderHeight, getWidth(), height, bottomBorderPaint);
        }
    }

    /**
     * Default implementation of {@link SlidingTabLayout.TabColorizer} which pertains to the different tab colors.
     * The n-th color in the array corresponds to the tab at position 'mod [array] length', when
     * using the colorizer.
     */
    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Wraps by array length, so with 3 colors position 4 uses colors[1]; the array must
            // hold at least one color, or the modulo throws ArithmeticException.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }

    }

}
