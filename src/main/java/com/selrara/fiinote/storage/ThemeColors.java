/*
 * Holds app-wide colour values and one shared set of Paint, FontMetrics and Matrix objects. The
 * static block fixes each paint's style and transfer mode once, then apply sets widths, dash
 * patterns and text sizes from AppSettings.density, and applyTheme sets the colours for a light or
 * dark page. Paints copy values when they are set, so either method must run again after the
 * density, the theme or a colour field changes. toDisplayColor and indicatorPadding read the dark
 * and dualPane flags left by applyTheme and setDualPane.
 */
package com.selrara.fiinote.storage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * The shared paints and colours of every view that draws. apply sizes them for the screen,
 * applyTheme colours them for a light or a dark page.
 */
public final class ThemeColors {
	/**
	 * Final and used by applyTheme in both themes, so the grid looks the same on light and dark
	 * pages.
	 */
	public static final int GRID_COLOR = 0xFFB0C4DE;
	/** keys and option ids a page resolves its own colours and options by */
	public static final int paperColorKey = 0;
	public static final int gridOption = 1;

	/**
	 * applyTheme overwrites most of these, but accentColor, selectionColor, handleColor,
	 * pressedColor, frameColor and previewInk keep whatever value they hold. A change to any field
	 * reaches the paints only when applyTheme next runs.
	 */
	public static int textColor = Color.BLACK;
	public static int secondaryTextColor = 0xFF808080;
	public static int backgroundColor = Color.WHITE;
	public static int accentColor = 0xFF33B5E5;
	public static int selectionColor = 0x6633B5E5;
	public static int handleColor = 0xFF33B5E5;
	public static int pressedColor = 0x4033B5E5;
	public static int lineColor = 0xFFC0C0C0;
	public static int strokeColor = Color.BLACK;
	public static int baseColor = Color.WHITE;
	public static int separatorColor = 0xFFD0D0D0;
	public static int dividerColor = 0xFFE0E0E0;
	public static int titleColor = Color.BLACK;
	public static int headerColor = 0xFFF0F0F0;
	public static int frameColor = 0xFF808080;
	public static int pageColor = Color.WHITE;
	public static int inkColor = Color.BLACK;
	public static int defaultInkColor = Color.BLACK;
	/** drawn instead of white ink in previews, where white would not show */
	public static int previewInk = 0xFFC0C0C0;

	/**
	 * Every caller shares these objects, so a setting changed on one stays for all later users;
	 * apply and applyTheme restore only the widths, path effects, text settings and colours they
	 * set.
	 */
	public static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint thinLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint dashLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint guideLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint marginPaint = new Paint();
	public static final Paint gridPaint = new Paint();
	public static final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint pageTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint handleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint lassoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint eraseLassoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint highlightPaint = new Paint();
	public static final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint framePaint = new Paint();
	public static final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static final Paint alternatePaint = new Paint();
	public static final Paint shadePaint = new Paint();
	public static final Paint topPaint = new Paint();
	public static final Paint basePaint = new Paint();
	public static final Paint backgroundPaint = new Paint();
	public static final Paint checkerPaint = new Paint();
	public static final Paint overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	public static final Paint bitmapPaint = new Paint();
	public static final Paint bitmapCopyPaint = new Paint();
	public static final Paint bitmapFilterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	public static final Paint clearPaint = new Paint();
	/**
	 * Filled by apply from textPaint and pageTextPaint; they go stale if those text sizes are
	 * changed anywhere else.
	 */
	public static final Paint.FontMetrics textMetrics = new Paint.FontMetrics();
	public static final Paint.FontMetrics pageTextMetrics = new Paint.FontMetrics();
	public static final Matrix overlayMatrix = new Matrix();
	public static final Matrix identityMatrix = new Matrix();
	/**
	 * dualPane is read by indicatorPadding and dark by toDisplayColor.
	 */
	static boolean dualPane;
	static boolean dark;

	static {
		fillPaint.setStyle(Paint.Style.FILL);
		// Styles are set only here, never in apply or applyTheme, so they last for the whole
		// process.
		for (Paint p : new Paint[]{linePaint, thinLinePaint, dashLinePaint, guideLinePaint, marginPaint, gridPaint, strokePaint,
				handleStrokePaint, ringPaint, lassoPaint, eraseLassoPaint, borderPaint, framePaint, shapePaint}) {
			p.setStyle(Paint.Style.STROKE);
		}
		inkPaint.setStyle(Paint.Style.STROKE);
		inkPaint.setStrokeCap(Paint.Cap.ROUND);
		inkPaint.setStrokeJoin(Paint.Join.ROUND);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// the viewport cache shifts its buffer onto itself: the copy replaces what was there
		bitmapCopyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// apply reads only AppSettings.density, so it can run here with nulls; the paints start in
		// the light theme.
		apply(null, null);
		applyTheme(false);
	}

	private ThemeColors() {
	}

