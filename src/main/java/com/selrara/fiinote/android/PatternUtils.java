package com.selrara.fiinote.android;

import java.util.List;

/**
 * Turns an entered lock pattern into the string stored and compared for it.
 */
public final class PatternUtils {

	/** The dots in order as digits 1..9 after "lock_pattern:", e.g. "lock_pattern:1235". */
	public static String patternToString(List<PatternCell> pattern) {
		StringBuilder b = new StringBuilder("lock_pattern:");
		for (PatternCell c : pattern) {
			b.append((char) ('1' + c.index()));
		}
		return b.toString();
	}
}
