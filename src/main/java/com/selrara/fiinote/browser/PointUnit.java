/*
 * One chart point: a float value with an optional label, a scale fixed at 1, and a screen point
 * assigned later through setPoint. Ordering compares values only, while equality needs both value
 * and label to match. So compareTo can return 0 for two units that equals treats as different.
 */
package com.selrara.fiinote.browser;

import android.graphics.PointF;

public final class PointUnit implements Cloneable, Comparable {
    private String label;
    private float value;
    private float scale = 1.0f;
    private PointF point;

    public PointUnit(float x, String label) {
        value = x;
        this.label = label;
    }

    final float getScale() {
        return scale;
    }

    final void setPoint(PointF point) {
        this.point = point;
    }

    public final float getValue() {
        return value;
    }

    final PointF getPoint() {
        return point;
    }

    @Override
    protected final Object clone() {
        return cloneUnit();
    }

    @Override
    public final int compareTo(Object other) {
        PointUnit otherUnit = (PointUnit) other;
        // Equal values give 0. A NaN on either side is neither equal nor greater, so the result is
        // -1.
        return value == otherUnit.value ? 0 : value > otherUnit.value ? 1 : -1;
    }

    final String getLabel() {
        return label;
    }

    /**
     * Shallow copy through Object.clone, so the copy shares the same PointF and label. Because the
     * class implements Cloneable, the catch branch is not reached.
     */
    protected final PointUnit cloneUnit() {
        try {
            return (PointUnit) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof PointUnit)) {
            return false;
        }
        PointUnit otherUnit = (PointUnit) other;
        // Labels match when both are null or equal. Value uses ==, so NaN values never match.
        if (value != otherUnit.value || (label != otherUnit.label && (label == null || !label.equals(otherUnit.label)))) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        // Prints only the assigned point, not the value or label.
        return "Unit{xy=" + this.point + '}';
    }
}
