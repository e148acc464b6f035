/*
 * Draws an on-screen calculator keypad and types expression text into the host's editor through
 * CalcText. onMeasure picks basic mode (4 columns × 6 rows) when the offered width is less than
 * the height, otherwise advanced mode (8 × 4). onDraw lays out buttonRects for that grid on every
 * pass and draws each key, and dispatchTouchEvent hit-tests those same rectangles, so touches only
 * reach keys that have been drawn at least once. Keys with a label insert text; keys whose label
 * is null are icon keys recognised by their index, which differs between the two modes. A 20dp
 * strip across the top is drawn as decoration and does not take presses.
 */
package com.selrara.fiinote.editor.core.calc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;

public class CalcPadView extends View{

	/**
	 * Created lazily in onDraw because their sizes depend on AppSettings.density; textPaint draws
	 * digits, the separator, parentheses and AC, operatorPaint draws + - × ÷ and =, digitPaint
	 * draws the other function labels and the base of paired labels, and subPaint draws only the
	 * raised part.
	 */
	private TextPaint textPaint = null,digitPaint = null,subPaint=null;
	private TextPaint operatorPaint = null;
	/**
	 * Each is filled once from its paint so drawButton can centre text vertically without
	 * measuring again.
	 */
	private Paint.FontMetrics defaultMetrics,operatorMetrics,digitMetrics;
	
	EditorHost host;
	
	/**
	 * One slot per key of the 8 × 4 advanced grid, while basic mode lays out only the first 24;
	 * entries stay null until the first onDraw.
	 */
	RectF buttonRects[];
	boolean buttonPressed[];
	
	/**
	 * Cleared on every ACTION_DOWN; if it is set at release, the key's action and the idle timer
	 * start are skipped.
	 */
	boolean longPressed;

	private float cellWidth, cellHeight;

	private String[] advancedLabels, basicLabels;


	public CalcPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultMetrics = new Paint.FontMetrics();
		operatorMetrics = new Paint.FontMetrics();
		digitMetrics = new Paint.FontMetrics();
		// 16 * 2 = 32 slots, the 8 columns × 4 rows of advanced mode.
		buttonRects = new RectF[16 * 2];
		buttonPressed = new boolean[buttonRects.length];
		
		// The Context must implement EditorHost or this cast throws ClassCastException; the touch
		// handlers also cast it to FiiNote.
		this.host = (EditorHost) context;
		
        setClickable(true);
        setDrawingCacheEnabled(false);
        
        CalcText.getResultFormat(false);

		// Written in groups of four but drawn as 4 rows of 8, so each drawn row is two consecutive
		// groups, the first being AC ( ) [keyboard] 7 8 9 [close]; the null slots are 3
		// (keyboard), 7 (close), 30 (backspace) and 31 (new line).
		advancedLabels = new String[]{
			"AC", "(", ")", null,

				"7", "8", "9", null,

				"x2", "xy", "1/x", "-",

				"4", "5", "6", "+",

				"sin", "cos", "tan", "÷",

				"1", "2", "3", "=",

				"INV", "ln", "log", "×",

				"0", Character.toString(CalcText.decimalSeparator), null, null,

		};

