/*
 * Turns the current note into an image and delivers it from an input method, either to the
 * keyboard's target app or back to an editor activity. Each send method first works out the canvas
 * size from the note's text layout and drawing bounds and stores it in instance fields. It then
 * calls renderPreview to fill bitmap, writes the bitmap to a file, an output URI or an inline
 * result, and recycles what is left in a finally block. Saved files go through the
 * MediaScannerConnection held in scanner, whose listener posts to handler; ResultHandler then
 * reports the result and restores the keyboard. Because sizes, layout, bitmap and scanner are
 * instance fields, a send started before the previous scan reports back replaces the scanner the
 * earlier listener reads.
 */
package com.selrara.fiinote.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.EditableFactory;
import com.selrara.fiinote.android.MyStaticLayout;
import com.selrara.fiinote.editor.render.BitmapSaver;
import com.selrara.fiinote.editor.render.NoteExporter;
import com.selrara.fiinote.editor.render.WatermarkBitmap;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.FiiKeyboard;
import com.selrara.fiinote.wxapi.FiiNoteIME;
import com.selrara.fiinote.wxapi.ImeHost;

import java.io.File;
import java.io.OutputStream;

public final class ImageInserter{
	/**
	 * Margin in pixels (5dp) kept around drawn content; it is also subtracted on both sides of the
	 * text wrap width.
	 */
	private final float edgeInset = 5.0F * AppSettings.density;
	/**
	 * Image produced by renderPreview; null after a failed render, which the send methods report
	 * as out of memory.
	 */
	private Bitmap bitmap;
	/**
	 * Narrower second rendering, made only for very wide full-resolution images; the send methods'
	 * finally blocks recycle it.
	 */
	private Bitmap extraBitmap;
	/**
	 * Canvas size and content width, computed by the send methods before renderPreview reads them.
	 */
	int bitmapWidth;
	int bitmapHeight;
	int contentWidth;
	/**
	 * Text layout drawn over the handwriting; it is rebuilt only when the note has text.
	 */
	StaticLayout layout = null;
	/**
	 * Host of the latest send; ResultHandler reads it when scan results arrive.
	 */
	ImeHost inputService;
	/**
	 * Counter in the rotating DCIM file name: -2 means not yet read from disk, -1 means no earlier
	 * file was found.
	 */
	private static int invokeIndex = -2;
	/**
	 * Connection of the latest media scan; the listeners reach it through their owner to scan and
	 * disconnect.
	 */
	MediaScannerConnection scanner;
	float textScale;
	float padding;

	/**
	 * Handler's no-argument constructor ties it to the looper of the thread that creates this
	 * object, so results posted from the scan callbacks are handled there.
	 */
	final Handler handler = new ResultHandler(this);

	/**
	 * Returns the cached counter or, on first use, takes it from the first file in DCIM (or in the
	 * temp dir when DCIM is missing) whose name starts with the invoke prefix. The digits between
	 * the 24-character prefix and the last dot are parsed, so fiinote_keyboard__invoke7.png gives
	 * 7. A name without a dot, or no match at all, yields -1, and the result is cached in
	 * invokeIndex.
	 */
	private static int loadInvokeIndex(){
		if(invokeIndex != -2) return invokeIndex;
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if(!dir.exists()) dir = StoragePaths.getTempDir();
		String[] files = dir.list();
		if(files != null) {
			for (String file : files) {
				if (file.startsWith("fiinote_keyboard__invoke")) {
					int index = file.lastIndexOf('.');
					if (index == -1) {
						invokeIndex = -1;
						return -1;
					}
					int val = ViewUtils.parseInt(file.substring(24, index), -1);
					invokeIndex = val;
					return val;
				}
			}
		}
		invokeIndex = -1;
		return -1;
	}

