/*
 * Calculator function giving the tangent of an angle in radians.
 */
package com.selrara.fiinote.editor.core.calc;

final class TanFunction implements CalcFunction {
	@Override
	public final double apply(double a) {
		return Math.tan(a);
	}
}