		// Drawn as 6 rows of 4, one group per row, so the last eight entries are never drawn; the
		// null slots 1, 3, 22 and 23 are the keyboard, close, backspace and new-line keys.
		basicLabels = new String[]{
				"AC", null, "1/x", null,

				"(", ")", "÷", "×",

				"7", "8", "9", "-",

				"4", "5", "6", "+",

				"1", "2", "3", "=",

				"0", Character.toString(CalcText.decimalSeparator), null, null,

				null, null, null, null,

				null, null, null, null,
		};
	}
	
	private Drawable bg;

    /**
     * Receives message 2 when backspace has been held for 400 ms and message 0 with the key index
     * 100 ms after release.
     */
    private Handler h = new PadHandler(this);

	/**
	 * Toggled by the INV key; changes both the labels shown for sin, cos, tan, ln and log and the
	 * text those keys insert.
	 */
	private boolean inverted;

	/**
	 * Fills the key's background and draws its label or icon centred on (x, y), the cell centre;
	 * it must only run inside onDraw, after the paints exist and buttonRects[i] is set. Labels are
	 * matched with == because every label compared here is a string literal from this class.
	 */
	private void drawButton(Canvas canvas, int i, float x, float y) {
		TextPaint textPaint;
		textPaint = this.textPaint;
		String label;
		if (advancedMode){
			label = advancedLabels[i];
		}
		else
			label = basicLabels[i];

		if (label != null) {
			// AC gets its own fill and white text on the default paint.
			if (label == "AC") {
				ThemeColors.fillPaint.setColor(0xffff6565);
				canvas.drawRect(buttonRects[i], ThemeColors.fillPaint);
				textPaint.setColor(0xffffffff);
			} else {
				// Only the first character is tested, so multi-character labels such as "1/x" or
				// "x2" fall through; the length check keeps "1/x" off the digit path.
				char c = label.charAt(0);
				if (c == '+') {
					textPaint = operatorPaint;
					ThemeColors.fillPaint.setColor(0xff557bc8);
					canvas.drawRect(buttonRects[i], ThemeColors.fillPaint);
					textPaint.setColor(0xffffffff);
				} else if (c == '=') {
					textPaint = operatorPaint;
					ThemeColors.fillPaint.setColor(0xff50af5f);
					canvas.drawRect(buttonRects[i], ThemeColors.fillPaint);
					textPaint.setColor(0xffffffff);
				} else if (label.length() == 1 && (c == CalcText.decimalSeparator || (c >= '0' && c <= '9'))) {
					textPaint.setColor(0xff000000);
				} else {
					if (c == '-' || c == '÷' || c == '×') {
						textPaint = operatorPaint;
					} else if (c != '(' && c != ')') {
						textPaint = digitPaint;
					}


					// Only the displayed text is swapped; dispatchTouchEvent reads the unswapped
					// label from the array and checks inverted itself.
					if (label == "sin"){
						if (inverted)label="asin";
					}
					else if (label == "cos"){
						if (inverted)label="acos";
					}
					else if (label == "tan"){
						if (inverted)label="atan";
					}
					else if (label == "ln"){
						if (inverted)label="ex";
					}
					else if (label == "log"){
						if (inverted)label="10x";
					}


					ThemeColors.fillPaint.setColor(0xffdbdbdb);
					canvas.drawRect(buttonRects[i], ThemeColors.fillPaint);
					textPaint.setColor(0xff000000);
				}
			}

			// These four labels are drawn as a base with a raised part; every other label is drawn
			// with the metrics of the paint chosen above.
			if (label == "ex"){
				drawPairedText(canvas, x, y - (digitMetrics.descent + digitMetrics.ascent) / 2, "e", "x");
			}
			else if(label=="10x"){
				drawPairedText(canvas, x, y - (digitMetrics.descent + digitMetrics.ascent) / 2, "10", "x");
			}
			else if(label=="x2"){
				drawPairedText(canvas, x, y - (digitMetrics.descent + digitMetrics.ascent) / 2, "x", "2");

			}
			else if(label=="xy"){
				drawPairedText(canvas, x, y - (digitMetrics.descent + digitMetrics.ascent) / 2, "x", "y");
			}
			else if (textPaint == digitPaint)
				canvas.drawText(label, x, y - (digitMetrics.descent + digitMetrics.ascent) / 2, textPaint);
			else if (textPaint == operatorPaint)
				canvas.drawText(label, x, y - (operatorMetrics.descent + operatorMetrics.ascent) / 2, textPaint);
			else
				canvas.drawText(label, x, y - (defaultMetrics.descent + defaultMetrics.ascent) / 2, textPaint);

		}
		else {

			Drawable dr = null;

			// Backspace and new line draw no fill of their own, while the keyboard and close keys
			// get the grey fill.
			if ((i == 22 && !advancedMode) || (i == 30 && advancedMode))
				dr = getContext().getResources().getDrawable(R.drawable.backspace_w);
			else if ((i == 23 && !advancedMode) || (i == 31 && advancedMode))
				dr = getContext().getResources().getDrawable(R.drawable.huanhang_w);
			else {
				if ((i == 1 && !advancedMode) || (i == 3 && advancedMode)){
					dr = getContext().getResources().getDrawable(R.drawable.ic_menu_keyboard_white);
				}
				else if ((i == 3 && !advancedMode) || (i == 7 && advancedMode)) {
					dr = getContext().getResources().getDrawable(R.drawable.close_calc);
				}
				ThemeColors.fillPaint.setColor(0xffdbdbdb);
				canvas.drawRect(buttonRects[i], ThemeColors.fillPaint);
			}

			// The intrinsic half size is divided by densityBase and multiplied by density, then
			// centred on (x, y): a 48-pixel height with densityBase 2 and density 3 gives f1 = 12,
			// so the icon spans y-36 to y+36.
			float f1 = dr.getIntrinsicHeight() / 2 / AppSettings.densityBase;
			float f2 = dr.getIntrinsicWidth() / 2 / AppSettings.densityBase;
			dr.setBounds((int) (x - AppSettings.density * f2), (int) (y - AppSettings.density * f1), (int) (x + f2
					* AppSettings.density), (int) (y + f1 * AppSettings.density));
			dr.draw(canvas);
		}
	}

	// Draws the base text with a smaller raised text to its right, e.g. an exponent.
	private void drawPairedText(Canvas canvas, float x, float y, String base, String raised) {
        float w0 = digitPaint.measureText(base);
        float w2 = subPaint.measureText(raised);
        // Shifting the base left by half the raised width and the raised text right by half the
        // base width centres the pair on x: with w0 = 10 and w2 = 8 the base spans x-9..x+1 and
        // the raised text x+1..x+9, and y2 rises by half the negative ascent.
        float x0 = x - (w2) / 2;
        canvas.drawText(base, x0, y, digitPaint);
        float x2 = x + w0 / 2;
        float y2 = y + (digitPaint.ascent() / 2);
        canvas.drawText(raised, x2, y2, subPaint);
    }

	/**
	 * Set only by onMeasure; it selects the label array, the grid shape and the icon-slot indices.
	 */
	private boolean advancedMode;
	

	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        
        // A disabled pad consumes every event without acting on it.
        if (!isEnabled())
            return true;
        
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false leaves presses in the top banner strip unconsumed.
            if (event.getY() < 20 * AppSettings.density)
                return false;
            
            longPressed = false;
            
            int pos = -1;
            // Takes the first rectangle that contains the point; if none does, pos stays -1 and
            // the release does nothing.
            for (int i = 0; i < buttonRects.length; i ++) {
                if (buttonRects[i] != null && buttonRects[i].contains(event.getX(), event.getY())) {
                    pos = i;
                    break;
                }
            }
            pressedIndex = pos;

            if (pos != -1) {
                // Only the backspace slot arms message 2.
                if ((pressedIndex == 22 && !advancedMode) || (pressedIndex == 30 && advancedMode)) {
                    h.sendMessageDelayed(h.obtainMessage(2), 400);
                }
                buttonPressed[pos] = true;
                
                // Only this key's area is redrawn; right and bottom are widened by 1 because the
                // float edges are truncated to int.
                invalidate((int) buttonRects[pressedIndex].left, (int) buttonRects[pressedIndex].top,
                        (int) (buttonRects[pressedIndex].right + 1), (int) (buttonRects[pressedIndex].bottom + 1));
            }
            
            
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Removing message 2 here means a short backspace tap never delivers it; ACTION_CANCEL
            // takes this same path, so a cancelled press still runs its key unless longPressed is
            // set.
            h.removeMessages(2);
            if (pressedIndex != -1) {
                // Message 0 carries the key index as arg1; buttonPressed is not cleared on this
                // path.
                h.sendMessageDelayed(h.obtainMessage(0, pressedIndex, 0), 100);
                if (!longPressed) {
					int pressed = pressedIndex;

					String label;
					if (advancedMode){
						label = advancedLabels[pressed];
					}
					else
						label = basicLabels[pressed];

					if (label != null) {
						// Select-all followed by deleteSelection empties the whole editor, not
						// just the current line.
						if (label == "AC") {
							((FiiNote)host).editor.selectAll();
							((FiiNote)host).editor.cursorHelper.deleteSelection();
						}
						else if(label == "1/x"){
							CalcText.insertOperator(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), "1/x");
						}
						else if(label == "x2"){
							CalcText.insertOperator(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), "x2");
						}
						else if(label == "xy"){
							// The xy key inserts the "^" operator, not its own label.
							CalcText.insertOperator(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), "^");
						}
						else if(label == "INV"){
							inverted = !inverted;
							invalidate();
						}
						else if(label == "sin"){
							// Without INV this inserts "sin(rad(", and with INV "deg(asin("; cos
							// and tan follow the same pattern.
							CalcText.insertTag(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), (inverted?"deg(asin(":"sin(rad("));
						}
						else if(label == "cos"){
							CalcText.insertTag(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), (inverted?"deg(acos(":"cos(rad("));
						}
						else if(label == "tan"){
							CalcText.insertTag(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), (inverted?"deg(atan(":"tan(rad("));
						}
						else if(label == "ln"){
							if (inverted){
								// Inverted ln types the constant 2.71828 followed by the "^"
								// operator, leaving the exponent to be entered; inverted log does
								// the same with 10.
								CalcText.insertTag(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), "2.71828");
								CalcText.insertOperator(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), "^");
							}
							else {
								CalcText.insertTag(host, (FiiSpannableStringBuilder) ((FiiNote) host).editor.getText(), "ln(");
							}
						}
						else if(label == "log"){
							if (inverted){
								CalcText.insertTag(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), "10");
								CalcText.insertOperator(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), "^");
							}
							else {
								CalcText.insertTag(host, (FiiSpannableStringBuilder) ((FiiNote) host).editor.getText(), "log(");
							}
						}
						else if("+".equals(label) || "-".equals(label) || "×".equals(label) || "÷".equals(label)){
							CalcText.insertOperator(host,(FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), label);
                        }
                        else if("=".equals(label)){
                            CalcText.insertFunction(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), label);
                        }
						else {
							CalcText.insertTag(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText(), label);
                        }
					}
					else {
						// Null-label keys are identified by their index in each mode, and these
						// pairs must match the icon slots in drawButton.
						if ((pressed == 1 && !advancedMode) || (pressed == 3 && advancedMode)) {


							// For the keyboard key, the soft keyboard is shown only when the
							// current mode is a text mode.
							host.handleKey(1, true);

							if (ViewModeUtils.isTextMode(((FiiNote)host).currentMode)) {
								((FiiNote)host).editor.requestFocus();
								((FiiNote)host).inputMethodManager.showSoftInput(((FiiNote)host).editor, 0);
							}
						} else if ((pressed == 22 && !advancedMode) || (pressed == 30 && advancedMode)) {
							// pending is cleared before the delete, and topMenu.suppressed is true
							// only while deleteChars runs; whatever pending holds afterwards is
							// passed to insertSpanText, along with a direction flag taken from the
							// rtl setting.
							host.getKeyHandler().pending = null;
							host.getTopMenu().suppressed = true;
							((FiiNote)host).editor.cursorHelper.deleteChars(1);
							host.getTopMenu().suppressed = false;
							host.getEditor().insertSpanText(host.getKeyHandler().pending, !AppSettings.load(null).rtl);
						} else if ((pressed == 23 && !advancedMode) || (pressed == 31 && advancedMode)) {

							CalcText.insertNewLine(host, (FiiSpannableStringBuilder)((FiiNote)host).editor.getText());
                        } else if ((pressed == 3 && !advancedMode) || (pressed == 7 && advancedMode)) {
                            ((FiiNote)host).editor.calcPanel.hide();
                        }
                    }
					// the key's line is evaluated once typing pauses, as typed lines are
					((FiiNote)host).idleTimer.start();
				}
                
                // Reset so that a later release with no key pressed does nothing.
                pressedIndex = -1;
            }
        }
        return true;
    }

	private int pressedIndex = -1;

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Portrait 1080 × 1800 at density 3 measures to min(1200, 1176) = 1176 high; landscape
        // uses 5/9 of the height, capped at 349dp.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (w < h) {
			advancedMode = false;
			setMeasuredDimension(w, Math.min((int)(h * 2 / 3), (int) (392 * AppSettings.density)));
        } else {
            advancedMode = true;
            setMeasuredDimension(w, Math.min((int)(h * 5 / 9), (int) (349 * AppSettings.density)));
        }
        
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        // The 20dp strip is drawn with bg and left out of the key grid.
        int banner = (int) (20 * AppSettings.density);
        
        int w = getWidth();
        int h = getHeight();
        
        if (bg == null)
            bg = getContext().getResources().getDrawable(R.drawable.handpantouying);
        
        bg.setBounds(0, 0, w, banner);
        bg.draw(canvas);
        
        // With w 1080, h 1176 and density 3, banner is 60 and a basic cell is 270 × 186.
        if (advancedMode) {
            cellWidth = w / 8.0F;
            cellHeight = (h - banner) / 4.0F;
        }
        else {
            cellWidth = w / 4.0F;
            cellHeight = (h - banner) / 6.0F;
        }
        
        
        // Paints and font metrics are built once, on the first draw, before drawButton needs them.
        if (textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTypeface(Typeface.MONOSPACE);
            textPaint.setColor(0xff000000);
            textPaint.setTextSize(20 * AppSettings.density);
            textPaint.setFakeBoldText(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.getFontMetrics(defaultMetrics);
            
            operatorPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            operatorPaint.setTypeface(Typeface.MONOSPACE);
            operatorPaint.setColor(0xff000000);
            operatorPaint.setTextSize(25 * AppSettings.density);
            operatorPaint.setFakeBoldText(true);
            operatorPaint.setTextAlign(Paint.Align.CENTER);
            operatorPaint.getFontMetrics(operatorMetrics);
            
            digitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            digitPaint.setColor(0xff000000);
            digitPaint.setTextSize(17 * AppSettings.density);
            digitPaint.setTextAlign(Paint.Align.CENTER);
            digitPaint.getFontMetrics(digitMetrics);
            
            subPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            subPaint.setColor(0xff000000);
            subPaint.setTextSize(14 * AppSettings.density);
            subPaint.setTextAlign(Paint.Align.CENTER);
        }

        ThemeColors.fillPaint.setColor(0xfff0f0f0);
        canvas.drawRect(0, banner, w, h, ThemeColors.fillPaint);
        
        // Highlights are drawn before the keys, so any key that paints its own fill covers its
        // highlight.
        for (int i = 0; i < buttonPressed.length; i ++) {
            if (buttonPressed[i] && buttonRects[i] != null) {
                ThemeColors.fillPaint.setColor(0x9a33b5e5);
                canvas.drawRect(buttonRects[i], ThemeColors.fillPaint);
            }
        }
        
        ThemeColors.linePaint.setColor(0xffcecece);
        ThemeColors.linePaint.setStrokeWidth(AppSettings.densityBase);


        // y1 starts at the first row's centre and moves down one cell per row; x is the first
        // column's centre.
        float y1 = banner + cellHeight / 2;
        float x = cellWidth / 2;
        if (advancedMode) {
            for (int i = 1; i < 4; i ++) {
                canvas.drawLine(AppSettings.densityBase, banner + cellHeight * i, w- AppSettings.densityBase, banner + cellHeight * i, ThemeColors.linePaint);
            }
            for (int i = 1; i < 8; i ++) {
                canvas.drawLine(cellWidth * i, banner + AppSettings.densityBase, cellWidth * i, h - AppSettings.densityBase, ThemeColors.linePaint);
            }

            // Rectangles are updated in place after creation, so hit-testing uses the latest
            // layout; the row-major index j * 8 + i matches the order of the label array.
            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < 8; i ++) {
                    if (buttonRects[j * 8 + i] != null)
                        buttonRects[j * 8 + i].set(cellWidth * i, banner + j * cellHeight, cellWidth * (i + 1), banner + cellHeight * (j + 1));
                    else
                        buttonRects[j * 8 + i] = new RectF(cellWidth * i, banner + j * cellHeight, cellWidth * (i + 1), banner + cellHeight * (j + 1));
                    
                    drawButton(canvas, j * 8 + i, x + i * cellWidth, y1);
                }
                y1 += cellHeight;
            }
        }
        else {
            for (int i = 1; i < 6; i ++) {
                canvas.drawLine(AppSettings.densityBase, banner + cellHeight * i,
						w- AppSettings.densityBase, banner + cellHeight * i, ThemeColors.linePaint);
            }
            for (int i = 1; i < 4; i ++) {
                canvas.drawLine(cellWidth * i, banner + AppSettings.densityBase,
						cellWidth * i, h - AppSettings.densityBase, ThemeColors.linePaint);
            }
            
            // The index j * 4 + i covers slots 0 to 23 only.
            for (int j = 0; j < 6; j++) {
                for (int i = 0; i < 4; i ++) {
                    if (buttonRects[j * 4 + i] != null)
                        buttonRects[j * 4 + i].set(cellWidth * i, banner + j * cellHeight, cellWidth * (i + 1), banner + cellHeight * (j + 1));
                    else
                        buttonRects[j * 4 + i] = new RectF(cellWidth * i, banner + j * cellHeight, cellWidth * (i + 1), banner + cellHeight * (j + 1));
                    
                    drawButton(canvas, j * 4 + i, x + i * cellWidth, y1);
                }
                y1 += cellHeight;
            }
        }
        
    }

	/**
	 * Shows the default pointer over the pad for mouse input.
	 */
	@Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex){
        return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_DEFAULT);
    }
    
}
