/*
 * Calculator function that returns the absolute value of its argument.
 */
package com.selrara.fiinote.editor.core.calc;

final class AbsFunction implements CalcFunction {
	@Override
	public final double apply(double a) {
		return Math.abs(a);
	}
}
