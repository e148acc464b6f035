/*
 * Holds one handwritten item as a packed array of shorts and paints it on an Android Canvas in one
 * of two modes. Outside zoom, draw reads the array on every call and feeds the points through the
 * shared static sampler, point buffer and mesh objects. It uses drawPlainPath when smooth is set,
 * and otherwise drawVariableWidth, which hands each pen-down run to drawTapered or drawCurve. In
 * zoom mode, buildSegments turns the points once into quadratic Path outlines, optionally split by
 * color, which draw then scales by unitScale and strokes; the transformed flag records that this
 * cache exists. rescale and updateScale change unitScale and rescale any cached outline by the
 * same ratio so the two stay matched, while encode and decode convert the fields to and from
 * comma-separated text.
 */
package com.selrara.fiinote.editor.core.write;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;

import com.selrara.fiinote.editor.render.BrushPoint;
import com.selrara.fiinote.editor.render.StrokePath;
import com.selrara.fiinote.editor.render.PenState;
import com.selrara.fiinote.editor.render.PointBuffer;
import com.selrara.fiinote.editor.render.PressureWidth;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

// points hold x, y, pressure triples separated by the control words 0x8000, 0x8001 and 0x8002
public final class InkStroke
{
	/**
	 * Picks the painter outside zoom: true uses drawPlainPath, false uses drawVariableWidth; the
	 * flag is also passed to PressureWidth.compute.
	 */
	public final boolean smooth;
	/**
	 * Working outline for zoom mode; buildSegments appends to it and, when splitByColor is set,
	 * moves its contents into segments, so it may be empty while segments holds the outline.
	 */
	protected final Path	path;
	public int		dpi;
	public short[]	points;
	/**
	 * Number of valid entries in points; every loop stops here, so the array may be longer than
	 * the data. decode sets it to the full array length.
	 */
	public int		pointCount;
	/**
	 * Page scale; it goes into the width coefficient coeff and into unitScale, and updateScale
	 * replaces it.
	 */
	public float	scale;
	public boolean	splitByColor;
	public int	    size;
	public int      depth;
	public int      height;
	/**
	 * Factor from stored point units to canvas units; passed to the painters as the per-point
	 * multiplier, used as the zoom matrix scale, and read by getSize, getHeight and getDepth.
	 */
	private float unitScale;
	/**
	 * True while path or segments hold the zoom outline already multiplied by unitScale; it
	 * decides whether a scale change must also transform those paths.
	 */
	private boolean	transformed;
	/**
	 * Point counts indexed by stroke number; a stroke gets a pressure-based width at its first
	 * point only when its entry is at least 3.
	 */
	private int     strokeCounts[];
	int				sourceId;

	/**
	 * The path is copied with new Path, while the points and strokeCounts arrays are kept by
	 * reference, so later changes to those arrays show up in drawing and encoding.
	 */
	public InkStroke(final Path path, final short[] points, final int pointCount, final int[] strokeCounts, final int id, final boolean smooth, final int dpi,
	        final float unitScale, final float scale, final boolean splitByColor, final int size, final int height, final int depth)
	{
		this.path = path != null ? new Path(path) : new Path();
		this.points = points;
		this.pointCount = pointCount;
		this.strokeCounts = strokeCounts;
		this.sourceId = id;
		this.dpi = dpi;
		this.scale = scale;
		this.unitScale = unitScale;
		this.smooth = smooth;
		this.splitByColor = splitByColor;
		this.size = size;
		this.height = height;
		this.depth = depth;
	}

	/**
	 * The result shares points and strokeCounts with this instance, gets its own copy of path, and
	 * starts with transformed false and no segments.
	 */
	public final InkStroke copy()
	{
		return new InkStroke(this.path, this.points, this.pointCount, this.strokeCounts, this.sourceId, this.smooth, this.dpi, this.unitScale, this.scale, this.splitByColor, this.size, this.height, this.depth);
	}

	@Override
	public final Object clone()
	{
		return copy();
	}

	/**
	 * Recomputes the unit scale for the given factor. Cached outline paths
	 * are rescaled when the change is at least 1%.
	 *
	 * @param factor the factor applied on top of the stroke's own scale
	 */
	public final void rescale(final float factor){
		// Example: scale 1, factor 1.5, density 2 and dpi 300 give 1.5 × 26.28 × 2 / 300 ≈ 0.263.
		final float newUnitScale = this.scale * factor * 26.28f * AppSettings.density / dpi;
		if (transformed)
		{
			// Paths already multiplied by unitScale are scaled by this ratio so they end up at the
			// new value; within 1% neither unitScale nor the paths change, which keeps the two
			// matched.
			final float delta = newUnitScale / unitScale;
			if (!(delta < 1.01) || !(delta > 0.99))
			{
				unitScale = newUnitScale;
				final Matrix matrix = new Matrix();
				matrix.setScale(delta, delta);
				if (segments != null)
				{
					StrokeSegment s = segments;
					while (s != null)
					{
						s.path.transform(matrix);
						s = s.next;
					}
				}
				else
					path.transform(matrix);
			}
		}
		else
		{
			// No cached outline exists yet, so only the value is stored; draw applies it when it
			// next builds the outline.
			unitScale = newUnitScale;
		}
	}

