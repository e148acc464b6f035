/*
 * Calculator function giving the arc sine, in radians, via Math.asin.
 */
package com.selrara.fiinote.editor.core.calc;

final class AsinFunction implements CalcFunction {
	@Override
	public final double apply(double a) {
		return Math.asin(a);
	}
}
