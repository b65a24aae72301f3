package com.github.mmin18.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the RealtimeBlurView library, which no registry here serves: a plain translucent
 * overlay behind the loading spinner and the page counter. Blurring what lies beneath is rendering
 * and is left out.
 */
public class RealtimeBlurView extends View {

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xAAEEEEEE);
    }
}
