/*
 * A LinearLayout that carries a Scroller: callers start a scroll on it, and each computeScroll
 * during drawing moves the content to the scroller's current offset and invalidates until the
 * scroll finishes.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class MyLinearLayout extends LinearLayout
{
    public final Scroller scroller;

    public MyLinearLayout
    (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    @Override
    public void computeScroll()
    {
        if (scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }
}
