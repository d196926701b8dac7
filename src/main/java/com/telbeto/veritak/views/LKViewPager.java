package com.telbeto.veritak.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The app's name for a ViewPager; everything its callers use is ViewPager's own.
 */
public class LKViewPager extends ViewPager {

    public LKViewPager(Context context) {
        super(context);
    }

    public LKViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
