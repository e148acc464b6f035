/*
 * Calculator function converting an angle from degrees to radians.
 */
package com.selrara.fiinote.editor.core.calc;

final class RadiansFunction implements CalcFunction {
	@Override
	public final double apply(double a) {
		return Math.toRadians(a);
	}
}
