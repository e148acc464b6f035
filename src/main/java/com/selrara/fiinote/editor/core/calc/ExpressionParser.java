/*
 * Evaluates an arithmetic expression in a range of text by recursive descent and returns a
 * SafeDecimal. setInput fixes the range, then parse2 walks it. parseExpression handles + and -,
 * parseTerm handles * × / ÷, and parseFactor handles signs, parentheses, numbers, the character
 * 0x221E (read as positive infinity), named functions and ^. All of them share the cursor fields
 * pos and current, which advance and eat move forward. Any error unwinds to parse2, which reports
 * failure with pos -1 and a zero result.
 */
package com.selrara.fiinote.editor.core.calc;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

//Calculator
public final class ExpressionParser {
	/**
	 * Keys are lowercase, and a typed name is lowercased before lookup, so SIN also matches. Trig
	 * functions work in radians: sin rad 90 first turns 90 into π/2, then gives 1.
	 */
	public static HashMap<String, CalcFunction> FUNCTIONS;
	static {
		FUNCTIONS = new HashMap<>();
		FUNCTIONS.put("sqrt", new SqrtFunction());
		FUNCTIONS.put("rad", new RadiansFunction());
		FUNCTIONS.put("sin", new SinFunction());
		FUNCTIONS.put("cos", new CosFunction());
		FUNCTIONS.put("tan", new TanFunction());
		FUNCTIONS.put("abs", new AbsFunction());
		FUNCTIONS.put("deg", new DegreesFunction());
		FUNCTIONS.put("acos", new AcosFunction());
		FUNCTIONS.put("asin", new AsinFunction());
		FUNCTIONS.put("atan", new AtanFunction());	
		FUNCTIONS.put("ln", new LnFunction());	
		FUNCTIONS.put("log", new Log10Function());
	}
	
	public ExpressionParser() {
		CalcText.getResultFormat(false);
	}
	
	private CharSequence input;
	/**
	 * After parse2 succeeds, pos is the offset just past the last parsed character, or -1 on
	 * failure.
	 */
	public int pos;
	private int start;
	private int end;
	/**
	 * Character at pos, or -1 once pos reaches end.
	 */
	private int current;
	
	/**
	 * Spaces and tabs are skipped even when the match fails, so after a failed eat, current is
	 * never a blank.
	 */
	private boolean eat(int ch) {
		while (current == ' ' || current == '\t') {
			advance();
		}

		if (current == ch) {
			advance();
			return true;
		}
		
		return false;
	}
	
	private boolean eatAny(int ch1, int ch2) {
		while (current == ' ' || current == '\t') {
			advance();
		}

		if (current == ch1 || current == ch2) {
			advance();
			return true;
		}
		
		return false;
	}

	private void advance() {
		current = ++pos >= end ? -1 : input.charAt(pos);
	}

	private SafeDecimal parseExpression() {
		SafeDecimal x = parseTerm();
		// Each loop step records the position before its operator, so a failing operand puts pos
		// back there before rethrowing.
		int pos = this.pos;
		try {
			for (;;) {
				pos = this.pos;
				if (eat('+')) {
					x = x.add(parseTerm());
				} else if (eat('-')) {
					x = x.subtract(parseTerm());
				} else {
					return x;
				}
			}
		} catch(RuntimeException ex) {
			this.pos = pos;
			throw ex;
		}
	}

	private SafeDecimal parseTerm() {
		SafeDecimal x = parseFactor();
		int pos = this.pos;
		try {
			for (;;) {
				pos = this.pos;
				// Terms bind tighter than + and -, because parseExpression takes whole terms:
				// 1+2*3 reads 2*3 as one term and gives 7.
				if (eatAny('*', '×')) { 
					x = x.multiply(parseFactor());
				} else if (eatAny('/', '÷')) {
					x = x.divide(parseFactor());
				} else {
					return x;
				}
			}
		} catch(RuntimeException ex) {
			this.pos = pos;
			throw ex;
		}
	}

