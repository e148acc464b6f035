/*
 * Single-argument double function that the expression parser applies to a named function's
 * argument.
 */
package com.selrara.fiinote.editor.core.calc;

public interface CalcFunction {
	double apply(double value);
}
