/*
 * Growable list of x,y floats holding a stroke outline as consecutive side pairs, each pair four
 * floats with one point on each side. addStrokeSegment appends one pair per segment end.
 * drawStroke closes the outline into a path once there are two pairs, then keeps only the last
 * pair, so the next piece joins the one drawn.
 */
package com.selrara.fiinote.editor.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public final class StrokePath {

    public float[] points;
    public int count;

    public final void addPoint(float x, float y)
    {
        // Grows by 20 floats when full. count stays even and so does the capacity, so both slots
        // always fit.
        if(points == null || count == points.length) {
            float[] f = new float[count + 20];
            if (points != null) {
                System.arraycopy(points, 0, f, 0, count);
            }
            points = f;
        }
        points[count] = x;
        points[count + 1] = y;
        count=count+2;
    }

    /** Adds a written point unless it repeats the last one; returns whether it was added. */
    public final boolean addPoint(short x, short y, short pressure)
    {
        if (count >= 2 && points[count - 2] == x && points[count - 1] == y)
            return false;
        addPoint((float) x, (float) y);
        return true;
    }

    /** Ends a stroke of one point: a second point half a unit on makes it draw as a dot. */
    public final void finish(short x, short y, short pressure)
    {
        addPoint(x + 0.5f, (float) y);
    }

    /**
     * 在终点处沿线段法线方向添加两侧的轮廓点
     * @param length 线段长度
     * @param w 笔画宽度
     */
    public final void addStrokeSegment(float sx, float sy, float ex, float ey, float length, float w)
    {
        // (ox, oy) is the segment direction turned 90 degrees and scaled to w/2. For (0,0) to
        // (10,0) with length 10 and w 4, r is 0.2 and the points are (10,-2) and (10,2). length
        // must be the nonzero segment length.
        float r = w/2/length;
        float ox = -(ey-sy) * r;
        float oy = (ex-sx) * r;
        this.addPoint(ex - ox, ey - oy);
        this.addPoint(ex + ox, ey + oy);
    }

    public final void drawStroke(Canvas canvas, Path p, Paint paint)
    {
        if(count >= 8)
        {
            p.rewind();
            float endPointX = points[0];
            float endPointY = points[1];
            // If the first pair's two points are more than 2 apart, a circle across them caps the
            // stroke start.
            if(points[2] == endPointX && points[3] == endPointY)
            {
                p.moveTo(endPointX, endPointY);
            }
            else {
                float halfSegmentLength = (float) Math.hypot(points[2] - endPointX, points[3] - endPointY);
                if (halfSegmentLength > 2) {
                    p.addCircle((points[2] + endPointX) / 2, (points[3] + endPointY) / 2, halfSegmentLength / 2, Path.Direction.CCW);
                }
                p.moveTo(endPointX, endPointY);
                endPointX = points[2];
                endPointY = points[3];
                p.lineTo(endPointX, endPointY);
            }


            // Goes forward along one side (index 6, 10, ...), then back along the other side
            // (count-4, count-8, ... down to 4), skipping repeated points. It closes at the first
            // point.
            for (int i = 6; i < count - 1; i = i + 4) {
                if (points[i] != endPointX || points[i + 1] != endPointY) {
                    endPointX = points[i] ;
                    endPointY = points[i + 1];
                    p.lineTo(endPointX, endPointY);
                }
            }

            for (int i = count - 4; i > 0; i = i - 4) {
                if (points[i] != endPointX || points[i + 1] != endPointY) {
                    endPointX = points[i] ;
                    endPointY = points[i + 1];
                    p.lineTo(endPointX, endPointY);
                }
            }
            p.lineTo(points[0], points[1]);
            canvas.drawPath(p, paint);

            // The last pair moves to the front, so the next drawStroke starts where this one
            // ended.
            if(points != null && count != 0){
                points[0] = points[count-4];
                points[1] = points[count-3];
                points[2] = points[count-2];
                points[3] = points[count-1];
                count = 4;
            }
        }
    }

}
