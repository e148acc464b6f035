/*
 * Calculator function giving the cosine of an angle in radians.
 */
package com.selrara.fiinote.editor.core.calc;

final class CosFunction implements CalcFunction {
	@Override
	public final double apply(double a) {
		return Math.cos(a);
	}
}