	/**
	 * Renders the note into `bitmap` and, for very wide images, a narrower copy into `extraBitmap`.
	 * The caller is expected to recycle `bitmap` / `extraBitmap`.
	 * Returns the exporter's result, or null for a note with a page style.
	 */
	private String renderPreview(ImeHost service, NoteItem currentNote, boolean isSelected, int imageMode, float textScale, boolean fullResolution){
		// watermark holds the buffer being drawn, so the catch block can free it if rendering
		// throws.
		WatermarkBitmap watermark = null;
		try{
			// Page-style notes are drawn at the page size and ignore bitmapWidth and bitmapHeight.
			if(currentNote.layer.pageStyle != null){
				//part 1: handwriting + text
				watermark = WatermarkBitmap.createScaled(currentNote.layer.pageStyle.width, currentNote.layer.pageStyle.height, isSelected ? 480 * 480 : 0, !fullResolution && !AppSettings.isDeviceValid((Context) service));
				// A nonzero imageMode means JPEG output: the note is restyled first and given
				// scale mode 1 for landscape modes, 2 otherwise.
				if(imageMode != 0){
					currentNote.applyStyle(null, imageMode, 0, 4);
					currentNote.setScaleMode(ViewUtils.isLandscapeMode(imageMode) ? 1 : 2);
				}
				Context context = (Context)service;
				final StaticLayout layout = this.layout;
				// Drawing happens in note coordinates shrunk by the watermark's scale; a scale of
				// 2 draws everything at half size.
				final float textScaleInv = 1.0f / watermark.scale;
				boolean jpeg = imageMode != 0;
				Path path = new Path();
				// JPEG has no alpha channel, so it gets the note's background color; PNG stays at
				// 0, fully transparent.
				final int bgColor = jpeg ? currentNote.getBackgroundColor() : 0;
				watermark.getBitmap().eraseColor(bgColor);
				Constants.ItemRendererRegistry.state.penPaint.setColor(bgColor);
				Canvas canvas = new Canvas(watermark.getBitmap());
				canvas.save();
				canvas.scale(textScaleInv, textScaleInv);
				// Items are drawn before the text layout, so the text lies over the handwriting.
				ItemLayer.draw(context, Constants.ItemRendererRegistry, canvas, path, textScale, currentNote, null, currentNote.layer.pageStyle != null, true);
				if(layout != null) layout.draw(canvas);
				canvas.restore();
				watermark.drawWatermark(context);
				this.extraBitmap = null;
				this.bitmap = watermark.getBitmap();
				return null;
			}

			//part 1: handwriting + text
			watermark = WatermarkBitmap.createScaled(bitmapWidth, bitmapHeight, isSelected ? 480 * 480 : 0, !fullResolution && !AppSettings.isDeviceValid((Context) service));
			if(imageMode != 0){
				currentNote.applyStyle(null, imageMode, 0, 4);
				currentNote.setScaleMode(ViewUtils.isLandscapeMode(imageMode) ? 1 : 2);
			}
			// NoteExporter draws the handwriting and layout into the watermark buffer; its
			// returned string becomes this method's result.
			String path = NoteExporter.saveNoteImage((Context) service, currentNote, null, watermark, edgeInset, layout, 1.0f / watermark.scale, this.padding / 2, false, false, imageMode != 0, contentWidth, false);
			this.extraBitmap = null;
			this.bitmap = watermark.getBitmap();
			// The first rendering is now held by bitmap; clearing watermark leaves the catch block
			// to free only a later part-2 buffer.
			watermark = null; //已经叠加了

			//part 2: very wide images get a second, narrower rendering in extraBitmap
			if(fullResolution && bitmapWidth > contentWidth){
				// Example: bitmapHeight 200 gives fixedWidth 820, so a full-resolution image 1000
				// pixels wide that also exceeds contentWidth gets a second rendering
				// max(contentWidth, 820) wide; at 800 wide it gets none.
				final int fixedWidth = (int)(bitmapHeight * 4.1f);
				if(bitmapWidth > fixedWidth){
					watermark = WatermarkBitmap.createScaled(Math.max(contentWidth, fixedWidth), bitmapHeight, 320 * 320, false);
					if(imageMode != 0){
						currentNote.applyStyle(null, imageMode, 0, 4);
						currentNote.setScaleMode(ViewUtils.isLandscapeMode(imageMode) ? 1 : 2);
					}
					// The second export overwrites path, so the returned string belongs to the
					// narrower rendering.
					path = NoteExporter.saveNoteImage((Context) service, currentNote, null, watermark, edgeInset, layout, 1.0f / watermark.scale, this.padding / 2, false, false, imageMode != 0, contentWidth, false);
					this.extraBitmap = watermark.getBitmap();
				}
			}
			return path;
		}catch(Throwable e){
			if(watermark != null) watermark.getBitmap().recycle();
			if(bitmap != null) bitmap.recycle();
			bitmap = null;
			return null;
		}
	}

