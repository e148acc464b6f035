package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Add button of the top bar, drawn as a plus; styles 5 and 6 draw a back arrow instead. Type 3 is
 * the open button of the edit modes, 4 the closed one, and 5 the plain add button.
 */
public class AddBtn extends View {
	public int type = 5;
	private int style;
	private int mode;
	private boolean blackTheme;
	private float progress = 1f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AddBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		setClickable(true);
	}

	public final void setStyle(int style) {
		this.style = style;
		invalidate();
	}

	/**
	 * Mode 0 draws the back arrow, any other mode a cross that closes.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		invalidate();
	}

	public final void setBlackTheme(boolean blackTheme) {
		this.blackTheme = blackTheme;
		invalidate();
	}

	public final void setState(int type) {
		clearAnimation();
		this.type = type;
		progress = 1f;
		setEnabled(type != 4);
		invalidate();
	}

	/**
	 * Moves to the given type, over 200 ms when animate is set; a disabled button takes no clicks.
	 */
	public final void animateTo(int type, boolean animate, boolean enabled) {
		this.type = type;
		setEnabled(enabled);
		if (!animate) {
			progress = 1f;
			invalidate();
			return;
		}
		progress = 0f;
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float t, Transformation tr) {
				progress = t;
				invalidate();
			}
		};
		a.setDuration(200);
		startAnimation(a);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = AppSettings.density;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		int color = blackTheme ? 0xFF202020 : 0xFFFFFFFF;
		if (!isEnabled() || isPressed())
			color = (color & 0x00FFFFFF) | 0x80000000;
		paint.setColor(color);
		paint.setStrokeWidth(2 * d);
		if (style == 5 || style == 6) {
			float r = 8 * d;
			if (mode != 0) {
				canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint);
				canvas.drawLine(cx - r, cy + r, cx + r, cy - r, paint);
			} else {
				canvas.drawLine(cx - r, cy, cx + r, cy, paint);
				canvas.drawLine(cx - r, cy, cx, cy - r, paint);
				canvas.drawLine(cx - r, cy, cx, cy + r, paint);
			}
			return;
		}
		// The closed button shrinks away, the open one grows a frame around the plus.
		float scale = type == 4 ? 1f - progress : 1f;
		if (scale <= 0f)
			return;
		float r = 9 * d * scale;
		canvas.drawLine(cx - r, cy, cx + r, cy, paint);
		canvas.drawLine(cx, cy - r, cx, cy + r, paint);
		if (type == 3) {
			float f = 15 * d * progress;
			paint.setStrokeWidth(d);
			canvas.drawRoundRect(cx - f, cy - f, cx + f, cy + f, 3 * d, 3 * d, paint);
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		invalidate();
	}
}
