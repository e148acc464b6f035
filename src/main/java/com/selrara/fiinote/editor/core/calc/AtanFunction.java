/*
 * Calculator function giving the arc tangent, in radians, via Math.atan.
 */
package com.selrara.fiinote.editor.core.calc;

final class AtanFunction implements CalcFunction {
	@Override
	public final double apply(double a) {
		return Math.atan(a);
	}
}