	/**
	 * onZoom selects the cached-outline mode, stroked with strokePaint at width onZoomW; otherwise
	 * the points are re-sampled with the color, eraser flag and textScale. canvas.save and restore
	 * bracket the translate to x, y so the caller's matrix is left as it was.
	 */
	public final void draw(final Canvas canvas, final float x, final float y, final int color, final boolean isEraser, final float textScale, final boolean onZoom, float onZoomW, int onZoomColor)
	{
		canvas.save();
		if(onZoom)
		{
			// The outline is built only on the first zoomed draw after a reset; later zoomed draws
			// reuse it until a non-zoomed draw clears it.
			if(!transformed)
			{
				transformed = true;
				final Matrix matrix = new Matrix();
				matrix.setScale(unitScale, unitScale);
				if (splitByColor)
				{
					// Clearing segments and rewinding path first keeps buildSegments from
					// appending to an old outline.
					segments = null;
					path.rewind();
					buildSegments(color);
					StrokeSegment s = segments;
					while (s != null)
					{
						s.path.transform(matrix);
						s = s.next;
					}
				} else {
					path.rewind();
					// With splitByColor false, buildSegments never creates segments, so the whole
					// outline stays in path; the argument 0 is only the starting color.
					buildSegments(0);
					path.transform(matrix);
				}
			}
			canvas.translate(x, y);
			strokePaint.setStrokeWidth(onZoomW);
			// With segments, each part uses the color it was built with; without them, the single
			// path uses onZoomColor.
			if(segments!=null)
			{
				StrokeSegment s = segments;
				while(s!=null)
				{
					strokePaint.setColor(s.color);
					canvas.drawPath(s.path, strokePaint);
					s = s.next;
				}
			}
			else
			{
				strokePaint.setColor(onZoomColor);
				canvas.drawPath(path, strokePaint);
			}
		}
		else
		{
			// Leaving zoom drops the cached outline so the next zoomed draw rebuilds it at the
			// current unitScale.
			if(transformed)
			{
				transformed = false;
				segments= null;
				path.rewind();
			}
			canvas.translate(x, y);
			if (smooth)
				drawPlainPath(canvas, color, isEraser, unitScale, textScale);
			else
				drawVariableWidth(canvas, color, isEraser, unitScale, textScale);
		}
		canvas.restore();
	}

