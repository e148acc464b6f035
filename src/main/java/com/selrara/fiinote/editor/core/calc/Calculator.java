package com.selrara.fiinote.editor.core.calc;

/**
 * Calculator lines of the page shown: context collects the line positions each evaluation
 * marks, and is emptied before an evaluation starts.
 */
public final class Calculator {
	public final IntList context = new IntList();
}
