/*
 * Renders note pages to PNG or JPEG images sized from their text layout and drawing bounds.
 * exportFiles derives a view size from the screen and runs ExportProgressCallback, which calls
 * exportPages to render one preview page into a temp folder. restart then stores that size and
 * either exports the pages to the public Pictures folder or opens a folder picker. exportToFile
 * derives the same size and hands the pages to SaveTask, which calls renderPage for each page.
 * renderPage adds each saved image to outputPaths, outputUris and nameBuilder and sets
 * outWidth/outHeight, shared state that the callbacks read afterwards.
 */
package com.selrara.fiinote.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.EditableFactory;
import com.selrara.fiinote.android.MyStaticLayout;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.render.NoteExporter;
import com.selrara.fiinote.editor.render.WatermarkBitmap;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 导出页面到图片
 * 
 */
public final class ImageExporter implements ExportJob {

	/**
	 * Entry point for the preview. Page sizes are derived from the screen, and only the first
	 * usable page is rendered, in the background; sharemode is kept as saveToGallery for
	 * restart.
	 */
	public final void exportFiles(final Activity act, BookHandle filelist,
			String[] pathArray, boolean joinImages, boolean rect, boolean jpg,
			boolean vertical, boolean sharemode) {
		// These fields must be set before exportPages runs, because it reads pathArray, pageList
		// and activity from the instance rather than from its arguments.
		this.saveToGallery = sharemode;
		this.activity = act;
		this.pageList = filelist;
		this.pathArray = pathArray;
		DisplayMetrics d = act.getResources().getDisplayMetrics();
		// Screen width minus twice the gap between 14dp and margin; e.g. density 2 gives margin 10
		// and a 28px inset, so the gap is 18 and a 1080px screen gives 1080 - 36 = 1044.
		viewWidth = (int) (d.widthPixels - ((int) (AppSettings.density * 14) - margin) * 2);
		// Keeps the screen's aspect ratio, with the product in long so it cannot overflow int:
		// 1044 * 1920 / 1080 = 1856.
		viewHeight = (int) (((long) viewWidth * d.heightPixels) / d.widthPixels);
		new ProgressDialog<Object>(act, R.string.prompt_processing, -1,
				new ExportProgressCallback(this, rect, joinImages, jpg,
						vertical, act, sharemode)).show();
	}

	/**
	 * Five density-independent pixels, read from AppSettings.density when the exporter is
	 * constructed.
	 */
	private final float margin = 5 * AppSettings.density;
	private Activity activity;
	private String[] pathArray;
	private int viewWidth;
	private int viewHeight;
	// 导出图片的尺寸
	int outWidth, outHeight;

	private BookHandle pageList;
	/**
	 * Filled only by renderPage, one entry per saved image; SaveTask and the result viewer read
	 * them after the background step.
	 */
	ArrayList<String> outputPaths = new ArrayList<String>();
	ArrayList<Parcelable> outputUris = new ArrayList<Parcelable>();

	StringBuilder nameBuilder = new StringBuilder();

	private boolean saveToGallery;

	@Override
	public final ExportResult exportPages(boolean rect, boolean joinImages,
			boolean jpg, final int usageHint, final int orientation,
			final String folder, boolean sharemode, boolean keepTransparent,
			boolean constrainedSize, int constrainedWidth, int constrainedHeight) {
		// The result lists are reused across runs, so they are reset before rendering.
		outputPaths.clear();
		outputUris.clear();
		nameBuilder.setLength(0);
		outWidth = constrainedWidth;
		outHeight = constrainedHeight;
		// The preview always goes to the same file in this folder, which is emptied first so no
		// earlier preview survives.
		File clipDir = new File(StoragePaths.getTempDir(), "import/");
		ViewUtils.deleteRecursive(clipDir);
		clipDir.mkdirs();
		ViewUtils.prepareDir(StoragePaths.getTempDir());

		for (String path : pathArray) {
			final NoteEntry de = pageList == null ? NoteStorage.findPage(path,
					null, false) : pageList.find(path);
			if (de == null)
				continue;
			NoteItem _item = NoteItem.load(de, -1, false, false);
			if (_item == null || _item.encrypted)
				continue;
			// Trimmed text that ends up empty is dropped, so renderPage sizes the page from the
			// drawing alone.
			if (_item.text != null) {
				SpanUtils.trimText((SpannableStringBuilder) _item.text);
				if (_item.text.length() == 0) {
					_item.text = null;
				}
			}
			// The preview is watermarked only when it is a PNG.
			renderPage(activity, _item, new File(clipDir, jpg ? "preview.jpg"
					: "preview.png"), joinImages, rect, jpg, orientation == 0,
					constrainedWidth, constrainedHeight, !jpg);

			// Only the first page that loads and is not encrypted is rendered, however many paths
			// were given.
			break;
		}
		ExportResult ret = null;
		if (outputPaths.size() != 0) {
			// With several paths the single preview does not stand for every page, so its height
			// is reported as 0.
			if (pathArray.length > 1) {
				// 图片尺寸不确定
				outHeight = 0;
			}
			ret = new ExportResult(outputPaths.get(0), outWidth, outHeight);
		}
		// Null when no image was saved, e.g. all pages missing or encrypted, or the first usable
		// page had nothing to draw.
		return ret;
	}

