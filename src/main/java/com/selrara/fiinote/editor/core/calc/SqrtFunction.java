/*
 * Calculator function giving the square root via Math.sqrt.
 */
package com.selrara.fiinote.editor.core.calc;

final class SqrtFunction implements CalcFunction {
	@Override
	public final double apply(double a) {
		return Math.sqrt(a);
	}
}
