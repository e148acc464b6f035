/*
 * Evaluates single lines with ExpressionParser and checks each result together with parser.pos.
 * After a line parses, pos is the index where parsing stopped; a line with no result gives 0 and a
 * pos of -1.
 */
package com.selrara.fiinote.editor.core.calc;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The calculator engine, driven as CalcText drives it: setInput over a line, then parse2.
@RunWith(RobolectricTestRunner.class)
public class ExpressionParserTest {
	private final ExpressionParser parser = new ExpressionParser();

	/**
	 * The range 0..length hands the parser the whole line, and parse2 returns the value for that
	 * range.
	 */
	private double eval(String line) {
		return parser.setInput(line, 0, line.length()).parse2().doubleValue();
	}

	@Test
	public void precedenceAndFunctions() {
		assertEquals(14.0, eval("2+3*sqrt(16)"), 1e-9);
		// "2+3*sqrt(16)" is 12 characters long, so a pos of 12 means the whole line was read.
		assertEquals(12, parser.pos);
		// This gives 3 only if subtraction groups from the left, (8-3)-2. Grouping from the right
		// would give 7. Likewise, 2^3^2 is 512 only as 2^(3^2); the other way gives 64.
		assertEquals(3.0, eval("8-3-2"), 1e-9);
		assertEquals(512.0, eval("2^3^2"), 1e-9);
		assertEquals(20.0, eval("(1+4)*4"), 1e-9);
	}

	@Test
	public void trailingTextStopsTheExpression() {
		eval("1+2  x");
		// A pos of 3 points just past "1+2", so the spaces and the x are left unread.
		assertEquals(3, parser.pos);
	}

	@Test
	public void malformedLineHasNoResult() {
		assertEquals(0.0, eval("2+*3)"), 0);
		assertEquals(-1, parser.pos);
		// An unknown function name leaves no result, just as bad syntax and an empty line do.
		eval("foo(2)");
		assertEquals(-1, parser.pos);
		eval("");
		assertEquals(-1, parser.pos);
	}

	@Test
	public void capitalFunctionNamesWorkOnATurkishDevice() {
		Locale before = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertEquals(Math.PI / 2, eval("ASIN(1)"), 1e-9);
		} finally {
			Locale.setDefault(before);
		}
	}
}
