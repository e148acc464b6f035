package com.selrara.fiinote.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spannable;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A drawing that stands over lines of the text: path holds its strokes in page units, with 0,0 at
 * the left edge of the text and the top of the first line the span covers.
 */
public class LineSpan extends TextMarkerSpan {
	public final Path path;
	public int color;
	public float strokeWidth;

	private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final RectF bounds = new RectF();

	public LineSpan(Path path, int color, float strokeWidth) {
		this.path = path;
		this.color = color;
		this.strokeWidth = strokeWidth;
	}

	/**
	 * Draws each span of spans over the lines of text it covers; x, y is where the layout is drawn
	 * and scale turns page units into pixels.
	 */
	public static void drawAll(Canvas canvas, Spannable text, LineSpan[] spans, Layout layout, float x, float y, float scale) {
		if (layout == null) {
			return;
		}
		for (LineSpan span : spans) {
			int start = text.getSpanStart(span);
			if (start < 0) {
				continue;
			}
			float top = layout.getLineTop(layout.getLineForOffset(start));
			canvas.save();
			canvas.translate(x, y + top);
			canvas.scale(scale, scale);
			span.draw(canvas);
			canvas.restore();
		}
	}

	private void draw(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		if (pressed) {
			paint.setColor(0x6028A1CF);
			paint.setStrokeWidth(strokeWidth * 3);
			canvas.drawPath(path, paint);
			paint.setColor(color);
			paint.setStrokeWidth(strokeWidth);
		}
		canvas.drawPath(path, paint);
	}

	/**
	 * Whether x, y (layout coordinates) fall on the drawing, drawn at page scale; with loose a
	 * margin of half a line is allowed.
	 */
	public final boolean contains(Spannable text, Layout layout, float x, float y, boolean loose, float pageScale) {
		float scale = pageScale * AppSettings.density;
		int start = text.getSpanStart(this);
		if (start < 0 || layout == null) {
			return false;
		}
		float top = layout.getLineTop(layout.getLineForOffset(start));
		path.computeBounds(bounds, true);
		float margin = strokeWidth * scale + (loose ? (layout.getLineBottom(0) - layout.getLineTop(0)) / 2f : 0);
		return x >= bounds.left * scale - margin && x <= bounds.right * scale + margin
				&& y >= top + bounds.top * scale - margin && y <= top + bounds.bottom * scale + margin;
	}

	public final boolean canSave() {
		return !path.isEmpty();
	}

	/** The drawing as a PNG file in dir, or null when it could not be written. */
	private File writePng(File dir) {
		path.computeBounds(bounds, true);
		float scale = AppSettings.density;
		int w = (int) ((bounds.width() + strokeWidth * 2) * scale) + 1;
		int h = (int) ((bounds.height() + strokeWidth * 2) * scale) + 1;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.scale(scale, scale);
		c.translate(strokeWidth - bounds.left, strokeWidth - bounds.top);
		boolean wasPressed = pressed;
		pressed = false;
		draw(c);
		pressed = wasPressed;
		File file = new File(dir, "drawing_" + System.currentTimeMillis() + ".png");
		boolean ok = false;
		try {
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				ok = b.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
		}
		b.recycle();
		return ok ? file : null;
	}

	/**
	 * Writes the drawing as a PNG image into the export folder.
	 */
	public final void save(Context context, NoteItem note) {
		File file = writePng(new File(AppSettings.load(context).exportDir));
		Toast.makeText(context, file != null ? file.getAbsolutePath() : context.getString(R.string.prompt_save_err), Toast.LENGTH_SHORT).show();
	}

	/** Sends the drawing as a PNG picture to another app. */
	@Override
	public void share(Context context, FiiSpannableStringBuilder text, NoteItem note) {
		File file = writePng(context.getCacheDir());
		if (file == null) {
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/png");
		send.putExtra(Intent.EXTRA_STREAM, com.selrara.fiinote.widgets.ViewUtils.getUri(context, file));
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(send, null));
	}

	/** Opens the span's menu on the editor screen. */
	public final void show(FiiNote note) {
		note.currentSelection = this;
		note.openContextMenu(note.background);
	}

	/** Selects the span pressed, and opens its menu. */
	public final void activate(FiiNote note) {
		pressed = true;
		show(note);
	}

	@Override
	public NoteSpan copy() {
		return new LineSpan(new Path(path), color, strokeWidth);
	}
}