	/**
	 * Sizes the paints for the screen density.
	 */
	public static void apply(AppSettings settings, Context context) {
		float d = AppSettings.density;
		linePaint.setStrokeWidth(d);
		// A width of 0 draws a hairline, one pixel wide whatever the canvas scale.
		thinLinePaint.setStrokeWidth(0);
		dashLinePaint.setStrokeWidth(d);
		// Dash on and off lengths scale with density: at density 2 this gives 8 px drawn, then 8
		// px skipped.
		dashLinePaint.setPathEffect(new DashPathEffect(new float[]{4 * d, 4 * d}, 0));
		guideLinePaint.setStrokeWidth(d);
		guideLinePaint.setPathEffect(new DashPathEffect(new float[]{2 * d, 3 * d}, 0));
		lassoPaint.setStrokeWidth(1.5F * d);
		lassoPaint.setPathEffect(new DashPathEffect(new float[]{6 * d, 4 * d}, 0));
		eraseLassoPaint.setStrokeWidth(1.5F * d);
		eraseLassoPaint.setPathEffect(new DashPathEffect(new float[]{3 * d, 3 * d}, 0));
		strokePaint.setStrokeWidth(2 * d);
		handleStrokePaint.setStrokeWidth(2 * d);
		ringPaint.setStrokeWidth(2 * d);
		borderPaint.setStrokeWidth(d);
		framePaint.setStrokeWidth(d);
		shapePaint.setStrokeWidth(2 * d);
		marginPaint.setStrokeWidth(d);
		textPaint.setTextSize(16 * d);
		titlePaint.setTextSize(18 * d);
		titlePaint.setFakeBoldText(true);
		pageTextPaint.setTextSize(14 * d);
		pageTextPaint.setTextAlign(Paint.Align.CENTER);
		badgePaint.setTextSize(11 * d);
		badgePaint.setTextAlign(Paint.Align.CENTER);
		// Metrics are read after the text sizes above, so they match the current sizes.
		textPaint.getFontMetrics(textMetrics);
		pageTextPaint.getFontMetrics(pageTextMetrics);
	}

	/**
	 * Colours the paints for a dark (black) or a light (white) page.
	 */
	public static void applyTheme(boolean isDark) {
		// Kept so toDisplayColor knows which theme is showing.
		dark = isDark;
		backgroundColor = isDark ? Color.BLACK : Color.WHITE;
		textColor = isDark ? 0xFFE0E0E0 : Color.BLACK;
		secondaryTextColor = isDark ? 0xFF909090 : 0xFF808080;
		lineColor = isDark ? 0xFF404040 : 0xFFC0C0C0;
		separatorColor = isDark ? 0xFF303030 : 0xFFD0D0D0;
		dividerColor = isDark ? 0xFF282828 : 0xFFE0E0E0;
		// These copy textColor and backgroundColor, so they must come after those two are set.
		titleColor = textColor;
		headerColor = isDark ? 0xFF202020 : 0xFFF0F0F0;
		pageColor = backgroundColor;
		baseColor = backgroundColor;
		strokeColor = textColor;
		inkColor = textColor;
		defaultInkColor = textColor;
		fillPaint.setColor(backgroundColor);
		linePaint.setColor(lineColor);
		thinLinePaint.setColor(lineColor);
		// accentColor is not changed by the theme, so dashes, guides, rings and the lasso keep one
		// colour in both themes.
		dashLinePaint.setColor(accentColor);
		guideLinePaint.setColor(accentColor);
		marginPaint.setColor(isDark ? 0xFF603030 : 0xFFF0B0B0);
		gridPaint.setColor(GRID_COLOR);
		strokePaint.setColor(strokeColor);
		inkPaint.setColor(inkColor);
		textPaint.setColor(textColor);
		titlePaint.setColor(titleColor);
		pageTextPaint.setColor(secondaryTextColor);
		badgePaint.setColor(Color.WHITE);
		handlePaint.setColor(handleColor);
		handleFillPaint.setColor(backgroundColor);
		handleStrokePaint.setColor(handleColor);
		anchorPaint.setColor(accentColor);
		dotPaint.setColor(textColor);
		ringPaint.setColor(accentColor);
		lassoPaint.setColor(accentColor);
		eraseLassoPaint.setColor(0xFFFF4040);
		highlightPaint.setColor(selectionColor);
		borderPaint.setColor(frameColor);
		framePaint.setColor(frameColor);
		shapePaint.setColor(textColor);
		alternatePaint.setColor(isDark ? 0xFF181818 : 0xFFF6F6F6);
		shadePaint.setColor(0x40000000);
		topPaint.setColor(headerColor);
		basePaint.setColor(baseColor);
		backgroundPaint.setColor(backgroundColor);
		checkerPaint.setColor(isDark ? 0xFF303030 : 0xFFE8E8E8);
	}

	/**
	 * A stored colour as it shows on the current page: black and white swap on a dark page.
	 */
	public static int toDisplayColor(int color) {
		// Only pure black and pure white swap, and alpha is kept: on a dark page 0xFF000000
		// becomes 0xFFFFFFFF and 0x80FFFFFF becomes 0x80000000, while 0xFF102030 stays as it is.
		if (!dark) return color;
		int rgb = color & 0xFFFFFF;
		if (rgb == 0) return (color & 0xFF000000) | 0xFFFFFF;
		if (rgb == 0xFFFFFF) return color & 0xFF000000;
		return color;
	}

	public static void setDualPane(boolean dual) {
		dualPane = dual;
	}

	public static int iconWidth(Context context) {
		// Truncated toward zero: density 1.5 gives 60 and density 2.625 gives 105. The context is
		// not read.
		return (int) (40 * AppSettings.density);
	}

	/**
	 * Room the page indicator leaves for the side icon bar, which shows only in two panes.
	 */
	public static int indicatorPadding(Context context) {
		// Follows the last value passed to setDualPane.
		return dualPane ? iconWidth(context) : 0;
	}

	/**
	 * The page number shown on the page indicator.
	 */
	public static String pageLabel(Context context) {
		// pageIndex counts from zero, so index 0 shows as "1".
		return Integer.toString(AppSettings.pageIndex + 1);
	}
}
