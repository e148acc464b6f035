/*
 * Calculator function converting an angle from radians to degrees.
 */
package com.selrara.fiinote.editor.core.calc;

final class DegreesFunction implements CalcFunction {
	@Override
	public final double apply(double a) {
		return Math.toDegrees(a);
	}
}
