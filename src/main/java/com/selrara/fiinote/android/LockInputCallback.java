package com.selrara.fiinote.android;

import java.util.List;

/**
 * Told what was entered on a LockPatternViewEx: a number code or a pattern.
 */
public interface LockInputCallback {
	void onNumberEntered(String number);

	void onPatternEntered(List<PatternCell> pattern);

	/** The number typed so far changed (a digit added or cleared). */
	void onNumberChanged(String number);
}
