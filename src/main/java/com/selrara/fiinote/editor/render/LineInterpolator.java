/*
 * Yields evenly spaced points along the straight segment between successive positions, for example
 * to fill a fast stroke. setStart fixes the first point. Each setEnd moves the old end to the
 * start and picks which axis to step along. nextPoint is then called until it returns false. A
 * true result means p holds a new point, and false means p holds the segment end.
 */
package com.selrara.fiinote.editor.render;

import android.graphics.PointF;

import com.selrara.fiinote.storage.AppSettings;

public final class LineInterpolator {

    private int mode;
    private float startX, startY, endX, endY;
    private float slope;
    private int step;

    public LineInterpolator() {
        this.minDistance = 2 * AppSettings.density;
    }

    private float minDistance;

    public final void setStart(float x, float y)
    {
        startX = x;
        startY = y;
        endX = x;
        endY = y;
    }

    /**
     * w is doubled and capped at 1, so the step 1/w is at least one unit. w 0.25 gives a step of
     * 2, and any w ≥ 0.5 gives a step of 1. For a fresh instance, step 0 emits the start point.
     * Example: from (0,0) to (10,5) with step 1, the points are (1,0.5), (2,1) up to (10,5), and
     * then a call returns false with p at (10,5).
     */
    public final boolean nextPoint(PointF p, float w)
    {
        boolean a = false;
        w = w*2;
        if(w > 1){
            w = 1;
        }
        if(step == 0){
            step++;
            p.x = startX;
            p.y = startY;
            a = true;
        }
        else
        {
            // Mode 2 puts the end point in p and returns false.
            if(mode == 2)
            {
                p.x = endX;
                p.y = endY;
            }
            else if(mode == 0) // 水平
            {
                if(endX > startX)
                {
                    p.x = startX + 1.0f/w*step;
                    if(p.x > endX)
                    {
                        p.x = endX;
                        p.y = endY;
                        return false;
                    }
                }
                else
                {
                    p.x = startX - 1.0f/w*step;
                    if(p.x < endX)
                    {
                        p.x = endX;
                        p.y = endY;
                        return false;
                    }
                }

                // A secondary coordinate past the end also ends the sequence at the end point.
                p.y = slope * (p.x - startX) + startY;

                if(endY > startY && p.y > endY || endY < startY && p.y < endY)
                {
                    p.x = endX;
                    p.y = endY;
                }
                else
                {
                    step++;
                    a = true;
                }
            }
            else // 垂直
            {
                if(endY > startY)
                {
                    p.y = startY + 1.0f/w*step;
                    if(p.y > endY)
                    {
                        p.x = endX;
                        p.y = endY;
                        return false;
                    }
                }
                else
                {
                    p.y = startY - 1.0f/w*step;
                    if(p.y < endY)
                    {
                        p.x = endX;
                        p.y = endY;
                        return false;
                    }
                }

                p.x = slope * (p.y - startY) + startX;

                if(endX > startX && p.x > endX || endX < startX && p.x < endX)
                {
                    p.x = endX;
                    p.y = endY;
                }
                else
                {
                    step++;
                    a = true;
                }
            }
        }
        return a;
    }

    public final void setEnd(float x, float y)
    {
        startX = endX;
        startY = endY;
        endX = x;
        endY = y;
        // The x axis is chosen whenever the horizontal extent reaches minDistance (2 dp), even if
        // the vertical extent is larger. Example at density 1: a move of dx 1, dy 30 takes mode 1
        // with slope 1/30.
        if(Math.abs(endX - startX) >= minDistance)
        {
            slope = (endY - startY)/(endX - startX);
            mode = 0; // 平行于X轴
        }
        else if(Math.abs(endY - startY) >= minDistance)
        {
            slope = (endX - startX)/(endY - startY);
            mode = 1; // 垂直于X轴
        }
        else
        {
            mode = 2; // 小于最小距离
        }
        // Restarts stepping just after the new start, because the start point was already emitted
        // as the previous end.
        step = 1;
    }
}
