/*
 * Decides whether a freehand stroke is round enough to become a circle item. Both entry points use
 * the same test: roundness above 0.95, mean radial error below 0.1, and radius above half the
 * zoom. The radius is the root of the total variance. tryRecognize records the item in history and
 * rewrites it in place. recognizeShape leaves the stroke alone and returns a new item from
 * ShapeFactory, or null.
 */
package com.selrara.fiinote.shape;

import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

public final class ShapeRecognizer {
	
	public static boolean tryRecognize(FiiNoteBase editor, BoxItem item, float zoom) {
		PointStatistics stats = new PointStatistics();
		// pointCount counts floats of packed x,y pairs, so it is halved to get the number of
		// vertices.
		stats.accumulatePoints(item.points, 0, item.pointCount / 2, 2);
		
		if (stats.shapeFactor() > .95f && computeError(item, stats) < 0.1f) {
			float r = stats.stdDev();
			if (r > zoom / 2) {
				editor.historyManager.recordBinding(item, null);
				
				item.type = 4;
				// A type 4 item stores its circle as the two corners of the bounding square around
				// the mean.
				item.points[0] = stats.meanX() - r;
				item.points[1] = stats.meanY() - r;
				item.points[2] = stats.meanX() + r;
				item.points[3] = stats.meanY() + r;
				item.pointCount = 4;
				
				if (AppSettings.load(null).defFill)
					item.fillColor = (item.color & 0xffffff) | 0x10000000;
				item.mode = 1;
				return true;
			}
		}
		return false;
	}
	
	// Average deviation of the stroke from the fitted circle, weighted by segment length and relative to the radius
	private static float computeError(BoxItem item, PointStatistics stats) {
		float error = 0, r, lastX, lastY;
		
		if (stats.totalWeight() == 0) return 0;
		float mx = stats.meanX(), my = stats.meanY();
		r = stats.stdDev();
		// At most two vertices (four floats) report zero error.
		if (item.pointCount <= 4) return 0;
		lastX = item.points[0];
		lastY = item.points[1];
		for (int i = 2; i < item.pointCount; i += 2) {
			float nx = item.points[i];
			float ny = item.points[i + 1];
			float d = ViewUtils.distance(nx - lastX, ny - lastY);
			// Each segment's length weights how far its start vertex lies from the radius,
			// matching the weighting of the moments.
			error += d * Math.abs(ViewUtils.distance(lastX - mx, lastY - my) - r);
			lastX = nx;
			lastY = ny;
		}
		// The error is normalized by total weight and radius, so a stroke whose vertices all sit
		// at distance r scores 0.
		return error / (stats.totalWeight() * r);	
	}	
	
	public static BoxItem recognizeShape(BoxItem item, float zoom) {
		PointStatistics stats = new PointStatistics();
		stats.accumulatePoints(item.points, 0, item.pointCount / 2, 2);
		
		if (stats.shapeFactor() > .95f && computeError(item, stats) < .1f) {
			// looks good, it could be a circle or ellipse
			float r = stats.stdDev();
			if (r > zoom / 2) {
				BoxItem ret = ShapeFactory.create(item, 4);
				ret.type = 4;
				ret.points[0] = stats.meanX() - r;
				ret.points[1] = stats.meanY() - r;
				ret.points[2] = stats.meanX() + r;
				ret.points[3] = stats.meanY() + r;

				if (AppSettings.load(null).defFill)
					ret.fillColor = (ret.color & 0xffffff) | 0x10000000;
				ret.mode = 1;
				return ret;
			}
		}
		return null;
	}
}
