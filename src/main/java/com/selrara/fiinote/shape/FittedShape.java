/*
 * Fits a straight segment to stroke points using their weighted moments, and intersects two fitted
 * lines.
 */
package com.selrara.fiinote.shape;

/**
 * 根据PointStatistics对数据点拟合直线。
 *
 */
public final class FittedShape {
	/**
	 * 线的起始点坐标
	 */
	public float startX, startY, endX, endY;

	/**
	 * 直线的角度
	 */
	public float angle;
	
	/**
	 * 中心点
	 */
	public float centerX, centerY;
	
	/**
	 * 线段的半长（由方差估算）
	 */
	public float radius;

	public boolean visible;
	public boolean selected;
	public boolean valid;
	
	/**
	 * 直线拟合方法
	 */
	public final void fitLine(float[] points, int start, int end, PointStatistics stats, int stride) {
		valid = false;
		centerX = stats.meanX();
		centerY = stats.meanY();
		float varx = stats.varianceX();
		float vxy = stats.covarianceXY();
		float vary = stats.varianceY();
		
		// Principal-axis orientation of the covariance. For points along y = x, varx equals vary
		// and the covariance is positive, giving 0.5·atan2(positive, 0) = π/4.
		angle = (float) (0.5 * Math.atan2(2 * vxy, varx - vary));
		// A uniform spread over a segment of half-length L has variance L²/3, so sqrt(3·variance)
		// recovers L.
		radius = (float) Math.sqrt(3 * (varx + vary));
		
		float start_r = 0;
		float end_r = 0;
		
		// Projects each point onto the axis. Both extents start at 0, so the fitted segment always
		// reaches the center; the end index is inclusive.
		for (int i = start; i <= end; i += 1) {
			float r = (float) ((points[i * stride] - centerX) * Math.cos(angle) + (points[i * stride + 1] - centerY) * Math.sin(angle));
			if (r < start_r) 
				start_r = r;
			if (r > end_r) 
				end_r = r;
		}
		startX = (float) (centerX + start_r * Math.cos(angle));
		startY = (float) (centerY + start_r * Math.sin(angle));
		endX   = (float) (centerX + end_r   * Math.cos(angle));
		endY   = (float) (centerY + end_r   * Math.sin(angle));
	}
	
	/**
	 * 与another直线相交拟合
	 */
	public final void intersectWith(float[] points, int index, FittedShape another) {
		float a1 = this.angle;
		float a2 = another.angle;
		// Distance along this line from its center to the crossing with the other line, solved
		// from the two center-angle line forms.
		float r1 = (float) ((float) ((another.centerX - this.centerX) * Math.sin(a2) - (another.centerY - this.centerY) * Math.cos(a2)) / Math.sin(a2 - a1));
		
		// Stores the crossing as the x,y pair at index*2, so this array packs two floats per
		// point.
		points[index * 2 + 0] = (float) (this.centerX + r1 * Math.cos(a1));
		points[index * 2 + 1] = (float) (this.centerY + r1 * Math.sin(a1));
	}
}