	/**
	 * Paints each pen-down run as it is read. Every new point is joined to the last one through
	 * curveSampler and cut into steps of about AppSettings.paperMarginMm length, and each step
	 * longer than 1 goes to strokeMesh with its width; a pen-up then closes the run with
	 * drawSegmentPoint. Here scale is the unitScale passed by draw, while this.scale goes into
	 * coeff.
	 */
	private void drawPlainPath(final Canvas canvas, final int cst, final boolean isEraser, final float scale, final float textScale)
	{
		float x=0f,y=0f;
		int pid=-1;
		int col = cst;
		float coeff = textScale * this.scale;
		// Base width before pressure: the eraser factor is 1, otherwise the smaller constant, and
		// the result is floored at 1 before the density multiply. Example: boldWidth 3, coeff 1,
		// eraser, density 2 give max(1, 3) × 2 = 6.
		float strWidth = Math.max(1, (isEraser ? 1f : 0.58823526f) * AppSettings.load(null).boldWidth * coeff ) * AppSettings.density;
		boolean isFirstPoint = false;
		float pW=strWidth;
		boolean dwn = false;

		// Tail extension read from a 0x8002 word; it is multiplied by scale when passed on and
		// reset at each 0x8000.
		short px = 0;
		int i=0;
		while(i<pointCount)
		{
			short p = points[i];
			// Any value with the top bit set counts as a control word here; while the pen is down
			// it ends the run before the switch below handles the word. Example: 0x8002 followed
			// by 12 closes the run with extension 12 × scale, then the 0x8002 case reads the 12
			// again and skips it.
			if(((int)p & 0xFFFF) > 0x7FFF && dwn)
			{
				// PEN UP
				dwn = false;
				if(p == (short)0x8002)
				{
					px = points[i+1];
				}
				else
					px = 0;
				drawSegmentPoint(canvas, isFirstPoint, isEraser, x, y, textScale, px * scale, col);
			}
			// From here i points past the word just read, so option and extension values are read
			// at points[i].
			++i;
			switch(p)
			{
			case (short)0x8000: // new stroke
				++pid;
				px = 0;
				continue;
			case (short)0x8001: // PATH OPTIONS
			{
				// Layout is 0x8001, an option word, then, for bit 0x0008, three values for
				// ViewUtils.rgb; bit 0x0004 wins when both are set. Example: 0x8001, 0x0008, r, g,
				// b leaves i after b with col set to that color. If fewer than three values
				// remain, the color is kept but i still jumps by three, which ends the loop.
				final short opt = points[i];
				final int next = i + 1;
				if((opt&0x0004)==0x0004) // back to the default color
				{
					i = next;
					col = cst;
					continue;
				}
				if((opt&0x0008)==0x0008) // PATH COLOR
				{
					if(next+2<pointCount)
					{
						col = ViewUtils.rgb(points[next], points[next+1], points[next+2]);
					}
					i = next + 3;
					continue;
				}
				i = next;
				continue;
			}
			case (short)0x8002:
				px = points[i++];
				continue;
			}
			// A point needs x, y and pressure; a truncated triple at the end is skipped so
			// points[i + 1] is never read past pointCount.
			if(i+1>=pointCount) // prevents overflow
			{
				++i;
				continue;
			}
			if(dwn)
			{
				x = p * scale;
				y = points[i] * scale;
				short pressure = points[i+1];
				// Pressures above 10000 are replaced by 3333 before the width is computed.
				if(pressure > 10000)
					pressure = 3333;

				float wx = currentPoint.x;
				float wy = currentPoint.y;
				float dist = ViewUtils.distance(x - wx, y - wy);
				float w = PressureWidth.compute(strWidth, pressure, smooth, coeff);
				// The sub-step count grows with segment length. Example: dist 10 and paperMarginMm
				// 4 give steps 3, so samples fall at 1/3, 2/3 and 1.
				int steps = (int) (dist / AppSettings.paperMarginMm) + 1;
				float step = 1 / (float) steps;
				// On the second point of a run both ends go to the sampler, and a start width
				// larger than the new width is first lowered to it so the run does not begin wider
				// than it continues.
				if(isFirstPoint)
				{
					if(pW>w)
					{
						currentPoint.width=w;
						pW=w;
					}
					curveSampler.sample(wx, wy, pW, x, y, w);
				}
				else
				{
					curveSampler.sample(x, y, w);
				}
				float pwidth = currentPoint.width;
				float pct = step;
				while(pct < 1)
				{
					curveSampler.sample(currentPoint, pct);

					dist = ViewUtils.distance(currentPoint.x - wx, currentPoint.y - wy);
					// Samples closer than 1 to the last emitted point are skipped and wx, wy stay
					// put, so tiny segments never reach the mesh.
					if(dist < 1)
					{
						pct += step;
						continue;
					}

					strokeMesh.addStrokeSegment(wx, wy, currentPoint.x, currentPoint.y,
							dist, currentPoint.width);

					wx = currentPoint.x;
					wy = currentPoint.y;
					pwidth = currentPoint.width;
					pct += step;
				}
				curveSampler.sample(currentPoint, 1);
				pW = currentPoint.width;

				dist = ViewUtils.distance(currentPoint.x - wx, currentPoint.y - wy);
				// If the end sample is too close, currentPoint goes back to the last emitted point
				// and width so the next segment starts from there.
				if(dist < 1)
				{
					currentPoint.x = wx;
					currentPoint.y = wy;
					currentPoint.width = pwidth;
				}
				else
				{
					strokeMesh.addStrokeSegment(wx, wy, currentPoint.x, currentPoint.y,
							dist, currentPoint.width);

					// A round dot of 0.7 times the width is drawn at the emitted end point, but
					// only when the last segment is at least a quarter of that thickness long.
					float thickness = currentPoint.width * 0.7f;
					if (dist >= thickness/4f)
					{
						fillPaint.setColor(col);
						fillPaint.setStrokeWidth(thickness);
						canvas.drawPoint(currentPoint.x, currentPoint.y, fillPaint);
						fillPaint.setColor(col);
					}
				}
				isFirstPoint = false;
			}
			else
			{
				// First point of a run: the mesh is restarted with the point added twice, and
				// currentPoint starts at it.
				x = p * scale;
				y = points[i] * scale;

				short pressure = points[i+1];
				strokeMesh.count = 0;
				strokeMesh.addPoint(x, y);
				strokeMesh.addPoint(x, y);
				// Pressure sets the start width only for a counted stroke (pid not -1) whose
				// strokeCounts entry is at least 3 and whose first pressure is non-zero; otherwise
				// the plain base width is used.
				if(pressure!=0 && pid!=-1 && pid < strokeCounts.length && strokeCounts[pid]>=3)
				{
					if(pressure > 10000)
						pressure = 3333;
					pW = PressureWidth.compute(strWidth, pressure, smooth, coeff);
				}
				else
				{
					pW = strWidth;
				}
				currentPoint.set(x, y, pW);
				dwn = true;
				isFirstPoint = true;
			}
			i+=2;
		}
		// A run still open at the end of the data is closed the same way as at a pen-up word.
		if(dwn)
		{
			drawSegmentPoint(canvas, isFirstPoint, isEraser, x, y, textScale, px * scale, col);
		}
	}

