/*
 * Runs the calculator mode of a note editor. Lines that begin with an operator (+, -, *, ×, /, ÷,
 * ^, =) form running calculations, and dash separator lines sum them. evaluate rewrites those
 * lines into a fixed-width, right-aligned layout, colors result tails and negative lines, and
 * returns a CalcSheet holding each calculation's total and character range. Every edit goes
 * through replaceRange, which keeps the key handler, spans, the note's changed flag and auto-save
 * in step; evaluate captures the history's current action before rewriting and commits it
 * afterwards. The insert methods place operators, functions, tags and newlines where that layout
 * expects them. All number formatting shares one cached NumberFormat, and that same setup fills
 * numberSymbols and decimalSeparator.
 */
package com.selrara.fiinote.editor.core.calc;

import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.action.EditAction;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.CalcLine;
import com.selrara.fiinote.storage.CalcSheet;
import com.selrara.fiinote.text.ColorSpan;
import com.selrara.fiinote.text.FiiBackgroundSpan;
import com.selrara.fiinote.text.LinkInfo;
import com.selrara.fiinote.text.NoteSpan;
import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.EditorHost;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class CalcText {

	/**
	 * Width of every normalized calculation line. A separator line is rewritten to exactly this
	 * text, and operator lines pad their value on the left so that operator plus value fill
	 * separator.length() characters; with 14 dashes, "+5" becomes "+", 12 spaces and "5".
	 */
	public static String separator = "--------------";

	// returns the end of the value line that follows a separator line starting at p, or -1
	private static int findHeaderEnd(final FiiSpannableStringBuilder text, int p) {

		int start=p, end, epos=text.length(), line;

		for (end=p;end<epos;end++) {
			if (text.charAt(end) == '\n') break;
		}

		// No value line exists when the newline is missing or is the last character of the text.
		if (end >= epos-1) return -1;

		// The first line only has to begin with three dashes after trimming, so dash runs shorter
		// or longer than separator qualify here.
		if (!TextUtils.substring(text, start, end).trim().startsWith("---")) return -1;

		line = end + 1;
		epos = text.length();
		for (end=line;end<epos;end++) {
			if (text.charAt(end) == '\n') break;
		}

		final String value = TextUtils.substring(text, line, end).trim();
		final char sign;

		// The value line must start with a sign. The number checked is the text after the sign up
		// to the first space or tab, so for "+ 12 kg" it is "12".
		if (value.length() == 0 || ((sign = value.charAt(0)) != '+' && sign != '-')) return -1;

		final String sub = value.substring(1).trim();
		p = 0;
		for (;p<sub.length();p++) {
			final char k = sub.charAt(p);
			if (k == ' ' || k == '\t') break;
		}

		// NumberFormat.parse throws when no number can be read from the start of the string,
		// including an empty one, which rejects the header; a readable prefix is enough.
		try {
			getResultFormat(false).parse(sub.substring(0, p).trim());
		}
		catch (final Exception e) {return -1;}

		// end is the newline or text length after the value line, where insertFunction places the
		// cursor.
		return end;
	}

	/**
	 * Applies one edit. The key handler is told the start, removed length and inserted length
	 * before the text changes, spans over the inserted range are fixed afterwards, and the current
	 * note is flagged changed and auto-save notified. It returns start unchanged, so callers shift
	 * ep2, epos and cursor offsets by the length difference themselves.
	 */
	private static int replaceRange(final EditorHost host, final FiiSpannableStringBuilder text, final CharSequence newText, final int start, final int end) {
		host.getKeyHandler().onReplace(start, end - start, newText.length(), text, false);
		SpanUtils.replace(host, text, start, end, newText);
		SpanUtils.fixSpans(host.getKeyHandler(), text, start, start + newText.length(), true);

		AppSettings.currentNote.changed = true;
		host.getAutoSave().notifyChanged();

		return start;
	}

	/**
	 * One parser is shared by every call. setInput(...).parse2() returns the expression's value
	 * and leaves pos at the first character it did not consume, which evaluate compares with the
	 * line end.
	 */
	private static final ExpressionParser evaluator = new ExpressionParser();

	/**
	 * Walks the text line by line with a state machine: depth 0 is outside a calculation, 1 just
	 * after a separator, 2 inside one. opt holds the sum of finished terms and num the current
	 * term, so *, /, ^ act on num alone and bind before + and -. For example, "+2", "+3", "*4"
	 * leave opt 2 and num 12, a total of 14. addEntry records each closed calculation, and
	 * callback, when rewriting is allowed, receives the start offsets of closing lines.
	 */
	public static final CalcSheet evaluate(final FiiNote note, final FiiSpannableStringBuilder text, final IntList callback) {

		final CalcSheet result = new CalcSheet();
		CalcLine operands = null;
		int epos = text.length();
		int lineStart = 0, prevLineStart = 0, depth = 0;
		SafeDecimal opt = SafeDecimal.ZERO, num = SafeDecimal.ZERO;
		Callback undoAction = null;

		// lines are only rewritten for an editable note in calculator mode
		final boolean fromCall = note != null && !note.readOnly && !note.actionHelper.isShowing() && callback != null
				&& (ViewModeUtils.isCalcMode(note.currentMode) || note.currentMode == 0 && AppSettings.currentNote != null && AppSettings.currentNote.isCalcEnabled(false));

		// The history timer is reset and the current action captured before any rewrite, so that
		// action can be committed once the pass is over.
		if (fromCall) {
			note.historyManager.resetLastTime();
			undoAction = note.historyManager.current;
		}

		boolean changed = false;
		// cursorPos follows the selection end by hand through every rewrite and is applied to the
		// text only at the end.
		int cursorPos = Selection.getSelectionEnd(text);

		int ep2;
		// ep2 is the newline or text end of the current line and epos the live text length; both
		// are increased after each insertion so the scan stays aligned.
		for (int pos = 0; pos < epos; pos = ep2) {
			char c = text.charAt(pos);
			int next;
			line: {
				if (c != ' ' && c != '\t') {
					if (c != '\n') {
						for (ep2 = pos + 1; ep2 < epos && text.charAt(ep2) != '\n'; ep2++) {}

						// a line holding only a value becomes an addition
						if (fromCall && c != '+' && c != '-' && c != '*' && c != '×' && c != '/' && c != '÷' && c != '^' && c != '=') {
							evaluator.setInput(text, pos, ep2).parse2();
							final int exprEnd = evaluator.pos;
							// The '+' is inserted only when the parser consumed something and
							// nothing but whitespace is left. For example, "12*3" becomes "+12*3",
							// and c, ep2, epos and the cursor shift so the rest of the pass
							// handles it as an addition line.
							if (exprEnd > pos && (exprEnd >= ep2 || TextUtils.substring(text, exprEnd, ep2).trim().length() == 0)) {
								replaceRange(note, text, "+", pos, pos);
								if (cursorPos >= pos) cursorPos++;
								epos++;
								c = '+';
								ep2++;
								changed = true;
							}
						}

						if (c=='+' || c=='-' || c=='*' || c=='×' || c=='/' || c=='÷' || c=='^' || c=='=') {
							int valueStart = pos + 1;

							// separator line
							if (c=='-' && ep2 > valueStart+1 && text.charAt(valueStart) == '-' && text.charAt(valueStart + 1) == '-') {
								// Two separators in a row close the calculation, and both the
								// previous line start and this one are reported to callback.
								if (depth==1) {
									if (fromCall) {
										callback.add(prevLineStart);
										callback.add(lineStart);
									}
									addEntry(result, operands, num.add(opt), lineStart - 1);
									operands = null;
									num = SafeDecimal.ZERO;
									opt = num;
									depth = 0;
								}
								else {
									// Otherwise the separator totals the calculation. At depth 2
									// the whole sum moves into num and opt is cleared, so a
									// following result line shows it; outside a calculation both
									// restart from zero.
									if (depth == 2) {
										num = num.add(opt);
									} else num = SafeDecimal.ZERO;
									opt = SafeDecimal.ZERO;

									int p;
									for (p = valueStart + 2; p < ep2 && text.charAt(p) == '-'; p++) {}

									// The separator is left alone only if it starts the line, has
									// exactly separator.length() dashes with no color span, and is
									// either alone or followed by one space and a tail colored
									// exactly as a result.
									if (fromCall && (p - (valueStart - 1) != separator.length() || valueStart - 1 != lineStart
											|| p != ep2 && (text.charAt(p) != ' ' || !hasResultSpan(text, p + 1, ep2))
											|| !hasNoColorSpan(text, valueStart - 1, p))) {
										// diff is the change in dash count; 5 dashes against 14
										// gives diff 9. The three cases differ in what follows the
										// dashes: nothing; a space, which is kept; or other text,
										// which gets one space inserted, hence the extra +1. A
										// cursor after the first dash moves to the new end of the
										// dashes, and one in removed leading whitespace moves to
										// the line start.
										final int diff = separator.length() - (p - lineStart);

										if (p == ep2) {
											replaceRange(note, text, separator, lineStart, p);
											if (cursorPos >= p) cursorPos += diff;
											else if (cursorPos > valueStart - 1) cursorPos = p + diff;
											else if (cursorPos > lineStart) cursorPos = lineStart;
											ep2 += diff;
											epos += diff;
										}
										else if (text.charAt(p) == ' ') {
											replaceRange(note, text, separator + " ", lineStart, p + 1);
											if (cursorPos >= p) cursorPos += diff;
											else if (cursorPos > valueStart - 1) cursorPos = p + diff;
											else if (cursorPos > lineStart) cursorPos = lineStart;
											ep2 += diff;
											epos += diff;
										}
										else {
											replaceRange(note, text, separator + " ", lineStart, p);
											if (cursorPos == p) cursorPos += diff;
											else if (cursorPos > p) cursorPos += diff + 1;
											else if (cursorPos > valueStart - 1) cursorPos = p + diff;
											else if (cursorPos > lineStart) cursorPos = lineStart;
											ep2 += diff + 1;
											epos += diff + 1;
										}

										// Text after the dashes and their space is colored as a
										// result.
										int tail = p + diff;
										if (tail < ep2) {
											if (text.charAt(tail) == ' ') tail++;
											markResult(note, text, tail, ep2);
										}
										changed = true;
									}

									depth = 1;
								}

								next = ep2 + 1;
								break line;
							}

							// exprEnd is where parsing stopped. Text after it on the line is kept,
							// not evaluated, and colored as a result.
							SafeDecimal value = evaluator.setInput(text, valueStart, ep2).parse2();
							int exprEnd = evaluator.pos;
							if (exprEnd <= valueStart) {
								// operator without a value: total line
								if ((c != '+' && c != '-' && c != '=' || depth != 1) && (c != '=' || depth != 2)) {
									if (fromCall) callback.add(lineStart);
									addEntry(result, operands, num.add(opt), lineStart - 1);
									num = SafeDecimal.ZERO;
									operands = null;
									opt = num;
									depth = 0;
								}
								else {
									int valueEnd;
									// An = directly under an operand folds opt into num and, when
									// rewriting, inserts a separator line above. Every offset of
									// this line then moves down by separator.length() + 1.
									if (depth == 2) {
										num = num.add(opt);
										opt = SafeDecimal.ZERO;
										if (fromCall) {
											replaceRange(note, text, separator + "\n", lineStart, lineStart);
											final int diff = separator.length() + 1;
											if (cursorPos >= lineStart) cursorPos += diff;
											valueEnd = valueStart + diff;
											valueStart += diff;
											lineStart += diff;
											changed = true;
											ep2 += diff;
											epos += diff;
										}
										else valueEnd = valueStart;
									}
									else valueEnd = valueStart;

									if (fromCall) {
										// NaN is shown as zero and infinity as "∞". The total is
										// signed and right-aligned: if the format gives "7.50" for
										// -7.5, the line becomes "-", 9 spaces and "7.50", 14
										// characters in all.
										if (num.isNaN()) {
											num = SafeDecimal.ZERO;
										}

										final String numStr = (num.isInfinite() ? "∞" : getResultFormat(false).format(num.abs().toNumber()));
										final String text2 = (numStr.length() >= separator.length()-1 ? ((num.compareTo(SafeDecimal.ZERO) >= 0 ? "+" : "-") + numStr) :
												(num.compareTo(SafeDecimal.ZERO) >= 0 ? "+" : "-" )+ViewUtils.repeat(' ', separator.length()-1-numStr.length())+numStr);

										final int diff = text2.length() - (valueEnd - lineStart);

										if (valueEnd == ep2) {
											replaceRange(note, text, text2, lineStart, valueEnd);
											ep2 += diff;
											epos += diff;
											if (cursorPos >= valueEnd) cursorPos += diff;
											else if (cursorPos > valueStart - 1) cursorPos = valueEnd + diff;
											else if (cursorPos > lineStart) cursorPos = lineStart;
										}
										else if (text.charAt(valueEnd) == ' ') {
											replaceRange(note, text, text2 + " ", lineStart, valueEnd + 1);
											if (cursorPos >= valueEnd) cursorPos += diff;
											else if (cursorPos > valueStart - 1) cursorPos = valueEnd + diff;
											else if (cursorPos > lineStart) cursorPos = lineStart;
											ep2 += diff;
											epos += diff;
										}
										else {
											replaceRange(note, text, text2 + " ", lineStart, valueEnd);
											if (cursorPos == valueEnd) cursorPos += diff;
											else if (cursorPos > valueEnd) cursorPos += diff + 1;
											else if (cursorPos > valueStart - 1) cursorPos = valueEnd + diff;
											else if (cursorPos > lineStart) cursorPos = lineStart;
											ep2 += diff + 1;
											epos += diff + 1;
										}

										final int tail = valueEnd + diff;
										if (tail < ep2) {
											markResult(note, text, text.charAt(tail) == ' ' ? tail + 1 : tail, ep2);
										}

										// A negative total colors the whole line as an error;
										// otherwise only the number has its colors removed.
										if (num.compareTo(SafeDecimal.ZERO) < 0) {
											markError(note, text, lineStart, tail);
										}
										else clearMarks(note, text, tail - numStr.length(), tail);

										changed = true;
									}

									// The result line continues the same calculation: num keeps
									// the total and opt is zero, so later operators act on the
									// shown result.
									if (operands == null) {
										operands = CalcLine.obtain();
										operands.rowIndex = lineStart;
									}

									depth = 2;
								}
							}
							else if (depth != 1 && (c != '=' || depth != 2)) {
								if (depth == 2) {

									//calculate operation
									if (c == '+') opt = opt.add(num);
									else if (c == '-') {
										opt = opt.add(num);
										value = value.negate();
									}
									else if (c != '*' && c != '×') {
										if (c != '/' && c != '÷') value = new SafeDecimal(Math.pow(num.doubleValue(), value.doubleValue()));
										else value = num.divide(value);
									}
									else value = num.multiply(value);

									if (operands == null) {
										operands = CalcLine.obtain();
										operands.rowIndex = lineStart;
									}

									if (fromCall) {
										// The canonical line is the operator followed by the
										// trimmed expression padded on the left to width. It is
										// rewritten unless the text equals it, any tail is colored
										// exactly as a result, and the coloring fits the operator:
										// the error color over operator and value for '-', no
										// color for the others.
										final String tmp = TextUtils.substring(text, valueStart, exprEnd).trim();
										final String calcLineText = (tmp.length() >= separator.length()-1 ? Character.toString(c)+tmp : Character.toString(c)+ViewUtils.repeat(' ', separator.length()-1-tmp.length())+tmp);
										boolean noerr = TextUtils.substring(text, lineStart, exprEnd).equals(calcLineText) &&
												(exprEnd == ep2 || (text.charAt(exprEnd) == ' ' && hasResultSpan(text, exprEnd + 1, ep2)));
										if (noerr) {
											noerr = (c == '-' ? hasErrorSpan(text, valueStart-1, exprEnd) : hasNoColorSpan(text, valueStart-1, exprEnd));
										}

										if (!noerr) {
											// A cursor at or after the value shifts by diff. One
											// in the old padding keeps its offset from the
											// operator if that fits in the new padding, and
											// otherwise moves to the value's start. One in removed
											// leading whitespace goes to the line start.
											final int diff = calcLineText.length() - (exprEnd - lineStart);
											if (exprEnd == ep2) {
												replaceRange(note, text, calcLineText, lineStart, exprEnd);
												if (cursorPos >= exprEnd) cursorPos += diff;
												else if (cursorPos >= exprEnd - tmp.length()) cursorPos += diff;
												else if (cursorPos > valueStart - 1) {
													if (tmp.length() >= separator.length() - 1) cursorPos = valueStart + diff;
													else if (cursorPos - valueStart <= separator.length() - 1 - tmp.length()) cursorPos -= valueStart - 1 - lineStart;
													else cursorPos = exprEnd - tmp.length() + diff;
												}
												else if (cursorPos > lineStart) cursorPos = lineStart;
												ep2 += diff;
												epos += diff;
											}
											else if (text.charAt(exprEnd) == ' ') {
												replaceRange(note, text, calcLineText + " ", lineStart, exprEnd + 1);
												if (cursorPos >= exprEnd) cursorPos += diff;
												else if (cursorPos >= exprEnd - tmp.length()) cursorPos += diff;
												else if (cursorPos > valueStart - 1) {
													if (tmp.length() >= separator.length() - 1) cursorPos = valueStart + diff;
													else if (cursorPos - valueStart <= separator.length() - 1 - tmp.length()) cursorPos -= valueStart - 1 - lineStart;
													else cursorPos = exprEnd - tmp.length() + diff;
												}
												else if (cursorPos > lineStart) cursorPos = lineStart;
												epos += diff;
												ep2 += diff;
											}
											else {
												replaceRange(note, text, calcLineText + " ", lineStart, exprEnd);
												if (cursorPos == exprEnd) cursorPos += diff;
												else if (cursorPos > exprEnd) cursorPos += diff + 1;
												else if (cursorPos >= exprEnd - tmp.length()) cursorPos += diff;
												else if (cursorPos > valueStart - 1) {
													if (tmp.length() >= separator.length() - 1) cursorPos = valueStart + diff;
													else if (cursorPos - valueStart <= separator.length() - 1 - tmp.length()) cursorPos -= valueStart - 1 - lineStart;
													else cursorPos = exprEnd - tmp.length() + diff;
												}
												else if (cursorPos > lineStart) cursorPos = lineStart;
												epos += diff + 1;
												ep2 += diff + 1;
											}

											final int tail = diff + exprEnd;
											if (tail < ep2) {
												markResult(note, text, text.charAt(tail) == ' ' ? tail + 1 : tail, ep2);
											}

											// A '-' operand line is colored as an error over its
											// operator and value.
											if (c == '-') markError(note, text, lineStart, tail);

											changed = true;
										}
									}
									depth = 2;
									num = value;
								}
								else if (c != '+' && c != '-') {
									if (fromCall) callback.add(lineStart);
									addEntry(result, operands, num.add(opt), lineStart - 1);
									num = SafeDecimal.ZERO;
									operands = null;
									opt = num;
									depth = 0;
								}
								else {
									// Opens a new calculation: opt restarts, the signed value
									// becomes the first term, and operands records this line start
									// as the calculation's start.
									opt = SafeDecimal.ZERO;
									if (c != '+') {
										value = value.negate();
									}

									if (operands == null) {
										operands = CalcLine.obtain();
										operands.rowIndex = lineStart;
									}

									if (fromCall) {
										final String tmp = TextUtils.substring(text, valueStart, exprEnd).trim();
										final String calcLineText = (tmp.length() >= separator.length()-1 ? Character.toString(c)+tmp : Character.toString(c)+ViewUtils.repeat(' ', separator.length()-1-tmp.length())+tmp);
										boolean noerr = TextUtils.substring(text, lineStart, exprEnd).equals(calcLineText) &&
												(exprEnd == ep2 || (text.charAt(exprEnd) == ' ' && hasResultSpan(text, exprEnd + 1, ep2)));
										if (noerr) {
											noerr = (c == '-' ? hasErrorSpan(text, valueStart-1, exprEnd) : hasNoColorSpan(text, valueStart-1, exprEnd));
										}

										if (!noerr) {
											final int diff = calcLineText.length() - (exprEnd - lineStart);
											if (exprEnd == ep2) {
												replaceRange(note, text, calcLineText, lineStart, exprEnd);
												if (cursorPos >= exprEnd) cursorPos += diff;
												else if (cursorPos >= exprEnd - tmp.length()) cursorPos += diff;
												else if (cursorPos > valueStart - 1) {
													if (tmp.length() >= separator.length() - 1) cursorPos = valueStart + diff;
													else if (cursorPos - valueStart <= separator.length() - 1 - tmp.length()) cursorPos -= valueStart - 1 - lineStart;
													else cursorPos = exprEnd - tmp.length() + diff;
												}
												else if (cursorPos > lineStart) cursorPos = lineStart;
												ep2 += diff;
												epos += diff;
											}
											else if (text.charAt(exprEnd) == ' ') {
												replaceRange(note, text, calcLineText + " ", lineStart, exprEnd + 1);
												if (cursorPos >= exprEnd) cursorPos += diff;
												else if (cursorPos >= exprEnd - tmp.length()) cursorPos += diff;
												else if (cursorPos > valueStart - 1) {
													if (tmp.length() >= separator.length() - 1) cursorPos = valueStart + diff;
													else if (cursorPos - valueStart <= separator.length() - 1 - tmp.length()) cursorPos -= valueStart - 1 - lineStart;
													else cursorPos = exprEnd - tmp.length() + diff;
												}
												else if (cursorPos > lineStart) cursorPos = lineStart;
												ep2 += diff;
												epos += diff;
											}
											else {
												replaceRange(note, text, calcLineText + " ", lineStart, exprEnd);
												if (cursorPos == exprEnd) cursorPos += diff;
												else if (cursorPos > exprEnd) cursorPos += diff + 1;
												else if (cursorPos >= exprEnd - tmp.length()) cursorPos += diff;
												else if (cursorPos > valueStart - 1) {
													if (tmp.length() >= separator.length() - 1) cursorPos = valueStart + diff;
													else if (cursorPos - valueStart <= separator.length() - 1 - tmp.length()) cursorPos -= valueStart - 1 - lineStart;
													else cursorPos = exprEnd - tmp.length() + diff;
												}
												else if (cursorPos > lineStart) cursorPos = lineStart;
												ep2 += diff + 1;
												epos += diff + 1;
											}

											final int tail = diff + exprEnd;
											if (tail < ep2) {
												markResult(note, text, text.charAt(tail) == ' ' ? tail + 1 : tail, ep2);
											}

											if (c == '-') markError(note, text, lineStart, tail);

											changed = true;
										}
									}
									num = value;
									depth = 2;
								}
							}
							else {
								// result line after a separator
								if (depth == 2) {
									// Same folding and separator insertion as for a bare = under
									// an operand line, shifting every offset on this line.
									num = num.add(opt);
									opt = SafeDecimal.ZERO;
									if (fromCall) {
										replaceRange(note, text, separator + "\n", lineStart, lineStart);
										changed = true;
										final int diff = separator.length() + 1;
										if (cursorPos >= lineStart) cursorPos += diff;
										lineStart += diff;
										ep2 += diff;
										valueStart += diff;
										exprEnd += diff;
										epos += diff;
									}
								}

								// After a separator only +, - or = continue the calculation. Any
								// typed value is ignored and replaced by the signed, padded total,
								// so "= 99" under a sum of 12 is rewritten to show 12 with a "+"
								// sign.
								if (c != '+' && c != '-' && c != '=') {
									if (fromCall) callback.add(lineStart);
									addEntry(result, operands, num.add(opt), lineStart - 1);
									num = SafeDecimal.ZERO;
									depth = 0;
									operands = null;
									opt = num;
								}
								else {
									if (fromCall) {
										if (num.isNaN()) {
											num = SafeDecimal.ZERO;
										}

										final String numStr = (num.isInfinite() ? "∞" : getResultFormat(false).format(num.abs().toNumber()));
										final String text2 = (numStr.length() >= separator.length()-1 ? ((num.compareTo(SafeDecimal.ZERO) >= 0 ? "+" : "-") + numStr) :
												(num.compareTo(SafeDecimal.ZERO) >= 0 ? "+" : "-" )+ViewUtils.repeat(' ', separator.length()-1-numStr.length())+numStr);

										// The line is kept only if it equals that text, any tail
										// is colored exactly as a result, and the coloring fits
										// the sign: for a negative total the error color over the
										// line; otherwise no color on operator and padding, plus
										// the background-span check on the number.
										boolean noerr = TextUtils.substring(text, lineStart, exprEnd).equals(text2) &&
												(exprEnd == ep2 || (text.charAt(exprEnd) == ' ' && hasResultSpan(text, exprEnd + 1, ep2)));
										if (noerr) {
											if (num.compareTo(SafeDecimal.ZERO) < 0) {
												noerr = hasErrorSpan(text, valueStart - 1, exprEnd);
											}
											else if (hasNoColorSpan(text, valueStart - 1, exprEnd - numStr.length())) {
												// the number itself must be covered by exactly one span
												final int numStart = exprEnd - numStr.length();
												boolean marked;
												if (numStart >= exprEnd) {
													marked = true;
												}
												else {
													final NoteSpan[] spans = text.getSpans(numStart, exprEnd, FiiBackgroundSpan.class);
													marked = spans.length != 0
															&& text.getSpanStart(spans[spans.length - 1]) == numStart
															&& text.getSpanEnd(spans[spans.length - 1]) == exprEnd;
												}
												noerr = marked;
											}
											else noerr = false;
										}

										if (!noerr) {
											final int diff = text2.length() - (exprEnd - lineStart);
											if (exprEnd == ep2) {
												replaceRange(note, text, text2, lineStart, exprEnd);
												if (cursorPos >= exprEnd) cursorPos += diff;
												else if (cursorPos > valueStart - 1) cursorPos = exprEnd + diff;
												else if (cursorPos > lineStart) cursorPos = lineStart;
												ep2 += diff;
												epos += diff;
											}
											else if (text.charAt(exprEnd) == ' ') {
												replaceRange(note, text, text2 + " ", lineStart, exprEnd + 1);
												if (cursorPos >= exprEnd) cursorPos += diff;
												else if (cursorPos > valueStart - 1) cursorPos = exprEnd + diff;
												else if (cursorPos > lineStart) cursorPos = lineStart;
												ep2 += diff;
												epos += diff;
											}
											else {
												replaceRange(note, text, text2 + " ", lineStart, exprEnd);
												if (cursorPos == exprEnd) cursorPos += diff;
												else if (cursorPos > exprEnd) cursorPos += diff + 1;
												else if (cursorPos > valueStart - 1) cursorPos = exprEnd + diff;
												else if (cursorPos > lineStart) cursorPos = lineStart;
												ep2 += diff + 1;
												epos += diff + 1;
											}

											final int tail = exprEnd + diff;
											if (tail < ep2) {
												markResult(note, text, text.charAt(tail) == ' ' ? tail + 1 : tail, ep2);
											}

											if (num.compareTo(SafeDecimal.ZERO) < 0) {
												markError(note, text, lineStart, tail);
											}
											else clearMarks(note, text, tail - numStr.length(), tail);

											changed = true;
										}
									}

									if (operands == null) {
										operands = CalcLine.obtain();
										operands.rowIndex = lineStart;
									}

									depth = 2;
								}
							}

							// Every operator line ends here and moves to the next line without
							// reaching the closing code below.
							next = ep2 + 1;
							break line;
						}
					}
					else {
						// An empty line: ep2 stays on its newline, so next points just past it.
						ep2 = pos;
					}

					// any other line closes the current sheet
					depth = 0;
					// The closed calculation ends at lineStart - 1, the newline before this line.
					addEntry(result, operands, num.add(opt), lineStart - 1);
					num = SafeDecimal.ZERO;
					operands = null;
					next = ep2 + 1;
					opt = num;
				}
				else {
					// leading whitespace keeps the current line start
					next = lineStart;
					lineStart = prevLineStart;
					ep2 = pos;
				}
			}
			// For a full line this makes pos and lineStart the next line's start. For whitespace
			// the swap above restores lineStart and prevLineStart, so only pos advances.
			ep2++;
			prevLineStart = lineStart;
			lineStart = next;
		}

		final SafeDecimal total = num.add(opt);
		// lineStart ends just past the last line, so after the decrement it is the text length or
		// the index of a final newline.
		lineStart--;
		addEntry(result, operands, total, lineStart);
		// The selection is written back and the captured action committed only when this pass
		// rewrote something.
		if (changed && fromCall) {
			Selection.setSelection(text, cursorPos);
			note.historyManager.commit((EditAction) undoAction);
		}

		boolean spansChanged = false;

		// Tags are assigned when rewriting is allowed or no callback was given. Each type-1
		// LinkInfo whose data starts with "0_" gives its name without that prefix to the first
		// calculation whose colIndex lies past the tag, so the tag counts for the calculation it
		// sits in or the next one below. A tag past every calculation is flagged orphan, but only
		// in a rewriting pass.
		if (result.lines.count > 0 && (fromCall || callback == null)) {
			for (final LinkInfo s : text.getSpans(0, epos, LinkInfo.class)) {
				if (s.linkType != 1) continue;
				final String tag = (String)s.linkData;
				if (tag == null || !tag.startsWith("0_")) continue;

				final int spanStart = text.getSpanStart(s);

				CalcLine l = (CalcLine)result.lines.head;
				while (l != null) {
					if (l.colIndex > spanStart) {
						if (s.orphan) {
							s.orphan = false;
							spansChanged = true;
						}
						l.data.add(tag.substring(2));
						break;
					}
					l = (CalcLine)l.next;
				}

				if (l == null && fromCall && !s.orphan) {
					s.orphan = true;
					spansChanged = true;
				}
			}
		}

		if (spansChanged && fromCall) {
			note.editor.invalidate();
		}

		// A NaN or infinite grand total zeroes the sheet total and every line's value.
		if (result.calc.isInfinite() || result.calc.isNaN()) {
			result.calc=SafeDecimal.ZERO;
			CalcLine p = (CalcLine)result.lines.head;
			while (p != null) {
				p.value=0;
				p = (CalcLine)p.next;
			}
		}

		return result;
	}

	/**
	 * Returns the one shared NumberFormat with the requested fraction digits, building it on first
	 * use. It formats 1000000.111 with two fraction digits and reads the output from the right:
	 * the first non-digit becomes decimalSeparator, and up to four distinct non-digits fill
	 * numberSymbols, which insertOperator treats as number characters.
	 */
	public static final NumberFormat getNumberFormat(final int minFracDigits, final int maxFracDigists) {
		// A null numberSymbols marks the first call, and only then is grouping switched on.
		if (numberSymbols == null) {numberSymbols = new char[4]; groupingUsed = true;}
		if (numberFormat == null) {

			numberFormat = NumberFormat.getNumberInstance();
			if (numberFormat instanceof DecimalFormat) {
				((DecimalFormat)numberFormat).setParseBigDecimal(true);
			}

			numberFormat.setGroupingUsed(groupingUsed);
			numberFormat.setMaximumFractionDigits(2);
			numberFormat.setMinimumFractionDigits(2);
			final char chars[] = numberFormat.format(1000000.111).toCharArray();
			int p = 0;
			for (int i=chars.length-1;i>=0;i--) {
				final char c = chars[i];
				if (!(c >= '0' && c <= '9')) {
					if (decimalSeparator == 0) decimalSeparator = c;
					// A fifth distinct non-digit switches grouping off and rebuilds the format
					// once; with grouping already off, the scan just stops.
					if (p==numberSymbols.length) {
						if (groupingUsed) {
							groupingUsed = false;
							numberFormat = null;
							return getNumberFormat(minFracDigits, maxFracDigists);
						}
						break;
					}
					if (!containsChar(numberSymbols, p, c)) numberSymbols[p++] = c;
				}
			}
			// Free slots get '.' and then ',' if those are missing; any slot still free stays
			// '\0'.
			if (p < numberSymbols.length) {
				if (!containsChar(numberSymbols, p, '.')) numberSymbols[p++] = '.';
				if (p < numberSymbols.length && !containsChar(numberSymbols, p, ',')) numberSymbols[p] = ',';
			}
		}

		// Fraction digits are set on every call, so a format obtained earlier follows whatever the
		// latest caller requested.
		numberFormat.setMaximumFractionDigits(maxFracDigists);
		numberFormat.setMinimumFractionDigits(minFracDigits);
		return numberFormat;
	}

	public static final NumberFormat getResultFormat(final boolean longForm) {
		// longForm fixes two fraction digits; otherwise the minimum and maximum come from
		// AppSettings.load(null).
		return getNumberFormat(longForm ? 2 : AppSettings.load(null).minDigits, longForm ? 2 : AppSettings.load(null).maxDigits);
	}

	public static char[] numberSymbols;
	public static char decimalSeparator;
	private static NumberFormat numberFormat;
	private static boolean groupingUsed;

	/**
	 * Searches only the first len entries, the filled part of numberSymbols.
	 */
	private static final boolean containsChar(final char[] array, final int len, final char e) {
		boolean f = false;
		for (int i=0;i<len;i++) {
			if (array[i] == e) {f=true;break;}
		}
		return f;
	}

	/**
	 * Adds value to the sheet total even when no line is created. A closing with no operands and a
	 * zero value adds no line, so runs of plain text leave no entries. With a nonzero value, a new
	 * line starts just past the previous entry's end, or at 0.
	 */
	private static void addEntry(final CalcSheet result, CalcLine operands, final SafeDecimal value, final int pos) {
		result.calc = result.calc.add(value);

		if (operands == null && value.compareTo(SafeDecimal.ZERO) == 0) return;

		if (operands == null) {
			operands = CalcLine.obtain();
			if (result.lines.tail != null) {
				operands.rowIndex = ((CalcLine) result.lines.tail).colIndex + 1;
			}
			else operands.rowIndex = 0;
		}

		operands.value+= value.floatValue();
		operands.colIndex = pos;

		// colIndex is pushed to rowIndex + 1 when pos is not past rowIndex, so each range is
		// non-empty.
		if (operands.colIndex <= operands.rowIndex) operands.colIndex = operands.rowIndex + 1;

		result.lines.add(operands);
	}

	/**
	 * Handles a newline in calculator mode. The bounds are sorted so that selEnd is the lower one.
	 * If the cursor's line is a separator followed by a +/- line, or is a +/- line under a
	 * separator, the newline goes at the end of that +/- line. Otherwise the selection is replaced
	 * by a newline.
	 */
	public static void insertNewLine(final EditorHost host, final FiiSpannableStringBuilder text) {
		int selStart = Selection.getSelectionStart(text);
		if (selStart >= 0) {
			int selEnd = Selection.getSelectionEnd(text);
			if (selStart <= selEnd) {
				final int tmp = selEnd;
				selEnd = selStart;
				selStart = tmp;
			}

			int i;
			for (i = selEnd - 1; i >= 0 && text.charAt(i) != '\n'; i--) {}

			// i > 0 excludes the text's first line and a newline at index 0, so those get a plain
			// newline.
			if (i > 0) {
				final int lineStart = i + 1;
				if (isSeparatorLine(text, lineStart)) {
					// on a separator: break the line after its result line
					int p;
					// Skips the dashes and the rest of the separator line, then steps onto the
					// next line's first character.
					for (p = separator.length() + lineStart; p < text.length() && text.charAt(p) != '\n'; p++) {}
					p++;
					if (p < text.length()) {
						final char c = text.charAt(p);
						if (c == '+' || c == '-') {
							do {
								p++;
							} while (p < text.length() && text.charAt(p) != '\n');
							replaceRange(host, text, "\n", p, p);
							p++;
							Selection.setSelection(text, p);
							return;
						}
					}
				}
				else if (lineStart < text.length()) {
					// on a result line: break the line after it
					final char c = text.charAt(lineStart);
					if (c == '+' || c == '-') {
						int p;
						// lineStart - 2 steps over the newline that ends the previous line, so p
						// stops at the newline before that line.
						for (p = lineStart - 2; p >= 0 && text.charAt(p) != '\n'; p--) {}
						if (p > 0) {
							p++;
							if (isSeparatorLine(text, p)) {
								int q;
								for (q = lineStart + 1; q < text.length() && text.charAt(q) != '\n'; q++) {}
								replaceRange(host, text, "\n", q, q);
								q++;
								Selection.setSelection(text, q);
								return;
							}
						}
					}
				}
			}

			replaceRange(host, text, "\n", selEnd, selStart);
			Selection.setSelection(text, selEnd + 1);
		}
	}

	/**
	 * True when separator.length() dashes start at pos. What follows them is not checked, so a
	 * longer dash run also counts.
	 */
	private static boolean isSeparatorLine(final CharSequence text, int pos) {
		if (text.length() >= pos+separator.length()) {
			for (int n=0;n<separator.length();n++) {
				if (text.charAt(pos++) != '-') return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Empty ranges pass. Otherwise the last ColorSpan that getSpans reports must carry the result
	 * color and cover exactly start to end; the other spans are not examined.
	 */
	private static boolean hasResultSpan(final FiiSpannableStringBuilder text, final int start, final int end) {
		if (start >= end) return true;

		final NoteSpan[] d = text.getSpans(start, end, ColorSpan.class);
		if (d.length == 0) return false;

		return ((ColorSpan)d[d.length-1]).getForegroundColor() == 0xFF619A13 && text.getSpanStart(d[d.length-1]) == start && text.getSpanEnd(d[d.length-1]) == end;
	}

	/**
	 * A non-empty range passes only when getSpans finds no ColorSpan in it.
	 */
	private static boolean hasNoColorSpan(final FiiSpannableStringBuilder text, final int start, final int end) {
		if (start >= end) return true;

		final NoteSpan[] d = text.getSpans(start, end, ColorSpan.class);
		if (d.length > 0) return false;
		return true;
	}

	/**
	 * Same rule as hasResultSpan, but for the error color.
	 */
	private static boolean hasErrorSpan(final FiiSpannableStringBuilder text, final int start, final int end) {
		if (start >= end) return true;

		final NoteSpan[] d = text.getSpans(start, end, ColorSpan.class);
		if (d.length == 0) return false;

		return ((ColorSpan)d[d.length-1]).getForegroundColor() == 0xFFFF0000 && text.getSpanStart(d[d.length-1]) == start && text.getSpanEnd(d[d.length-1]) == end;
	}

	private static void markResult(final EditorHost host, final FiiSpannableStringBuilder text, final int offset, final int end) {
		//colors the range as a result
		if (offset < end) {
			SpanUtils.applyColor(host.getKeyHandler(), text, offset, end, 0xFF619A13);
			// The editor is invalidated so the new color is drawn; clearMarks does not invalidate.
			host.getEditor().invalidate();
		}
	}

	private static void markError(final EditorHost host, final FiiSpannableStringBuilder text, final int offset, final int end) {
		//colors the range as negative
		if (offset < end) {
			// 0x0ffff0000 is the same int as the 0xFFFF0000 that hasErrorSpan compares against.
			SpanUtils.applyColor(host.getKeyHandler(), text, offset, end, 0x0ffff0000);
			host.getEditor().invalidate();
		}
	}

	private static void clearMarks(final EditorHost host, final FiiSpannableStringBuilder text, final int offset, final int end) {
		if (offset < end) {
			SpanUtils.removeColor(host.getKeyHandler(), text, offset, end);
		}
	}

	/**
	 * Inserts a tag link "#name" whose link data is "0_name", the form evaluate assigns to
	 * calculations. When the cursor is past the start and the first calculation already has tags,
	 * a cursor in a later calculation puts the tag after the tags before that calculation, or on a
	 * new line above it. A cursor outside every calculation puts it after an existing tag object
	 * or two newlines on. Everything else uses the default placement at the end.
	 */
	public static void insertTag(final FiiNote note, final FiiSpannableStringBuilder text, final String name) {
		int pos = 0;
		int s = Selection.getSelectionStart(text);
		if (s > 0) {

			// Evaluating first brings the layout and ranges up to date; the selection is read
			// again because the rewrite may have moved it. The sheet is recycled in finally on
			// every path.
			final CalcSheet res = evaluate(note, text, note.editor.calculator.context);
			s = Selection.getSelectionStart(text);
			try {
				if (res.lines.count > 0 && ((CalcLine)res.lines.head).data.count > 0) {
					CalcLine line = (CalcLine)res.lines.head;
					while (line != null) {
						// A calculation holds the cursor when rowIndex <= s <= colIndex.
						if (s < line.rowIndex || s > line.colIndex) {
							line = (CalcLine)line.next;
							continue;
						}
						if (line != (CalcLine)res.lines.head) {
							//add tag between the previous calculation and this one
							int newPos = SpanUtils.findTagStartIn(text, ((CalcLine)line.prev).colIndex + 1, line.rowIndex - 1);

							SpannableStringBuilder t = LinkInfo.create(new FiiSpannableStringBuilder("#" + name), "0_" + name, 1, 6);

							if (newPos == -1) {
								final int rowStart = line.rowIndex;
								t.append("\n");
								note.editor.cursorHelper.replace(t, rowStart, rowStart);
								Selection.setSelection(text, rowStart + t.length());
								return;
							}

							if (newPos != text.length() && text.charAt(newPos) == ' ') newPos++;
							else t.insert(0, " ");

							note.editor.cursorHelper.replace(t, newPos, newPos);

							Selection.setSelection(text, newPos + t.length());
							return;
						}

						// The cursor is in the first calculation, so the loop ends and the default
						// placement is used.
						break;
					}
					if (line == null) {
						//user tapped somewhere else
						int p = s - 1;
						char c = 0;
						for (;p >= 0;p--) {
							c = text.charAt(p);
							if (c != ' ' && c != '\t') break;
						}

						SpannableStringBuilder t = LinkInfo.create(new FiiSpannableStringBuilder("#" + name), "0_" + name, 1, 6);

						if (p >= 0 && c != '\n') {
							if (c == '\ufffc' && text.getSpans(p, p, LinkInfo.class).length > 0) {
								int p2 = p + 1;
								if (p2 != text.length() && text.charAt(p2) == ' ') {
									p2++;
								}
								else t.insert(0, " ");
								note.editor.cursorHelper.replace(t, p2, p2);
								Selection.setSelection(text, p2 + t.length());
								return;
							}
							t.insert(0, "\n\n");
							note.editor.cursorHelper.replace(t, s, s);
							Selection.setSelection(text, t.length() + s);
							return;
						}

						// Only whitespace precedes the cursor on its line, so the tag goes right
						// after the newline, or at 0.
						final int p2 = p + 1;
						note.editor.cursorHelper.replace(t, p2, p2);
						Selection.setSelection(text, p2 + t.length());
						return;
					}
				}
			}
			finally {res.recycle();}

		}

		// By default the tag goes after the tags that begin the text, or at the end of a text of tags.
		int p = SpanUtils.findTagStart(text);
		if (p == -1) p = text.length();

		p--;

		// first stays true when stepping back over whitespace crosses no newline; the tag then
		// gets a newline appended.
		boolean first = true;
		for (;p>=0;--p) {
			char c = text.charAt(p);
			if (c == '\n') first = false;
			else if (c == ' ' || c == '\t') continue;
			else break;
		}

		SpannableStringBuilder t = LinkInfo.create(new FiiSpannableStringBuilder("#" + name), "0_" + name, 1, 6);

		// p < 0 means only whitespace precedes, so the tag goes at 0 with no leading space.
		if (p >= 0) {
			p++;
			if (p != text.length() && text.charAt(p) == ' ') {
				pos = p + 1;
			}
			else {
				t.insert(0, " ");
				pos = p;
			}
		}

		if (first) t.append("\n");

		note.editor.cursorHelper.replace(t, pos, pos);

		Selection.setSelection(text, t.length() + pos);

	}

	/**
	 * Inserts a keypad operator. Inside brackets, or after text with an operand or operator
	 * following the cursor, it is typed inline, and "1/x" and "x2" become "^ -1" and "^ 2". After
	 * text with nothing usable following, it starts a padded operator line below. op is compared
	 * with == against the literals "1/x" and "x2", so only those constants get the special forms.
	 */
	public static void insertOperator(final EditorHost host, final FiiSpannableStringBuilder text, CharSequence op) {
		boolean emptyLine = true;
		int selStart = Selection.getSelectionStart(text);
		if (selStart < 0) return;

		final int selEnd = Selection.getSelectionEnd(text);
		final int from;
		if (selStart > selEnd) {
			from = selEnd;
		}
		else {
			from = selStart;
			selStart = selEnd;
		}

		boolean unary;
		int lineEnd;
		// With no selection, an operator after the cursor sets unary; a digit, number symbol,
		// bracket or known function name leaves emptyLine true; reaching the line end or other
		// text sets it false. numberSymbols must already be filled by getNumberFormat.
		if (selStart == from) {
			for (lineEnd = selStart;lineEnd<text.length() && text.charAt(lineEnd) != '\n';lineEnd++) {}

			// checks what follows the cursor on this line
			int p = selStart;
			while (true) {
				if (p < lineEnd) {
					final char c = text.charAt(p);
					if (c == ' ' || c=='\t') {
						p++;
						continue;
					}
					if (c=='+' || c=='-' || c=='*' || c=='×' || c=='/' || c=='÷' || c=='^') {
						unary = true;
						break;
					}
					if (c==numberSymbols[0] || c==numberSymbols[1] || c==numberSymbols[2] || c==numberSymbols[3] || c=='(' || c==')' || (c>='0'&&c<='9')) {
						unary = false;
						break;
					}
					int pos = p+1;
					for (;pos<lineEnd;pos++) {
						if (text.charAt(pos) == '(') break;
					}

					// A function name runs to the next '(' on the line and is looked up in lower
					// case in ExpressionParser.FUNCTIONS.
					final String func = TextUtils.substring(text, p, pos).trim().toLowerCase(java.util.Locale.ROOT);
					if (ExpressionParser.FUNCTIONS.containsKey(func)) {
						unary = false;
						break;
					}
				}
				emptyLine = false;
				unary = false;
				break;
			}
		}
		else {
			unary = false;
			emptyLine = false;
			lineEnd = selStart;
		}

		//moves before the cursor to find the last char
		int i = from-1;
		char lastChar = 0;
		for (;i>=0;i--) {
			lastChar = text.charAt(i);
			if (lastChar != ' ' && lastChar != '\t') break;
		}

		final int pos2 = SpanUtils.findTagStart(text);

		// Text precedes the cursor on its line, and findTagStart reports a position at or before
		// that text.
		if (i >= 0 && lastChar != '\n' && pos2 <= i && pos2 != -1) {

			char lastCharBeforeSpace = 0;
			for (;i>=0;i--) {
				lastCharBeforeSpace = text.charAt(i);
				if (lastCharBeforeSpace == '(' || lastCharBeforeSpace == '\n') break;
			}

			if (i >= 0 && lastCharBeforeSpace != '\n') {
				// inside brackets the operator stays on the line
				if (op == "1/x") op = "^ -1";
				else if (op == "x2") op = "^ 2";
				replaceRange(host, text, op, from, selStart);
				Selection.setSelection(text, op.length()+from);
				return;
			}

			if (selStart <= from && !emptyLine) {
				final CharSequence op2;
				// With width 14, "+" becomes "\n+" plus 12 spaces, and "1/x" becomes "\n^", 11
				// spaces and "-1", filling the full width.
				if (op == "1/x") op2 = "\n^" + ViewUtils.repeat(' ', separator.length()-3)+"-1";
				else if (op == "x2") op2 = "\n^" + ViewUtils.repeat(' ', separator.length()-2)+"2";
				else op2 = "\n" + op + ViewUtils.repeat(' ', separator.length()-op.length()-1);

				replaceRange(host, text, op2, lineEnd, lineEnd);
				Selection.setSelection(text, op2.length()+lineEnd);
				if (host instanceof FiiNote) ((FiiNote)host).editor.calcPanel.refreshIfVisible();
				return;
			}

			if (op == "1/x") op = "^ -1";
			else if (op == "x2") op = "^ 2";
			replaceRange(host, text, op, from, selStart);
			Selection.setSelection(text, op.length()+from);
			return;
		}

		// p is just past the last non-whitespace before the cursor, so blanks before the cursor
		// are replaced along with the selection.
		final int p = i+1;

		CharSequence text2;
		if (op == "1/x") text2 = "^" + ViewUtils.repeat(' ', separator.length()-3)+"-1";
		else if (op == "x2") text2 = "^" + ViewUtils.repeat(' ', separator.length()-2)+"2";
		else text2 = op + ViewUtils.repeat(' ', separator.length()-op.length()-1);

		// After text on the same line a newline is prefixed. At a line start, another newline is
		// added when the line above has text, leaving a blank line before the new operator line.
		if (p != 0) {
			if (lastChar != '\n') {
				text2 = "\n" + text2;
			}
			else if (pos2 >= p || pos2 == -1) {
				for (int q = p - 2;q>=0;q--) {
					final char c = text.charAt(q);
					if (c == ' ' || c == '\t') continue;
					if (c != '\n')
						text2 = "\n" + text2;
					break;
				}
			}
		}
		// An operator already after the cursor gets a newline after the inserted text, and the
		// cursor stays before that newline, so the existing operator begins the next line.
		if (unary) {
			text2 = text2 + "\n";
		}

		replaceRange(host, text, text2, p, selStart);
		Selection.setSelection(text, unary ? text2.length()+p-1 : text2.length()+p);
	}

	/**
	 * Inserts a function name. A selection is simply replaced. Otherwise, if the cursor's line,
	 * the next line or the line before is a dash line followed by a signed number, per
	 * findHeaderEnd, the cursor only moves to the end of that value line and nothing is inserted.
	 * Failing that, the name goes on a new line after text on the cursor's line, or replaces the
	 * blanks before the cursor.
	 */
	public static void insertFunction(final EditorHost host, final FiiSpannableStringBuilder text, final CharSequence op) {
		int selStart = Selection.getSelectionStart(text);
		if (selStart < 0) return;
		int selEnd = Selection.getSelectionEnd(text);

		if (selStart <= selEnd) {
			final int tmp = selEnd;
			selEnd = selStart;
			selStart = tmp;
		}

		//moves before the cursor to find the last char
		int i = selEnd-1;
		char c = '\n';
		for (;i>=0;i--) {
			c = text.charAt(i);
			if (c != ' ' && c != '\t') break;
		}

		int lineStart = selEnd-1;
		int lineEnd;
		int prevLine;

		if (selStart == selEnd) {
			for (lineEnd = selStart;lineEnd<text.length() && text.charAt(lineEnd) != '\n';lineEnd++) {}
			//rewind to the end of the previous line
			for (;lineStart>=0 && text.charAt(lineStart) != '\n';lineStart--) {}
			//and to the end of the line before it
			for (prevLine = lineStart-1;prevLine>=0 && text.charAt(prevLine) != '\n';prevLine--) {}
		}
		else {
			prevLine = lineStart;
			lineEnd = selStart;
		}

		// The bounds were sorted so selStart is the larger; a non-empty selection is replaced
		// outright.
		if (selStart > selEnd) {
			replaceRange(host, text, op, selEnd, selStart);
			Selection.setSelection(text, op.length()+selEnd);
			return;
		}

		int pos = findHeaderEnd(text, lineStart+1);
		if (pos == -1) {
			pos = findHeaderEnd(text, lineEnd+1);
			if (pos == -1 && (prevLine < 0 || (pos = findHeaderEnd(text, prevLine+1)) == -1)) {
				if (i >= 0 && c != '\n') {
					final CharSequence text2 = "\n" + op;
					replaceRange(host, text, text2, lineEnd, lineEnd);
					Selection.setSelection(text, text2.length()+lineEnd);
					if (host instanceof FiiNote) ((FiiNote)host).editor.calcPanel.refreshIfVisible();
					return;
				}

				final int p = i+1;
				replaceRange(host, text, op, p, selStart);
				Selection.setSelection(text, op.length()+p);
				if (host instanceof FiiNote) ((FiiNote)host).editor.calcPanel.refreshIfVisible();
				return;
			}
		}

		Selection.setSelection(text, pos);
	}

	/**
	 * Inserts op as a right-aligned addition line, "+" then padding then op, to separator width;
	 * "x" with width 14 becomes "+", 12 spaces and "x". After text that findTagStart allows, op is
	 * typed inline, except on a +/- line under a separator. There "\n\n" is added after that line
	 * and the loop retries from the new position, which then breaks out to the line insertion.
	 */
	public static void insertTag(final EditorHost host, final FiiSpannableStringBuilder text, final CharSequence op) {
		int selStart;
		char c;
		int pos2;
		int i;

		while (true) {

			selStart = Selection.getSelectionStart(text);
			if (selStart<0) return;

			int selEnd = Selection.getSelectionEnd(text);
			if (selStart<=selEnd) {
				final int tmp = selEnd;
				selEnd = selStart;
				selStart = tmp;
			}

			//moves before the cursor to find the last char
			i = selEnd-1;
			c = 0;
			for (;i>=0;i--) {
				c = text.charAt(i);
				if (c != ' ' && c != '\t') break;
			}

			pos2 = SpanUtils.findTagStart(text);

			// The loop ends for a new line when nothing precedes the cursor, the cursor is at a
			// line start, or findTagStart lies past the last text or is -1.
			if (i < 0 || c == '\n' || pos2 > i || pos2 == -1) break;

			//rewind until previous line
			for (;i>=0 && text.charAt(i) != '\n';i--) {}

			if (i > 0) {
				final int lineStart = i+1;
				if (lineStart < text.length()) {
					final char first = text.charAt(lineStart);
					if (first=='+' || first=='-') {
						int p;
						for (p = lineStart-2;p>=0 && text.charAt(p) != '\n';p--) {}
						if (p > 0) {
							p++;
							if (isSeparatorLine(text, p)) {
								// below a result line: open a new calculation and retry
								int q;
								for (q = lineStart+1;q<text.length() && text.charAt(q) != '\n';q++) {}
								replaceRange(host, text, "\n\n", q, q);
								q+=2;
								Selection.setSelection(text, q);
								continue;
							}
						}
					}
				}
			}

			replaceRange(host, text, op, selEnd, selStart);
			Selection.setSelection(text, op.length()+selEnd);
			return;
		}

		// i becomes the index after the last non-whitespace before the cursor; newline prefixes
		// follow the same rules as in insertOperator.
		i++;
		CharSequence line = "+" + ViewUtils.repeat(' ', separator.length()-1 - op.length()) + op;

		if (i != 0) {
			if (c != '\n') {
				line = "\n" + line;
			}
			else if (pos2 >= i || pos2 == -1) {
				for (int p = i-2;p>=0;p--) {
					final char ch = text.charAt(p);
					if (ch == ' ' || ch == '\t') continue;
					if (ch != '\n') {
						line = "\n" + line;
					}
					break;
				}
			}
		}

		replaceRange(host, text, line, i, selStart);
		Selection.setSelection(text, line.length()+i);
	}
}