	/**
	 * Renders the current note and delivers it to the keyboard's target app. For targetApp 2 or 3
	 * it becomes a numbered file in DCIM announced to the media store; otherwise a temp file's
	 * path is committed as text. The method returns early, with the keyboard shown again, when
	 * there is nothing to draw or when rendering or saving fails.
	 */
	public final void sendToKeyboard(FiiKeyboard inputService, int format){
		this.inputService = inputService;
		final DisplayMetrics metrics = inputService.getResources().getDisplayMetrics();
		final int imagePadding = (int)(AppSettings.density * 14); //adjust to control the margins of final pic
		// Example at density 2 and 1080 pixels wide: imagePadding 28, edgeInset 10, availableWidth
		// 1080 - 2*(28-10) = 1044.
		final int availableWidth = (int)(metrics.widthPixels - (imagePadding - edgeInset) * 2);
		final float textScale = this.textScale = AppSettings.currentNote.getScale(0);
		// padding is added to the image height, and half of it to the measured text width; scale 1
		// at density 2 gives 58.4.
		this.padding = textScale * 29.2f * AppSettings.density;
		final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.linkColor = AppSettings.load(null).linkColor;
		textPaint.setColor(AppSettings.currentNote.isDark() ? AppSettings.load(null).whiteColor : Color.BLACK);
		textPaint.setTextSize(22.0f * textScale * AppSettings.density);
		textPaint.setTypeface(AppSettings.currentNote.getTypeface());

		// Used below only as the smallest allowed bitmapWidth; a 1080x2340 screen at density 2
		// gives 1080 - 56 = 1024.
		final int contentHeight = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) - 14.0f * AppSettings.density * 2);

		AppSettings.currentNote.forceRedraw = true;
		AppSettings.currentNote.prepare();

		//free note
		if((new File(AppSettings.currentNote.getFilePath())).exists()) {
			AppSettings.currentNote = new NoteItem(null, null, null, null);
			AppSettings.currentNote.cropRect = null;
			AppSettings.currentNote.load(-1, DataManager.TYPE_NOTE);
		}

		// With a page style, renderPreview sizes the image from the page, so only the wrap width
		// is set here: page width minus both insets and the scaled left margin.
		if(AppSettings.currentNote.layer.pageStyle != null){
			if(AppSettings.currentNote.text != null) {
				AppSettings.currentNote.text.setLineHeight(EditableFactory.lineHeight);
				this.layout = MyStaticLayout.newStaticLayout(AppSettings.currentNote.text, textPaint, (int)(AppSettings.currentNote.layer.pageStyle.width - edgeInset * 2 - AppSettings.currentNote.getLeftMargin() * textScale * AppSettings.density), Layout.Alignment.ALIGN_NORMAL, AppSettings.brushScales[AppSettings.currentNote.getStyleIndex()], 0.0f, true, AppSettings.currentNote.breakWords);
				layout.getHeight();
			}
		}else {
			// textHeight stays 0 when the note has no text.
			int textHeight = 0;

			if (AppSettings.currentNote.text != null) {
				AppSettings.currentNote.text.setLineHeight(EditableFactory.lineHeight);
				this.layout = MyStaticLayout.newStaticLayout(AppSettings.currentNote.text, textPaint, (int) (availableWidth - edgeInset * 2 - AppSettings.currentNote.getLeftMargin() * textScale * AppSettings.density), Layout.Alignment.ALIGN_NORMAL, AppSettings.brushScales[AppSettings.currentNote.getStyleIndex()], 0.0f, true, AppSettings.currentNote.breakWords);
				textHeight = layout.getHeight();
			}
			// A note with neither strokes nor text has nothing to send.
			if (AppSettings.currentNote.layer.isEmpty()) {
				if (AppSettings.currentNote.text == null || AppSettings.currentNote.text.length() == 0) {
					inputService.showKeyboard();
					return;
				}
				// Width of the text on one line in the editor's paint plus half the padding,
				// capped at availableWidth; 300 + 29.2 gives 329, which is then raised to
				// contentHeight, 1024 in the example above.
				contentWidth = Math.min(availableWidth, (int) (StaticLayout.getDesiredWidth(AppSettings.currentNote.text, inputService.editor.getPaint()) + padding / 2));
				bitmapWidth = contentWidth;
				if (bitmapWidth < contentHeight) bitmapWidth = contentHeight;
				bitmapHeight = (int) (textHeight + padding);
			} else if (AppSettings.currentNote.text == null || AppSettings.currentNote.text.length() == 0) {
				// Drawing only: the stroke bounds times textScale plus an inset on each side; a
				// drawing 400 units wide at scale 1 and density 2 gives 420, which is then widened
				// to at least contentHeight.
				bitmapWidth = (int) ((AppSettings.currentNote.layer.maxX - AppSettings.currentNote.layer.minX) * textScale + edgeInset * 2);
				contentWidth = bitmapWidth;
				bitmapHeight = (int) ((AppSettings.currentNote.layer.maxY - AppSettings.currentNote.layer.minY) * textScale + edgeInset * 2);
				if (bitmapWidth < contentHeight) bitmapWidth = contentHeight;
			} else {
				contentWidth = Math.min(availableWidth, (int) (StaticLayout.getDesiredWidth(AppSettings.currentNote.text, inputService.editor.getPaint()) + padding / 2));
				bitmapWidth = contentWidth;
				if (bitmapWidth < contentHeight) bitmapWidth = contentHeight;
				// Text and drawing: both widths grow to cover the drawing's right edge, maxX
				// shifted by the left margin, so strokes beyond the text stay inside the image.
				float d = (AppSettings.currentNote.layer.maxX + AppSettings.currentNote.getLeftMargin() * AppSettings.density) * textScale + edgeInset * 2;
				if (bitmapWidth < d) bitmapWidth = (int) d;  //avoid overlap!
				if (contentWidth < d) contentWidth = (int) d;

				// Height is the larger of the drawing's bottom, measured from 0 rather than minY,
				// and the text height, plus padding.
				d = AppSettings.currentNote.layer.maxY * textScale;
				if (!(d > textHeight)) d = textHeight;
				bitmapHeight = (int) (d + padding);
			}
		}

		// Both flags are true: a full-resolution render, so very wide notes also get extraBitmap.
		renderPreview(inputService, AppSettings.currentNote, true, format, textScale, true);
		// A null bitmap means renderPreview failed, which is reported as out of memory.
		if (bitmap == null) {
			Toast.makeText(inputService, R.string.prompt_out_of_memory, Toast.LENGTH_LONG).show();
			inputService.showKeyboard();
			return;
		}
		try{
			StoragePaths.getTempDir().mkdirs();
			ViewUtils.prepareDir(StoragePaths.getTempDir());

			// Target apps 2 and 3 get a file in DCIM (or the temp dir) for the media store to
			// index; the counter in the name gives each send a new name, and the previous image is
			// deleted.
			if(inputService.targetApp == 3 || inputService.targetApp == 2) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				if (!dir.exists()) dir = StoragePaths.getTempDir();

				File oldFile = null;
				// Example: with fiinote_keyboard__invoke3.jpg on disk and a JPEG send, invoke3.jpg
				// is deleted and invoke4.jpg is written; with no earlier file the counter goes
				// from -1 to 0.
				if ((invokeIndex = loadInvokeIndex()) != -1) {
					oldFile = new File(dir, "fiinote_keyboard__invoke" + invokeIndex + (format != 0 ? ".jpg" : ".png"));
					// The earlier file may have the other extension if the format changed between
					// sends.
					if (!oldFile.exists()) oldFile = new File(dir, "fiinote_keyboard__invoke" + invokeIndex + (format != 0 ? ".png" : ".jpg"));
					oldFile.delete();
				}
				File file = new File(dir, "fiinote_keyboard__invoke" + (++invokeIndex) + (format != 0 ? ".jpg" : ".png"));
				if (!BitmapSaver.save(bitmap, file, format != 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG)) {
					Toast.makeText(inputService, R.string.prompt_out_of_memory, Toast.LENGTH_LONG).show();
					inputService.showKeyboard();
					return;
				}
				// scanner is assigned before connect() because the listener reads it in its
				// callbacks. The old file is passed so its deleted entry is scanned too. Returning
				// still runs the finally block, and the scan works from the written file, not from
				// the bitmap.
				scanner = new MediaScannerConnection(inputService, new DualScanListener(this, file, oldFile, inputService));
				scanner.connect();
				return;
			}

			// Other apps get a fixed temp path, overwritten on every send, which is committed as
			// text with the cursor placed after it.
			File file = new File(StoragePaths.getTempDir() + "/invoke" + (format != 0 ? ".jpg" : ".png"));
			boolean b = BitmapSaver.save(bitmap, file, format != 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
			if (b) {
				String s = file.getAbsolutePath();
				inputService.getCurrentInputConnection().commitText(s, 1);
				inputService.showKeyboard();
			}else{
				Toast.makeText(inputService, R.string.prompt_out_of_memory, Toast.LENGTH_LONG).show();
				inputService.showKeyboard();
			}

		}finally{
			// Runs on every exit after a successful render, including the early returns above.
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if(this.extraBitmap != null){
				this.extraBitmap.recycle();
				this.extraBitmap = null;
			}
		}
	}

	/**
	 * Sizes the image exactly as sendToKeyboard does, then returns it to the editor activity.
	 * exportOnly gets nothing further. An image-capture request gets the image written to
	 * EXTRA_OUTPUT or handed back inline. Any other request gets a temp file whose scanned content
	 * URI becomes the result.
	 */
	public final void sendToEditor(FiiNoteIME inputService, int format){
		this.inputService = inputService;
		final DisplayMetrics metrics = inputService.getResources().getDisplayMetrics();
		final int imagePadding = (int)(AppSettings.density * 14); //adjust to control the margins of final pic
		final int availableWidth = (int)(metrics.widthPixels - (imagePadding - edgeInset) * 2);
		final float textScale = this.textScale = AppSettings.currentNote.getScale(0);
		this.padding = textScale * 29.2f * AppSettings.density;
		final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.linkColor = AppSettings.load(null).linkColor;
		textPaint.setColor(AppSettings.currentNote.isDark() ? AppSettings.load(null).whiteColor : Color.BLACK);
		textPaint.setTextSize(22.0f * textScale * AppSettings.density);
		textPaint.setTypeface(AppSettings.currentNote.getTypeface());

		final int contentHeight = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) - 14.0f * AppSettings.density * 2);

		AppSettings.currentNote.forceRedraw = true;
		AppSettings.currentNote.prepare();

		//free note
		if((new File(AppSettings.currentNote.getFilePath())).exists()) {
			AppSettings.currentNote = new NoteItem(null, null, null, null);
			AppSettings.currentNote.cropRect = null;
			AppSettings.currentNote.load(-1, DataManager.TYPE_NOTE);
		}

		if(AppSettings.currentNote.layer.pageStyle != null){
			if(AppSettings.currentNote.text != null) {
				AppSettings.currentNote.text.setLineHeight(EditableFactory.lineHeight);
				this.layout = MyStaticLayout.newStaticLayout(AppSettings.currentNote.text, textPaint, (int)(AppSettings.currentNote.layer.pageStyle.width - edgeInset * 2 - AppSettings.currentNote.getLeftMargin() * textScale * AppSettings.density), Layout.Alignment.ALIGN_NORMAL, AppSettings.brushScales[AppSettings.currentNote.getStyleIndex()], 0.0f, true, AppSettings.currentNote.breakWords);
				layout.getHeight();
			}
		}else {
			int textHeight = 0;

			if (AppSettings.currentNote.text != null) {
				AppSettings.currentNote.text.setLineHeight(EditableFactory.lineHeight);
				this.layout = MyStaticLayout.newStaticLayout(AppSettings.currentNote.text, textPaint, (int) (availableWidth - edgeInset * 2 - AppSettings.currentNote.getLeftMargin() * textScale * AppSettings.density), Layout.Alignment.ALIGN_NORMAL, AppSettings.brushScales[AppSettings.currentNote.getStyleIndex()], 0.0f, true, AppSettings.currentNote.breakWords);
				textHeight = layout.getHeight();
			}
			if (AppSettings.currentNote.layer.isEmpty()) {
				if (AppSettings.currentNote.text == null || AppSettings.currentNote.text.length() == 0) {
					inputService.showKeyboard();
					return;
				}
				contentWidth = Math.min(availableWidth, (int) (StaticLayout.getDesiredWidth(AppSettings.currentNote.text, inputService.editor.getPaint()) + padding / 2));
				bitmapWidth = contentWidth;
				if (bitmapWidth < contentHeight) bitmapWidth = contentHeight;
				bitmapHeight = (int) (textHeight + padding);
			} else if (AppSettings.currentNote.text == null || AppSettings.currentNote.text.length() == 0) {
				bitmapWidth = (int) ((AppSettings.currentNote.layer.maxX - AppSettings.currentNote.layer.minX) * textScale + edgeInset * 2);
				contentWidth = bitmapWidth;
				bitmapHeight = (int) ((AppSettings.currentNote.layer.maxY - AppSettings.currentNote.layer.minY) * textScale + edgeInset * 2);
				if (bitmapWidth < contentHeight) bitmapWidth = contentHeight;
			} else {
				contentWidth = Math.min(availableWidth, (int) (StaticLayout.getDesiredWidth(AppSettings.currentNote.text, inputService.editor.getPaint()) + padding / 2));
				bitmapWidth = contentWidth;
				if (bitmapWidth < contentHeight) bitmapWidth = contentHeight;
				float d = (AppSettings.currentNote.layer.maxX + AppSettings.currentNote.getLeftMargin() * AppSettings.density) * textScale + edgeInset * 2;
				if (bitmapWidth < d) bitmapWidth = (int) d;  //avoid overlap!
				if (contentWidth < d) contentWidth = (int) d;

				d = AppSettings.currentNote.layer.maxY * textScale;
				if (!(d > textHeight)) d = textHeight;
				bitmapHeight = (int) (d + padding);
			}
		}

		String action = inputService.getIntent().getAction();
		// saveUri is read only for ACTION_IMAGE_CAPTURE with extras, and it is still null when
		// EXTRA_OUTPUT is absent.
		Uri saveUri = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE) && inputService.getIntent().getExtras() != null
				? (Uri) inputService.getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT)
				: null;

		// isSelected is true for exportOnly and for capture requests without an output URI, the
		// case that returns the bitmap inline; full resolution, and with it extraBitmap, applies
		// only to exportOnly.
		renderPreview(inputService, AppSettings.currentNote,
				inputService.exportOnly || action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE) && saveUri == null, format, textScale, inputService.exportOnly);
		if (bitmap == null) {
			Toast.makeText(inputService, R.string.prompt_out_of_memory, Toast.LENGTH_LONG).show();
			inputService.showKeyboard();
			return;
		}
		try{
			StoragePaths.getTempDir().mkdirs();
			ViewUtils.prepareDir(StoragePaths.getTempDir());

			// exportOnly stops after rendering, and the finally block frees the bitmap.
			if (inputService.exportOnly){
				inputService.showKeyboard();
				return;
			}

			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
				if(saveUri != null){
					OutputStream os = null;
					try {
						os = inputService.getContentResolver().openOutputStream(saveUri);
						// Quality 100 affects JPEG only; PNG compression ignores it.
						bitmap.compress(format != 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100 /*quality*/, os);
						os.close();
						os = null;
						inputService.setResult(Activity.RESULT_OK);
						inputService.showKeyboard();
						return;
					}catch(Exception e) {
						//no return, use intent to go on
					}finally{
						if(os != null)
						try {
							os.close();
						}catch(Exception e){

						}
					}
				}
				// Reached when there is no output URI or when writing to it threw; the bitmap
				// itself travels in the result intent as the data extra.
				inputService.setResult(Activity.RESULT_OK, new Intent("inline-data").putExtra("data", bitmap));
				bitmap = null; //handed over with the result, so it is not recycled below
				inputService.showKeyboard();
				return;
			}

			// Uses the same fixed temp name as the keyboard path, so each send overwrites it.
			File file = new File(StoragePaths.getTempDir() + "/invoke" + (format != 0 ? ".jpg" : ".png"));
			boolean b = BitmapSaver.save(bitmap, file, format != 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
			if (!b) { //out of memory or save failed
				Toast.makeText(inputService, R.string.prompt_out_of_memory, Toast.LENGTH_LONG).show();
				inputService.showKeyboard();
				return;
			}
			//return uri
			scanner = new MediaScannerConnection(inputService, new SingleScanListener(this, file, inputService));
			scanner.connect();

		}finally{
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if(this.extraBitmap != null){
				this.extraBitmap.recycle();
				this.extraBitmap = null;
			}
		}
	}

}
