/*
 * Builds text layouts for the note views and carries its own line-breaking pass, generate, which
 * runs StaticLayout's line emission on text it measures and wraps itself. newStaticLayout picks a
 * construction route by SDK level: the public Builder from M onward, and below that a
 * direction-aware constructor found by reflection or the plain constructor. generate walks the
 * text one paragraph at a time. It loads each paragraph into StaticLayout's MeasuredText object
 * through reflection and measures one style run after another. It chooses break points and hands
 * each line to StaticLayout's out method. The reflection helpers print any exception and carry on,
 * so a failed lookup leaves null or the old value in place.
 */
package com.selrara.fiinote.android;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;

import com.selrara.fiinote.storage.AppSettings;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MyStaticLayout extends StaticLayout {
	
	/**
	 * Class handles that generate looks up before any reflective read or write. Every later step
	 * of that method depends on them.
	 */
	private Class tabStopsClass=null;
	private Class staticLayoutClass;
	private TextPaint workPaint;
	/**
	 * Emoji factory and its code point range, copied from Layout's declared fields at the start of
	 * generate.
	 */
	private Object emojiFactory;
	private int minEmoji;
	private int maxEmoji;
	/**
	 * StaticLayout's own MeasuredText instance, refilled by setPara for each paragraph.
	 */
	private Object measured;
	private Class layoutClass;

	public MyStaticLayout(CharSequence source, int bufstart, int bufend, TextPaint paint, int outerwidth,
			Alignment align, float spacingmult, float spacingadd, boolean includepad) {
		super(source, bufstart, bufend, paint, outerwidth, align, spacingmult, spacingadd, includepad);
	}

	public MyStaticLayout(CharSequence source, int bufstart, int bufend, TextPaint paint, int outerwidth,
			Alignment align, float spacingmult, float spacingadd, boolean includepad, TextUtils.TruncateAt ellipsize,
			int ellipsizedWidth) {
		super(source, bufstart, bufend, paint, outerwidth, align, spacingmult, spacingadd, includepad, ellipsize, ellipsizedWidth);
	}

	public MyStaticLayout(CharSequence source, TextPaint paint, int width, Alignment align, float spacingmult,
			float spacingadd, boolean includepad) {
		super(source, paint, width, align, spacingmult, spacingadd, includepad);
	}

	/**
	 * Grows need to the first value of the form 2^shift - 12 that holds it, starting at shift 4.
	 * For example, need 100 fails at shifts 4 to 6 and stops at shift 7 with 128 - 12 = 116. A
	 * need too large for every shift comes back unchanged.
	 */
	public static int idealByteArraySize(int need) {
		for (int shift = 4; shift < 32; shift++) {
			if (need <= (1 << shift) - 12) {
				need = (1 << shift) - 12;
				break;
			}
		}
		return need;
	}

	/**
	 * Sizes by bytes and divides back by four. For example, 10 ints is 40 bytes, which rounds up
	 * to 52, giving 13 ints.
	 */
	public static int idealIntArraySize(int need) {
		return idealByteArraySize(need * 4) / 4;
	}

	/**
	 * getDeclaredMethod sees only methods declared on cls itself, so cls must be the declaring
	 * class, not a subclass. The method returns null when the call fails or when the target
	 * returns void.
	 */
	public static Object invokeMethod(Class cls, Object objInstance, String methodName, Object[] value, Class... paramString) {
		Method m;
		Object o = null;
		try {
			m = cls.getDeclaredMethod(methodName, paramString);
			if(m != null){
				m.setAccessible(true);
				o = m.invoke(objInstance, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}

	public static final StaticLayout newStaticLayout(CharSequence source, TextPaint paint,
			int width, Alignment align, float spacingmult, float spacingadd,
			boolean includepad, boolean rtl) {
		StaticLayout result = null;
		// Level M and above use the Builder. Each direction comes in a first-strong form when the
		// firstStrong app setting is on, or a fixed form when it is off.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			boolean firststrong=AppSettings.load(null).firstStrong;
			result=StaticLayout.Builder.obtain(source, 0, source.length(), paint, width)
					.setAlignment(align)
					.setLineSpacing(spacingadd, spacingmult)
					.setIncludePad(includepad)
					.setTextDirection(rtl?(firststrong?TextDirectionHeuristics.FIRSTSTRONG_RTL:TextDirectionHeuristics.RTL):(firststrong?TextDirectionHeuristics.FIRSTSTRONG_LTR:TextDirectionHeuristics.LTR))
					.build();
		} else if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
			result = new StaticLayout(source, paint, width, align, spacingmult, spacingadd, includepad);
		else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			// Only right-to-left text takes this reflective route. Because rtl is true here, the
			// ternary always fetches FIRSTSTRONG_RTL.
			if(rtl){
				try {
					Class layout = Class.forName("android.text.StaticLayout");
					Class textDir= Class.forName("android.text.TextDirectionHeuristic");
					Class textDirs=Class.forName("android.text.TextDirectionHeuristics");
					Object o=textDirs.getField(rtl?"FIRSTSTRONG_RTL":"FIRSTSTRONG_LTR").get(null);
					Constructor constructor = layout.getDeclaredConstructor(CharSequence.class,
							TextPaint.class, int.class, Alignment.class, textDir,
							float.class, float.class, boolean.class);
					result = (StaticLayout)constructor.newInstance(source,paint,width,align,o,spacingmult,spacingadd,includepad);
					return result;
				}catch (Throwable e){
					// A failure that carries a cause, on an SDK level from JELLY_BEAN up to but
					// not including P, returns a plain MyStaticLayout. Any other failure falls
					// through to the plain constructor below.
					if (e.getCause()!=null && Build.VERSION.SDK_INT < Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						return new MyStaticLayout(source, paint, width, align, spacingmult, spacingadd, includepad);
				}
			}
			try {
				result = new StaticLayout(source, paint, width, align, spacingmult, spacingadd, includepad);
			}catch (Exception e){
				result = new MyStaticLayout(source, paint, width, align, spacingmult, spacingadd, includepad);
			}
		}
		return result;
	}


	public static Object readFromField(String param, Class cls, Object objInstance) {
		Field f;
		Object o = null;
		try {
			f = cls.getDeclaredField(param);
			f.setAccessible(true);
			o = f.get(objInstance);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * Drops spans whose start equals their end. It copies lazily: while no empty span has been
	 * seen, nothing is allocated. For example, with [a, b(empty), c], the array is allocated at b
	 * with length 2 and a is copied in. Then c is appended and [a, c] is returned. The array sized
	 * spans.length - 1 is large enough because at least one span is dropped. When no span is
	 * empty, the input array itself is returned.
	 */
	public static <T> T[] removeEmptySpans(T[] spans, Spanned spanned, Class<T> kind) {
		Object[] objects = null;
		int count = 0;
		for (int spanEnd,spanStart,i=0; i < spans.length; i++) {
			T span = spans[i];
			spanStart = spanned.getSpanStart(span);
			spanEnd = spanned.getSpanEnd(span);
			if (spanStart == spanEnd) {
				if (objects == null){
					objects = (Object[])Array.newInstance(kind, spans.length - 1);
					System.arraycopy(spans, 0, objects, 0, i);
					count = i;
				}
			} else if (objects != null) {
				objects[count] = span;
				count++;
			}
		}
		if (objects != null) {
			Object[] temp = (Object[])Array.newInstance(kind, count);
			System.arraycopy(objects, 0, temp, 0, count);
			return (T[])temp;
		} else {
			return spans;
		}
	}

	public static void writeField(String param, Class cls, Object objInstance, Object value) {
		Field f;
		try {
			f = cls.getDeclaredField(param);
			f.setAccessible(true);
			f.set(objInstance, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same reflective call as invokeMethod, but bound to addStyleRun. Callers pick the overload
	 * through paramString and ignore the result.
	 */
	private static void invokeAddStyleRun(Class cls, Object objInstance, Object[] value, Class... paramString) {
		Method m;
		try {
			m = cls.getDeclaredMethod("addStyleRun", paramString);
			m.setAccessible(true);
			m.invoke(objInstance, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the value the last out call returned. It is passed back as the eighth argument of the
	 * next out call, and chooseHt mixes it with getLineTop values, so it acts as the top of the
	 * next line.
	 */
	int mb=0;
	
	/**
	 * The 29 parameter types must match out's declared signature exactly, in the same order as the
	 * value arrays built in generate. If the lookup or call fails, the stack trace is printed and
	 * mb keeps its old value.
	 */
	private void invokeOut(Object[] value){
		Method m;
		Class[] paramString={ 
				java.lang.CharSequence.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, float.class, float.class,
				android.text.style.LineHeightSpan[].class, int[].class, android.graphics.Paint.FontMetricsInt.class, boolean.class, boolean.class, 
				byte[].class, int.class, boolean.class, int.class, boolean.class, boolean.class, char[].class, float[].class, int.class, 
				android.text.TextUtils.TruncateAt.class, float.class, float.class, android.text.TextPaint.class, boolean.class
		};
		try {
			m = staticLayoutClass.getDeclaredMethod("out", paramString);
			m.setAccessible(true);
			mb=(Integer)m.invoke(this, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The prev flag relaxes the kana rules. generate asks about the character before a candidate
	 * break with prev true and the character after it with prev false. A break between two wide
	 * characters is therefore refused when the second one is a small kana or mark.
	 */
	private static final boolean isWideChar(char ch,boolean prev){
	    // CJK Radicals Supplement and Kangxi radicals
	    if(ch >= 0x2e80 && ch <= 0x2fff ||
	            // Ideographic space
	            ch == 0x3000 ||
	            // Unihan Extension A
	            ch >= 0x3400 && ch <= 0x4db5 ||
	            // CJK Unified Ideographs, Unihan
	            ch >= 0x4e00 && ch <= 0x9fbb ||
	            // CJK compatibility Ideographs
	            ch >= 0xf900 && ch <= 0xfad9 ||
	            // Hiragana letters; small kana and marks only count when checked as the preceding char
	            (ch >= 0x3040 && ch <= 0x309f) && (prev || ((ch!= 0x3041) && (ch!= 0x3043) && (ch!= 0x3045) && (ch!= 0x3047) && (ch!= 0x3049) &&
	                                                        (ch!= 0x3063) && (ch!= 0x3083) && (ch!= 0x3085) && (ch!= 0x3087) && (ch!= 0x308e) &&
	                                                        (ch!= 0x3095) && (ch!= 0x3096) && (ch!= 0x309b) && (ch!= 0x309c) && (ch!= 0x309d) && (ch!= 0x309e))) ||
	            // Katakana letters; small kana and marks only count when checked as the preceding char
	            (ch >= 0x30a0 && ch <= 0x30ff) && (prev || ((ch!=0x30a0) && (ch!=0x30a1) &&
	                                                        (ch!=0x30a3) && (ch!=0x30a5) && (ch!=0x30a7) && (ch!=0x30a9) &&
	                                                        (ch!=0x30c3) && (ch!=0x30e3) && (ch!=0x30e5) && (ch!=0x30e7) && 
	                                                        (ch!=0x30ee) && (ch!=0x30f5) && (ch!=0x30f6) && (ch!=0x30fb) && 
	                                                        (ch!=0x30fc) && (ch!=0x30fd) && (ch!=0x30fe))) ||
	            // Yi syllables and radicals
	            ch >= 0xa000 && ch <= 0xa48f ||
	            ch >= 0xa490 && ch <= 0xa4cf ||
	            // Small form variants
	            ch >= 0xfe62 && ch <= 0xfe66 ||
	            // Fullwidth digits
	            (ch >= 0xff10 && ch <= 0xff19)
	          )
	            return true;
	    else
	            return false;
	}

	/**
	 * The class handles are loaded first, and mLineCount is then reset to 0, so out appends lines
	 * from the top of the layout.
	 */
	public void generate(CharSequence source, int bufStart, int bufEnd, TextPaint paint, int outerWidth, TextDirectionHeuristic textDir, float spacingMult,
			float spacingAdd, boolean includePad, boolean trackPad, float ellipsizedWidth, TextUtils.TruncateAt ellipsize) {
		try {
			tabStopsClass=Class.forName("android.text.Layout$TabStops");
			staticLayoutClass=Class.forName("android.text.StaticLayout");
			layoutClass=Class.forName("android.text.Layout");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		writeField("mLineCount",staticLayoutClass,this,0);

		workPaint = (TextPaint)readFromField("mWorkPaint",layoutClass,this);
		emojiFactory = readFromField("EMOJI_FACTORY",layoutClass,this);
		minEmoji = (Integer)readFromField("MIN_EMOJI",layoutClass,this);
		maxEmoji = (Integer)readFromField("MAX_EMOJI",layoutClass,this);

		measured = readFromField("mMeasured",staticLayoutClass,this);
		mb = 0;

		int[] chooseHt = null;
		// A multiplier of 1 with no added spacing means out does not need to scale line heights.
		boolean needMultiply = (spacingMult != 1 || spacingAdd != 0);
		Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
		Spanned sp = source instanceof Spanned ? (Spanned) source : null;
		Object measured = this.measured;
		// Each paragraph includes its trailing newline. For example, "ab\ncd" with bufEnd 5 gives
		// [0,3) and then [3,5), and the loop breaks once end reaches bufEnd.
		for (int start = bufStart, end; start <= bufEnd; start = end) {
			end = TextUtils.indexOf(source, '\n', start, bufEnd);
			if (end < 0)
				end = bufEnd;
			else
				end++;

			getLineCount();
			LineHeightSpan[] spans;
			if (sp != null) {
				spans = (LineHeightSpan[])invokeMethod(layoutClass,this,"getParagraphSpans",new Object[]{sp, start, end, LineHeightSpan.class},
						Spanned.class, int.class, int.class, Class.class);
				// A LineHeightSpan that began in an earlier paragraph records the top of the line
				// holding its start. A span that begins here records mb. The array only grows,
				// rounded up by idealIntArraySize.
				if (spans.length != 0) {
					if (chooseHt == null || chooseHt.length < spans.length) {
						chooseHt = new int[idealIntArraySize(spans.length)];
					}

					for (int i = 0; i < spans.length; i++) {
						int st = sp.getSpanStart(spans[i]);
						if (st < start)
							chooseHt[i] = getLineTop(getLineForOffset(st));
						else
							chooseHt[i] = mb;
					}
				}
			} else {
				spans = null;
			}

			Class measuredTextClass;
			try {
				// If MeasuredText cannot be found, generation stops and keeps any lines already
				// emitted.
				measuredTextClass = Class.forName("android.text.MeasuredText");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return;
			}
			invokeMethod(measuredTextClass, measured, "setPara", new Object[]{source, start, end, textDir},
					CharSequence.class, int.class, int.class, TextDirectionHeuristic.class);
			// The arrays read from MeasuredText are indexed from the paragraph start, hence every
			// j - start below.
			char[] chs = (char[])readFromField("mChars",measuredTextClass,measured);
			float[] w = (float[])readFromField("mWidths",measuredTextClass,measured);
			byte[] lv = (byte[])readFromField("mLevels",measuredTextClass,measured);
			int lineDir = (Integer)readFromField("mDir",measuredTextClass,measured);
			boolean eas = (Boolean)readFromField("mEasy",measuredTextClass,measured);

			// metrics of the text that fits on the current line
			int fitAscent = 0;
			int fitDescent = 0;
			int fitTop = 0;
			int fitBottom = 0;
			// metrics up to the last break opportunity
			int okAscent = 0;
			int okDescent = 0;
			int okTop = 0;
			int okBottom = 0;
			// here marks the start of the line being filled. fit and ok are offsets from here
			// onward.
			int here = start;
			int fit = start;
			int ok = start;
			float width = 0;
			float fitWidth = 0;
			float okWidth = 0;
			boolean hasTabOrEmoji = false;
			int spanEnd = start;
			for (int spanStart = start; spanStart < end; ) {
				// When a style run ends, the next one is measured. addStyleRun also fills fm with
				// the run's metrics, which are copied just below. Plain text gets one run up to
				// the paragraph end. Spanned text gets a run up to the next MetricAffectingSpan
				// transition, with empty spans removed first.
				if (spanStart == spanEnd) {
					if (sp == null) {
						invokeAddStyleRun(measuredTextClass,measured,new Object[]{paint,end-spanStart,fm},TextPaint.class,int.class,Paint.FontMetricsInt.class);
						spanEnd = end;
					} else {
						int nLength=sp.nextSpanTransition(spanStart, end, MetricAffectingSpan.class);
						MetricAffectingSpan[] spanList=sp.getSpans(spanStart, nLength, MetricAffectingSpan.class);
						spanList=removeEmptySpans(spanList,sp, MetricAffectingSpan.class);
						invokeAddStyleRun(measuredTextClass,measured,new Object[]{paint,spanList,nLength-spanStart,fm},TextPaint.class,MetricAffectingSpan[].class,int.class, Paint.FontMetricsInt.class);
						spanEnd=nLength;
					}
				}
				int fmTop = fm.top;
				int fmBottom = fm.bottom;
				int fmAscent = fm.ascent;
				int fmDescent = fm.descent;
				int nextSpanStart = spanEnd;
				for (int j = spanStart; j < spanEnd; j++) {
					char ch = chs[j - start];
					if (ch != '\n') {
						if (ch == '\t') {
							hasTabOrEmoji = true;
							// A tab does not add a width. It moves the running width to the next
							// default stop.
							width = (Float)invokeMethod(tabStopsClass, null, "nextDefaultStop", new Object[]{width, 20}, float.class, int.class);
						} else if (ch >= 0xD800 && ch <= 0xDFFF && j + 1 < spanEnd) {
							int code = Character.codePointAt(chs, j - start);
							// An emoji with a bitmap is as wide as the font ascent scaled by the
							// bitmap's aspect ratio. For example, ascent -12 with a 20x16 bitmap
							// adds 12 * 20 / 16 = 15. j++ skips the low surrogate.
							if (code >= minEmoji && code <= maxEmoji) {
								Bitmap bm = (Bitmap)invokeMethod(emojiFactory.getClass(),emojiFactory,"getBitmapFromAndroidPua",new Object[]{code}, int.class);
								if (bm != null) {
									// emoji bitmap scaled to the font ascent
									Paint whichPaint = (sp == null ? paint : workPaint);
									float bitmapWidth = bm.getWidth();
									width += -whichPaint.ascent() * bitmapWidth / bm.getHeight();
									hasTabOrEmoji = true;
									j++;
								} else {
									width += w[j - start];
								}
							} else {
								width += w[j - start];
							}
						} else {
							width += w[j - start];
						}
					}

					// While the text still fits, fit moves past j and the line's metrics widen.
					// top and ascent are negative, so they keep minimums, while descent and bottom
					// keep maximums.
					if (width <= outerWidth) {
						fit = j + 1;
						if (fmTop < fitTop)
							fitTop = fmTop;
						if (fmAscent < fitAscent)
							fitAscent = fmAscent;
						if (fmDescent > fitDescent)
							fitDescent = fmDescent;
						if (fmBottom > fitBottom)
							fitBottom = fmBottom;
						fitWidth = width;

						// A break is allowed after a space or tab, and after . , : or ; unless a
						// digit is next to it, so "3.14" stays whole. It is also allowed after /
						// or - unless a digit follows, and between two wide characters.
						boolean noBreakAfter = ch != ' ' && ch != '\t'
								&& (ch != '.' && ch != ',' && ch != ':' && ch != ';'
										|| (j - 1 >= here && Character.isDigit(chs[j - 1 - start]))
										|| (j + 1 < spanEnd && Character.isDigit(chs[j + 1 - start])))
								&& (ch != '/' && ch != '-' || (j + 1 < spanEnd && Character.isDigit(chs[j + 1 - start])))
								&& (ch < 0x2e80 || !isWideChar(ch, true) || j + 1 >= spanEnd || !isWideChar(chs[j + 1 - start], false));
						if (!noBreakAfter) {
							ok = j + 1;
							if (fitTop < okTop)
								okTop = fitTop;
							if (fitAscent < okAscent)
								okAscent = fitAscent;
							if (fitDescent > okDescent)
								okDescent = fitDescent;
							if (fitBottom > okBottom)
								okBottom = fitBottom;
							okWidth = width;
						}
					} else {
						// line is full: break at the last break opportunity, else after the fitting text, else after one char
						boolean moreChars = j + 1 < spanEnd;
						int endPos;
						int outAscent;
						int outDescent;
						int outTop;
						int outBottom;
						float lineWidth;
						// The line ends at the last break opportunity. If the overflowing
						// character is a space, the line takes it and the fit metrics. The spaces
						// that follow are then absorbed into the line, so the next line does not
						// start with them.
						if (ok != here) {
							if (ch == ' ') {
								j++;
								okWidth = fitWidth;
								okAscent = fitAscent;
								okDescent = fitDescent;
								okTop = fitTop;
								okBottom = fitBottom;
							} else
								j = ok;
							while (j < spanEnd && chs[j - start] == ' ')
								j++;
							endPos = j;
							lineWidth = okWidth;
							outAscent = okAscent;
							outDescent = okDescent;
							outTop = okTop;
							outBottom = okBottom;
						} else if (fit != here) {
							endPos = fit;
							lineWidth = fitWidth;
							outAscent = fitAscent;
							outDescent = fitDescent;
							outTop = fitTop;
							outBottom = fitBottom;
						} else {
							endPos = here + 1;
							outAscent = fm.ascent;
							outDescent = fm.descent;
							outTop = fm.top;
							outBottom = fm.bottom;
							lineWidth = w[here - start];
						}
						invokeOut(new Object[]{source, here, endPos, outAscent, outDescent, outTop, outBottom, mb,
								spacingMult, spacingAdd, spans, chooseHt, fm, hasTabOrEmoji, needMultiply, lv, lineDir,
								eas, bufEnd, includePad, trackPad, chs, w, start, ellipsize, ellipsizedWidth,
								lineWidth, paint, moreChars});
						// A break before the current run restarts scanning at endPos. Otherwise j
						// becomes endPos - 1, so the loop's j++ lands on endPos.
						if (endPos < spanStart) {
							j = endPos;
							nextSpanStart = endPos;
						} else {
							j = endPos - 1;
						}
						// Every offset and metric restarts from the new line start.
						here = endPos;
						ok = endPos;
						fit = endPos;
						width = 0;
						fitAscent = 0;
						fitDescent = 0;
						fitTop = 0;
						fitBottom = 0;
						okAscent = 0;
						okDescent = 0;
						okTop = 0;
						okBottom = 0;
					}
					if (getLineCount() >= Integer.MAX_VALUE)
						break;
				}
				spanStart = nextSpanStart;
			}

			// Emits whatever follows the last break. The last argument tells out whether more text
			// comes after this paragraph.
			if (end != here && getLineCount() < Integer.MAX_VALUE) {
				int lastTop;
				int lastBottom;
				int lastAscent;
				int lastDescent;
				// The OR is zero only when all four metrics are zero, meaning no character set
				// them. In that case the paint's own metrics give the line its height.
				if ((fitTop | fitBottom | fitDescent | fitAscent) == 0) {
					paint.getFontMetricsInt(fm);
					lastTop = fm.top;
					lastBottom = fm.bottom;
					lastAscent = fm.ascent;
					lastDescent = fm.descent;
				} else {
					lastBottom = fitBottom;
					lastTop = fitTop;
					lastDescent = fitDescent;
					lastAscent = fitAscent;
				}
				invokeOut(new Object[]{source, here, end, lastAscent, lastDescent, lastTop, lastBottom, mb,
						spacingMult, spacingAdd, spans, chooseHt, fm, hasTabOrEmoji, needMultiply, lv, lineDir, eas,
						bufEnd, includePad, trackPad, chs, w, start, ellipsize, ellipsizedWidth, width, paint,
						end != bufEnd});
			}

			if (end == bufEnd)
				break;
		}

		// add final line bottom
		if ((bufEnd == bufStart || source.charAt(bufEnd - 1) == '\n') && getLineCount() < Integer.MAX_VALUE) {
			// Empty text, or text that ends in a newline, gets one more empty line at bufEnd. It
			// is emitted with the paint's metrics, no spans or levels, direction 1, and the easy
			// flag set.
			paint.getFontMetricsInt(fm);
			invokeOut(new Object[]{source, bufEnd, bufEnd, fm.ascent, fm.descent, fm.top, fm.bottom, mb,
					spacingMult, spacingAdd, null, null, fm, false, needMultiply, null, 1, true, bufEnd, includePad,
					trackPad, null, null, bufStart, ellipsize, ellipsizedWidth, 0, paint, false});
		}
	}

}
