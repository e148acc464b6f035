/*
 * Renders a note item, its styled text plus its layer of drawn items, into several outputs: pages
 * of an Android PdfDocument, image pages added to a c_2 document, JPEG and PNG files, thumbnail
 * bitmaps, and the live viewport canvas. writePdfPages, saveNotePages and exportToDocument share
 * one pagination scheme. Each picks a zoom that fits the content width to the page and lays the
 * text out once. It then steps down the note in page-high slices whose lower edge is snapped to a
 * ruled-line boundary, drawing background, paper lines via drawPaperLines, layer and text for each
 * slice. writePdfPages holds AppSettings.exporting true and drawNote holds
 * AppSettings.lastSelectedIndex at the note scale only while they draw, resetting both in finally
 * blocks, and the static bitmapScale written by createBitmapSafely is read right afterwards by
 * saveThumbnail, so those two calls must stay paired.
 */
package com.selrara.fiinote.editor.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.b.c.g.c_2;
import com.b.c.g.e.d.a;
import com.b.c.g.e_2;
import com.b.c.g.f_2;
import com.selrara.fiinote.android.EditableFactory;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.android.MyStaticLayout;
import com.selrara.fiinote.commonviews.BackgroundRenderer;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.data.NoteFiles;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.core.write.WriteState;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.capture.BitmapPool;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public final class NoteExporter {
    /**
     * Scale factor that createBitmapSafely actually used for its last allocation (1, 0.5, 0.25 and
     * so on); saveThumbnail reads it to shrink its drawing to the bitmap it got.
     */
    private static float bitmapScale;

    // writes one or more PDF pages for the item starting at the given page
    // index. returns next page index
    public static int writePdfPages(PdfDocument pdf, int startPage, int paperWidth, int paperHeight,
                                     Context context, NoteItem item, float marginX, float marginY,
                                     float minWidth, boolean includeBackground, boolean includeGrid, boolean trimWidth) {
        // Converts drawing pixels to PDF page units: a length equal to AppSettings.paperSizes[2]
        // becomes 72 × 8.5 = 612 units, and the page canvas is scaled by this same factor so all
        // later drawing stays in pixels.
        float pdfUnit = 72f / AppSettings.paperSizes[2] * 8.5f;
        float itemScale = item.getScale(0);
        float autoFitZoom;
        float contentWidth;
        // A page template fixes both the layout width and the zoom, and such items give at most
        // one page because the loop breaks after its first pass.
        if (item.layer.pageStyle != null) {
            autoFitZoom = paperWidth / item.layer.pageStyle.width;
            contentWidth = item.layer.pageStyle.width;
        } else {
            // Without trimming, a non-positive minWidth makes the paper size both the layout width
            // and the width the zoom fits. Otherwise, with paper size 1000 and minWidth 700 (or
            // the item's dp width times density, when non-zero), the swap below leaves
            // contentWidth 700 and minWidth 1000.
            if (!trimWidth) {
                contentWidth = AppSettings.paperSizes[AppSettings.load(context).paperIndex];
                if (minWidth <= 0) {
                    minWidth = contentWidth;
                } else {
                    int contentWidthDp = item.getWidthDp();
                    if (contentWidthDp != 0)
                        minWidth = contentWidthDp * AppSettings.density;
                    // text is laid out at the requested width, the page is fitted to the paper size
                    float paperSize = contentWidth;
                    contentWidth = minWidth;
                    minWidth = paperSize;
                }
            } else {
                // Example: minWidth 800 (or the item's dp width times density, when non-zero) and
                // a layer edge of 950 after adding the left margin and applying item scale:
                // contentWidth stays 800 for the text while 950 becomes the width the zoom fits.
                int contentWidthDp = item.getWidthDp();
                if (contentWidthDp != 0)
                    minWidth = contentWidthDp * AppSettings.density;
                // the page is widened to the layer's right edge when it goes past the text width
                float layerWidth = (item.layer.maxX + item.getLeftMargin() * AppSettings.density) * itemScale;
                contentWidth = minWidth;
                if (layerWidth >= minWidth)
                    minWidth = layerWidth;
            }
            // Zoom that maps the fit width onto the paper between both margins; paperWidth 1000,
            // marginX 50 and minWidth 900 give (1000 − 100) / 900 = 1.0.
            autoFitZoom = ((float) paperWidth - 2 * marginX) / minWidth;
        }
        int textHeight = 0;
        StaticLayout layout = null;
        // Text colour follows the item's dark flag; the base size 22 is multiplied by item scale
        // and density, the same base drawNote uses.
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.linkColor = AppSettings.load(null).linkColor;
        textPaint.setColor(item.isDark() ? AppSettings.load(null).whiteColor : Color.BLACK);
        textPaint.setTextSize(22.0f * itemScale * AppSettings.density);
        textPaint.setTypeface(item.getTypeface());
        if (item.text != null) {
            item.text.setLineHeight(EditableFactory.lineHeight);
            // The whole text is laid out once to learn its height, at a width that leaves room for
            // the item's left margin. Page slicing below relies on textHeight, and this layout is
            // drawn as a whole only when no slice rectangle is built.
            layout = MyStaticLayout.newStaticLayout(item.text, textPaint,
                    (int) (contentWidth - item.getLeftMargin() * itemScale * AppSettings.density),
                    Layout.Alignment.ALIGN_NORMAL,
                    AppSettings.brushScales[item.getStyleIndex()], 0, true, item.breakWords);
            textHeight = layout.getHeight();
        }
        // Room of one ruled line at page zoom, split so half of it sits above the content;
        // template pages get none.
        float gridOffset = item.layer.pageStyle != null ? 0 : 29.2f * itemScale * AppSettings.density * autoFitZoom;
        // Usable content height per page, truncated to whole pixels: paper height minus the grid
        // offset and both margins.
        float countHeight = (int) (paperHeight - gridOffset - 2 * marginY);
        // Ruled-line height at item scale, rounded to whole pixels; pixelLineHeightEx stretches it
        // by the style's brush scale. With density 2 and itemScale 1 this is (int)(58.4 + 0.5) =
        // 58.
        int pixelLineHeight = (int) (29.2f * AppSettings.density * itemScale + 0.5f);
        int pixelLineHeightEx = (int) (pixelLineHeight * AppSettings.brushScales[item.getStyleIndex()] + 0.5f);
        float iheight = item.layer.maxY * itemScale;
        // The note's total height is the taller of text and layer; pages are emitted until the
        // slice start y2 reaches this height at page zoom.
        float hMax = (int) (iheight > textHeight ? iheight : textHeight);
        // Stays true for the whole export and is cleared in finally, so it is reset even when
        // drawing throws.
        AppSettings.exporting = true;
        try {

            BackgroundRenderer tmpPage = null;
            // A renderer is needed when the background is requested, or when grid lines are
            // requested on a page without a template and without item flag 1. Because && binds
            // tighter than ||, includeBackground alone is enough.
            if (includeBackground || includeGrid && item.layer.pageStyle == null && !item.hasFlag(1))
                tmpPage = new BackgroundRenderer();
            if (tmpPage != null) {
                // Items with sourceType 0 take their background source from the item's config,
                // others from their own source fields; the renderer is sized to the shorter paper
                // side.
                if (item.sourceType == 0) {
                    NoteConfig config = item.getConfig();
                    tmpPage.init(context, config.kind, config.name, config.id, Math.min(paperWidth, paperHeight), item.isDark());
                } else {
                    tmpPage.init(context, item.sourceType, item.sourceName, item.sourceId, Math.min(paperWidth, paperHeight), item.isDark());
                }
            }
            int bg = item.getBackgroundColor();
            Path path = new Path();
            Rect rect = new Rect();
            int page = startPage;
            int y2 = 0;
            // y2 is the top of the current slice in zoomed pixels of the whole note; each pass
            // emits one PDF page and moves y2 to that page's snapped bottom bb.
            while (y2 < hMax * autoFitZoom) {
                // start one page in the target pdf doc
                android.graphics.pdf.PdfDocument.Page pp = pdf.startPage(
                        new PdfDocument.PageInfo.Builder((int) (paperWidth * pdfUnit), (int) (paperHeight * pdfUnit), page).create());
                Canvas canvas = pp.getCanvas();
                // From here every coordinate is in paper pixels.
                canvas.scale(pdfUnit, pdfUnit);

                // Without a renderer the page is filled with the item's background colour; with
                // one, grid lines are clipped to the box inside the margins.
                if (tmpPage == null)
                    canvas.drawColor(bg);
                else {
                    // only draw background if checked
                    if (includeBackground)
                        tmpPage.draw(canvas, paperWidth, paperHeight);
                    else
                        canvas.drawColor(bg);

                    if (includeGrid) {
                        canvas.save();
                        canvas.clipRect(marginX, marginY, (float) paperWidth - marginX, (float) paperHeight - marginY);
                        // drawPaperLines gets the slice top y2 as offsetY, so ruled lines continue
                        // across pages at the same positions they have in the whole note.
                        drawPaperLines(item, canvas, marginX, marginY + gridOffset / 2, paperWidth - marginX, paperHeight - marginY + gridOffset / 2, itemScale * autoFitZoom, true, 0,
                                y2);
                        canvas.restore();
                    }
                }
                // Moves the origin to the text column: the left margin at page zoom plus marginX
                // across, and half the grid offset below marginY.
                if (item.layer.pageStyle == null) {
                    canvas.translate(item.getLeftMargin() * itemScale * AppSettings.density * autoFitZoom + marginX,
                            gridOffset / 2 + marginY);
                }
                // First guess at this page's lower edge in zoomed note coordinates.
                int bb = (int) (y2 + countHeight);
                if (item.layer.pageStyle == null) {
                    // Snaps bb down onto a ruled-line boundary so no text line is cut between
                    // pages. Example with zoom 1, pixelLineHeight 58, pixelLineHeightEx 58, y2 0
                    // and countHeight 1000: lc = (1000 − 58) / 58 = 16, so bb = 16 × 58 + 58 =
                    // 986, and the next page starts at 986.
                    int lc = (int) ((bb / autoFitZoom - pixelLineHeight) / pixelLineHeightEx);
                    bb = (int) ((int) (lc * pixelLineHeightEx + pixelLineHeight + 0.5f) * autoFitZoom + 0.5f);
                }
                Rect textBb = null;
                // textBb marks, in unzoomed layout coordinates, the band of text that falls on
                // this page. Once y2 passes the text height the layout is set to null and never
                // rebuilt, so later pages draw only the layer.
                if (item.layer.pageStyle == null && layout != null) {
                    if (y2 < textHeight * autoFitZoom)
                        textBb = new Rect(0, (int) (y2 / autoFitZoom + gridOffset / 2 / autoFitZoom),
                                (int) contentWidth, (int) (bb / autoFitZoom - gridOffset / 2 / autoFitZoom));
                    else
                        // dont need to draw
                        layout = null;
                }
                // The layer is drawn only while the slice still overlaps it. The canvas shifts up
                // by y2 before zooming, and the clip keeps drawing inside this page's band from y2
                // to bb, reaching left over the margin so items there stay visible.
                if (y2 < iheight * autoFitZoom) {
                    canvas.save();
                    canvas.translate(0, -y2);
                    canvas.scale(autoFitZoom, autoFitZoom);
                    if (item.layer.pageStyle == null)
                        canvas.clipRect(-item.getLeftMargin() * itemScale * AppSettings.density, y2 / autoFitZoom, ((float) paperWidth - 2 * marginX) / autoFitZoom,
                                bb / autoFitZoom);
                    else
                        canvas.clipRect((float) 0, y2 / autoFitZoom, (float) paperWidth / autoFitZoom, bb / autoFitZoom);

                    // The two booleans tell ItemLayer.draw whether the item has a page template
                    // and whether a background was requested.
                    ItemLayer.draw(context, Constants.ItemRendererRegistry, canvas, path, itemScale, item, rect,
                            item.layer.pageStyle != null, includeBackground);
                    canvas.restore();
                }
                if (layout != null) {
                    canvas.save();
                    canvas.scale(autoFitZoom, autoFitZoom);
                    // only the lines that fall on this page are laid out and drawn
                    if (textBb != null) {
                        // Clamps the band to the layout's full height, then finds the first and
                        // last lines it touches and their character range.
                        int startY = 0;
                        int curY = layout.getLineTop(layout.getLineCount());
                        if (textBb.top > 0)
                            startY = textBb.top;
                        if (textBb.bottom < curY)
                            curY = textBb.bottom;
                        int lineTop = layout.getLineForVertical(startY);
                        int lineBottom = layout.getLineForVertical(curY);
                        int start = layout.getLineStart(lineTop);
                        // getLineStart(lineBottom + 1) is the end of the last touched line; for
                        // the final line of the layout it is the text length.
                        int end = layout.getLineStart(lineBottom + 1);
                        FiiSpannableStringBuilder fullText = item.text;
                        item.isDark();
                        // The copied range keeps its spans and is laid out at the full layout's
                        // width. It is drawn from the page top without the y2 shift the layer
                        // gets, since its first line is the first one on this page.
                        FiiSpannableStringBuilder subText = SpanUtils.copyRange(fullText, start, end,
                                item.folder, item.id, itemScale);
                        subText.setLineHeight(EditableFactory.lineHeight);
                        StaticLayout subLayout = MyStaticLayout.newStaticLayout(subText, textPaint,
                                (int) (contentWidth - item.getLeftMargin() * itemScale * AppSettings.density),
                                Layout.Alignment.ALIGN_NORMAL,
                                AppSettings.brushScales[item.getStyleIndex()], 0, true, item.breakWords);
                        subLayout.draw(canvas);
                    } else
                        layout.draw(canvas);
                    canvas.restore();
                }
                // The page is finished before the next startPage call, as a PdfDocument allows
                // only one open page at a time.
                pdf.finishPage(pp);
                page++;
                if (item.layer.pageStyle != null)
                    break;
                // The next slice begins where this page's snapped band ended.
                y2 = bb;
            }
            if (tmpPage != null)
                tmpPage.release();
            // Returns one past the last page number written, so a following item can continue the
            // numbering.
            return page;
        } finally {
            AppSettings.exporting = false;
        }
    }

    // allocates a bitmap with retry, halving scale (as a fraction) on oom
    // updates bitmapScale to the actual scale factor used
    private static Bitmap createBitmapSafely(int w, int h, int padding) {
        // Zero or negative sizes give null without any allocation.
        if (w <= 0 || h <= 0)
            return null;
        // Reset on each call, so the value saveThumbnail reads afterwards belongs to this
        // allocation.
        bitmapScale = 1.0f;
        // Each failure of any kind, including OutOfMemoryError, halves bitmapScale; the 20 tries
        // run from 1 down to 1/2^19, and the padding on each side is not scaled. Example: 4000 ×
        // 3000 failing once is retried at 2000 × 1500 plus twice the padding.
        for (int i = 0; i < 20; i++) {
            try {
                return Bitmap.createBitmap((int) (w * bitmapScale) + padding * 2, (int) (h * bitmapScale) + padding * 2, Bitmap.Config.ARGB_8888);
            } catch (Throwable t) {
                bitmapScale /= 2f;
            }
        }
        // All 20 attempts failed; bitmapScale then holds 1/2^20.
        return null;
    }

    // creates a matching bitmap for the given background renderer, releasing
    // the renderer on failure
    private static Bitmap createMatchingBitmap(Context context, BackgroundRenderer bg, NoteItem item, Bitmap bitmap) {
        // The renderer is sized to the bitmap's shorter side and takes its source from the item's
        // config when sourceType is 0, else from the item's own source fields.
        if (item.sourceType == 0) {
            NoteConfig config = item.getConfig();
            bg.init(context, config.kind, config.name, config.id, Math.min(bitmap.getWidth(), bitmap.getHeight()), item.isDark());
        } else {
            bg.init(context, item.sourceType, item.sourceName, item.sourceId, Math.min(bitmap.getWidth(), bitmap.getHeight()), item.isDark());
        }
        try {
            // The new bitmap has the given bitmap's size; on any allocation failure the renderer
            // is released here, and callers fall back to drawing without it.
            return Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            bg.release();
            return null;
        }
    }

    // draws a note thumbnail for the given item into the provided bitmap
    public static Bitmap drawThumbnail(Context context, NoteItem item, Bitmap bitmap,
                                        int backgroundColor, boolean drawText, boolean drawGrid, int screenWidth) {
        // Hidden items show only the background colour; a null bitmap comes back as null.
        if (item.hidden) {
            if (bitmap != null)
                bitmap.eraseColor(backgroundColor);
            return bitmap;
        }

        float padding = 5 * AppSettings.density;
        FiiSpannableStringBuilder text = item.text;
        // Text over 1000 characters is cut to its first 500, and only those are laid out below.
        if (text != null && text.length() > 1000) {
            text = (FiiSpannableStringBuilder) text.subSequence(0, 500);
        }
        ItemLayer layer = item.layer;
        float scale = item.getScale(0);
        int indent = item.getLeftMargin();

        // the first attached image, else the page template image, is used as the thumbnail
        ItemLayer thumbLayer = item.layer;
        String bookId = item.folder;
        String pageId = item.id;
        File thumbFile = null;
        search:
        for (com.selrara.fiinote.model.NoteItem ni = (com.selrara.fiinote.model.NoteItem) thumbLayer.head; ni != null; ni = (com.selrara.fiinote.model.NoteItem) ni.next) {
            if (ni.type == 9 && ((AttachmentItem) ni).key != null
                    && ((AttachmentItem) ni).width != 0 && ((AttachmentItem) ni).height != 0) {
                AttachmentItem ai = (AttachmentItem) ni;
                File file = NoteFiles.findFile(bookId, pageId, AttachmentItem.toFileName(ai.key));
                if (file != null) {
                    thumbFile = file;
                    break;
                }
            } else if (ni instanceof ElementChange) {
                for (com.selrara.fiinote.model.NoteItem ni2 : ((ElementChange) ni).children) {
                    if (ni2.type == 9 && ((AttachmentItem) ni2).key != null
                            && ((AttachmentItem) ni2).width != 0 && ((AttachmentItem) ni2).height != 0) {
                        AttachmentItem ai2 = (AttachmentItem) ni2;
                        File file = NoteFiles.findFile(bookId, pageId, AttachmentItem.toFileName(ai2.key));
                        if (file != null) {
                            thumbFile = file;
                            break search;
                        }
                    }
                }
            }
        }
        // The template image path is the item's directory plus the template's image name; it is
        // used only if that file exists.
        if (thumbFile == null && thumbLayer.pageStyle != null) {
            File thumbFile2 = new File(NoteItem.dirPath(bookId, pageId) + thumbLayer.pageStyle.imageName);
            if (thumbFile2.exists()) thumbFile = thumbFile2;
        }
        if (thumbFile != null) {
            int maxW = Integer.MAX_VALUE;
            // The decoded height is limited to a third of the screen size, or 360 dp when the
            // screen size is 0; width is not limited.
            int maxH = (int) (AppSettings.screenSize == 0 ? 120 * AppSettings.density * 3 : AppSettings.screenSize / 3);
            ImageData decoded = BitmapSaver.getInstance().load(thumbFile.getAbsolutePath(), maxW, maxH, null, null);
            if (decoded != null) {
                try {
                    float scaleX;
                    int trW, trH;
                    // Targets a box 80 dp tall and at most 120 dp wide; images shorter than 80 dp
                    // are used unscaled and only cropped to 120 dp wide. Example at density 2 with
                    // a 600 × 400 image: scaleX = 160 / 400 = 0.4, trW = min(240, 240) = 240, trH
                    // = 160.
                    if (decoded.bitmap.getHeight() < (int) (80 * AppSettings.density)) {
                        scaleX = 1;
                        trW = Math.min((int) (120 * AppSettings.density), decoded.bitmap.getWidth());
                        trH = decoded.bitmap.getHeight();
                    } else {
                        scaleX = (float) (80 * AppSettings.density) / (float) decoded.bitmap.getHeight();
                        trW = Math.min((int) (120 * AppSettings.density), (int) (decoded.bitmap.getWidth() * scaleX));
                        trH = (int) (80 * AppSettings.density);
                    }
                    // The caller's bitmap is reused only at exactly the target size; otherwise it
                    // is recycled and replaced, and a failed allocation leaves null, which is what
                    // gets returned.
                    if (bitmap == null || bitmap.getWidth() != trW || bitmap.getHeight() != trH) {
                        if (bitmap != null) bitmap.recycle();
                        try {
                            bitmap = Bitmap.createBitmap(trW, trH, Bitmap.Config.ARGB_8888);
                        } catch (Throwable t) {
                            bitmap = null;
                        }
                    }
                    if (bitmap != null) {
                        bitmap.eraseColor(backgroundColor);
                        Canvas c = new Canvas(bitmap);
                        c.save();
                        c.scale(scaleX, scaleX);
                        // The same factor scales both axes, so the image keeps its aspect ratio in
                        // the box.
                        c.drawBitmap(decoded.bitmap, ThemeColors.overlayMatrix, ThemeColors.overlayPaint);
                        c.restore();
                    }
                } finally {
                    // The decoded bitmap belongs to this method and is recycled whether or not
                    // drawing succeeded.
                    decoded.bitmap.recycle();
                }
            }
            return bitmap;
        }

        // Thumbnails without an image are a fixed 120 × 80 dp; the same reuse-or-replace rule
        // applies, and an allocation failure returns null.
        if (bitmap == null || bitmap.getWidth() != (int) (120 * AppSettings.density) || bitmap.getHeight() != (int) (80 * AppSettings.density)) {
            if (bitmap != null) bitmap.recycle();
            try {
                bitmap = Bitmap.createBitmap((int) (120 * AppSettings.density), (int) (80 * AppSettings.density), Bitmap.Config.ARGB_8888);
            } catch (Throwable t) {
                bitmap = null;
                return bitmap;
            }
        }
        bitmap.eraseColor(backgroundColor);
        Canvas canvas = new Canvas(bitmap);
        // Drawing the grid reads the page scroll frame's background from a FiiNote, so context
        // must be a FiiNote when drawGrid is set, or the cast throws.
        if (drawGrid)
            ((FiiNote) context).pageScrollFrame.background.draw(canvas, ((FiiNote) context).pageScrollFrame.getWidth(), ((FiiNote) context).pageScrollFrame.getHeight());
        boolean breakWords = item.breakWords;
        Typeface font = item.getTypeface();
        // Text counts only when it is non-empty and SpanUtils.lastCharCode for its last character
        // is zero or more.
        boolean hasText = text != null && text.length() > 0 && SpanUtils.lastCharCode((SpannableStringBuilder) text, text.length() - 1) + 1 > 0;
        if (hasText) {
            // With both text and a layer, the layer is drawn first at the item scale, shifted by
            // the left margin and padding, and the text goes over it.
            if (!layer.isEmpty()) {
                canvas.save();
                canvas.translate(indent * AppSettings.density + padding, padding);
                ItemLayer.draw(context, Constants.ItemRendererRegistry, canvas, new Path(), scale, item,
                        new Rect(), false, true);
                canvas.restore();
                Layout layout = null;
                // The live editor's layout is reused when text is wanted and context is a
                // FiiNoteBase; otherwise a layout is built at the screen width less 28 dp.
                if (drawText && context instanceof FiiNoteBase) {
                    layout = ((FiiNoteBase) context).editor.getLayout();
                }
                if (layout == null) {
                    int lineWidth = (int) (screenWidth - 28 * AppSettings.density);
                    TextPaint paint = new TextPaint(1);
                    paint.setColor(ThemeColors.textColor);
                    paint.linkColor = AppSettings.load(null).linkColor;
                    paint.setTextSize(22.0f * scale * AppSettings.density);
                    paint.setTypeface(font);
                    // A line height is set only when the text has none, so an existing one is
                    // kept.
                    if (text.getLineHeight() == null) {
                        text.setLineHeight(EditableFactory.lineHeight);
                    }
                    layout = MyStaticLayout.newStaticLayout(text, paint, lineWidth,
                            Layout.Alignment.ALIGN_NORMAL,
                            AppSettings.brushScales[item.getStyleIndex()], 0, true, breakWords);
                }
                // Text is shifted by the padding and by the left margin at item scale.
                canvas.translate(padding, padding);
                canvas.translate(indent * AppSettings.density * scale, 0);
                layout.draw(canvas);
            } else {
                // Text without a layer is wrapped to the thumbnail's inner width, 120 dp less the
                // padding on both sides.
                TextPaint paint = new TextPaint();
                paint.linkColor = AppSettings.load(null).linkColor;
                paint.setColor(ThemeColors.textColor);
                paint.setTextSize(22.0f * scale * AppSettings.density);
                paint.setTypeface(font);
                if (text.getLineHeight() == null) {
                    text.setLineHeight(EditableFactory.lineHeight);
                }
                StaticLayout layout = MyStaticLayout.newStaticLayout(text, paint,
                        (int) (120 * AppSettings.density - 2 * padding),
                        Layout.Alignment.ALIGN_NORMAL,
                        AppSettings.brushScales[item.getStyleIndex()], 0, true, breakWords);
                canvas.translate(padding, padding);
                layout.draw(canvas);
            }
        } else {
            canvas.save();
            // no text: scale layer to fit thumbnail
            float innerFitScaleX = 1;
            float innerFitScaleY = 1;
            float offsetX = 0;
            float offsetY = 0;
            // Only a layer with positive width and height is fitted; otherwise it is drawn at
            // scale 1 from the padding corner.
            if (layer.maxX > layer.minX && layer.maxY > layer.minY) {
                float l1 = 120 * AppSettings.density - 2 * padding;
                float l2 = 80 * AppSettings.density - 2 * padding;
                float w = layer.maxX - layer.minX;
                float h = layer.maxY - layer.minY;
                // Takes the smaller of the two axis ratios, clamped to 0.1–1, so the layer shrinks
                // to fit but never grows; the offsets centre its bounding box. Example at density
                // 2 (padding 10): l1 = 220, l2 = 140, and a layer spanning 0–440 by 0–140 gives
                // min(0.5, 1) = 0.5, offsetX = (220 − 220) / 2 = 0 and offsetY = (140 − 70) / 2 =
                // 35.
                innerFitScaleX = Math.min(l1 / w, l2 / h);
                if (innerFitScaleX > 1)
                    innerFitScaleX = 1;
                else if (innerFitScaleX < 0.1f)
                    innerFitScaleX = 0.1f;
                innerFitScaleY = innerFitScaleX;
                offsetX = (l1 - (layer.maxX + layer.minX) * innerFitScaleX) / 2;
                offsetY = (l2 - (layer.maxY + layer.minY) * innerFitScaleY) / 2;
            }
            canvas.translate(offsetX + padding, offsetY + padding);
            canvas.scale(innerFitScaleX, innerFitScaleY);
            // Item scale 1 is passed because the fit scale is already on the canvas.
            ItemLayer.draw(context, Constants.ItemRendererRegistry, canvas, new Path(), 1, item,
                    new Rect(), false, true);
            canvas.restore();
        }
        return bitmap;
    }

    // renders an item's text and layer onto a bounded bitmap
    public static Bitmap renderTextBitmap(Context context, NoteItem item, FiiSpannableStringBuilder text,
                                           int maxWidth, int maxHeight, int padding, float baseScale, boolean forExport) {
        // Returns null for hidden items and for items with neither text nor layer content.
        if (item.hidden || ((text == null || text.length() == 0) && item.layer.isEmpty()))
            return null;
        // Chooses a scale so the padded bitmap holds about 960² / 2 = 460,800 pixels, capped at 1
        // / baseScale so scale0 never exceeds 1. Example: width plus padding and height plus
        // padding both 1920 give 960 × √(0.5 / 3,686,400) ≈ 0.354, a bitmap of roughly 680 × 680.
        float scale = (float) (960 * Math.sqrt(0.5f / ((maxWidth + padding) * (maxHeight + padding))));
        if (scale > 1f / baseScale)
            scale = 1f / baseScale;
        // The compound assignments truncate the scaled sizes back to int.
        maxWidth *= scale;
        maxHeight *= scale;
        padding *= scale;
        // Combined zoom put on the canvas for text and layer.
        float scale0 = baseScale * scale;
        Bitmap bitmap = null;
        try {
            // ARGB_4444 uses two bytes per pixel instead of four; an allocation failure returns
            // null.
            bitmap = Bitmap.createBitmap(maxWidth + padding, maxHeight + padding, Bitmap.Config.ARGB_4444);
        } catch (Throwable t) {
            bitmap = null;
        }
        if (bitmap == null)
            return bitmap;
        TextPaint textPaint = new TextPaint(1);
        // Export output uses the configured white text colour; anything else uses black.
        if (forExport) {
            textPaint.setColor(AppSettings.load(null).whiteColor);
        } else {
            textPaint.setColor(Color.BLACK);
        }
        // Item scale is capped at 1 here, and densityBase replaces density in the text size.
        float scaleEff = Math.min(1, item.getScale(0));
        textPaint.linkColor = AppSettings.load(null).linkColor;
        textPaint.setTypeface(item.getTypeface());
        textPaint.setTextSize(22.0f * scaleEff * AppSettings.densityBase);
        Canvas canvas = new Canvas(bitmap);
        if (text != null && text.length() > 0) {
            if (!item.layer.isEmpty()) {
                // Offsets by half the padding, plus the left margin in bitmap pixels, before
                // zooming.
                canvas.translate(padding / 2 + item.getLeftMargin() * scaleEff * AppSettings.densityBase * scale0, padding / 2);
                canvas.scale(scale0, scale0);
                text.setLineHeight(EditableFactory.lineHeight);
                canvas.save();
                // The layer gets an extra densityBase / density factor, so it matches the
                // densityBase text size set above.
                canvas.scale(AppSettings.densityBase / AppSettings.density, AppSettings.densityBase / AppSettings.density);
                ItemLayer.draw(context, Constants.ItemRendererRegistry, canvas, new Path(), scaleEff, item,
                        new Rect(), false, true);
                canvas.restore();
                // The layout width is the bitmap width in unzoomed units less the left margin.
                StaticLayout layout = MyStaticLayout.newStaticLayout(text, textPaint,
                        (int) (maxWidth / scale0 - item.getLeftMargin() * scaleEff * AppSettings.densityBase),
                        Layout.Alignment.ALIGN_NORMAL,
                        AppSettings.brushScales[item.getStyleIndex()], 0, false, item.breakWords);
                layout.draw(canvas);
            } else {
                canvas.translate(padding / 2, padding / 2);
                canvas.scale(scale0, scale0);
                text.setLineHeight(EditableFactory.lineHeight);
                StaticLayout layout = MyStaticLayout.newStaticLayout(text, textPaint,
                        (int) (maxWidth / scale0), Layout.Alignment.ALIGN_NORMAL,
                        AppSettings.brushScales[item.getStyleIndex()], 0, false, item.breakWords);
                layout.draw(canvas);
            }
        } else {
            float innerFitScaleX = 1;
            float innerFitScaleY = 1;
            float offsetX = 0;
            float offsetY = 0;
            // Layer-only content is fitted by its longer side, clamped to 0.5–1, then centred in
            // the bitmap. The ratio is divided by scale0 because the canvas is zoomed by
            // innerFitScaleX × scale0 below.
            if (item.layer.maxX > item.layer.minX && item.layer.maxY > item.layer.minY) {
                float l1 = maxWidth;
                float l2 = maxHeight;
                float w = item.layer.maxX - item.layer.minX;
                float h = item.layer.maxY - item.layer.minY;
                if (w > h)
                    innerFitScaleX = l1 / scale0 / (item.layer.maxX - item.layer.minX);
                else
                    innerFitScaleX = l2 / scale0 / (item.layer.maxY - item.layer.minY);
                if (innerFitScaleX > 1)
                    innerFitScaleX = 1;
                else if (innerFitScaleX < 0.5f)
                    innerFitScaleX = 0.5f;
                innerFitScaleY = innerFitScaleX;
                offsetX = (l1 - (item.layer.maxX + item.layer.minX) * innerFitScaleX * scale0) / 2;
                offsetY = (l2 - (item.layer.maxY + item.layer.minY) * innerFitScaleY * scale0) / 2;
            }
            canvas.translate(offsetX + padding / 2, offsetY + padding / 2);
            canvas.scale(innerFitScaleX * scale0, innerFitScaleY * scale0);
            ItemLayer.draw(context, Constants.ItemRendererRegistry, canvas, new Path(), 1, item,
                    new Rect(), false, true);
        }
        return bitmap;
    }

    // creates a bitmap of the same size for the background overlay. returns null
    // if it could not be allocated
    private static WatermarkBitmap createSizedBitmap(Context context, BackgroundRenderer bg, NoteItem item, WatermarkBitmap bitmap) {

        // Same renderer setup as createMatchingBitmap, but the new bitmap is a WatermarkBitmap
        // with the given one's size and footer setting, and the renderer is released if creation
        // throws.
        if (item.sourceType == 0) {
            NoteConfig config = item.getConfig();
            bg.init(context, config.kind, config.name, config.id, Math.min(bitmap.getWidth(), bitmap.getHeight()), item.isDark());
        } else {
            bg.init(context, item.sourceType, item.sourceName, item.sourceId, Math.min(bitmap.getWidth(), bitmap.getHeight()), item.isDark());
        }
        try {
            return WatermarkBitmap.create(bitmap.getWidth(),
                    bitmap.getHeight(), bitmap.hasFooter());
        } catch (Throwable t) {
            bg.release();
            return null;
        }
    }

    // saves an item's image next to the given output file.
    // returns the saved filename or null
    public static String saveNoteImage(Context context, NoteItem item, File outputFile, WatermarkBitmap bgBitmap, float padding, StaticLayout textLayout,
                                       float finalScale, float backgroundOffset, boolean includeBackground, boolean includeGrid, boolean isJpg, int pageWidth, boolean includePaper) {

        float scale = item.getScale(0);
        Path path = new Path();
        BackgroundRenderer tmpPage = null;
        // tmp2Bitmap is where the content is drawn. It is the caller's bgBitmap unless a JPEG
        // needs a background or grid; then content goes into a new bitmap and bgBitmap takes the
        // background, and if that bitmap cannot be made the method draws without a background.
        WatermarkBitmap tmp2Bitmap = bgBitmap;
        if (isJpg && (includeBackground || (includeGrid && item.layer.pageStyle == null && !item.hasFlag(1)))) {
            tmpPage = new BackgroundRenderer();
            tmp2Bitmap = createSizedBitmap(context, tmpPage, item, bgBitmap);
            if (tmp2Bitmap == null) {
                tmpPage = null;
                tmp2Bitmap = bgBitmap;
            }
        }
        // Left edge of the content: the scaled padding, or, for pages without a template and a
        // non-zero pageWidth, the value that centres the page. Example: bitmap width 1200,
        // pageWidth 500, finalScale 2 give (1200 − 1000) / 2 = 100.
        float leftBase = padding * finalScale;
        if (item.layer.pageStyle == null)
            if (pageWidth != 0)
                leftBase = (tmp2Bitmap.getWidth() - pageWidth * finalScale) / 2;
        float ia = 0;
        float ic = 0;
        // For layer-only items the content is later shifted so the layer's top-left corner sits at
        // the padding; ia and ic pass that shift to drawPaperLines so the lines stay aligned with
        // the layer.
        if (!item.layer.isEmpty() && (item.text == null || item.text.length() <= 0)) {
            ia = item.layer.minX * scale * finalScale;
            ic = item.layer.minY * scale * finalScale - padding * finalScale + backgroundOffset * finalScale;
        }
        if (tmpPage == null) {
            // PNGs with paper get a solid black or white fill under a checkerboard of 40 dp
            // squares: the first loops paint odd columns of even rows, the second even columns of
            // odd rows. With sz 80, squares start at x 80, 240, … in row 0 and at x 0, 160, … in
            // row 80.
            if (includePaper && !isJpg) {
                boolean isDark = item.isDark();
                int bgColor = isDark ? Color.BLACK : Color.WHITE;
                tmp2Bitmap.getBitmap().eraseColor(bgColor);
                Constants.ItemRendererRegistry.state.paint.setColor(bgColor);
                ThemeColors.checkerPaint.setColor(isDark ? 0xff282828 : 0xffd0d0d0);
                Canvas canvas = new Canvas(tmp2Bitmap.getBitmap());
                int sz = (int) (40 * AppSettings.density);
                int bgw = tmp2Bitmap.getWidth();
                int bgh = tmp2Bitmap.getHeight();
                for (int x = sz; x < bgw; x += sz * 2)
                    for (int y = 0; y < bgh; y += sz * 2)
                        canvas.drawRect(x, y, x + sz, y + sz, ThemeColors.checkerPaint);
                for (int x = 0; x < bgw; x += sz * 2)
                    for (int y = sz; y < bgh; y += sz * 2)
                        canvas.drawRect(x, y, x + sz, y + sz, ThemeColors.checkerPaint);
            } else {
                // Otherwise JPEGs get the item's background colour and PNGs stay transparent; the
                // renderer paint takes the same colour.
                int bgColor = isJpg ? item.getBackgroundColor() : Color.TRANSPARENT;
                tmp2Bitmap.getBitmap().eraseColor(bgColor);
                Constants.ItemRendererRegistry.state.paint.setColor(bgColor);
            }
        } else {
            // The background is drawn into bgBitmap and the renderer released right after; the
            // renderer paint is made transparent because content goes into the separate bitmap.
            Canvas canvas = new Canvas(bgBitmap.getBitmap());
            if (includeBackground)
                tmpPage.draw(canvas, tmp2Bitmap.getWidth(), tmp2Bitmap.getHeight());
            else
                bgBitmap.getBitmap().eraseColor(item.getBackgroundColor());
            tmpPage.release();
            Constants.ItemRendererRegistry.state.paint.setColor(Color.TRANSPARENT);
            if (includeGrid) {
                canvas.save();
                canvas.clipRect(leftBase, padding * finalScale, (float) bgBitmap.getWidth() - leftBase, bgBitmap.getHeight() - padding * finalScale);
                // Lines start at the backgroundOffset and span the bitmap height less both
                // paddings; hasText is true only when the item has both text and a layer.
                drawPaperLines(item, canvas, leftBase, backgroundOffset * finalScale, tmp2Bitmap.getWidth() - leftBase, tmp2Bitmap.getHeight() + backgroundOffset * finalScale - padding * finalScale * 2, scale * finalScale,
                        !(item.text == null || item.text.length() <= 0) && !item.layer.isEmpty(), ia, ic);
                canvas.restore();
            }

        }
        Canvas canvas = new Canvas(tmp2Bitmap.getBitmap());
        canvas.save();
        // Three placements: text with a layer starts at the left margin plus leftBase, no layer
        // starts at leftBase, and layer-only moves the layer's min corner to leftBase and the top
        // padding.
        if (!(item.text == null || item.text.length() <= 0) && !item.layer.isEmpty())
            canvas.translate(item.getLeftMargin() * scale * AppSettings.density * finalScale + leftBase, backgroundOffset * finalScale);
        else if (item.layer.isEmpty())
            canvas.translate(leftBase, backgroundOffset * finalScale);
        else
            canvas.translate(leftBase - item.layer.minX * scale * finalScale, padding * finalScale - item.layer.minY * scale * finalScale);
        canvas.scale(finalScale, finalScale);
        // The layer is skipped when its maxY is zero or less; the last argument is true for PNGs
        // or when the background is included.
        if (0 < item.layer.maxY)
            ItemLayer.draw(context, Constants.ItemRendererRegistry, canvas, path, scale, item, null, item.layer.pageStyle != null, includeBackground || !isJpg);
        if (textLayout != null)
            textLayout.draw(canvas);
        canvas.restore();
        // drawWatermark runs on the content bitmap before it is merged onto the background.
        tmp2Bitmap.drawWatermark(context);
        WatermarkBitmap outBitmap = tmp2Bitmap;
        // With a separate content bitmap, it is drawn over bgBitmap and recycled, so bgBitmap is
        // what gets saved.
        if (tmpPage != null) {
            canvas = new Canvas(bgBitmap.getBitmap());
            canvas.drawBitmap(tmp2Bitmap.getBitmap(), ThemeColors.overlayMatrix, ThemeColors.overlayPaint);
            tmp2Bitmap.getBitmap().recycle();
            outBitmap = bgBitmap;
        }
        if (outputFile != null) {
            // The output name loses its last four characters, an extension such as .png, and a
            // unique file with the chosen extension is created beside it.
            String name = outputFile.getName();
            name = name.substring(0, name.length() - 4);
            File file = ViewUtils.createUniqueFile(outputFile.getParentFile().getAbsolutePath(), name, isJpg ? ".jpg" : ".png");
            // A null format is passed for JPEG; on success the file is made readable by everyone
            // and its path returned. The caller's bgBitmap is not recycled here.
            if (BitmapSaver.save(outBitmap.getBitmap(), file, isJpg ? null : Bitmap.CompressFormat.PNG)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    file.setReadable(true, false);
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    // saves one or more jpg pages for an item to the given parent directory.
    // returns list of saved filenames
    public static LinkedList<String> saveNotePages(Context context, NoteItem item, File output, Bitmap bitmap,
                                               float padding, float backgroundOffset, float finalScale, boolean includeBackground, boolean includeGrid, boolean dontLoop, boolean jpgScale0) {
        // Same naming rule as saveNoteImage; each saved page gets its own unique file in the
        // parent directory.
        String name = output.getName();
        name = name.substring(0, name.length() - 4);
        File parentDir = output.getParentFile();
        LinkedList<String> output2 = new LinkedList<>();
        float width = (float) bitmap.getWidth();
        float height = (float) bitmap.getHeight();
        float scale = item.getScale(0);
        float autoFitZoom;
        float contentWidth;
        // Same width and zoom selection as writePdfPages, with the bitmap size for the paper size,
        // padding for marginX, finalScale in the role of minWidth and jpgScale0 in the role of
        // trimWidth.
        if (item.layer.pageStyle != null) {
            autoFitZoom = width / item.layer.pageStyle.width;
            contentWidth = item.layer.pageStyle.width;
        } else {
            if (!jpgScale0) {
                contentWidth = AppSettings.paperSizes[AppSettings.load(context).paperIndex];
                if (finalScale <= 0) {
                    finalScale = contentWidth;
                } else {
                    int contentWidthDp = item.getWidthDp();
                    if (contentWidthDp != 0)
                        finalScale = contentWidthDp * AppSettings.density;
                    // text is laid out at the requested width, the page is fitted to the paper size
                    float paperSize = contentWidth;
                    contentWidth = finalScale;
                    finalScale = paperSize;
                }
            } else {
                int contentWidthDp = item.getWidthDp();
                if (contentWidthDp != 0)
                    finalScale = contentWidthDp * AppSettings.density;
                // the page is widened to the layer's right edge when it goes past the text width
                float layerWidth = (item.layer.maxX + item.getLeftMargin() * AppSettings.density) * scale;
                contentWidth = finalScale;
                if (layerWidth >= finalScale)
                    finalScale = layerWidth;
            }
            autoFitZoom = (width - 2 * padding) / finalScale;
        }
        float gridOffset = item.layer.pageStyle != null ? 0 : 29.2f * scale * AppSettings.density * autoFitZoom;
        // Per-page content height uses backgroundOffset as the vertical margin.
        float countHeight = (int) (height - gridOffset - 2 * backgroundOffset);
        int pixelLineHeight = (int) (29.2f * AppSettings.density * scale + 0.5f);
        int pixelLineHeightEx = (int) (pixelLineHeight * AppSettings.brushScales[item.getStyleIndex()] + 0.5f);
        int textHeight = 0;
        StaticLayout layout = null;
        if (item.text != null) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.linkColor = AppSettings.load(null).linkColor;
            textPaint.setColor(item.isDark() ? AppSettings.load(null).whiteColor : Color.BLACK);
            textPaint.setTextSize(22.0f * scale * AppSettings.density);
            textPaint.setTypeface(item.getTypeface());
            item.text.setLineHeight(EditableFactory.lineHeight);
            layout = MyStaticLayout.newStaticLayout(item.text, textPaint,
                    (int) (contentWidth - item.getLeftMargin() * scale * AppSettings.density),
                    Layout.Alignment.ALIGN_NORMAL,
                    AppSettings.brushScales[item.getStyleIndex()], 0, true, item.breakWords);
            textHeight = layout.getHeight();
        }
        float iheight = item.layer.maxY * scale;
        float hMax = (int) (iheight > textHeight ? iheight : textHeight);
        int y2 = 0;
        BackgroundRenderer tmpPage = null;
        // As in exportToDocument, the background goes into bitmap and content into tmp2Bitmap, and
        // the two are merged for each page.
        Bitmap tmp2Bitmap = bitmap;
        if (includeBackground || (includeGrid && item.layer.pageStyle == null && !item.hasFlag(1))) {
            tmpPage = new BackgroundRenderer();
            tmp2Bitmap = createMatchingBitmap(context, tmpPage, item, bitmap);
            if (tmp2Bitmap == null) {
                tmpPage = null;
                tmp2Bitmap = bitmap;
            }
        }
        int bg = item.getBackgroundColor();
        // With no renderer the shared paint takes the background colour; with one it is
        // transparent so the background shows through the content.
        if (tmpPage == null)
            Constants.ItemRendererRegistry.state.paint.setColor(bg);
        else
            Constants.ItemRendererRegistry.state.paint.setColor(Color.TRANSPARENT);
        // The ClipCanvas is set up once: its shift to the text column lasts for all pages, and
        // each pass saves and restores its own state on top of it.
        ClipCanvas cc = new ClipCanvas(tmp2Bitmap);
        if (item.layer.pageStyle == null)
            cc.translate(item.getLeftMargin() * scale * AppSettings.density * autoFitZoom + padding, gridOffset / 2 + backgroundOffset);
        Path path = new Path();
        Rect rect = new Rect();
        // The loop follows writePdfPages, except that text is clipped to textBb on the full layout
        // instead of being copied and laid out again.
        while (y2 < hMax * autoFitZoom) {
            if (tmpPage == null)
                tmp2Bitmap.eraseColor(bg);
            else {
                Canvas canvas = new Canvas(bitmap);
                if (includeBackground)
                    tmpPage.draw(canvas, tmp2Bitmap.getWidth(), tmp2Bitmap.getHeight());
                else
                    bitmap.eraseColor(bg);
                if (includeGrid) {
                    canvas.save();
                    canvas.clipRect(padding, backgroundOffset, (float) bitmap.getWidth() - padding, (float) bitmap.getHeight() - backgroundOffset);
                    drawPaperLines(item, canvas, padding, backgroundOffset + gridOffset / 2, width - padding, height - backgroundOffset + gridOffset / 2, scale * autoFitZoom, true, 0,
                            y2);
                    canvas.restore();
                }
            }
            cc.save();
            cc.translate(0, -y2);
            int bb = (int) (y2 + countHeight);
            Rect textBb = null;
            if (item.layer.pageStyle == null) {
                int lc = (int) ((bb / autoFitZoom - pixelLineHeight) / pixelLineHeightEx);
                bb = (int) ((int) (lc * pixelLineHeightEx + pixelLineHeight + 0.5f) * autoFitZoom + 0.5f);
                if (layout != null) {
                    if (y2 < textHeight * autoFitZoom)
                        textBb = new Rect(0, (int) (y2 / autoFitZoom + gridOffset / 2 / autoFitZoom), (int) contentWidth,
                                (int) (bb / autoFitZoom - gridOffset / 2 / autoFitZoom));
                    else
                        // dont need to draw
                        layout = null;
                }
            }
            cc.scale(autoFitZoom, autoFitZoom);
            if (y2 < iheight * autoFitZoom) {
                cc.save();
                if (item.layer.pageStyle == null)
                    cc.clipRect(-item.getLeftMargin() * scale * AppSettings.density, y2 / autoFitZoom, ((float) width - 2 * padding) / autoFitZoom, bb / autoFitZoom);
                else
                    cc.clipRect((float) 0, y2 / autoFitZoom, (float) width / autoFitZoom, bb / autoFitZoom);
                ItemLayer.draw(context, Constants.ItemRendererRegistry, cc, path, scale, item,
                        rect, item.layer.pageStyle != null, includeBackground);
                cc.restore();
            }
            if (layout != null) {
                // setClipRect limits the full layout to this page's text band; it is cleared after
                // each page.
                cc.setClipRect(textBb);
                layout.draw(cc);
            }
            cc.setClipRect(null);
            cc.restore();
            Bitmap outBitmap = tmp2Bitmap;
            if (tmpPage != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(tmp2Bitmap, ThemeColors.overlayMatrix, ThemeColors.overlayPaint);
                outBitmap = bitmap;
            }
            // A failed save skips that page, but the loop goes on.
            File file = ViewUtils.createUniqueFile(parentDir.getAbsolutePath(), name, ".jpg");
            if (BitmapSaver.save(outBitmap, file, null)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    file.setReadable(true, false);
                output2.add(file.getAbsolutePath());
            }
            // When the two bitmaps are merged, both are cleared to transparent before the next
            // page.
            if (tmpPage != null) {
                tmp2Bitmap.eraseColor(Color.TRANSPARENT);
                bitmap.eraseColor(Color.TRANSPARENT);
            }
            if (item.layer.pageStyle != null)
                break;
            // dontLoop stops after the first page that saved; while saving fails, the loop keeps
            // going.
            if (dontLoop) {
                if (!output2.isEmpty()) {
                    break;
                }
            }
            y2 = bb;
        }
        // Only the separate content bitmap is recycled; the caller's bitmap stays alive. Null is
        // returned when no page was saved.
        if (tmpPage != null) {
            tmpPage.release();
            tmp2Bitmap.recycle();
        }
        return output2.size() > 0 ? output2 : null;
    }

    // renders the layer to a bitmap and saves it to the file for the given key
    public static void saveThumbnail(Context context, NoteItem item, Constants con,
                                      ItemLayer layer, String key, int color) {
        // Layers without positive width and height produce no file.
        if (layer.maxX <= layer.minX || layer.maxY <= layer.minY)
            return;
        float padding = 5 * AppSettings.density;
        // The bitmap covers the layer's bounds at the scale createBitmapSafely settles on, plus 5
        // dp of padding on each side.
        Bitmap bitmap = createBitmapSafely((int) (layer.maxX - layer.minX),
                (int) (layer.maxY - layer.minY), (int) padding);
        if (bitmap == null)
            return;
        // Forces full alpha so the fill is opaque; the renderer paint takes the same colour.
        color |= 0xff000000;
        bitmap.eraseColor(color);
        con.state.paint.setColor(color);
        try {
            Canvas c = new Canvas(bitmap);
            c.save();
            // Maps the layer's min corner to the padding corner once bitmapScale is applied.
            c.translate(padding - layer.minX * bitmapScale, padding - layer.minY
                    * bitmapScale);
            c.scale(bitmapScale, bitmapScale);
            Path path = new Path();
            if (context instanceof FiiNoteBase && layer.pageStyle != null && !item.hidden) {
                // draw the page template at the note's unscaled size
                c.save();
                // ps is 1 / item scale, so an item scale of 2 draws the template at half size on
                // this canvas; it is drawn only for FiiNoteBase contexts on visible items that
                // have a template.
                float ps = 1f / item.getScale(0);
                c.scale(ps, ps);
                layer.pageStyle.draw(context, c, item.textStyle, item.getConfig(), con, true, false);
                c.restore();
            }
            layer.drawWithOverlay(context, item, con, c, path, bitmapScale, false, false);
            c.restore();
            // Saved with a null format, as the other savers do for JPEG; any failure is printed,
            // and the bitmap is recycled in every case.
            File dst = ViewUtils.tempFile(key);
            BitmapSaver.save(bitmap, dst, null);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }
    }

    // renders the item page by page into a bitmap and adds each page to the
    // document as an image page
    public static void exportToDocument(c_2 doc, int paperWidth, int paperHeight,
                                        Context context, NoteItem item, float marginX, float marginY,
                                        float minWidth, boolean includeBackground, boolean includeGrid,
                                        boolean trimWidth) {
        // Width, zoom, text layout and slice values are computed as in writePdfPages, but each
        // page is rendered into a bitmap of paperWidth by paperHeight pixels.
        float pdfUnit = 72f / AppSettings.paperSizes[2] * 8.5f;
        float itemScale = item.getScale(0);
        float autoFitZoom;
        float contentWidth;
        if (item.layer.pageStyle != null) {
            autoFitZoom = paperWidth / item.layer.pageStyle.width;
            contentWidth = item.layer.pageStyle.width;
        } else {
            if (!trimWidth) {
                contentWidth = AppSettings.paperSizes[AppSettings.load(context).paperIndex];
                if (minWidth <= 0) {
                    minWidth = contentWidth;
                } else {
                    int contentWidthDp = item.getWidthDp();
                    if (contentWidthDp != 0)
                        minWidth = contentWidthDp * AppSettings.density;
                    // text is laid out at the requested width, the page is fitted to the paper size
                    float paperSize = contentWidth;
                    contentWidth = minWidth;
                    minWidth = paperSize;
                }
            } else {
                int contentWidthDp = item.getWidthDp();
                if (contentWidthDp != 0)
                    minWidth = contentWidthDp * AppSettings.density;
                // the page is widened to the layer's right edge when it goes past the text width
                float layerWidth = (item.layer.maxX + item.getLeftMargin() * AppSettings.density) * itemScale;
                contentWidth = minWidth;
                if (layerWidth >= minWidth)
                    minWidth = layerWidth;
            }
            autoFitZoom = ((float) paperWidth - 2 * marginX) / minWidth;
        }
        int textHeight = 0;
        StaticLayout layout = null;
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.linkColor = AppSettings.load(null).linkColor;
        textPaint.setColor(item.isDark() ? AppSettings.load(null).whiteColor : Color.BLACK);
        textPaint.setTextSize(22.0f * itemScale * AppSettings.density);
        textPaint.setTypeface(item.getTypeface());
        if (item.text != null) {
            item.text.setLineHeight(EditableFactory.lineHeight);
            layout = MyStaticLayout.newStaticLayout(item.text, textPaint,
                    (int) (contentWidth - item.getLeftMargin() * itemScale * AppSettings.density),
                    Layout.Alignment.ALIGN_NORMAL,
                    AppSettings.brushScales[item.getStyleIndex()], 0, true, item.breakWords);
            textHeight = layout.getHeight();
        }
        float gridOffset = item.layer.pageStyle != null ? 0 : 29.2f * itemScale * AppSettings.density * autoFitZoom;
        float countHeight = (int) (paperHeight - gridOffset - 2 * marginY);
        int pixelLineHeight = (int) (29.2f * AppSettings.density * itemScale + 0.5f);
        int pixelLineHeightEx = (int) (pixelLineHeight * AppSettings.brushScales[item.getStyleIndex()] + 0.5f);
        float iheight = item.layer.maxY * itemScale;
        float hMax = (int) (iheight > textHeight ? iheight : textHeight);

        // The bitmap comes from BitmapPool, and nothing is exported when it returns null; it is
        // recycled in the finally block, with any error there ignored.
        Bitmap bitmap = BitmapPool.obtain(paperWidth, paperHeight);
        if (bitmap == null)
            return;
        try {
            BackgroundRenderer tmpPage = null;
            Bitmap tmp2Bitmap = bitmap;
            if (includeBackground || (includeGrid && item.layer.pageStyle == null && !item.hasFlag(1))) {
                tmpPage = new BackgroundRenderer();
                tmp2Bitmap = createMatchingBitmap(context, tmpPage, item, bitmap);
                if (tmp2Bitmap == null) {
                    tmpPage = null;
                    tmp2Bitmap = bitmap;
                }
            }
            int bg = item.getBackgroundColor();
            if (tmpPage == null)
                Constants.ItemRendererRegistry.state.paint.setColor(bg);
            else
                Constants.ItemRendererRegistry.state.paint.setColor(Color.TRANSPARENT);
            ClipCanvas cc = new ClipCanvas(tmp2Bitmap);
            if (item.layer.pageStyle == null)
                cc.translate(item.getLeftMargin() * itemScale * AppSettings.density * autoFitZoom + marginX, gridOffset / 2 + marginY);
            Path path = new Path();
            Rect rect = new Rect();
            int y2 = 0;
            // Per-page drawing matches saveNotePages; instead of a file, the finished bitmap
            // becomes one page in doc.
            while (y2 < hMax * autoFitZoom) {
                if (tmpPage == null)
                    tmp2Bitmap.eraseColor(bg);
                else {
                    Canvas canvas = new Canvas(bitmap);
                    if (includeBackground)
                        tmpPage.draw(canvas, paperWidth, paperHeight);
                    else
                        bitmap.eraseColor(bg);
                    if (includeGrid) {
                        canvas.save();
                        canvas.clipRect(marginX, marginY, (float) bitmap.getWidth() - marginX, (float) bitmap.getHeight() - marginY);
                        drawPaperLines(item, canvas, marginX, marginY + gridOffset / 2, paperWidth - marginX,
                                paperHeight - marginY + gridOffset / 2, itemScale * autoFitZoom, true, 0, y2);
                        canvas.restore();
                    }
                }
                cc.save();
                cc.translate(0, -y2);
                int bb = (int) (y2 + countHeight);
                Rect textBb = null;
                if (item.layer.pageStyle == null) {
                    int lc = (int) ((bb / autoFitZoom - pixelLineHeight) / pixelLineHeightEx);
                    bb = (int) ((int) (lc * pixelLineHeightEx + pixelLineHeight + 0.5f) * autoFitZoom + 0.5f);
                    if (layout != null) {
                        if (y2 < textHeight * autoFitZoom)
                            textBb = new Rect(0, (int) (y2 / autoFitZoom + gridOffset / 2 / autoFitZoom), (int) contentWidth,
                                    (int) (bb / autoFitZoom - gridOffset / 2 / autoFitZoom));
                        else
                            // dont need to draw
                            layout = null;
                    }
                }
                cc.scale(autoFitZoom, autoFitZoom);
                if (y2 < iheight * autoFitZoom) {
                    cc.save();
                    if (item.layer.pageStyle == null)
                        cc.clipRect(-item.getLeftMargin() * itemScale * AppSettings.density, y2 / autoFitZoom, ((float) paperWidth - 2 * marginX) / autoFitZoom, bb / autoFitZoom);
                    else
                        cc.clipRect((float) 0, y2 / autoFitZoom, (float) paperWidth / autoFitZoom, bb / autoFitZoom);
                    ItemLayer.draw(context, Constants.ItemRendererRegistry, cc, path, itemScale, item, rect,
                            item.layer.pageStyle != null, includeBackground);
                    cc.restore();
                }
                if (layout != null) {
                    cc.setClipRect(textBb);
                    layout.draw(cc);
                }
                cc.setClipRect(null);
                cc.restore();
                Bitmap outBitmap = tmp2Bitmap;
                if (tmpPage != null) {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(tmp2Bitmap, ThemeColors.overlayMatrix, ThemeColors.overlayPaint);
                    outBitmap = bitmap;
                }
                // The new page gets the paper size in page units and is attached to doc before its
                // content is written.
                e_2 page = new e_2();
                page.a(new com.b.c.g.a.d((int) (paperWidth * pdfUnit), (int) (paperHeight * pdfUnit)));
                doc.b().a().a(page);
                try {
                    f_2 w = new f_2(doc, page);
                    // The bitmap is drawn at its pixel size times pdfUnit, covering the page; an
                    // IOException here is ignored and the loop moves on to the next page.
                    w.a(a.a(doc, outBitmap), outBitmap.getWidth() * pdfUnit, outBitmap.getHeight() * pdfUnit);
                    w.close();
                } catch (IOException ignored) {
                }
                if (tmpPage != null) {
                    tmp2Bitmap.eraseColor(Color.TRANSPARENT);
                    bitmap.eraseColor(Color.TRANSPARENT);
                }
                if (item.layer.pageStyle != null)
                    break;
                y2 = bb;
            }
            if (tmpPage != null) {
                tmpPage.release();
                tmp2Bitmap.recycle();
            }
        } finally {
            try {
                bitmap.recycle();
            } catch (Throwable ignored) {
            }
        }
    }

    // draws a single note into a viewport canvas
    public static void drawNote(FiiNote cntx, Constants con, NoteItem item, Canvas canvas) {
        StaticLayout layout = null;
        // The scale depends on the FiiNote's fontLevel, where the exporters pass 0.
        float scale = item.getScale(cntx.fontLevel);
        FiiSpannableStringBuilder text = item.text;
        // Same cut of long text to 500 characters as drawThumbnail.
        if (text != null && text.length() > 1000) {
            text = (FiiSpannableStringBuilder) text.subSequence(0, 500);
        }
        float textHeight = 10 * AppSettings.density;
        if (text != null) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.linkColor = AppSettings.load(null).linkColor;
            textPaint.setColor(item.isDark() ? AppSettings.load(null).whiteColor : Color.BLACK);
            textPaint.setTextSize(22.0f * scale * AppSettings.density);
            textPaint.setTypeface(item.getTypeface());
            // The line height is set only around building and drawing the layout, and set back to
            // null right after building and after a draw that completes. If building throws, no
            // text is drawn.
            text.setLineHeight(EditableFactory.lineHeight);
            try {

                StaticLayout textLayout = MyStaticLayout.newStaticLayout(text, textPaint,
                        (int) (((float) cntx.fontLevel - item.getLeftMargin() * scale * AppSettings.density)),
                        Layout.Alignment.ALIGN_NORMAL,
                        AppSettings.brushScales[item.getStyleIndex()], 0, true, item.breakWords);
                float layoutHeight = textLayout.getHeight();
                text.setLineHeight(null);
                textHeight = layoutHeight;
                layout = textLayout;
            } catch (Exception ignored) {
            }
        }
        // in mode 6 the editor's scroller supplies the scale
        float scroll = 1f;
        // A pending mode of 6 counts while currentMode is -1; the fit zoom multiplies both the
        // layer scale and the text scale.
        if (cntx.currentMode == 6
                || (cntx.currentMode == -1 && cntx.pendingMode == 6)) {
            scroll = cntx.editor.scrollController.getFitZoom();
        }
        // Holds the note's scale in this shared setting while drawing; finally sets it back to -1
        // even if drawing throws.
        AppSettings.lastSelectedIndex = scale;
        try {
            // The layer is drawn under scale × scroll, so its margin shift is in unscaled density
            // pixels; the text scales only by scroll and multiplies the margin by scale itself,
            // giving both the same offset on screen.
            if (item.layer.count > 0) {
                canvas.save();
                canvas.scale(scale * scroll, scale * scroll);
                canvas.translate(item.getLeftMargin() * AppSettings.density, 0);
                // The layer draws with the editor's shared draw path.
                item.layer.drawWithTimeLimit(cntx, con, canvas, cntx.editor.drawPath, scale, item);
                canvas.restore();
            }
            if (layout != null) {
                canvas.save();
                canvas.scale(scroll, scroll);
                canvas.translate(item.getLeftMargin() * scale * AppSettings.density, 0);
                // Text is drawn while holding the WriteState instance's lock with writing set
                // true; exceptions while drawing are swallowed, so writing is set back to false
                // afterwards.
                synchronized (WriteState.getInstance()) {
                    WriteState.getInstance().writing = true;
                    try {
                        text.setLineHeight(EditableFactory.lineHeight);
                        layout.draw(canvas);
                        text.setLineHeight(null);
                    } catch (Exception e) {
                    }
                    WriteState.getInstance().writing = false;
                }
                canvas.restore();
            }

        } finally {
            AppSettings.lastSelectedIndex = -1;
        }
    }

    // draws the paper's ruled lines, grid or dots between left/right and top/bottom;
    // offsetX/offsetY give how far the drawn area lies inside the paper
    public static void drawPaperLines(NoteItem item, Canvas canvas, float left, float top,
                                       float right, float bottom, float scale, boolean hasText, float offsetX, float offsetY) {
        // Template pages draw their own background, so no lines are added.
        if (item.layer.pageStyle != null)
            return;
        canvas.save();
        // The canvas is shifted back by the offsets while l, r and b are shifted forward, so line
        // positions are worked out in whole-note coordinates but land on the same area of the
        // canvas.
        canvas.translate(-offsetX, -offsetY);
        float l = left + offsetX;
        float r = right + offsetX;
        float b = bottom + offsetY;
        // Grid types other than 3, 5, 6, 7 and 8 are ruled: type 2 draws one line per row, type 4
        // three, and any other such type draws nothing.
        if (item.getGridType() != 3 && item.getGridType() != 5 && item.getGridType() != 6 && item.getGridType() != 7 && item.getGridType() != 8) {
            if (item.getGridType() == 2) {
                float itemScale = item.getScale(0);
                // Line heights are rounded to whole pixels at the item's scale, then converted to
                // the drawing scale. Example: density 2, itemScale 1 and scale 1.5 give 58 × 1.5 =
                // 87.
                float lineHeight = (int) (29.2f * AppSettings.density * itemScale + 0.5f)
                        * scale / itemScale;
                float lineHeightEx = (int) ((int) (29.2f * AppSettings.density * itemScale + 0.5f)
                        * AppSettings.brushScales[item.getStyleIndex()] + 0.5f)
                        * scale / itemScale;
                float firstY = lineHeight + top;
                // skip the lines above the drawn area
                float y = firstY < offsetY ? firstY + ((int) ((offsetY - firstY - 1) / lineHeightEx) + 1) * lineHeightEx : firstY;
                ThemeColors.gridPaint.setColor(item.resolveColor(ThemeColors.GRID_COLOR));
                for (; y < b; y += lineHeightEx) {
                    canvas.drawLine(l, y, r, y, ThemeColors.gridPaint);
                }
                // The margin rule runs 3 dp left of the text column, from 0 down to the clip
                // bottom, and only when that column lies right of the left edge l.
                if (hasText) {
                    float marginX = item.getLeftMargin() * AppSettings.density * scale + left;
                    if (marginX > l) {
                        canvas.drawLine(marginX - 3 * AppSettings.density,
                                0, marginX - 3
                                        * AppSettings.density,
                                canvas.getClipBounds().bottom,
                                ThemeColors.marginPaint);
                    }
                }
            } else if (item.getGridType() == 4) {
                float itemScale = item.getScale(0);
                float lineHeight = (int) (29.2f * AppSettings.density * itemScale + 0.5f)
                        * scale / itemScale;
                float lineHeightEx = (int) ((int) (29.2f * AppSettings.density * itemScale + 0.5f)
                        * AppSettings.brushScales[item.getStyleIndex()] + 0.5f)
                        * scale / itemScale;
                // lineHeightSub is negative, so the two extra lines of each row sit above the main
                // line, about 23 dp apart at item scale.
                float lineHeightSub = (int) (-23.24f * AppSettings.density
                        * itemScale + 0.5f)
                        * scale / itemScale;
                float firstY = lineHeight + top;
                // skip the lines above the drawn area
                float y = firstY < offsetY ? firstY + ((int) ((offsetY - firstY - 1) / lineHeightEx) + 1) * lineHeightEx : firstY;
                ThemeColors.gridPaint.setColor(item.resolveColor(ThemeColors.GRID_COLOR));
                for (; y < b; y += lineHeightEx) {
                    canvas.drawLine(l, y, r, y, ThemeColors.gridPaint);
                    canvas.drawLine(l, y + lineHeightSub, r, y + lineHeightSub, ThemeColors.gridPaint);
                    canvas.drawLine(l, y + lineHeightSub
                            + lineHeightSub, r, y + lineHeightSub
                            + lineHeightSub, ThemeColors.gridPaint);
                }
                if (hasText) {
                    float marginX = item.getLeftMargin() * AppSettings.density * scale + left;
                    if (marginX > l) {
                        canvas.drawLine(marginX - 3 * AppSettings.density,
                                0, marginX - 3
                                        * AppSettings.density,
                                canvas.getClipBounds().bottom,
                                ThemeColors.marginPaint);
                    }
                }
            }
        } else {
            // w is 2 unless the grid type is 3, 7 or 8; it then keeps the full extended
            // line height as cell size, and w = 1 halves it.
            int w = item.getGridType() != 3 && item.getGridType() != 8 && item.getGridType() != 7 ? 2 : 1;
            int gridColor = item.resolveColor(ThemeColors.GRID_COLOR);
            ThemeColors.gridPaint.setColor(gridColor);
            ThemeColors.dotPaint.setColor(gridColor);
            ThemeColors.alternatePaint.setColor(gridColor);
            float itemScale = item.getScale(0);
            // Cell size is the extended line height at drawing scale times w / 2; with an extended
            // height of 58, w = 2 gives 58 and w = 1 gives 29.
            float pixelLineHeightEx = (int) ((int) (29.2f * AppSettings.density * itemScale + 0.5f)
                    * AppSettings.brushScales[item.getStyleIndex()] + 0.5f) * scale / itemScale * w / 2f;
            // Rows start at the rounded top and skip whole cells up to offsetY, counting them in
            // offsetRows so alternating paints keep the parity they would have on the whole note.
            float y = (int) (0.5f + top);
            int offsetRows = 0;
            if (y < offsetY) {
                offsetRows = (int) ((offsetY - y - 1) / pixelLineHeightEx) + 1;
                y += offsetRows * pixelLineHeightEx;
            }
            // Columns start pixelLineHeightEx / 4 / w right of left (58 / 4 / 2 = 7.25 for w = 2)
            // and then skip whole cells toward offsetX, counted in offsetColumns.
            int x = (int) (pixelLineHeightEx / 4f / w + left + 0.5f);
            int offsetColumns;
            if (x < offsetX) {
                offsetColumns = (int) ((offsetX - x - 1) / pixelLineHeightEx);
                x = (int) (x + offsetColumns * pixelLineHeightEx);
            } else {
                offsetColumns = 0;
            }
            // Type 5 draws a dot at every cell crossing with a doubled stroke width, then sets the
            // shared paint back to densityBase.
            if (item.getGridType() == 5) {
                ThemeColors.dotPaint.setStrokeWidth(AppSettings.densityBase * 2);
                for (; y < b; y += pixelLineHeightEx) {
                    // x2 is truncated to int at every step.
                    for (int x2 = x; x2 < r; x2 = (int) (x2 + pixelLineHeightEx)) {
                        canvas.drawPoint(x2, y, ThemeColors.dotPaint);
                    }
                }
                ThemeColors.dotPaint.setStrokeWidth(AppSettings.densityBase);
            } else {
                // Types 7 and 8 alternate the dot and alternate paints by row and by column; every
                // other type draws all lines with gridPaint.
                boolean zigzag = item.getGridType() == 7;
                boolean alt2 = item.getGridType() == 8;
                Paint gridPaint = ThemeColors.gridPaint;
                int row = offsetRows;
                // Vertical lines run from the first row y, not from the top passed in.
                for (float lineY = y; lineY < b; lineY += pixelLineHeightEx) {
                    if (zigzag || alt2) {
                        gridPaint = (row % 2 == 0) ? ThemeColors.dotPaint : ThemeColors.alternatePaint;
                        row++;
                    }
                    canvas.drawLine(l, lineY, r, lineY, gridPaint);
                }
                int column = offsetColumns;
                for (float lineX = x; lineX < r; lineX += pixelLineHeightEx) {
                    if (zigzag || alt2) {
                        gridPaint = (column % 2 == 0) ? ThemeColors.dotPaint : ThemeColors.alternatePaint;
                        column++;
                    }
                    canvas.drawLine(lineX, y, lineX, b, gridPaint);
                }
                if (alt2) {
                    // diagonals in both directions on every second cell
                    int n = offsetColumns + offsetRows;
                    // First set: each line runs from (ax, y) on the top row to (x, ay) on the left
                    // column, moving one cell outward per step and drawing only when n is even; ms
                    // allows twice the larger cell count plus two steps so the lines reach the far
                    // corner.
                    int ms = Math.max((int) ((r - x) / pixelLineHeightEx), (int) ((b - y) / pixelLineHeightEx)) * 2 + n + 2;
                    float ax = x;
                    float ay = y;
                    while (n < ms) {
                        if (n % 2 == 0) {
                            canvas.drawLine(ax, y, x, ay, ThemeColors.alternatePaint);
                        }

                        n++;
                        ay += pixelLineHeightEx;
                        ax += pixelLineHeightEx;
                    }
                    // Second set mirrors the first from column ax0, one cell at or past the right
                    // edge: lines run from the top row to ax0 as ax moves left and n counts down,
                    // again drawing only on even n.
                    int columns = (int) ((r - x) / pixelLineHeightEx) + 1;
                    float ax0 = columns * pixelLineHeightEx + x;
                    n = columns + offsetRows + offsetColumns;
                    int ns = n - (Math.max((int) ((ax0 - x) / pixelLineHeightEx), (int) ((b - y) / pixelLineHeightEx)) * 2 + 2);
                    ax = ax0;
                    ay = y;
                    while (n > ns) {
                        if (n % 2 == 0) {
                            canvas.drawLine(ax, y, ax0, ay, ThemeColors.alternatePaint);
                        }
                        n--;
                        ay += pixelLineHeightEx;
                        ax -= pixelLineHeightEx;
                    }
                }
            }
        }
        // Undoes the offset translation made at the start.
        canvas.restore();
    }
}
