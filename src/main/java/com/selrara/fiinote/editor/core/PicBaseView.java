/*
 * Base for a zoomable, scrollable view: subclasses supply the content size and minimum scroll, and
 * the methods here keep the scroll position inside those limits at the current scale. The shared
 * Scroller works in two ways, chosen by the flinging flag. When the flag is false, fling starts it
 * in scaled pixels, and computeScroll divides those by scale and applies them as clamped scrolls.
 * When it is true, smoothScrollBy and scrollToOrigin animate a separate horizontal offset,
 * lastFlingX, and computeScroll runs the action given to setScrollEndAction near the end or at the
 * end. smoothScrollBy, scrollToOrigin and stopScroll clear that action, so it must be set after
 * the animation starts.
 */
package com.selrara.fiinote.editor.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.widget.Scroller;

import com.selrara.fiinote.storage.AppSettings;

public abstract class PicBaseView extends View implements PicScrollable
{
    protected final ZoomGestureHandler gestureHandler;
    /**
     * Zoom factor; scroll positions are in content units, and the scroller's positions in
     * non-fling mode are those units times scale.
     */
    public float scale = 1;
    public final Scroller scroller;
    public final Activity activity;

    public PicBaseView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setDrawingCacheEnabled(false);
        // The context must be an Activity; the cast throws otherwise.
        activity = (Activity)context;
        gestureHandler = new ZoomGestureHandler(activity, this);
        scroller = new Scroller(context);
        setLongClickable(false);

    }


    //region Scroll
    public abstract int getContentWidth();
    public abstract int getMinScrollX();
    public abstract int getMinScrollY();
    public abstract int getContentHeight();



    @Override
    protected int computeHorizontalScrollExtent()
    {
        // Extents are the visible size in content units; for example, height 1000 at scale 2 gives
        // 500. The horizontal extent uses AppSettings.screenWidth in place of the width.
        return activity==null?getWidth():(int)(AppSettings.screenWidth/scale +0.5f);
    }

    @Override
    public int computeVerticalScrollExtent()
    {
        return activity==null?getHeight():(int)(getHeight()/scale+0.5f);
    }

    //PicScrollable impl

    @Override
    public final float getScale()
    {
        return scale;
    }

    @Override
    public final void setScale(float scale)
    {
        this.scale = scale;
    }

    // keeps the focus point in place while the scale changes by the given ratio
    @Override
    public final void scrollForZoom(float ratio, int focusX, int focusY)
    {
        stopScroll();
        int mix = getMinScrollX();
        int miy = getMinScrollY();
        int ty = getContentHeight();
        int tx = getContentWidth();
        float sy = computeVerticalScrollExtent();

        // Example: scrollY 100, focusY 400, ratio 1.5, scale 2 gives 100 + 400*0.5/2 = 200. The
        // extents use the scale in effect at the time of the call.
        int y = (int)(getScrollY() + focusY*(ratio-1)/scale);
        int my = (int)(ty-sy);

        // The lower clamp runs first and the upper one last, so when the content is shorter than
        // the extent, my is negative and wins.
        if(y<miy)
            y = miy;
        if(y>my)
            y = my;

        float sx = computeHorizontalScrollExtent();
        int x = (int)(getScrollX() + focusX*(ratio-1)/scale);
        int mx = (int)(tx-sx);

        if (x < mix)
            x = mix;
        if (x > mx)
            x = mx;

        scrollTo(x,y);
    }
    //endregion
    //region Status
    public boolean locked = false;
    @Override
    public final void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    @Override
    public final Scroller getScroller()
    {
        return scroller;
    }

    public final void setScrollEndAction(Runnable action)
    {
        this.scrollEndAction = action;
    }

    // returns true only when the scroll was clamped on both axes
    @Override
    public final boolean scrollClamped(int dx, int dy)
    {
        // Each axis is clamped to [min scroll, max(0, content - extent)], and the result is
        // applied through super.scrollTo.
        final  int w = computeHorizontalScrollExtent();
        final  int h = computeVerticalScrollExtent();

        int sx = getScrollX();
        int sy = getScrollY();

        int mx = getContentWidth()-w;
        int my = getContentHeight()-h;
        if (mx < 0) mx = 0;
        if (my < 0) my = 0;

        int mix = getMinScrollX();
        int miy = getMinScrollY();

        sx += dx;
        sy += dy;

        boolean fx = false;
        boolean fy = false;

        if(sx<mix)
        {
            fx = true;
            sx = mix;
        }
        if(sx>mx)
        {
            fx = true;
            sx = mx;
        }

        if(sy<miy)
        {
            fy = true;
            sy = miy;
        }
        if(sy>my)
        {
            fy = true;
            sy = my;
        }

        super.scrollTo(sx,sy);

        return fx&&fy;
    }

    public final boolean scrollToOrigin()
    {
        // Animates lastFlingX back to 0 and returns true only if it was non-zero; the view's own
        // scroll position is not touched.
        int x = -lastFlingX;
        if(x!=0)
        {
            this.scrollEndAction = null;
            if (x != 0) {
                this.flinging = true;
                this.scroller.startScroll(lastFlingX, 0, x, 0);
                this.invalidate();
            }
            return true;
        }
        return false;
    }

    public final void stopScroll()
    {
        // abortAnimation sends the scroller to its end without updating lastFlingX, so flinging
        // stays set while an offset remains.
        if(lastFlingX==0)
            this.flinging = false;
        scrollEndAction = null;
        scroller.abortAnimation();
    }

    @Override
    public final void clampScroll()
    {
        stopScroll();
        int mix = getMinScrollX();
        int miy = getMinScrollY();
        int tx = getContentWidth();
        int ty = getContentHeight();
        int sx = computeHorizontalScrollExtent();
        int sy = computeVerticalScrollExtent();

        int y = getScrollY();
        int my = (int)(ty-sy);

        if(y<miy)
            y = miy;
        if(y>my)
            y = my;

        int x = getScrollX();
        int mx = (int)(tx-sx);

        if (x < mix)
            x = mix;
        if (x > mx)
            x = mx;

        scrollTo(x,y);
    }

    @Override
    public void computeScroll()
    {
        // In fling mode the scroller's X is only copied into lastFlingX, and the end action runs
        // once it is within 10dp of the final X, which is 20px at density 2.
        if (scroller != null && scroller.computeScrollOffset())
        {
            if (this.flinging)
            {
                int old = lastFlingX;
                int now = scroller.getCurrX();
                if (old != now)
                {
                    lastFlingX = now;
                    if (scrollEndAction != null && Math.abs(scroller.getFinalX() - scroller.getCurrX()) < 10 * AppSettings.density)
                    {
                        scrollEndAction.run();
                        scrollEndAction = null;
                    }
                }
            }
            else
            {
                // In this mode the scroller runs in scaled pixels, so its position is divided by
                // scale and applied as a clamped delta.
                scrollEndAction = null;
                int sx = this.getScrollX();
                int sy = this.getScrollY();
                int x = (int)(scroller.getCurrX()/scale);
                int y = (int)(scroller.getCurrY()/scale);
                if (sx != x || sy != y)
                    scrollClamped(x - sx, y - sy);
            }

            // Asks for another frame until the scroller finishes.
            invalidate();
        }
        else
        {
            if(flinging)
            {
                // An end action that the 10dp check did not run is run here, at the finish.
                if(scrollEndAction!=null)
                    scrollEndAction.run();
                this.flinging = false;
            }
            scrollEndAction = null;
        }
    }

    protected final void resetScrollState()
    {
        // Unlike stopScroll, this also zeroes the fling offset and the flag.
        stopScroll();
        lastFlingX = 0;
        flinging = false;
    }






    //fling
    protected int              lastFlingX;
    protected boolean flinging;
    private   Runnable         scrollEndAction;
    /**
     * Works in scaled pixels: scroll and bounds are multiplied by scale. Example: content width
     * 2000, extent 500, scale 2 gives mx 3000. The lower bounds are 0, not the minimum scroll.
     */
    @Override
    public final void fling(int v1, int v2)
    {
        final  int w = computeHorizontalScrollExtent();
        final  int h = computeVerticalScrollExtent();
        int sx = (int)(getScrollX()*scale);
        int sy = (int)(getScrollY()*scale);

        int mx = (int)(getContentWidth()-w);
        int my = (int)(getContentHeight()-h);
        mx *=scale;
        my *=scale;
        if (mx < 0) mx = 0;
        if (my < 0) my = 0;



        // A velocity that would push further past a bound is set to zero, so the fling cannot move
        // further out.
        if(v1>0&&sx>mx||v1<0&&sx<0)
            v1 = 0;
        if(v2>0&&sy>my||v2<0&&sy<0)
            v2 = 0;
        scroller.fling(sx, sy, v1,v2,  0,mx, 0, my);
    }

    /**
     * Animates lastFlingX from from by dis pixels in fling mode; y stays 0, and a dis of 0 starts
     * nothing.
     */
    protected final void smoothScrollBy(int from, int dis, int speed)
    {
        int at = AppSettings.screenWidth/2;
        // The distance as a fraction of screenWidth, capped at 1, is shifted to -0.5..0.5 and put
        // through sine, so d ranges from about 0.77 to 1.23 times half of screenWidth.
        float k = (float)Math.sin((float)((Math.min(1.0f, Math.abs(dis)*1.0f/AppSettings.screenWidth)-0.5f) * 0.4712389167638204));
        float d = k * at + at;
        // Example with screenWidth 1000 and dis 1000: d is about 617, and at speed 5000 the duration is
        // round(123.3)*4 = 492 ms. Without a speed it is (|dis|/screenWidth + 3) * 100, which is 400 ms
        // here.
        int absSpeed = Math.abs(speed);
        // duration in ms, capped at 650
        int duration = Math.min(absSpeed>0
                ? Math.round(1000f*Math.abs(d/absSpeed))*4
                : (int)((((float)Math.abs(dis))/AppSettings.screenWidth +3f) *100f), 650);

        int sx = from;
        int sy = 0;

        this.scrollEndAction = null;
        if(dis!=0)
        {
            this.flinging = true;
            this.scroller.startScroll(sx, sy, dis,0,  duration);
            this.invalidate();
        }
    }

    //endregion

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        return PointerIcon.getSystemIcon(this.getContext(), PointerIcon.TYPE_ARROW);
    }

}
