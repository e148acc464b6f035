/*
 * Calculator function giving the natural logarithm via Math.log.
 */
package com.selrara.fiinote.editor.core.calc;

final class LnFunction implements CalcFunction {
	@Override
	public final double apply(double a) {
		return Math.log(a);
	}
}
