/*
 * Calculator function giving the base-10 logarithm via Math.log10.
 */
package com.selrara.fiinote.editor.core.calc;

final class Log10Function implements CalcFunction {
	@Override
	public final double apply(double a) {
		return Math.log10(a);
	}
}