    /**
     * Finishes one run. A run that never got a second point is drawn as a dot 1.2 times the base
     * width. Otherwise the mesh is drawn and either the end point is joined to currentPoint with a
     * round line, or, when px is positive and the points differ, the end is pushed out by px ×
     * density and drawn as a tip.
     */
    private void drawSegmentPoint(final Canvas canvas, boolean isFirstPoint, final boolean isEraser, float x, float y,
                                  final float textScale, final float px, final int col) {
        if (isFirstPoint)
        {
            // draw dot
            float coeff = this.scale * textScale;
            float strWidth = Math.max(
                    1,
                    (isEraser ? 1f : 0.58823526f) * (AppSettings
                            .load(null).boldWidth * coeff) * 1.2f)
                    * AppSettings.density;
            fillPaint.setStrokeWidth(strWidth);
            canvas.drawPoint(x, y, fillPaint);
        }
        else
        {

            float wx = currentPoint.x;
            float wy = currentPoint.y;
            // A px of zero or below, or an end point equal to the last sampled point, skips the
            // extension; the equal case also avoids a zero direction in the slope below.
            if(!(px > 0) || (x==wx && y==wy))
            {
                strokeMesh.drawStroke(canvas, path, fillPaint);
                fillPaint.setColor(col);
                fillPaint.setStrokeWidth(currentPoint.width);
                if (x == wx && y == wy) {
                    canvas.drawPoint(currentPoint.x, currentPoint.y, fillPaint);
                } else {
                    canvas.drawLine(x, y, wx, wy, fillPaint);
                }
                fillPaint.setColor(col);
            }
            else
            {
                // extend the end point by px along the last direction
                final float dx = x - wx;
                final float dy = y - wy;
                // The extension runs along the larger of the two axes. Example: last sample 0,0,
                // end 10,2, px 3, density 1: the slope is 0.2, so x becomes 13 and y becomes 0.2 ×
                // 13 = 2.6. Nearly vertical moves (|dx| < 1) only change y.
                if (Math.abs(dx) < 1)
                {
                    if (y > wy)
                        y = y + px * AppSettings.density;
                    else
                        y = y - px * AppSettings.density;
                }
                else
                {
                    final float a = dy / dx;
                    if (a > 1 || a < -1)
                    {
                        if (y > wy)
                            y = y + px * AppSettings.density;
                        else
                            y = y - px * AppSettings.density;
                        x = (y - wy) / a + wx;
                    }
                    else
                    {
                        if (x > wx)
                            x = x + px * AppSettings.density;
                        else
                            x = x - px * AppSettings.density;
                        y = a * (x - wx) + wy;
                    }
                }
                // With hardwareCompatible or a hardware-accelerated canvas, the tip is added as a repeated
                // mesh point. Otherwise it is drawn as a triangle strip whose last two vertex
                // colors have zero alpha, so the tail fades out.
                if (AppSettings.load(null).hardwareCompatible
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && canvas
                        .isHardwareAccelerated()))
                {
                    strokeMesh.addPoint(x, y);
                    strokeMesh.addPoint(x, y);
                    strokeMesh.drawStroke(canvas, path, fillPaint);
                }
                else
                {
                    strokeMesh.drawStroke(canvas, path, fillPaint);
                    strokeMesh.addPoint(x, y);
                    // drawVertices takes strokeMesh.count as its vertex count together with the
                    // six vertexColors, so the tip is drawn only when the mesh holds exactly six
                    // values.
                    if (strokeMesh.count == 6)
                    {
                        vertexColors[3] = col;
                        vertexColors[2] = col;
                        vertexColors[1] = col;
                        vertexColors[0] = col;
                        vertexColors[5] = vertexColors[4] = col & 0xFFFFFF;
                        canvas.drawVertices(
                                android.graphics.Canvas.VertexMode.TRIANGLE_STRIP,
                                strokeMesh.count, strokeMesh.points, 0, null,
                                0, vertexColors, 0, null, 0, 0, fillPaint);
                    }
                }
            }
        }
    }

    /**
     * Paints a buffered run forwards from its first to its last point with pressure widths, using
     * the same sampling as drawPlainPath, and ends with a round line from the last buffered point
     * to the last emitted sample. drawTapered calls it only with at least three points.
     */
    private void drawCurve(final Canvas canvas, final float lw, final int col,
			final float scale)
	{
		float px = pointBuffer.points[0];
		float py = pointBuffer.points[1];
		final float pw = pointBuffer.points[2];
		strokeMesh.count = 0;
		strokeMesh.addPoint(px, py);
		strokeMesh.addPoint(px, py);
		float sw = PressureWidth.compute(lw, pw, smooth, scale);
		currentPoint.set(px, py, sw);
		// pointBuffer stores x, y and pressure per point, so i steps by 3 and i == 3 marks the
		// second point.
		for (int i = 3; i < pointBuffer.count; i += 3)
		{
			px = pointBuffer.points[i];
			py = pointBuffer.points[i + 1];
			final float w = pointBuffer.points[i + 2];
			float wx = currentPoint.x;
			float wy = currentPoint.y;
			float dist = ViewUtils.distance(px - wx, py - wy);
			final float nw = PressureWidth.compute(lw, w, smooth, scale);
			int steps = (int) (dist / AppSettings.paperMarginMm) + 1;
			float step = 1 / (float) steps;
			if (i == 3)
			{
				if (sw > nw)
				{
					currentPoint.width = nw;
					sw = nw;
				}
				curveSampler.sample(wx, wy, sw, px, py, nw);
			}
			else
			{
				curveSampler.sample(px, py, nw);
			}
			float pwidth = currentPoint.width;
			float pct = step;
			while (pct < 1)
			{
				curveSampler.sample(currentPoint, pct);

				dist = ViewUtils.distance(currentPoint.x - wx, currentPoint.y
						- wy);
				if (dist < 1)
				{
					pct += step;
					continue;
				}

				strokeMesh.addStrokeSegment(wx, wy, currentPoint.x,
						currentPoint.y, dist, currentPoint.width);

				wx = currentPoint.x;
				wy = currentPoint.y;
				pwidth = currentPoint.width;
				pct += step;
			}
			curveSampler.sample(currentPoint, 1);
			sw = currentPoint.width;

			dist = ViewUtils.distance(currentPoint.x - wx, currentPoint.y - wy);
			if (dist < 1)
			{
				currentPoint.x = wx;
				currentPoint.y = wy;
				currentPoint.width = pwidth;
			}
			else
			{
				strokeMesh.addStrokeSegment(wx, wy, currentPoint.x,
						currentPoint.y, dist, currentPoint.width);

				float thickness = currentPoint.width * 0.7f;
				if (dist >= thickness/4f)
				{
					fillPaint.setColor(col);
					fillPaint.setStrokeWidth(thickness);
					canvas.drawPoint(currentPoint.x, currentPoint.y, fillPaint);
					fillPaint.setColor(col);
				}
			}
		}

		float ppx, ppy;
		strokeMesh.drawStroke(canvas, path, fillPaint);

		ppx = currentPoint.x;
		ppy = currentPoint.y;
		fillPaint.setColor(col);
		fillPaint.setStrokeWidth(currentPoint.width);
		// After the loop, px and py hold the last buffered point.
		if (px == ppx && py == ppy)
		{
			canvas.drawPoint(currentPoint.x, currentPoint.y, fillPaint);
		}
		else
		{
			canvas.drawLine(px, py, ppx, ppy, fillPaint);
		}
		fillPaint.setColor(col);
	}

	/**
	 * Paints a buffered run backwards so the end can taper: it builds a tip at the last point
	 * pushed out by weight, draws it, then walks the remaining points from the end to the start.
	 * Runs of one or two points become a dot or a line, and drawCurve is used instead when weight
	 * is below 0.1 or no usable minimum pressure exists.
	 */
	private void drawTapered(final Canvas canvas, final float lineWidth,
			final int col, final float weight, final int minPressure,
			final float scale)
	{
		// count is in floats, so under 9 means fewer than three points; 3 is one point and 6 is
		// two.
		if (pointBuffer.count < 9)
		{
			if (pointBuffer.count == 3)
			{
				fillPaint.setStrokeWidth(lineWidth * 1.2f);
				canvas.drawPoint(pointBuffer.points[0], pointBuffer.points[1],
						fillPaint);
			}
			else if (pointBuffer.count == 6)
			{
				fillPaint.setStrokeWidth(lineWidth);
				canvas.drawLine(pointBuffer.points[0], pointBuffer.points[1],
						pointBuffer.points[3], pointBuffer.points[4], fillPaint);
			}
			return;
		}
		// minPressure is Integer.MAX_VALUE when drawVariableWidth found no usable pressure for the
		// run, and 0 is handled the same way.
		if (weight < 0.1f || minPressure == 0
				|| minPressure == Integer.MAX_VALUE)
		{
			drawCurve(canvas, lineWidth, col, scale);
			return;
		}

		float cx, cy;
		// c is the midpoint of the last two points and m is the last point; the tip is extended
		// along the direction from c to m.
		currentPoint.x = cx = (pointBuffer.points[pointBuffer.count - 6] + pointBuffer.points[pointBuffer.count - 3]) / 2;
		currentPoint.y = cy = (pointBuffer.points[pointBuffer.count - 5] + pointBuffer.points[pointBuffer.count - 2]) / 2;

		final float mx = pointBuffer.points[pointBuffer.count - 3];
		final float my = pointBuffer.points[pointBuffer.count - 2];

		// A last point equal to the midpoint gives no direction, so the plain forward drawing is
		// used instead.
		if (mx == cx && my == cy)
		{
			drawCurve(canvas, lineWidth, col, scale);
			return;
		}
		strokeMesh.count = 0;
		float ax, ay;

		// extend the last point by weight along the last direction
		if (Math.abs(mx - cx) < 1)
		{
			ax = mx;
			if (my > cy)
			{
				ay = my + weight * AppSettings.density;
			}
			else
			{
				ay = my - weight * AppSettings.density;
			}
		}
		else
		{
			// Example: c 0,0, m 4,8, weight 2, density 1: the slope is 2, so ay becomes 10 and ax
			// becomes 10 / 2 = 5.
			float a = (my - cy) / (mx - cx);
			if (a > 1 || a < -1)
			{
				if (my > cy)
				{
					ay = my + weight * AppSettings.density;
				}
				else
				{
					ay = my - weight * AppSettings.density;
				}
				ax = (ay - cy) / a + cx;
			}
			else
			{
				ax = mx;
				if (ax > cx)
					ax += weight * AppSettings.density;
				else
					ax -= weight * AppSettings.density;
				ay = a * (ax - cx) + cy;
			}
		}

		// Pressure of the second-to-last point; count - 4 is its third value.
		float pressure = pointBuffer.points[pointBuffer.count - 4];

		// GO from ax, ay to mx, my
		float dist = ViewUtils.distance(ax - cx, ay - cy);

		// A floor of 0.1 keeps the distance passed to the mesh above zero.
		if (dist < 0.1f)
			dist = 0.1f;

		// Tip width: 0.6 of the minimum-pressure width, but at least 0.75 × density and at least
		// half the line width.
		final float pw = Math.max(
				PressureWidth.compute(lineWidth, minPressure, smooth, scale) * 0.6f,
				Math.max(0.75f * AppSettings.density, lineWidth / 2f));
		final float sw = PressureWidth.compute(lineWidth, pressure, smooth,
				scale);

		// The sampler runs from the last point at the tip width to the second-to-last point at its
		// own width; only its end sample is read, and that width becomes pwidth for the backward
		// walk.
		curveSampler.sample(pointBuffer.points[pointBuffer.count - 3],
				pointBuffer.points[pointBuffer.count - 2], pw,
				pointBuffer.points[pointBuffer.count - 6],
				pointBuffer.points[pointBuffer.count - 5], sw);

		curveSampler.sample(currentPoint, 1);
		float pwidth = currentPoint.width;

		strokeMesh.addStrokeSegment(ax, ay, cx, cy, dist, sw);

		// The tip uses the same two drawing modes as the tip in drawSegmentPoint.
		if (AppSettings.load(null).hardwareCompatible
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && canvas.isHardwareAccelerated()))
		{
			strokeMesh.addPoint(ax, ay);
			strokeMesh.addPoint(ax, ay);
			strokeMesh.drawStroke(canvas, path, fillPaint);
		}
		else
		{
			strokeMesh.addPoint(ax, ay);
			if (strokeMesh.count == 6)
			{
				vertexColors[3] = col;
				vertexColors[2] = col;
				vertexColors[1] = col;
				vertexColors[0] = col;
				vertexColors[5] = vertexColors[4] = col & 0xFFFFFF;
				canvas.drawVertices(
						android.graphics.Canvas.VertexMode.TRIANGLE_STRIP,
						strokeMesh.count, strokeMesh.points, 0, null, 0,
						vertexColors, 0, null, 0, 0, fillPaint);
			}
		}

		// The mesh restarts with the a-to-c segment so the backward body joins the tip.
		strokeMesh.count = 0;
		strokeMesh.addStrokeSegment(ax, ay, cx, cy, dist, sw);

		// walk the remaining points backwards
		int i = pointBuffer.count - 9;
		// Starting at count - 9, the third-to-last point, skips the last two points, which the tip
		// already used.
		boolean firstpoint = true;
		float aw;
		float px, py, w;

		while (i >= 0)
		{
			px = pointBuffer.points[i];
			py = pointBuffer.points[i + 1];
			w = pointBuffer.points[i + 2];
			dist = ViewUtils.distance(px - cx, py - cy);

			// While firstpoint holds, widths are capped at 1.8 times pwidth; the first point that
			// falls below the cap ends the capping for the rest of the walk. Example: a pwidth of
			// 2 caps widths at 3.6.
			if(firstpoint)
			{
				aw = PressureWidth.compute(lineWidth, w, false, scale);
				if (aw < pwidth * 1.8f)
				{
					firstpoint = false;
					aw = PressureWidth.compute(lineWidth, w, false, scale);
				}
				else
					aw = pwidth * 1.8f;
			}
			else
				aw = PressureWidth.compute(lineWidth, w, false, scale);
			int steps = (int) (dist / AppSettings.paperMarginMm) + 1;
			float step = 1 / (float) steps;
			curveSampler.sample(px, py, aw);
			float lastWidth = currentPoint.width;
			float pct = step;
			while (pct < 1)
			{
				curveSampler.sample(currentPoint, pct);
				dist = ViewUtils.distance(currentPoint.x - cx, currentPoint.y - cy);
				if (dist < 1)
				{
					pct += step;
					continue;
				}

				strokeMesh.addStrokeSegment(cx, cy, currentPoint.x, currentPoint.y, dist, currentPoint.width);

				cx = currentPoint.x;
				cy = currentPoint.y;
				lastWidth = currentPoint.width;
				pct += step;
			}
			curveSampler.sample(currentPoint, 1);
			pwidth = currentPoint.width;

			dist = ViewUtils.distance(currentPoint.x - cx, currentPoint.y - cy);
			if (dist < 1)
			{
				currentPoint.x = cx;
				currentPoint.y = cy;
				currentPoint.width = lastWidth;
			}
			else
			{
				strokeMesh.addStrokeSegment(cx, cy, currentPoint.x, currentPoint.y, dist, currentPoint.width);
				float thickness = currentPoint.width * 0.7f;
				if (dist >= thickness/4f)
				{
					fillPaint.setColor(col);
					fillPaint.setStrokeWidth(thickness);
					canvas.drawPoint(currentPoint.x, currentPoint.y, fillPaint);
					fillPaint.setColor(col);
				}
				// Unlike drawCurve, c moves to the end sample here, so the next point is measured
				// from it.
				cx = currentPoint.x;
				cy = currentPoint.y;
			}
			i -= 3;
		}

		float ppx, ppy;
		strokeMesh.drawStroke(canvas, path, fillPaint);
		float cx2 = pointBuffer.points[0];
		float cy2 = pointBuffer.points[1];

		ppx = currentPoint.x;
		ppy = currentPoint.y;
		fillPaint.setColor(col);
		fillPaint.setStrokeWidth(currentPoint.width);
		// The final line joins the first buffered point to the last sample, closing the walk at
		// the start of the run.
		if (cx2 == ppx && cy2 == ppy)
		{
			canvas.drawPoint(currentPoint.x, currentPoint.y, fillPaint);
		}
		else
		{
			canvas.drawLine(cx2, cy2, ppx, ppy, fillPaint);
		}
		fillPaint.setColor(col);
	}

	/**
	 * Collects each pen-down run into pointBuffer as x, y and pressure, with coordinates
	 * multiplied by the passed unitScale, tracks the run's lowest pressure, and hands the run to
	 * drawTapered at a pen-up or at the end of the data. Control words are read as in
	 * drawPlainPath.
	 */
	private void drawVariableWidth(final Canvas canvas, final int cst, final boolean isEraser, final float scale, final float textScale)
	{
		float coeff = textScale * this.scale;
		float strWidth = Math.max(1, (isEraser ? 1f : 0.58823526f) * AppSettings.load(null).boldWidth * coeff ) * AppSettings.density;
		// minPressure holds Integer.MAX_VALUE when the run has no usable pressure, and drawTapered
		// then draws without a taper.
		int pid=-1,minPressure=Integer.MAX_VALUE, col = cst;
		boolean dwn = false;
		float x, y;

		short px = 0;
		for(int i=0; i<pointCount;)
		{
			short p = points[i];
			if(((int)p & 0xFFFF) > 0x7FFF && dwn)
			{
				// PEN UP
				if(p == (short)0x8002)
				{
					px = points[i+1];
				}
				else
					px = 0;
				drawTapered(canvas, strWidth, col, px * scale, minPressure, coeff);
				dwn = false;
			}
			++i;
			switch(p)
			{
			case (short)0x8000: // new stroke
				++pid;
				px = 0;
				continue;
			case (short)0x8001: // PATH OPTIONS
			{
				final short opt = points[i];
				final int next = i + 1;
				if((opt&0x0004)==0x0004) // back to the default color
				{
					i = next;
					col = cst;
					continue;
				}
				if((opt&0x0008)==0x0008) // PATH COLOR
				{
					if(next+2<pointCount)
					{
						col = ViewUtils.rgb(points[next], points[next+1], points[next+2]);
					}
					i = next + 3;
					continue;
				}
				i = next;
				continue;
			}
			case (short)0x8002:
				px = points[i++];
				continue;
			}
			if(i+1 >= pointCount) // prevents overflow
			{
				++i;
				continue;
			}
			if(dwn)
			{
				x = p * scale;
				y = points[i] * scale;
				short pressure = points[i+1];

				if (pressure > 10000)
					pressure = 3333;
				// The minimum is updated only when the first point had a usable pressure, so a run
				// without one stays at Integer.MAX_VALUE.
				if (minPressure != Integer.MAX_VALUE && pressure < minPressure)
					minPressure = pressure;
				pointBuffer.add(x, y, pressure);
			}
			else
			{
				x = p * scale;
				y = points[i] * scale;

				// The first point's pressure starts minPressure, and the same strokeCounts rule as
				// in drawPlainPath decides whether it is kept; pressures above 10000 become 3333.
				minPressure = points[i+1];
				pointBuffer.count = 0;

				final int pressure;
				if(minPressure!=0 && pid!=-1 && pid < strokeCounts.length && strokeCounts[pid]>=3)
				{
					if(minPressure > 10000)
					{
						minPressure = 3333;
					}
					if(minPressure < Integer.MAX_VALUE)
					{
						pressure = minPressure;
					}
					else
					{
						pressure = minPressure;
						minPressure = Integer.MAX_VALUE;
					}
				}
				else
				{
					// Without a usable pressure the first point is stored with pressure 0.
					pressure = 0;
					minPressure = Integer.MAX_VALUE;
				}
				pointBuffer.add(x, y, pressure);
				dwn = true;
			}
			i+=2;
		}
		if(dwn)
		{
			drawTapered(canvas, strWidth, col, px * scale, minPressure, coeff);
		}
	}

	/**
	 * Recomputes the scaling of this stroke without repainting it.
	 * @param newpageScale the new scale of the page
	 * @return false if the change is below 1% and nothing was done, true otherwise
	 */
	public final boolean updateScale(final float newpageScale, final Matrix matrix){
		// without a dpi only the scale is stored; a scale of 0 is treated as 1
		if(this.dpi==0){
			this.scale = newpageScale;
			return true;
		} else{
			// Example: scale 1 and newpageScale 1.5 give deltaScale 1.5, so unitScale and any
			// cached outline are multiplied by 1.5; 1.005 returns false with nothing changed.
			float newPageSCale = newpageScale==0f?1f:newpageScale;
			final float deltaScale = newPageSCale / this.scale;
			if(deltaScale < 1.01 && deltaScale > 0.99){ // unuseful to recompute tiny scale
				return false;
			} else{
				this.scale = newPageSCale;
				this.unitScale = unitScale * deltaScale;
				if(this.transformed)
				{
					// The caller's matrix is overwritten with the ratio and then used to transform
					// the cached paths in place.
					matrix.setScale(deltaScale, deltaScale);
					if(this.segments!=null)
					{
						StrokeSegment s = this.segments;
						while(s!=null)
						{
							s.path.transform(matrix);
							s = s.next;
						}
					}
					else
						this.path.transform(matrix);
				}
				return true;
			}
		}
	}

	/**
	 * The glyph as text, for saving it with the note: its numbers, then the stroke point counts
	 * and the points, all comma separated. decode reads it back.
	 */
	public final String encode()
	{
		final StringBuilder sb = new StringBuilder();
		// Field order must match decode: smooth, dpi, unitScale, scale, splitByColor, size,
		// height, depth, sourceId, the strokeCounts length and its entries, then pointCount and
		// that many point values. A null strokeCounts is written as length 0.
		sb.append(smooth ? 1 : 0).append(',').append(dpi).append(',').append(unitScale).append(',').append(scale).append(',')
			.append(splitByColor ? 1 : 0).append(',').append(size).append(',').append(height).append(',').append(depth).append(',')
			.append(sourceId).append(',').append(strokeCounts == null ? 0 : strokeCounts.length);
		for (int i = 0; strokeCounts != null && i < strokeCounts.length; i++)
			sb.append(',').append(strokeCounts[i]);
		sb.append(',').append(pointCount);
		// Only the first pointCount entries are written, so the decoded array length equals
		// pointCount.
		for (int i = 0; i < pointCount; i++)
			sb.append(',').append(points[i]);
		return sb.toString();
	}

	public static InkStroke decode(final String s)
	{
		// Fields are read in encode's order; a malformed number makes parseInt or parseFloat throw
		// NumberFormatException, and too few fields cause an ArrayIndexOutOfBoundsException.
		final String[] f = s.split(",");
		int k = 0;
		final boolean smooth = Integer.parseInt(f[k++]) != 0;
		final int dpi = Integer.parseInt(f[k++]);
		final float unitScale = Float.parseFloat(f[k++]);
		final float scale = Float.parseFloat(f[k++]);
		final boolean split = Integer.parseInt(f[k++]) != 0;
		final int size = Integer.parseInt(f[k++]);
		final int height = Integer.parseInt(f[k++]);
		final int depth = Integer.parseInt(f[k++]);
		final int id = Integer.parseInt(f[k++]);
		final int[] counts = new int[Integer.parseInt(f[k++])];
		for (int i = 0; i < counts.length; i++)
			counts[i] = Integer.parseInt(f[k++]);
		final short[] pts = new short[Integer.parseInt(f[k++])];
		for (int i = 0; i < pts.length; i++)
			pts[i] = Short.parseShort(f[k++]);
		// A null path gives the constructor a fresh empty Path, and strokeCounts is never null
		// after decoding.
		return new InkStroke(null, pts, pts.length, counts, id, smooth, dpi, unitScale, scale, split, size, height, depth);
	}

	public final int getSize()
    {
        // Rounds half up for positive values: size 10 and unitScale 0.86 give 8.6 + 0.5 = 9.1, so
        // 9.
        return (int)(size * unitScale + 0.5f);
    }
	
	public final float getHeight()
	{
	    return height * unitScale;
	}

	public final float getDepth()
	{
		return depth * unitScale;
	}

	/**
	 * Scratch state shared by all instances and rewritten by each draw, so strokes must be drawn
	 * one at a time.
	 */
	private static int[]		vertexColors	= new int[6];
	private static StrokePath	strokeMesh		= new StrokePath();
	private static BrushPoint	curveSampler	= new BrushPoint();
	private static PenState	currentPoint	= new PenState();
	private static PointBuffer	pointBuffer		= new PointBuffer();
	/**
	 * fillPaint fills the mesh and the dots with round caps; strokePaint outlines zoomed paths.
	 * Both are public and shared, so the width and color set by one draw carry into the next.
	 */
	public static Paint			fillPaint		= new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint			strokePaint		= new Paint(Paint.ANTI_ALIAS_FLAG);
	static
	{
		InkStroke.fillPaint.setStyle(Paint.Style.FILL);
		
		InkStroke.fillPaint.setStrokeCap(Paint.Cap.ROUND);
		InkStroke.fillPaint.setStrokeJoin(Paint.Join.ROUND);
		
		InkStroke.strokePaint.setStyle(Paint.Style.STROKE);
		InkStroke.strokePaint.setStrokeCap(Paint.Cap.ROUND);
		InkStroke.strokePaint.setStrokeJoin(Paint.Join.ROUND);
	}
	
	// outline paths used while zoomed, split by color when splitByColor is set
	private StrokeSegment segments;
	/**
	 * Fills path with the raw, unscaled outline: each pen-down run starts with moveTo, and each
	 * further point adds a quadTo with the previous point as control and the midpoint as end. With
	 * splitByColor, each color change moves the current path into a new segment tagged with the
	 * color it was drawn in, and the leftover path is moved at the end.
	 */
	private void buildSegments(final int cst)
	{
		int col = cst;
		float x=0f,y = 0f;

		int i = 0;
		boolean dwn = false;
		boolean first = false;
		while (i < pointCount)
		{
			short p = points[i];
			if (((int) p & 0xFFFF) > 0x7FFF && dwn)
			{
				dwn = false;
				if (first)
				{
					// A run with a single point gets a short diagonal line of 2 × density so it
					// shows as a dot when stroked.
					x = x + 2 * AppSettings.density;
					y = y + 2 * AppSettings.density;
				}
				path.lineTo(x, y);
			}
			++i;

			switch (p)
			{
				case (short) 0x8000: // new stroke
					continue;
				case (short) 0x8001: // PATH OPTIONS
				{
					final short opt = points[i];
					final int next = i + 1;
					if ((opt & 0x0004) == 0x0004) // back to the default color
					{
						// Only an actual change back to the default color flushes the path; if col
						// already equals cst, the word is skipped below.
						if (col != cst)
						{
							if (splitByColor && !path.isEmpty())
							{
								if (segments == null)
									segments = new StrokeSegment(new Path(path), col);
								else
									segments.append(new StrokeSegment(new Path(path), col));
								path.rewind();
							}
							i = next;
							col = cst;
							continue;
						}
					}
					else if ((opt & 0x0008) == 0x0008) // PATH COLOR
					{
						// With fewer than three color values left, the word is skipped and i
						// passes pointCount, which ends the loop.
						if (next + 2 >= pointCount)
						{
							i = next + 3;
							continue;
						}
						final int newCol = ViewUtils.rgb(points[next], points[next + 1], points[next + 2]);
						if (col != newCol)
						{
							if (splitByColor && !path.isEmpty())
							{
								if (segments == null)
									segments = new StrokeSegment(new Path(path), col);
								else
									segments.append(new StrokeSegment(new Path(path), col));
								path.rewind();
							}
							col = newCol;
						}
						i = next + 3;
						continue;
					}
					i = next;
					continue;
				}
				// The extension value matters only to the painters, so here it is skipped.
				case (short) 0x8002:
					++i;
					continue;
			}
			
			if (i+1>=pointCount)
			{
				++i;
				continue;
			}
			if (dwn)
			{
				// Example: previous point 0,0 and new point 10,4 add a curve with control point
				// 0,0 ending at 5,2; if this is the last point of the run, the lineTo at the
				// pen-up then reaches 10,4.
				path.quadTo(x, y, (p + x) / 2f, (points[i] + y) / 2f);
				first = false;
				x = p;
				y = points[i];
			}
			else
			{
				x = p;
				y = points[i];
				path.moveTo(x, y);
				dwn = true;
				first = true;
			}
			i += 2;
		}
		if (dwn)
		{
			if (first)
			{
				x = x + 2 * AppSettings.density;
				y = y + 2 * AppSettings.density;
			}
			path.lineTo(x, y);
		}
		
		// The remaining path is flushed with the current color so that, with splitByColor, path
		// ends empty and every outline part lives in segments.
		if (splitByColor && !path.isEmpty())
		{
			if (segments == null) 
				segments = new StrokeSegment(new Path(path), col);
			else
				segments.append(new StrokeSegment(new Path(path), col));
			path.rewind();
		}
	}
}
