package com.selrara.fiinote.drawing;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;

import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.storage.AppSettings;

/**
 * The registry of item kinds and tools by type code, with the paints they draw with.
 * Type codes: 0 pen, 1 polyline, 2 line, 3 rectangle, 4 ellipse, 5 brush, 6 arrow, 7 eraser,
 * 9 attachment, 11 polygon, 12 marker, 20 handwriting ink, 40 text, 60 group, 75 lasso.
 */
public final class Constants {
	public static final Constants ItemRendererRegistry = new Constants();

	/** Shared paints: paint is the page background, hitPaint draws index colours. */
	public static final class Paints {
		public final Paint paint = new Paint();
		public final Paint hitPaint = new Paint();
		public final Paint penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		public final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final Paint linkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public final Paints state = new Paints();
	private final ItemKinds[] kinds = new ItemKinds[76];
	public final LassoTool lassoTool;
	public final EraserTool defaultTool;
	public ColorPicker palette;

	private Constants() {
		put(new AnnotationTool(0, 0xff000000, 3, true));
		put(new ConnectorTool(1));
		put(new ConnectorTool(2));
		put(new HandleTool(3));
		put(new HandleTool(4));
		put(new AnnotationTool(5, 0xff000000, 6, true));
		put(new ConnectorTool(6));
		put(defaultTool = new EraserTool());
		put(new AttachmentKind());
		put(lassoTool = new LassoTool());
		put(new ConnectorTool(11));
		put(new AnnotationTool(12, 0x60ffff00, 20, false));
		put(new HandwriteTool());
		put(new TextTool());
		put(new GroupKind());
		state.guidePaint.setStyle(Paint.Style.STROKE);
		state.guidePaint.setColor(0x800080ff);
		state.textPaint.setColor(0xff000000);
		state.textPaint.setTextSize(16);
	}

	private void put(final ItemKinds kind) {
		kinds[kind.type] = kind;
	}

	/** The kind drawing items of the given type; unknown codes draw as pen strokes. */
	public final ItemKinds getRenderer(final int type) {
		final ItemKinds k = type >= 0 && type < kinds.length ? kinds[type] : null;
		return k != null ? k : kinds[0];
	}

	/** Sets the paints up for the screen density and takes the host's colour palette. */
	public final void register(final Context context, final ColorPicker picker) {
		palette = picker;
		final float d = AppSettings.density <= 0 ? 1 : AppSettings.density;
		state.textPaint.setTextSize(16 * d);
		state.guidePaint.setStrokeWidth(d);
		state.linkPaint.setTextSize(11 * d);
		for (final ItemKinds k : kinds)
			if (k instanceof DrawableResolver)
				((DrawableResolver) k).setDensity(d);
	}
}
