/*
 * Draws a line chart from the data passed to setSeries, which stores the maps and paint list and
 * invalidates so that onDraw repaints. onDraw lays out a padded plot area with a text row above it
 * for each series name. It finds the value range over all points (value times scale, always
 * including zero) and rounds it. It then maps each point to a pixel position, draws the lines,
 * dots and labels, and stores each position back on its point.
 */
package com.selrara.fiinote.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * Line chart of the financial report: one line per series, the points spread evenly from left to
 * right and scaled to the largest value; each point is labelled with its unit's label, each line
 * with its series name.
 */
public class ListCalcChartView extends View {
	private Map<Integer, List<PointUnit>> series;
	private Map<Integer, String> names;
	private List paints;
	private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ListCalcChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		axisPaint.setColor(0xFF808080);
		axisPaint.setStrokeWidth(DimensionUtils.dpToPx(1));
		textPaint.setColor(0xFF353535);
		textPaint.setTextSize(DimensionUtils.dpToPx(11));
	}

	/** A paint for one series line; ChartSeriesBuilder sets its colour. */
	final Paint createSeriesPaint() {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(DimensionUtils.dpToPx(2));
		return p;
	}

	final void setSeries(Map<Integer, List<PointUnit>> series, Map<Integer, String> names, List paints) {
		this.series = series;
		this.names = names;
		this.paints = paints;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (series == null || series.isEmpty())
			return;
		int pad = DimensionUtils.dpToPx(24);
		float th = DimensionUtils.textHeight(textPaint);
		// The top leaves one text row for each series name drawn at pad + th * (id + 1); the
		// bottom leaves one row for the point labels.
		float left = pad, right = getWidth() - pad, top = pad + th * series.size(), bottom = getHeight() - pad - th;
		// Both bounds start at 0, so the range always includes the zero line: with values 3 and
		// 12, min stays 0 and max becomes 12 before rounding.
		float max = 0, min = 0;
		int count = 0;
		for (List<PointUnit> units : series.values()) {
			count = Math.max(count, units.size());
			for (PointUnit u : units) {
				max = Math.max(max, u.getValue() * u.getScale());
				min = Math.min(min, u.getValue() * u.getScale());
			}
		}
		max = DimensionUtils.roundToFive(max);
		min = DimensionUtils.roundToFive(min);
		// When both bounds round to the same value, the range is widened to 5 so that max - min is
		// never zero in the divisions below.
		if (max == min)
			max = min + 5;
		// This is the y of the value zero: with min -10 and max 40, the axis sits (0 + 10) / 50, a
		// fifth of the plot height, above bottom.
		float zeroY = bottom - (0 - min) / (max - min) * (bottom - top);
		canvas.drawLine(left, zeroY, right, zeroY, axisPaint);
		canvas.drawLine(left, top, left, bottom, axisPaint);
		canvas.drawText(String.valueOf((int) max), 0, top + th, textPaint);
		// A single point gets step 0 and is drawn on the left edge; five points across a 400 px
		// wide area sit 100 px apart.
		float step = count > 1 ? (right - left) / (count - 1) : 0;
		// Series are fetched by keys 0 to size - 1, so series, names and paints must be indexed
		// that way.
		for (int id = 0; id < series.size(); id++) {
			List<PointUnit> units = series.get(id);
			Paint p = (Paint) paints.get(id);
			PointF prev = null;
			for (int i = 0; i < units.size(); i++) {
				PointUnit u = units.get(i);
				PointF pt = new PointF(left + step * i, bottom - (u.getValue() * u.getScale() - min) / (max - min) * (bottom - top));
				// The pixel position is kept on the unit, so it always holds the position from the
				// latest draw.
				u.setPoint(pt);
				if (prev != null)
					canvas.drawLine(prev.x, prev.y, pt.x, pt.y, p);
				canvas.drawCircle(pt.x, pt.y, DimensionUtils.dpToPx(2), p);
				// Only the first series labels the x axis, with each label centred under its
				// point.
				if (id == 0 && u.getLabel() != null)
					canvas.drawText(u.getLabel(), pt.x - textPaint.measureText(u.getLabel()) / 2, bottom + th + DimensionUtils.dpToPx(4), textPaint);
				prev = pt;
			}
			String name = names.get(id);
			if (name != null) {
				// The name takes its line's colour; the default grey is restored afterwards for
				// the text drawn later.
				textPaint.setColor(p.getColor());
				canvas.drawText(name, left, pad + th * (id + 1), textPaint);
				textPaint.setColor(0xFF353535);
			}
		}
	}
}