	@Override
	public final void restart() {
		// outHeight may be 0 here after a multi-page preview; renderPage then falls back to sizing
		// from content.
		AppSettings.setPreviewSize(outWidth, outHeight);
		if (saveToGallery) {
			Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES).mkdirs();
			// Exports every path with a timestamp name; the share settings fill joinImages and
			// rect, jpg and sorted are true, and paperResolution 0 turns on full resolution.
			exportToFile(
					activity,
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES).getAbsolutePath(),
					"" + System.currentTimeMillis(), pageList, pathArray,
					AppSettings.load(null).sharePaperBackground,
					AppSettings.load(null).sharePaperLine, true,
					AppSettings.load(null).paperResolution == 0 ? true : false,
					true, outWidth, outHeight, true);
		} else
			AttachmentPicker.pickFiles(activity, 26,
					null, false, NoteStorage.dataPaths(), AppSettings
							.load(activity).exportDir);
	}

	// 绘制单页并保存为图片, fullResolution 为 false 时尺寸按屏幕密度缩小
	final boolean renderPage(Context ctx, NoteItem item, File output,
			boolean joinImages, boolean rect, boolean jpg, boolean fullResolution,
			int cw, int ch, boolean watermark) {
		StaticLayout tableLayout = null;
		WatermarkBitmap bmp = null;
		try {
			// zoom scales the text size, the vertical padding and the drawing bounds; e.g. zoom 1
			// at density 2 gives paddingV 58.4.
			float zoom = item.getScale(0);
			float paddingV = 29.2f * zoom * AppSettings.density;
			int height2 = 0;
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.linkColor = AppSettings.load(null).linkColor;
			textPaint.setColor(item.isDark() ? AppSettings
					.load(null).darkTextColor : Color.BLACK);
			textPaint.setTextSize(22 * zoom * AppSettings.density);
			textPaint.setTypeface(item.getTypeface());
			// Without a constrained size, the text is laid out at the view width minus margins and
			// the left indent, only to measure height2.
			if ((cw == 0 || ch == 0) && item.text != null) {
				item.text.setLineHeight(EditableFactory.lineHeight);
				tableLayout = MyStaticLayout.newStaticLayout(item.text,
						textPaint,
						(int) (viewWidth - margin * 2 - item.getLeftMargin() * zoom
								* AppSettings.density),
						Layout.Alignment.ALIGN_NORMAL,
						AppSettings.brushScales[item.getStyleIndex()], 0, true,
						item.breakWords);
				height2 = tableLayout.getHeight();
			}
			int width, height;
			// Unless jpgMode is 2 or a full target size is given, the image is sized from its
			// content; otherwise the canvas is at least the target or view size.
			if (AppSettings.load(null).jpgMode != 2 && (cw == 0 || ch == 0)) {
				// A page without drawing is sized from its text alone; the layout is rebuilt
				// without the left indent, and a page with no text saves nothing and still returns
				// true.
				if (item.bounds.isEmpty()) {
					if (item.text != null && item.text.length() != 0) {
						width = viewWidth;
						tableLayout = MyStaticLayout.newStaticLayout(item.text,
								textPaint, (int) (width - margin * 2),
								Layout.Alignment.ALIGN_NORMAL,
								AppSettings.brushScales[item.getStyleIndex()], 0, true,
								item.breakWords);
						height2 = tableLayout.getHeight();
						// E.g. a 400px text at zoom 1 and density 2 gives a height of 400 + 58.4 =
						// 458.
						height = (int) (height2 + paddingV);
					} else
						return true;
				} else {
					if (item.text == null || item.text.length() == 0) {
						// For a drawing only, the bounds are scaled and padded by margin on each
						// side: a 300px-wide drawing gives 300 + 20 = 320.
						width = (int) ((item.bounds.right - item.bounds.left)
								* zoom + margin * 2);
						height = (int) ((item.bounds.bottom - item.bounds.top)
								* zoom + margin * 2);
					} else {
						width = viewWidth;
						// Text and drawing together: at least the view width, widened to reach the
						// drawing's right edge plus the indent.
						float width2 = (item.bounds.right + item.getLeftMargin()
								* AppSettings.density)
								* zoom + margin * 2;
						if (width < width2)
							width = (int) width2;
						float contentHeight = item.bounds.bottom * zoom;
						// The negated test also takes height2 when contentHeight is NaN.
						if (!(contentHeight > height2))
							contentHeight = height2;
						height = (int) (contentHeight + paddingV);
					}
				}
				// In jpgMode 1 a short page is made at least square but no taller than the view:
				// width 1044 and height 458 become 1044.
				if (AppSettings.load(null).jpgMode == 1
						&& height < viewHeight) {
					if (height < width)
						height = width;
					if (height > viewHeight)
						height = viewHeight;
				}
			} else {
				// With no constraint, the fixed canvas is the view size.
				if (cw == 0 || ch == 0) {
					cw = viewWidth;
					ch = viewHeight;
				}

				if (item.text != null) {
					item.text.setLineHeight(EditableFactory.lineHeight);
					tableLayout = MyStaticLayout.newStaticLayout(item.text,
							textPaint,
							(int) (cw - margin * 2 - item.getLeftMargin() * zoom
									* AppSettings.density),
							Layout.Alignment.ALIGN_NORMAL,
							AppSettings.brushScales[item.getStyleIndex()], 0, true,
							item.breakWords);
					height2 = tableLayout.getHeight();
				}
				float height3 = item.bounds.bottom * zoom;
				// The height is the taller of text and drawing plus padding, never less than ch;
				// the width is at least cw.
				height = Math.max((int) ((!(height3 > height2) ? height2
						: height3) + paddingV), ch);
				float width3 = (item.bounds.right + item.getLeftMargin()
						* AppSettings.density)
						* zoom + margin * 2;
				width = cw < width3 ? (int) width3 : cw;
			}
			// Integer division by density: 1044 at density 2 becomes 522.
			if (!fullResolution) {
				// 像素
				width /= AppSettings.density;
				height /= AppSettings.density;
			}
			if (width > 0 && height > 0) {
				// bmp.scale is the factor between the requested size and the bitmap actually
				// allocated.
				bmp = WatermarkBitmap.createScaled(width, height, 0,
						!AppSettings.isDeviceValid(ctx));
				// The drawing scale undoes the bitmap's scale and, for reduced output, the density
				// too, so content shrinks with the canvas.
				float actualscale = 1.0f / bmp.scale;
				if (!fullResolution)
					actualscale /= AppSettings.density;

				// 导出图片
				String path = NoteExporter.saveNoteImage(ctx, item, output, bmp,
						margin, tableLayout, actualscale, paddingV / 2,
						joinImages, rect, jpg, 0, watermark);
				if (path != null) {
					// Multiplying back by scale reports the size the image was requested at.
					outWidth = bmp.getWidth() * bmp.scale;
					outHeight = bmp.getHeight() * bmp.scale;
					// Titles are joined with ";" for the save dialog.
					if (nameBuilder.length() != 0)
						nameBuilder.append(";");
					nameBuilder.append(item.getTitle());
					outputUris.add(ViewUtils.getUri(ctx, new File(path)));
					outputPaths.add(path);
				}
			}
			return true;

		} finally {
			// Runs on exceptions as well, so the bitmap is released once the file has been written
			// or the save has failed.
			if (bmp != null)
				bmp.getBitmap().recycle();
		}
	}

	public final void exportToFile(Activity act, String targetFolder, String name,
			BookHandle filelist, String[] pathArray, boolean joinImages,
			boolean rect, boolean jpg, boolean selRect, boolean sorted,
			int candidate_width, int candidate_height,
			boolean showSavedTip) {
		// restart reads this flag to choose between the gallery and the folder picker.
		this.saveToGallery = showSavedTip;
		File out;
		if (targetFolder == null) {
			// With no target folder, output goes to a fixed temp file named clip.jpg whatever the
			// format; SaveTask turns it into a folder when there are several pages.
			out = new File(StoragePaths.getTempDir() + "/clip/clip.jpg");
			out.getParentFile().mkdirs();
			ViewUtils.prepareDir(StoragePaths.getTempDir());
		} else {
			out = ViewUtils.createUniqueFile(targetFolder, ViewUtils.toFileName(name),
					jpg ? ".jpg" : ".png");
		}

		DisplayMetrics d = act.getResources().getDisplayMetrics();
		// Same view size derivation as exportFiles.
		viewWidth = (int) (d.widthPixels - ((int) (AppSettings.density * 14) - margin) * 2);
		viewHeight = (int) (((long) viewWidth * d.heightPixels) / d.widthPixels);
		// The progress maximum is the page count only when there are several pages; a single page
		// passes -1.
		final ProgressDialog<Object> pd = new ProgressDialog<Object>(act,
				R.string.prompt_processing, pathArray.length > 1 ? pathArray.length
						: -1, null);
		// The task is attached after the dialog exists, because SaveTask needs the dialog to
		// advance its progress.
		pd.setTask(new SaveTask(this, pathArray, out, filelist, pd, sorted,
				jpg, act, joinImages, rect, selRect, candidate_width,
				candidate_height, targetFolder, showSavedTip));
		pd.show();

	}

}
