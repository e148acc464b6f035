/*
 * Accumulates length-weighted first and second moments of polyline vertices. From these it derives
 * means, variances, covariance, spread and a roundness score. accumulatePoints resets the sums and
 * must run before the getters give meaningful values. Each segment contributes its start vertex,
 * weighted by the segment's length.
 */
package com.selrara.fiinote.shape;

import com.selrara.fiinote.widgets.ViewUtils;

public final class PointStatistics {

    private float weightSum = 0;
    private float sumX = 0;
    private float sumXX = 0;
    private float sumXY = 0;
    private float sumY = 0;
    private float sumYY = 0;

    public final float meanX() {
        // There is no zero-weight guard here, so with no accumulated weight the float division
        // yields NaN.
        return sumX / weightSum;
    }

    public final void addSegment(float x0, float y0, float x1, float y1, int length) {
        // The weight is the length argument times the distance computed for the segment's delta.
        float w = length * ViewUtils.distance(x1 - x0, y1 - y0);
        weightSum += w;
        sumX += w * x0;
        sumY += w * y0;
        sumXX += w * x0 * x0;
        sumYY += w * y0 * y0;
        sumXY += w * x0 * y0;
    }
    
    public final void accumulatePoints(float[] points, int start, int count, int stride) {
    	weightSum = sumX = sumY = sumXX = sumXY = sumYY = 0;
        // i runs from start to count - 2, so count acts as an end index. Starting at 0 with count
        // n adds n - 1 segments, and the last vertex only serves as a segment end.
        for (int i = start; i < count - 1; i++)
			addSegment(points[i * stride], points[i * stride + 1], points[(i + 1) * stride], points[(i + 1) * stride + 1], 1);
    }

    public final float meanY() {
        return sumY / weightSum;
    }

    public final float varianceX() {
        if (weightSum <= 0) {
            return 0;
        } else {
            // Weighted variance as mean of squares minus squared mean: (sumXX - sumX²/W)/W.
            return (sumXX - sumX * sumX / weightSum) / weightSum;
        }
    }

    public final float covarianceXY() {
        if (weightSum <= 0) {
            return 0;
        } else {
            return (sumXY - sumX * sumY / weightSum) / weightSum;
        }
    }

    public final float varianceY() {
        if (weightSum <= 0) {
            return 0;
        } else {
            return (sumYY - sumY * sumY / weightSum) / weightSum;
        }
    }

    /**
     * 标准差
     */
    public final float stdDev() {
        float v = varianceX() + varianceY();
        if (v <= 0) {
            return 0;
        } else {
            return (float) Math.sqrt(v);
        }
    }

    public final float shapeFactor() {
        float vx = varianceX();
        float vy = varianceY();
        float vxy = covarianceXY();

        if (weightSum <= 0 || vx + vy <= 0) {
            return 0;
        } else {
            // 4·det/trace² of the covariance matrix. It is 1 for an even spread such as a circle:
            // vx = vy = 4 and vxy = 0 give 4·16/64 = 1. It is 0 for a straight line, where the
            // determinant vanishes.
            return 4 * (vx * vy - vxy * vxy) / (vx + vy) / (vx + vy);
        }
    }

    public final float totalWeight() {
        return weightSum;
    }
}
