package com.selrara.fiinote.commonviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * Page background behind the editor: a colour and an optional image file, tiled (style 1),
 * centred (2) or stretched (3). The statics colour the activity window from a LayoutSpec of
 * window, status bar and navigation bar colours.
 */
public class BgView extends FrameLayout {
	public static final WindowBackground current = new WindowBackground();
	private static final HashMap<String, Bitmap> cache = new HashMap<>();

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect dst = new Rect();
	private int color = 0xFFF7F7F7;
	private String image;
	private int style = 4;
	private boolean dark;

	public BgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public static void resetCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	public final void applyBackground(int color, String image, int style, boolean dark) {
		this.color = color;
		this.image = image;
		this.style = style;
		this.dark = dark;
		invalidate();
	}

	private static Bitmap loadImage(String path) {
		synchronized (cache) {
			if (cache.containsKey(path))
				return cache.get(path);
			Bitmap b = BitmapFactory.decodeFile(path);
			// A missing file is remembered too, so it is not read again on every draw.
			cache.put(path, b);
			return b;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// a dark page is drawn on black
		canvas.drawColor(dark ? 0xFF000000 : color);
		Bitmap b = image == null ? null : loadImage(image);
		if (b == null)
			return;
		int w = getWidth(), h = getHeight();
		if (style == 1) {
			paint.setShader(new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			canvas.drawRect(0, 0, w, h, paint);
			paint.setShader(null);
		} else if (style == 2) {
			canvas.drawBitmap(b, (w - b.getWidth()) / 2f, (h - b.getHeight()) / 2f, paint);
		} else if (style == 3) {
			dst.set(0, 0, w, h);
			canvas.drawBitmap(b, null, dst, paint);
		}
	}

	public static void applySpec(Activity activity, LayoutSpec spec) {
		current.spec = spec.copy();
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(spec.size));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(spec.offset);
			activity.getWindow().setNavigationBarColor(spec.count);
		}
	}

	/**
	 * Gives the window its last colours again and drops what an animation left on the view.
	 */
	public static void restore(Activity activity, View view) {
		applySpec(activity, current.getSpec());
		if (view != null)
			view.clearAnimation();
	}

	public static final class WindowBackground {
		LayoutSpec spec = new LayoutSpec(0xFFF7F7F7, 0xFFF7F7F7, 0xFFF7F7F7, false);

		public final LayoutSpec getSpec() {
			return spec.copy();
		}
	}
}