	private SafeDecimal parseFactor() {
		int pos = this.pos;
		try {
			SafeDecimal x;
			// A sign applies to a whole factor including its ^, so -2^2 is -(2^2) = -4.
			if (eat('+')) {
				x = parseFactor();
			} else if (eat('-')) {
				x = parseFactor().negate();
			} else {
				// The failed sign checks have already skipped blanks, so startPos points at the
				// token itself.
				int startPos = this.pos;
				if (eat('(')) {
					try {
						x = parseExpression();
					} catch(final RuntimeException ex) {
						this.pos = startPos;
						throw ex;
					}
					if (!eat(')')) {
						this.pos = startPos;
						throw new RuntimeException("No )");
					}
				} else {
					// A number: digits plus the number symbols of the result format
					if (current >= '0' && current <= '9' ||  current == CalcText.numberSymbols[0] || current == CalcText.numberSymbols[1] || current == CalcText.numberSymbols[2] || current == CalcText.numberSymbols[3]) {
						
						do {
							advance();
						} while ((current >= '0' && current <= '9') ||  current == CalcText.numberSymbols[0] || current == CalcText.numberSymbols[1] || current == CalcText.numberSymbols[2] || current == CalcText.numberSymbols[3]);
						
						// A space ends a number, so v holds only the token's characters.
						String v = TextUtils.substring(this.input, startPos, this.pos);
						try {
							SafeDecimal b = SafeDecimal.ZERO;
							Number num = CalcText.getResultFormat(false).parse(v);
							
							x = new SafeDecimal(num);
							
						} catch(Exception ex) {
							this.pos = startPos;
							// Any format failure becomes NumberFormatException, which is still a
							// RuntimeException that parse2 catches.
							throw new NumberFormatException();
						}
					} else if (current == 0x221E) {
						advance();
						try {
							x = new SafeDecimal(Double.POSITIVE_INFINITY);
						} catch(final Exception ex) {
							this.pos = startPos;
							throw new NumberFormatException();
						}
					} else if (current >= 'a' && current <= 'z' || current >= 'A' && current <= 'Z') {
						// A function name followed by its argument
						while (current >= 'a' && current <= 'z' || current >= 'A' && current <= 'Z') {
							// Only ASCII letters form the name, so log10 reads as log applied to
							// 10, giving 1.
							advance();
						}

						String func = TextUtils.substring(this.input, startPos, this.pos);

						try {
							// The argument is a single factor, not a full expression: sqrt 4^2 is
							// sqrt(16) = 4, while sqrt 4+5 is 2+5 = 7. The argument is parsed
							// before the name is looked up.
							SafeDecimal a = parseFactor();
							SafeDecimal b = SafeDecimal.ZERO;
							double v = a.doubleValue();
							CalcFunction f = FUNCTIONS.get(func.toLowerCase(Locale.ROOT));
							if (f == null) {
								throw new RuntimeException("Unknown function: " + func);
							}

							x = new SafeDecimal(f.apply(v));
						} catch(RuntimeException ex) {
							this.pos = startPos;
							throw ex;
						}
					} else {
						this.pos = startPos;
						throw new RuntimeException("Unexpected: " + (char)current);
					}
				}

				startPos = this.pos;
				try {
					// The exponent is itself a factor, so ^ is right-associative: 2^3^2 is 2^9 =
					// 512. The power is computed on doubles.
					if (eat('^')) {
						SafeDecimal a = x;
						SafeDecimal b = SafeDecimal.ZERO;
						x = new SafeDecimal(Math.pow(a.doubleValue(), parseFactor().doubleValue()));
					}
				} catch(RuntimeException ex) {
					this.pos = startPos;
					throw ex;
				}
			}

			return x;
		} catch(RuntimeException ex) {
			this.pos = pos;
			throw ex;
		}
	}
	
	public final SafeDecimal parse2() {
		// An empty range returns zero with pos -1, the same signal as a failed parse.
		if (start == end) {
			pos = -1;
			return SafeDecimal.ZERO;
		}
		advance();
		
		// A start lying past end also reads as empty here.
		if (current == -1) {
			pos = -1;
			return SafeDecimal.ZERO;
		}

		try {
			SafeDecimal result = parseExpression();
			
			
			// Failed eat calls may have moved pos over trailing blanks. This walk steps back over
			// them, so for "1+2  " pos goes from 5 back to 3. Text after the expression is not
			// rejected: "2 3" gives 2, with pos 1.
			if (pos > 0) {
				char ch;
				do {
					ch = input.charAt(--pos);
				} while (pos > 0 && (ch ==  ' ' || ch == '\t'));
				pos++;
			}
			
			return result;
		} catch(RuntimeException ex) {
			// Every RuntimeException folds into this result, so callers see failure only through
			// pos.
			pos = -1;
			return SafeDecimal.ZERO;
		}
	}
	
	public final ExpressionParser setInput(CharSequence text, int start, int end) {
		input = text;
		// pos starts one before start because parse2's first advance moves it onto start. Parsing
		// moves pos, so setInput must come before each parse2.
		pos = start - 1;
		this.start = start;
		this.end = end;
		
		return this;
	}
}
