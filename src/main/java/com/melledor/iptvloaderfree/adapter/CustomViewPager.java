package com.melledor.iptvloaderfree.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The channel-group pager of the main screen (R.id.viewpager in activity_main). It is an ordinary
 * ViewPager; the tabs are bound to it with TabLayout.setupWithViewPager.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
