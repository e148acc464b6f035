/*
 * Reads lock input in one of two modes, and setInputMode also clears what was entered. In pattern
 * mode a drag adds each dot it comes near once, and the ordered list goes to the listener when the
 * finger lifts. In number mode the view has five rows: bullets for the digits typed, then four
 * rows of keys that edit the digit buffer on lift. The pattern, used and number fields hold the
 * input between touches and drawing.
 */
package com.selrara.fiinote.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The lock screen's input: in mode 0 a 3 x 3 grid of dots joined by dragging (the pattern is
 * reported when the finger lifts), in mode 1 a number pad whose OK key reports the digits typed.
 */
public class LockPatternViewEx extends View {
	/**
	 * Keys run row by row, so index r * 3 + c serves both the touch lookup and the drawing loop.
	 */
	private static final String[] KEYS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "OK" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<PatternCell> pattern = new ArrayList<PatternCell>();
	/**
	 * Marks the dots already in the pattern, so a dot joins it at most once.
	 */
	private final boolean[] used = new boolean[9];
	private final StringBuilder number = new StringBuilder();
	private LockInputCallback listener;
	private int mode;
	private float touchX = -1;
	private float touchY = -1;

	public LockPatternViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setInputListener(LockInputCallback listener) {
		this.listener = listener;
	}

	/** 0 pattern, 1 number. */
	public final void setInputMode(int mode) {
		this.mode = mode;
		clearInput();
	}

	public final void clearInput() {
		pattern.clear();
		for (int i = 0; i < 9; i++) {
			used[i] = false;
		}
		number.setLength(0);
		touchX = touchY = -1;
		invalidate();
	}

	private float cellW() {
		return getWidth() / 3f;
	}

	private float cellH() {
		// Number mode gives one row to the bullets and four rows to the keys.
		return getHeight() / (mode == 1 ? 5f : 3f);
	}

	private int dotAt(float x, float y) {
		int c = (int) (x / cellW()), r = (int) (y / cellH());
		if (c < 0 || c > 2 || r < 0 || r > 2) {
			return -1;
		}
		float cx = (c + 0.5f) * cellW(), cy = (r + 0.5f) * cellH();
		float radius = Math.min(cellW(), cellH()) * 0.35f;
		// A hit must fall within 35% of the smaller cell side from the dot's centre; e.g. with 100
		// x 100 cells, points up to 35 px away count, and the index is row * 3 + column.
		return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius ? r * 3 + c : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		if (mode == 1) {
			if (e.getActionMasked() == MotionEvent.ACTION_UP) {
				// Key rows start one row down, below the bullets; e.g. a lift at 2.5 cell heights
				// gives key row 1, the keys 4 to 6.
				int c = (int) (x / cellW()), r = (int) (y / cellH()) - 1;
				if (c >= 0 && c < 3 && r >= 0 && r < 4) {
					String k = KEYS[r * 3 + c];
					if (k.equals("C")) {
						number.setLength(0);
					} else if (k.equals("OK")) {
						if (listener != null) {
							listener.onNumberEntered(number.toString());
						}
					} else if (number.length() < 16) {
						number.append(k);
					}
					// OK reports only through onNumberEntered; C and the digits report the buffer,
					// even when a full buffer dropped the digit.
					if (!k.equals("OK") && listener != null) {
						listener.onNumberChanged(number.toString());
					}
					invalidate();
				}
			}
			return true;
		}
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new drag clears the old pattern, then falls through so the down point itself can
			// pick the first dot.
			clearInput();
		case MotionEvent.ACTION_MOVE:
			int d = dotAt(x, y);
			if (d >= 0 && !used[d]) {
				used[d] = true;
				pattern.add(new PatternCell(d / 3, d % 3));
			}
			touchX = x;
			touchY = y;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touchX = touchY = -1;
			// The listener gets a copy, since the next touch clears this list.
			if (!pattern.isEmpty() && listener != null) {
				listener.onPatternEntered(new ArrayList<PatternCell>(pattern));
			}
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			clearInput();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = cellW(), h = cellH();
		paint.setColor(0xFF404040);
		if (mode == 1) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(h * 0.45f);
			StringBuilder dots = new StringBuilder();
			for (int i = 0; i < number.length(); i++) {
				dots.append('\u2022');
			}
			canvas.drawText(dots.toString(), getWidth() / 2f, h * 0.65f, paint);
			for (int i = 0; i < KEYS.length; i++) {
				canvas.drawText(KEYS[i], (i % 3 + 0.5f) * w, (i / 3 + 1.65f) * h, paint);
			}
			return;
		}
		float radius = Math.min(w, h) * 0.12f;
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < 9; i++) {
			paint.setColor(used[i] ? 0xFF28A1CF : 0xFF808080);
			canvas.drawCircle((i % 3 + 0.5f) * w, (i / 3 + 0.5f) * h, radius, paint);
		}
		paint.setColor(0xFF28A1CF);
		paint.setStrokeWidth(radius / 2);
		for (int i = 1; i < pattern.size(); i++) {
			PatternCell a = pattern.get(i - 1), b = pattern.get(i);
			canvas.drawLine((a.column + 0.5f) * w, (a.row + 0.5f) * h, (b.column + 0.5f) * w, (b.row + 0.5f) * h, paint);
		}
		// While a finger is down, a line follows it from the last dot; -1 means no finger.
		if (touchX >= 0 && !pattern.isEmpty()) {
			PatternCell a = pattern.get(pattern.size() - 1);
			canvas.drawLine((a.column + 0.5f) * w, (a.row + 0.5f) * h, touchX, touchY, paint);
		}
	}
}
