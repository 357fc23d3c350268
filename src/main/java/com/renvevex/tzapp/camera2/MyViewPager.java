/*
 * Plain ViewPager used for the large-photo preview; it forwards both standard constructors and
 * adds no behaviour.
 */
package com.renvevex.tzapp.camera2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * 大图预览使用的ViewPager
 */
public class MyViewPager extends ViewPager {
    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
