/*
 * Lays out and paints a row of tappable buttons along the bottom of the editor's visible area, and
 * turns touches on them into actions. Each call to draw recomputes every button rectangle from
 * scroll, zoom, the left-hand setting and the host's current and previous mode, leaving a
 * rectangle empty when its button is hidden. It sets overlayDrawn once the full bar is laid out,
 * so onTouch ignores new presses while nothing is shown. onTouch hit-tests the same rectangles,
 * records the pressed one in dragTarget and acts on ACTION_UP. Dragging from the page counter
 * shows a PopupHint that scrollPageBy moves, queueing delayed messages to a HintHandler at either
 * end of the dot row. startShake begins a timed wobble of the add icon, which draw keeps
 * repainting until it ends.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.commonviews.PopupHint;
import com.selrara.fiinote.commonviews.PopupMenuAdapter;
import com.selrara.fiinote.dlg.TextInputDialog;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.FiiNoteViewer;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.render.pen.PenDetector;
import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.EditorHost;

// Draws the floating button bar at the bottom of the editor (add/create, system,
// camera, search/zoom, lock, page indicator and page navigation) and handles its
// touch input.
public final class EditorOverlay {

    /**
     * Icon drawables are loaded from resources on first use in draw, in light and dark pairs. The
     * "Light" member is drawn when ThemeColors.textColor is black and the "Dark" one otherwise.
     * Each pair is assigned together, so draw checks only one member of a pair for null.
     */
    private Drawable camLight, camDark;
    private Drawable lockLight, lockDark;
    private Drawable palmDark, palmLight, createDark, createLight;
    private Drawable sysBackLight, sysBackDark, powerOffLight, powerOffDark;
    private Drawable searchLight, searchDark, zoomLockLight, zoomLockDark;
    private Drawable addCircleLight, addCircleDark;

    /**
     * Button rectangles are in content coordinates: the visible area's left edge is scrollX *
     * zoom. draw rewrites them on every frame and onTouch reads them. An empty rectangle means the
     * button is hidden, and Rect.contains returns false for it, so a hidden button can't be
     * pressed.
     */
    private final Rect camRect = new Rect();
    private final Rect pageInfoRect = new Rect();
    private final Rect titleRect = new Rect();
    /**
     * Package-private because scrollPageBy and the page dots both place their 27dp cells from its
     * left edge.
     */
    final Rect pageBarRect = new Rect();
    private final Rect addRect = new Rect();
    /**
     * Zero means no wobble is running; otherwise it holds the System.currentTimeMillis() value
     * recorded by startShake.
     */
    private long shakeStartTime;
    private final Rect sysRect = new Rect();
    private final Rect searchRect = new Rect();
    private final Rect lockRect = new Rect();
    /**
     * Translucent fill painted behind a pressed button; draw sets its color again before each use.
     */
    private final android.graphics.Paint fillPaint = new android.graphics.Paint();
    /**
     * True only after a frame has laid out the full bar. It is cleared at the start of every draw,
     * so a frame that hides the bar also blocks the next ACTION_DOWN in onTouch.
     */
    private boolean overlayDrawn;

    /**
     * dragging is true from a press on a button until release or cancel. dragTarget names the
     * pressed region: 1 page counter, 3 add, 4 lock, 5 sys, 6 search, 7 camera, 8 title. It
     * becomes 0 when the finger slides off, or on an add press in mode 0, and then release runs no
     * action.
     */
    boolean dragging;
    int dragTarget;
    /**
     * Page number shown by dot 0 of the page bar, chosen at press time so that the dot under the
     * finger is the current page. Integer.MIN_VALUE marks a press where the current entry couldn't
     * be found; this turns off the hint and page navigation for that drag.
     */
    int firstPage;
    /**
     * Number of notes in the current book, reloaded in draw and on each press of the page counter.
     */
    int pageCount;
    /**
     * hintIndex is the dot offset from firstPage that the hint points at; on release, firstPage +
     * hintIndex is the target page. hintBase is the firstPage value the hint text was built for,
     * so a change in firstPage alone also refreshes the text.
     */
    int hintIndex;
    private int hintBase;
    private PopupHint pageHint;
    /**
     * Counts the delays nextHintDelay has handed out since the hint last moved to a new dot.
     */
    private int hintRepeats;
    private Handler handler = new HintHandler(this);

    final EditorHost host;

    final Editor editor;

    /**
     * The paint is set to fill style with the highlight color once here; draw sets the same color
     * again before each highlight rectangle.
     */
    public EditorOverlay(EditorHost host, Editor editor) {
        this.host = host;
        this.editor = editor;
        fillPaint.setStyle(android.graphics.Paint.Style.FILL);
        fillPaint.setColor(0x8033b5e5);
    }

    /**
     * Called for each move while the page bar is dragged, with inc being the dot cell under the
     * finger. It updates the hint text and position only when the dot or the base page changed,
     * then queues the next delayed message if the finger rests at either end of the row.
     */
    void scrollPageBy(int inc) {

        // Nothing is shown until a press on the page counter has created the hint, or when that
        // press found no current entry.
        if (pageHint == null || firstPage == Integer.MIN_VALUE)
            return;

        // Index of the last 27dp dot cell. Example: a 540 px bar at density 2 holds 540 / 54 = 10
        // cells, so maxNavDots is 9, and a finger past the last dot is treated as on dot 9.
        int maxNavDots = (int) (pageBarRect.width() / (AppSettings.density * 27)) - 1;
        if (inc > maxNavDots)
            inc = maxNavDots;

        String str;
        int page = firstPage + inc;

        // Page 0 or less stands for the notebook list, so inc is pulled back to the offset of page
        // 0. Example: firstPage 3 with inc -5 gives page -2 and inc becomes -3.
        if (page <= 0) {
            str = ((Context) host).getString(R.string.notebooks);
            inc = -firstPage;
        } else if (NoteStorage.isNotesPath(AppSettings.currentBook) && page > pageCount) {
            str = "+";
            inc = pageCount + 1 - firstPage;
        } else {
            // In other books, a page past the end is clamped to the last page.
            if (page > pageCount) {
                page = pageCount;
                inc = pageCount - firstPage;
            }
            // The text is relative to the current entry's index. Example: with index 4, page 5
            // reads as next, page 3 as previous, and page 7 as "7".
            NoteEntry e = AppSettings.currentNote != null ? NoteStorage.storeFor(
                    AppSettings.currentBook).find(AppSettings.currentNote.id) : AppSettings.defaultEntry;
            // Without a current entry the hint keeps its old text and position.
            if (e == null)
                return;
            str = e.index == page - 1 ? ((Context) host).getString(R.string.next)
                    : e.index == page + 1 ? ((Context) host).getString(R.string.previous) : String.valueOf(page);
        }

        // Moves that stay in the same cell change nothing, so the repeat count and pending
        // messages survive them.
        if (hintIndex != inc || hintBase != firstPage) {
            hintBase = firstPage;
            pageHint.setText(str);
            int width = pageHint.window.getWidth();
            // Centres the hint over dot inc. Example: bar left 100, density 2, inc 3, hint width
            // 80 gives 100 + 3.5 * 54 - 40 = 249. The result is then kept between 0 and
            // host.getPageCount() minus the width, the same right-hand limit the layout in draw
            // uses.
            int x = pageBarRect.left + (int) ((inc + 0.5f) * (AppSettings.density * 27) - width / 2);
            if (x < 0) {
                x = 0;
            } else if (x > host.getPageCount() - width) {
                x = host.getPageCount() - width;
            }

            // Only a new dot resets the repeat count and moves the window. It sits 110dp (55 + 20
            // + 35) above getMarginBottom, shifted by the host's y position in the window. A width
            // of -1 keeps the popup's current height, because PopupWindow.update ignores -1
            // values.
            if (hintIndex != inc) {
                hintRepeats = 0;
                hintIndex = inc;
                pageHint.window.update(x, host.getMarginBottom() - (int) (0 + 55 * AppSettings.density + 20 * AppSettings.density + 35
                                * AppSettings.density) + AppSettings.getLocationInWindow(host)[1],
                        width, -1);
            }
            // Messages queued for the old dot are dropped first. Message 0 is queued only at dot 0
            // while pages lie before firstPage, and message 1 only at the last dot, each after
            // nextHintDelay.
            cancelHints();
            if (inc == 0) {
                if (firstPage > 0)
                    handler.sendEmptyMessageDelayed(0, nextHintDelay());
            } else if (inc == maxNavDots) {
                handler.sendEmptyMessageDelayed(1, nextHintDelay());
            }
        }
    }

    /**
     * Centres the drawable in rect as a 16dp square; example: at density 2, a rect centred on
     * (300, 900) gets bounds (284, 884, 316, 916). The drawable's bounds are changed in place.
     */
    private static void drawIcon(Canvas canvas, Drawable funcLight, Rect rect) {
        int xc = rect.centerX();
        int yc = rect.centerY();
        funcLight.setBounds((int) (xc - AppSettings.density * 8),
                (int) (yc - AppSettings.density * 8), (int) (xc + AppSettings.density * 8),
                (int) (yc + AppSettings.density * 8));
        funcLight.draw(canvas);
    }

    /**
     * Repaints only when a wobble was actually running, because draw calls this on every frame in
     * which the add button is hidden.
     */
    private void clearShake() {
        if (shakeStartTime != 0) {
            shakeStartTime = 0;
            editor.invalidate();
        }
    }

    /**
     * Drops both kinds of queued hint messages, whichever end of the row queued them.
     */
    private void cancelHints() {
        handler.removeMessages(1);
        handler.removeMessages(0);
    }

    /**
     * True in mode 3 or any text mode, and in modes 4 and 5 when the previous mode was 3 or a text
     * mode. draw uses it to decide whether the sys button is shown.
     */
    private boolean canAddPage() {
        return host.getCurrentMode() == 3 || ViewModeUtils.isTextMode(host.getCurrentMode())
                || ((host.getCurrentMode() == 4 || host.getCurrentMode() == 5)
                && (host.getPreviousMode() == 3 || ViewModeUtils.isTextMode(host.getPreviousMode())));
    }

    /**
     * Delay grows shorter the longer the finger rests at an end. The first call returns 600 ms,
     * calls 2 to 5 return 300, calls 6 to 10 return 180, and later calls return 90. scrollPageBy
     * resets the count when the hint reaches a new dot.
     */
    private long nextHintDelay() {
        ++hintRepeats;
        return hintRepeats < 2 ? 600 : hintRepeats < 6 ? 300 : hintRepeats < 11 ? 180 : 90;
    }

    /**
     * Ends a press for FiiNote hosts only. It hides the hint and the editor popup, drops queued
     * messages and clears both this and the host's dragging flag. dragTarget is left as it is, so
     * onTouch's release path can call this first and still read which button was released.
     */
    public final void cancelDrag() {
        if (!(host instanceof FiiNote))
            return;

        if (pageHint != null) {
            pageHint.window.dismiss();
        }
        cancelHints();
        editor.popup.dismiss();
        dragging = false;
        ((FiiNote) host).dragging = false;
    }

    /**
     * Lays out the bar and paints it in one pass. The rectangles it sets are what onTouch
     * hit-tests next, so a button that is not laid out here can't be pressed.
     */
    public final void draw(Canvas canvas) {
        // Cleared first so that any early return below leaves touches blocked for this frame.
        overlayDrawn = false;
        if (!(host instanceof FiiNote)) {
            // A FiiNoteViewer host with notzCount above 0 gets only a "1/n" counter in a 64dp box
            // at the bottom corner, on the left when leftHand is set. No rectangles are updated on
            // this path.
            if (host instanceof FiiNoteViewer && ((FiiNoteViewer) host).notzCount > 0) {
                float left = editor.getScrollX() * editor.zoom;
                float top = editor.getScrollY() * editor.zoom;
                int x1 = (int) ((AppSettings.load((Context) host).leftHand ? left : host.getPageCount() + left - 64 * AppSettings.density));
                int x2 = (int) (x1 + 64 * AppSettings.density);
                // Top of the 55dp band that ends at getMarginBottom below the visible top.
                int y1 = (int) (host.getMarginBottom() + top - 55 * AppSettings.density);

                // The text is vertically centred in the band: baseline = band top + (55dp -
                // descent - ascent) / 2, with ascent negative. Example: density 2, ascent -20 and
                // descent 5 give (110 - 5 + 20) / 2 = 62.5 px below the band top.
                ThemeColors.textPaint.setColor(ViewUtils.withAlpha(128, editor.getPaint().getColor()));
                canvas.drawText("1/" + ((FiiNoteViewer) host).notzCount, (x1 + x2) / 2,
                        y1 + (55 * AppSettings.density + -ThemeColors.textMetrics.descent - ThemeColors.textMetrics.ascent) / 2,
                        ThemeColors.textPaint);
            }

        } else if ((AppSettings.currentNote == null && AppSettings.defaultEntry == null) || host.getCurrentMode() == 6
                || (host instanceof FiiNoteBase && ViewModeUtils.isTextMode(host.getCurrentMode()))
                || AppSettings.currentBook == null || editor.isLayoutClipped()
                || editor.hasSelectionForMenu(false)) {

            // With no note, mode 6, a text mode on a FiiNoteBase, no book, a clipped layout or a
            // selection menu, every rectangle is emptied so no button can be hit, and any wobble
            // stops.
            addRect.setEmpty();
            pageInfoRect.setEmpty();
            titleRect.setEmpty();
            lockRect.setEmpty();
            sysRect.setEmpty();
            pageBarRect.setEmpty();
            camRect.setEmpty();
            searchRect.setEmpty();
            clearShake();

        } else {
            // left and y1 are the content-space x of the visible left edge and the top of the
            // bottom band; every rectangle below is placed from them.
            float left = editor.getScrollX() * editor.zoom;
            int y1 = (int) (editor.getScrollY() * editor.zoom + host.getMarginBottom()
                    - 55 * AppSettings.density);

            // The add button is shown outside trash books in modes 0 and -1, in any text mode, and
            // in modes 4 and 5 that follow mode 3 or a text mode while the host is not ready. It
            // takes a 55dp square at the right edge, or at the left edge when leftHand is set, two
            // pixels taller than the band.
            if (AppSettings.currentBook != null
                    && !NoteStorage.isTrashPath(AppSettings.currentBook)
                    && ((host.getCurrentMode() == 0 || host.getCurrentMode() == -1 || ViewModeUtils.isTextMode(host.getCurrentMode())
                            || ((host.getCurrentMode() == 4 || host.getCurrentMode() == 5)
                            && (host.getPreviousMode() == 3 || ViewModeUtils.isTextMode(host.getPreviousMode()))
                            && !host.isReady()))

                    || ViewModeUtils.isTextMode(host.getCurrentMode())
            )) {

                searchRect.setEmpty();
                int x1 = (int) ((AppSettings.load(null).leftHand ? left : host.getPageCount() + left - 55 * AppSettings.density));
                int x2 = (int) (x1 + 55 * AppSettings.density);
                addRect.set(x1, y1, x2, (int) (y1 + 55 * AppSettings.density + 2));

            } else {
                // When add is hidden its wobble stops, and the search button can take the same
                // corner in mode 3, or in modes 4 and 5 after mode 3.
                addRect.setEmpty();

                clearShake();

                if (host.getCurrentMode() == 3 || ((host.getCurrentMode() == 4 || host.getCurrentMode() == 5)
                        && host.getPreviousMode() == 3)) {
                    int x1 = (int) ((AppSettings.load(null).leftHand ? left : host.getPageCount() + left - 55 * AppSettings.density));
                    int x2 = (int) (x1 + 55 * AppSettings.density);
                    searchRect.set(x1, y1, x2, (int) (y1 + 55 * AppSettings.density + 2));
                } else {
                    searchRect.setEmpty();
                }
            }

            // The 50dp sys button sits inward of add and search; at most one of those is laid out,
            // and an empty one has width 0. Example: right-handed, host.getPageCount() 1080,
            // density 2, add shown (110 px): x1 = left + 1080 - 100 - 110 = left + 870.
            if ((AppSettings.load(null).showAddButton && (host.getCurrentMode() == -1 || host.getCurrentMode() == 0 || canAddPage()))
                    || (AppSettings.load(null).showSearchButton && canAddPage())) {
                int x1 = (int) ((AppSettings.load(null).leftHand ? left + addRect.width() + searchRect.width()
                        : host.getPageCount() + left - 50 * AppSettings.density - addRect.width()
                        - searchRect.width()));
                int x2 = (int) (x1 + 50 * AppSettings.density);
                sysRect.set(x1, y1, x2, (int) (y1 + 55 * AppSettings.density + 2));
            } else {
                sysRect.setEmpty();
            }

            // One sixth of the editor width, capped at 40dp. Example: width 1080 at density 2
            // gives 180, capped to 80 (80.5 truncated).
            int barWidth;
            barWidth = editor.getWidth() / 6;
            if (barWidth > 40 * AppSettings.density)
                barWidth = (int) (40 * AppSettings.density + 0.5f);
            // The page bar starts barWidth in from the right-hand side (or at the left edge when
            // leftHand) and is host.getPageCount() - barWidth wide.
            int rightSpace = host.getPageCount() - barWidth;
            int x1 = (int) (AppSettings.load(null).leftHand ? (left)
                    : (left + barWidth));
            int x2 = x1 + rightSpace;

            pageBarRect.set(x1, y1, x2, (int) (y1 + 55 * AppSettings.density + 2));

            // On the lock screen with pages present, only a lock button is laid out, 50dp past
            // barWidth. Page info, title and camera are emptied, so the page drag can't start.
            if (((FiiNote) host).shownOnLockScreen && ((FiiNote) host).hasPages()) {
                x1 = (int) ((AppSettings.load(null).leftHand ? (left + host.getPageCount() - barWidth - 50 * AppSettings.density - 55 * AppSettings.density)
                        : (left + barWidth + 50 * AppSettings.density)));
                x2 = (int) (x1 + 55 * AppSettings.density);
                lockRect.set(x1, y1, x2, (int) (y1 + 55 * AppSettings.density + 2));
                pageInfoRect.setEmpty();
                titleRect.setEmpty();
                camRect.setEmpty();
            } else {

                // The 64dp page counter is placed after barWidth, the 50dp camera slot and the
                // title's icon width, mirrored when leftHand is set.
                if (AppSettings.load(null).leftHand) {
                    x1 = (int) ((left + host.getPageCount() - barWidth - 50 * AppSettings.density
                            - ThemeColors.iconWidth((Context) host) - 64 * AppSettings.density));
                } else {
                    x1 = (int) ((left + barWidth + 50 * AppSettings.density
                            + ThemeColors.iconWidth((Context) host)));
                }

                x2 = (int) (x1 + 64 * AppSettings.density);
                lockRect.setEmpty();

                pageInfoRect.set(x1, y1, x2, (int) (y1 + 55 * AppSettings.density + 2));

                // dx is the title's centre, on the outer side of the counter: left of it for
                // right-handed layouts, right of it for left-handed ones.
                float dx;
                if (AppSettings.load(null).leftHand) {
                    dx = x1 + 64 * AppSettings.density + ThemeColors.iconWidth((Context) host) / 2f;
                } else {
                    dx = x1 - ThemeColors.iconWidth((Context) host) / 2f;
                }
                titleRect.set((int) (dx - ThemeColors.iconWidth((Context) host) / 2f), y1,
                        (int) (dx + ThemeColors.iconWidth((Context) host) / 2f), (int) (y1 + 55 * AppSettings.density + 2));

                // No camera button in mode -1; otherwise it fills the 50dp slot right next to the
                // barWidth margin.
                if (host.getCurrentMode() == -1) {
                    camRect.setEmpty();
                } else {
                    float xc;
                    if (AppSettings.load(null).leftHand) {
                        xc = left + host.getPageCount() - barWidth - (50 * AppSettings.density / 2);
                    } else {
                        xc = left + barWidth + (50 * AppSettings.density / 2);
                    }

                    camRect.set((int) (xc - 50 * AppSettings.density / 2), y1, (int) (xc + 50 * AppSettings.density / 2),
                            (int) (y1 + 55 * AppSettings.density + 2));
                }
            }

            // Set before painting, so touches stay enabled even if the counter code below returns
            // early for an empty book.
            overlayDrawn = true;

            // While pressed, a page-bar drag paints a row of dots instead of the buttons and
            // returns, so nothing else appears on that frame. Other targets get a highlight
            // rectangle under their icon, and the icons are drawn on top afterwards.
            if (dragging) {
                if (dragTarget == 1) {
                    // Half-transparent white when the theme's text color isn't black,
                    // half-transparent black when it is.
                    int c = ThemeColors.textColor != Color.BLACK ? 0x80ffffff : 0x80000000;
                    int yc = (int) pageBarRect.centerY();
                    // Number of whole 27dp cells that fit in the bar.
                    int n = (int) (pageBarRect.width() / (27 * AppSettings.density));
                    ThemeColors.dotPaint.setColor(c);

                    // Valid page indices run from 0 (notebooks) through pageCount, plus pageCount
                    // + 1 for "+" in a notes book. Example: 5 notes in a notes book give pagec 7,
                    // indices 0 to 6.
                    int pagec = pageCount + 1 + (NoteStorage.isNotesPath(AppSettings.currentBook)
                            ? 1
                            : 0);

                    ThemeColors.textPaint.setColor(c);
                    Paint.FontMetrics fm = ThemeColors.textMetrics;

                    // Cell j shows page firstPage + j. Page 0 draws "≡" and page pageCount + 1
                    // draws "+". The first cell draws "<<" because any page other than 0 there has
                    // pages before it. The last cell draws ">>" while pages remain after it, and
                    // every other valid cell draws a small dot.
                    for (int j = 0; j < n; j++) {
                        int i = j + firstPage;

                        if (i >= 0 && i < pagec) {
                            ThemeColors.dotPaint.setColor(c);

                            // Text is centred on yc by shifting the baseline by (-descent -
                            // ascent) / 2.
                            float xc = (j + 0.5f) * (27 * AppSettings.density) + pageBarRect.left;

                            if (i == 0) {
                                canvas.drawText("≡", xc, (-fm.descent - fm.ascent) / 2 + yc,
                                        ThemeColors.textPaint);
                            } else if (i == pageCount + 1 && NoteStorage.isNotesPath(AppSettings.currentBook)) {
                                canvas.drawText("+", xc, (-fm.descent - fm.ascent) / 2 + yc,
                                        ThemeColors.textPaint);
                            } else if (j == 0) {
                                canvas.drawText("<<", xc, (-fm.descent - fm.ascent) / 2 + yc, ThemeColors.textPaint);
                            } else if (j == n - 1 && i < pageCount) {
                                canvas.drawText(">>", xc, (-fm.descent - fm.ascent) / 2 + yc, ThemeColors.textPaint);
                            } else {
                                canvas.drawCircle(xc, yc, 2 * AppSettings.density, ThemeColors.dotPaint);
                            }
                        } else {
                            // Cells outside the valid range draw a faint grey dot, so the row
                            // keeps the same length at either end.
                            ThemeColors.dotPaint.setColor(0x40808080);
                            canvas.drawCircle(
                                    (j + 0.5f) * (27 * AppSettings.density) + pageBarRect.left,
                                    yc, 2 * AppSettings.density, ThemeColors.dotPaint);
                        }
                    }
                    // Skips the icons and counter while the page bar is dragged.
                    return;
                } else if (dragTarget == 3) {
                    fillPaint.setColor(0x8033b5e5);
                    canvas.drawRect(addRect, fillPaint);
                } else if (dragTarget == 8) {
                    fillPaint.setColor(0x8033b5e5);
                    canvas.drawRect(titleRect, fillPaint);
                } else if (dragTarget == 5) {
                    fillPaint.setColor(0x8033b5e5);
                    canvas.drawRect(sysRect, fillPaint);
                } else if (dragTarget == 7) {
                    fillPaint.setColor(0x8033b5e5);
                    canvas.drawRect(camRect, fillPaint);
                } else if (dragTarget == 6) {
                    fillPaint.setColor(0x8033b5e5);
                    canvas.drawRect(searchRect, fillPaint);
                } else if (dragTarget == 4) {
                    fillPaint.setColor(0x8033b5e5);
                    canvas.drawRect(lockRect, fillPaint);
                }
            }
            // The add slot draws a circle-plus in mode 0 with an editable note, a palm in mode 5
            // or any text mode, and otherwise the create icon, which may wobble.
            if (!addRect.isEmpty()) {
                if (host.getCurrentMode() == 0 && AppSettings.currentNote != null && AppSettings.currentNote.isEditable()) {
                    if (addCircleLight == null) {
                        addCircleDark = ((FiiNote) host).getResources().getDrawable(
                                R.drawable.add_circle_b);
                        addCircleLight = ((FiiNote) host).getResources().getDrawable(
                                R.drawable.add_circle_w);
                    }
                    Drawable funcLight = ThemeColors.textColor == Color.BLACK ? addCircleLight
                            : addCircleDark;
                    int xc = addRect.centerX();
                    int yc = addRect.centerY();
                    funcLight.setBounds((int) (xc - 8 * AppSettings.density),
                            (int) (yc - 8 * AppSettings.density),
                            (int) (xc + 8 * AppSettings.density),
                            (int) (yc + 8 * AppSettings.density));
                    funcLight.draw(canvas);
                } else {
                    if (palmLight == null) {
                        palmDark = ((FiiNote) host).getResources().getDrawable(R.drawable.palm_b);
                        palmLight = ((FiiNote) host).getResources().getDrawable(R.drawable.palm_w);
                        createDark = ((FiiNote) host).getResources().getDrawable(R.drawable.create_b);
                        createLight = ((FiiNote) host).getResources().getDrawable(R.drawable.create_w);
                    }

                    if (host.getCurrentMode() == 5 || ViewModeUtils.isTextMode(host.getCurrentMode())) {
                        Drawable funcLight = ThemeColors.textColor == Color.BLACK ? palmLight
                                : palmDark;

                        int xc = addRect.centerX();
                        int yc = addRect.centerY();

                        funcLight.setBounds((int) (xc - 8 * AppSettings.density),
                                (int) (yc - 8 * AppSettings.density),
                                (int) (xc + 8 * AppSettings.density),
                                (int) (yc + 8 * AppSettings.density));
                        funcLight.draw(canvas);
                    } else {
                        Drawable funcLight;

                        int xc = addRect.centerX();
                        int yc = addRect.centerY();
                        long now;
                        // The wobble lasts 980 ms; after that shakeStartTime is cleared and later
                        // frames draw the icon still. now is assigned only when shakeStartTime is
                        // non-zero, the only case that reaches the else branch.
                        if (shakeStartTime == 0 || (now = System.currentTimeMillis()) - shakeStartTime > 980) {
                            shakeStartTime = 0;
                            funcLight = ThemeColors.textColor == Color.BLACK ? createLight
                                    : createDark;
                            funcLight.setBounds((int) (xc - 8 * AppSettings.density),
                                    (int) (yc - 8 * AppSettings.density),
                                    (int) (xc + 8 * AppSettings.density),
                                    (int) (yc + 8 * AppSettings.density));
                            funcLight.draw(canvas);

                        } else {
                            funcLight = ThemeColors.textColor == Color.BLACK ? createLight
                                    : createDark;
                            funcLight.setBounds((int) (xc - 8 * AppSettings.density),
                                    (int) (yc - 8 * AppSettings.density),
                                    (int) (xc + 8 * AppSettings.density),
                                    (int) (yc + 8 * AppSettings.density));
                            // Saving and restoring the canvas keeps the wobble transform off
                            // everything drawn afterwards. editor.matrix is shared scratch space,
                            // so it is reset before use.
                            canvas.save();
                            long time = now - shakeStartTime;
                            editor.matrix.reset();
                            float xt;
                            float angle;
                            float x, y, s;
                            x = xc;
                            y = yc;
                            s = 1.1f;
                            Matrix matrix;
                            long idx;
                            matrix = editor.matrix;
                            // wobble animation: one step every 70 ms, held at the last step
                            idx = time / 70;
                            if (idx > 13) {
                                idx = 13;
                            }
                            // Each 70 ms step moves the angle 10 degrees and the offset 3dp in a
                            // straight line. The angle goes 0 to -10, then swings between -10 and
                            // +10 every two steps, and the last step runs from -10 back to 0
                            // exactly at 980 ms. Example: at 105 ms, idx 1 gives angle -10 + 10 *
                            // 35 / 70 = -5 and xt = -3dp + 1.5dp = -1.5dp.
                            if (idx == 0)
                            { angle = 0.f - 20.f / 2 * (time - 70 * idx) / 70;
                                xt = 0.f - 3 * AppSettings.density * (time - idx * 70) / 70.f;
                            }
                            else if (idx == 1 || idx == 2) {
                                angle = (idx - 2) * 10
                                        +
                                        20.f / 2 * (time - 70 * idx) / 70;
                                xt = (idx - 2) * 3 * AppSettings.density + 3 * AppSettings.density * (time - idx * 70) / 70.f;
                            } else if (idx == 3 || idx == 4) {
                                angle = (idx - 4) * -10
                                        -
                                        20.f / 2 * (time - 70 * idx) / 70;
                                xt = (idx - 4) * -3 * AppSettings.density - 3 * AppSettings.density * (time - idx * 70) / 70.f;
                            } else if (idx == 5 || idx == 6) {
                                angle = (idx - 6) * 10
                                        +
                                        20.f / 2 * (time - 70 * idx) / 70;
                                xt = (idx - 6) * 3 * AppSettings.density + 3 * AppSettings.density * (time - idx * 70) / 70.f;
                            } else if (idx == 7 || idx == 8) {
                                angle = (idx - 8) * -10
                                        -
                                        20.f / 2 * (time - 70 * idx) / 70;
                                xt = (idx - 8) * -3 * AppSettings.density - 3 * AppSettings.density * (time - idx * 70) / 70.f;
                            } else if (idx == 9 || idx == 10) {
                                angle = (idx - 10) * 10
                                        +
                                        20.f / 2 * (time - 70 * idx) / 70;
                                xt = (idx - 10) * 3 * AppSettings.density + 3 * AppSettings.density * (time - idx * 70) / 70.f;
                            } else if (idx == 11 || idx == 12) {
                                angle = (idx - 12) * -10
                                        -
                                        20.f / 2 * (time - 70 * idx) / 70;
                                xt = (idx - 12) * -3 * AppSettings.density - 3 * AppSettings.density * (time - idx * 70) / 70.f;
                            } else {
                                angle = -20.f / 2
                                        +
                                        20.f / 2 * (time - 70 * idx) / 70;
                                xt = -3 * AppSettings.density + 3 * AppSettings.density * (time - idx * 70) / 70.f;
                            }

                            // The icon is scaled to 110% and rotated about its shifted centre,
                            // then moved by xt, so it tilts and slides sideways together.
                            matrix.setScale(s, s, x + xt, y);
                            matrix.postRotate(angle, x + xt, y);
                            matrix.postTranslate(xt, 0);
                            canvas.concat(editor.matrix);
                            funcLight.draw(canvas);
                            canvas.restore();

                            // Asks for another frame 60 ms later, over a region worked out from
                            // addRect and the zoom. The animation keeps running until the 980 ms
                            // check above stops asking.
                            editor.postInvalidateDelayed(60,
                                    (int) ((addRect.left - 14 * AppSettings.density) / editor.zoom + 14
                                            * AppSettings.density),
                                    (int) ((addRect.top - 0 * 0 * AppSettings.density) / editor.zoom + 0 * 0
                                            * AppSettings.density),
                                    (int) ((addRect.right - 14 * AppSettings.density) / editor.zoom + 14
                                            * AppSettings.density),
                                    (int) ((addRect.bottom - 0 * 0 * AppSettings.density) / editor.zoom + 0 * 0
                                            * AppSettings.density));
                        }
                    }
                }
            }

            // The sys button shows a back arrow when processEditorState(true) returns true, or
            // outside mode -1 in a non-notes book, or when ActivityCleaner.shouldClean says so;
            // otherwise it shows a power-off icon. A release runs onBackPressed either way.
            if (!sysRect.isEmpty()) {
                Drawable funcLight;
                FiiNote note = (FiiNote) host;
                if (note.processEditorState(true) || (note.currentMode != -1 && AppSettings.currentBook != null
                        && !NoteStorage.isNotesPath(AppSettings.currentBook))
                        || ActivityCleaner.shouldClean(note)) {
                    if (sysBackLight == null) {
                        sysBackDark = ((FiiNote) host).getResources()
                                .getDrawable(R.drawable.sys_back_b);
                        sysBackLight = ((FiiNote) host).getResources()
                                .getDrawable(R.drawable.sys_back_w);
                    }
                    funcLight = ThemeColors.textColor == Color.BLACK ? sysBackLight : sysBackDark;
                } else {
                    if (powerOffLight == null) {
                        powerOffDark = ((FiiNote) host).getResources().getDrawable(
                                R.drawable.poweroff_b);
                        powerOffLight = ((FiiNote) host).getResources().getDrawable(
                                R.drawable.poweroff_w);
                    }

                    funcLight = ThemeColors.textColor == Color.BLACK ? powerOffLight
                            : powerOffDark;
                }

                drawIcon(canvas, funcLight, sysRect);
            }

            if (!camRect.isEmpty()) {
                if (camLight == null) {
                    camDark = ((FiiNote) host).getResources().getDrawable(R.drawable.cam_b);
                    camLight = ((FiiNote) host).getResources().getDrawable(R.drawable.cam_w);
                }
                drawIcon(canvas, ThemeColors.textColor == Color.BLACK ? camLight : camDark,
                        camRect);
            }


            // A search icon appears when the action helper is hidden, the note isn't locked, and
            // pen-only is off or gestures are on. Otherwise a zoom-lock icon appears. The zoom
            // menu opened on release uses the same test to pick its lock or unlock icon.
            if (!searchRect.isEmpty()) {

                Drawable s;
                if (!((FiiNote) host).actionHelper.isShowing() && (AppSettings.currentNote == null || !AppSettings.currentNote.isLocked()) && (!AppSettings.load(null).isPenOnly(false) || AppSettings.load(null).useGesture)) {
                    if (searchLight == null) {
                        searchDark = ((FiiNote) host).getResources().getDrawable(R.drawable.search_b);
                        searchLight = ((FiiNote) host).getResources().getDrawable(R.drawable.search_w);
                    }
                    s = ThemeColors.textColor == Color.BLACK ? searchLight : searchDark;
                } else {
                    if (zoomLockLight == null) {
                        zoomLockDark = ((FiiNote) host).getResources().getDrawable(R.drawable.zoomlock_b);
                        zoomLockLight = ((FiiNote) host).getResources().getDrawable(R.drawable.zoomlock_w);
                    }
                    s = ThemeColors.textColor == Color.BLACK ? zoomLockLight : zoomLockDark;
                }
                drawIcon(canvas, s, searchRect);
            }

            if (!lockRect.isEmpty()) {
                if (lockLight == null) {
                    lockDark = ((FiiNote) host).getResources().getDrawable(
                            R.drawable.lock_b);
                    lockLight = ((FiiNote) host).getResources().getDrawable(
                            R.drawable.lock_w);
                }
                drawIcon(canvas, ThemeColors.textColor == Color.BLACK ? lockLight : lockDark,
                        lockRect);
            }

            if (!pageInfoRect.isEmpty()) {
                // Reloaded every frame so that the counter and a later page drag see the current
                // count; with an empty book the title is not drawn either.
                pageCount = NoteStorage.storeFor(AppSettings.currentBook).getNoteCount(AppSettings.currentBook);
                if (pageCount == 0)
                    return;

                String str;
                NoteEntry e = AppSettings.currentNote != null ? NoteStorage.storeFor(
                        AppSettings.currentBook).find(AppSettings.currentNote.id) : AppSettings.defaultEntry;
                // && binds before ||: the "index/count" form is used unless the note is in a notes
                // book and is either missing or on the last page, which shows "count/+". Example:
                // index 3 of 7 shows "3/7", the last page of a notes book shows "7/+", and a
                // missing entry outside notes books shows "7/7".
                if (e != null && e.index != pageCount
                        || !NoteStorage.isNotesPath(AppSettings.currentBook))
                    str = (e == null ? pageCount : e.index ) + "/"
                            + pageCount;
                else
                    str = pageCount + "/+";

                ThemeColors.textPaint.setColor(ViewUtils.withAlpha(128, editor.getPaint().getColor()));
                canvas.drawText(str, pageInfoRect.centerX(), y1 + (55 * AppSettings.density
                                + -ThemeColors.textMetrics.descent - ThemeColors.textMetrics.ascent) / 2,
                        ThemeColors.textPaint);
            }

            // The title label is drawn in the same half-transparent editor color, centred in its
            // rectangle.
            if (!titleRect.isEmpty()) {
                ThemeColors.textPaint.setColor(ViewUtils.withAlpha(128, editor.getPaint().getColor()));

                canvas.drawText(ThemeColors.pageLabel((Context) host), titleRect.centerX(), y1 + (55 * AppSettings.density
                                + -ThemeColors.textMetrics.descent - ThemeColors.textMetrics.ascent) / 2,
                        ThemeColors.textPaint);
            }
        }
    }

    /**
     * Returns true when the event belongs to the bar, so the caller shouldn't treat it as editor
     * input. It handles FiiNote hosts only.
     */
    public final boolean onTouch(MotionEvent ev) {
        if (!(host instanceof FiiNote))
            return false;
        FiiNote note = (FiiNote) host;
        int script = ev.getAction();
        // A new press is refused when the last frame didn't lay out the bar; events of a drag that
        // has already started still pass.
        if (!overlayDrawn && script == MotionEvent.ACTION_DOWN)
            return false;

        // Matches the check in draw that hides the whole bar.
        if ((AppSettings.currentNote == null && AppSettings.defaultEntry == null)
                || note.currentMode == 6)
            return false;

        float left = editor.getScrollX() * editor.zoom;
        float top = editor.getScrollY() * editor.zoom;

        // Moves the event into the content coordinates the rectangles use.
        float x = ev.getX() + left;
        float y = ev.getY() + top;

        if (script == MotionEvent.ACTION_DOWN) {
            // In pen-only mode, a finger (neither stylus nor eraser) in modes 3, 4 or a text mode
            // ends any drag. Since dragging is then false, the final return hands the event back
            // to the editor.
            if (AppSettings.load(note).isPenOnly(true)
                    && (note.currentMode == 3 || note.currentMode == 4 || ViewModeUtils.isTextMode(note.currentMode))
                    && !PenDetector.isStylus(ev) && !PenDetector.isEraser(ev)) {
                cancelDrag();
            } else {
                // Buttons are tested in a fixed order (camera, sys, page counter, title, add,
                // search, lock), and the first hit wins. Each press repaints only its own
                // rectangle; subtracting left and adding the scroll turns it back into the view's
                // coordinates for superInvalidate.
                if (camRect.contains((int) x, (int) y)) {
                    dragging = true;
                    dragTarget = 7;
                    editor.superInvalidate((int) (camRect.left - left + editor.getScrollX()),
                            (int) (camRect.top - top + editor.getScrollY()),
                            (int) (camRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (camRect.bottom - top + editor.getScrollY() + 0.5f));
                    return true;
                } else if (sysRect.contains((int) x, (int) y)) {
                    dragging = true;
                    dragTarget = 5;
                    editor.superInvalidate((int) (sysRect.left - left + editor.getScrollX()),
                            (int) (sysRect.top - top + editor.getScrollY()),
                            (int) (sysRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (sysRect.bottom - top + editor.getScrollY() + 0.5f));
                    return true;
                } else if (!note.hasPages() && pageInfoRect.contains((int) x, (int) y)) {
                    note.dragging = dragging = true;
                    dragTarget = 1;
                    // Cell under the finger, counted from the bar's left edge. firstPage is chosen
                    // so that this cell is the current page: current index 5 with the finger in
                    // cell 2 gives firstPage 3.
                    int pagei = (int) ((x - pageBarRect.left) / (27 * AppSettings.density));
                    pageCount = NoteStorage.storeFor(AppSettings.currentBook).getNoteCount(AppSettings.currentBook);
                    NoteEntry e = AppSettings.currentNote != null ? NoteStorage.storeFor(
                            AppSettings.currentBook).find(AppSettings.currentNote.id) : AppSettings.defaultEntry;
                    // Without a current entry, firstPage marks the drag as having no hint and no
                    // navigation on release.
                    if (e == null) {
                        firstPage = Integer.MIN_VALUE;
                    } else {
                        firstPage = e.index - pagei;
                    }

                    // The labelled block lets a missing entry skip the hint while the event is
                    // still consumed and the bar repainted.
                    showHint:
                    if (firstPage != Integer.MIN_VALUE) {
                        // Cleared first so that scrollPageBy sees any later dot as a change. The
                        // clamping below matches scrollPageBy, except that the "+" case shows the
                        // new-page string.
                        hintIndex = hintBase = Integer.MIN_VALUE;
                        String str;
                        int inc = pagei;
                        int page = firstPage + inc;

                        if (page <= 0) {
                            str = ((Context) host).getString(R.string.notebooks);
                            inc = -firstPage;
                        } else if (NoteStorage.isNotesPath(AppSettings.currentBook) && page > pageCount) {
                            str = ((Context) host).getString(R.string.new_page);
                            inc = pageCount + 1 - firstPage;
                        } else {
                            if (page > pageCount) {
                                page = pageCount;
                                inc = pageCount - firstPage;
                            }
                            e = AppSettings.currentNote != null ? NoteStorage.storeFor(
                                    AppSettings.currentBook).find(AppSettings.currentNote.id) : AppSettings.defaultEntry;
                            if (e == null)
                                break showHint;
                            else if (e.index == page - 1) {
                                str = ((Context) host).getString(R.string.next);
                            } else if (e.index == page + 1) {
                                str = ((Context) host).getString(R.string.previous);
                            } else {
                                str = String.valueOf(page);
                            }
                        }

                        hintIndex = inc;
                        hintBase = firstPage;
                        hintRepeats = 0;
                        // One PopupHint is created on first use and reused; its dark style follows
                        // the theme each time.
                        if (pageHint == null) {
                            pageHint = new PopupHint((Context) host);
                        }
                        pageHint.setDark(ThemeColors.textColor != Color.BLACK);
                        pageHint.setText(str);
                        int width = pageHint.window.getWidth();
                        // Same centring and clamping as in scrollPageBy, so the hint doesn't jump
                        // on the first move.
                        int x1 = pageBarRect.left + (int) ((inc + 0.5f) * (27 * AppSettings.density) - width / 2);
                        if (x1 < 0) {
                            x1 = 0;
                        } else if (x1 > host.getPageCount() - width) {
                            x1 = host.getPageCount() - width;
                        }

                        // Shown 110dp above getMarginBottom in the editor's parent; scrollPageBy
                        // later moves it with update().
                        pageHint.window.showAtLocation((View) editor.getParent(),
                                Gravity.NO_GRAVITY, x1, host.getMarginBottom() - (int) (0 + 55 * AppSettings.density
                                        + 20 * AppSettings.density + 35 * AppSettings.density) + AppSettings.getLocationInWindow(host)[1]);
                    }

                    editor.superInvalidate((int) (pageBarRect.left - left + editor.getScrollX()),
                            (int) (pageBarRect.top - top + editor.getScrollY()),
                            (int) (pageBarRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (pageBarRect.bottom - top + editor.getScrollY() + 0.5f));
                    return true;
                } else if (titleRect.contains((int) x, (int) y)) {
                    dragging = true;
                    dragTarget = 8;
                    editor.superInvalidate((int) (titleRect.left - left + editor.getScrollX()),
                            (int) (titleRect.top - top + editor.getScrollY()),
                            (int) (titleRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (titleRect.bottom - top + editor.getScrollY() + 0.5f));
                    return true;
                } else if (addRect.contains((int) x, (int) y)) {
                    dragging = true;
                    if (note.currentMode == 0) {
                        dragTarget = 0;
                        if (AppSettings.currentNote != null && AppSettings.currentNote.isEditable()) {
                            new TextInputDialog(note, true, null, -1, true).show();
                            editor.invalidate();
                            return true;
                        } else {
                            note.topMenuController.toolbarContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        dragTarget = 3;
                        editor.superInvalidate((int) (addRect.left - left + editor.getScrollX()),
                                (int) (addRect.top - top + editor.getScrollY()),
                                (int) (addRect.right - left + editor.getScrollX() + 0.5f),
                                (int) (addRect.bottom - top + editor.getScrollY() + 0.5f));
                    }
                    return true;
                } else if (searchRect.contains((int) x, (int) y)) {
                    dragging = true;
                    dragTarget = 6;
                    editor.superInvalidate((int) (searchRect.left - left + editor.getScrollX()),
                            (int) (searchRect.top - top + editor.getScrollY()),
                            (int) (searchRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (searchRect.bottom - top + editor.getScrollY() + 0.5f));
                    return true;
                } else if (lockRect.contains((int) x, (int) y)) {
                    dragging = true;
                    dragTarget = 4;
                    editor.superInvalidate((int) (lockRect.left - left + editor.getScrollX()),
                            (int) (lockRect.top - top + editor.getScrollY()),
                            (int) (lockRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (lockRect.bottom - top + editor.getScrollY() + 0.5f));
                    return true;
                }
            }
        } else if (dragging) {
            // Release and cancel both end the press through cancelDrag, which keeps dragTarget.
            // The released button is repainted to drop its highlight, and only ACTION_UP runs an
            // action.
            if (script == MotionEvent.ACTION_UP || script == MotionEvent.ACTION_CANCEL) {
                cancelDrag();
                if (dragTarget == 1) {
                    editor.superInvalidate((int) (pageBarRect.left - left + editor.getScrollX()),
                            (int) (pageBarRect.top - top + editor.getScrollY()),
                            (int) (pageBarRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (pageBarRect.bottom - top + editor.getScrollY() + 0.5f));
                } else if (dragTarget == 8) {
                    editor.superInvalidate((int) (titleRect.left - left + editor.getScrollX()),
                            (int) (titleRect.top - top + editor.getScrollY()),
                            (int) (titleRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (titleRect.bottom - top + editor.getScrollY() + 0.5f));
                } else if (dragTarget == 3) {
                    editor.superInvalidate((int) (addRect.left - left + editor.getScrollX()),
                            (int) (addRect.top - top + editor.getScrollY()),
                            (int) (addRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (addRect.bottom - top + editor.getScrollY() + 0.5f));
                } else if (dragTarget == 5) {
                    editor.superInvalidate((int) (sysRect.left - left + editor.getScrollX()),
                            (int) (sysRect.top - top + editor.getScrollY()),
                            (int) (sysRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (sysRect.bottom - top + editor.getScrollY() + 0.5f));
                } else if (dragTarget == 7) {
                    editor.superInvalidate((int) (camRect.left - left + editor.getScrollX()),
                            (int) (camRect.top - top + editor.getScrollY()),
                            (int) (camRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (camRect.bottom - top + editor.getScrollY() + 0.5f));
                } else if (dragTarget == 6) {
                    editor.superInvalidate((int) (searchRect.left - left + editor.getScrollX()),
                            (int) (searchRect.top - top + editor.getScrollY()),
                            (int) (searchRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (searchRect.bottom - top + editor.getScrollY() + 0.5f));
                } else if (dragTarget == 4) {
                    editor.superInvalidate((int) (lockRect.left - left + editor.getScrollX()),
                            (int) (lockRect.top - top + editor.getScrollY()),
                            (int) (lockRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (lockRect.bottom - top + editor.getScrollY() + 0.5f));
                }
                if (script == MotionEvent.ACTION_UP) {
                    // Runs on every release before the button's action; in mode 5 the table editor
                    // is reset as well.
                    note.setKeyboardShown(true);

                    if (note.currentMode == 5) {
                        note.editor.tableEditor.reset();
                    }


                    if (dragTarget == 1) {
                        // The target page is firstPage + hintIndex, the dot where the hint last
                        // stood. Example: firstPage 3 and hintIndex 4 give page 7; from index 5
                        // that means going forward 2.
                        if (firstPage == Integer.MIN_VALUE || note.hasPages())
                            return true;

                        String parent = NoteStorage.pathTail(AppSettings.currentBook);
                        BookHandle si = NoteStorage.storeFor(AppSettings.currentBook);

                        note.pageScrollFrame.showLayout(0, false, false, null, false);

                        NoteEntry cur = AppSettings.currentNote != null ? NoteStorage.storeFor(
                                AppSettings.currentBook).find(AppSettings.currentNote.id) : AppSettings.defaultEntry;
                        if (cur == null)
                            return true;

                        int page = hintIndex + firstPage;
                        // Page 0 or less means the notebook list and is handled as a back press.
                        // In a notes book, a page past the end creates a note in the book named by
                        // pathTail and opens it.
                        if (page <= 0) {
                            note.onBackPressed();
                        } else if (NoteStorage.isNotesPath(AppSettings.currentBook) && page > pageCount) {
                            // The flag is set before createPage/showPage, so the new page opens
                            // once in the default mode, as resolveNote's pages do.
                            AppSettings.applyDefaultMode = true;
                            NoteEntry ne = si.createNote(note,
                                    parent, null, 0);
                            note.openNoteIfUnlocked(ne, 0);
                        } else {
                            if (page > pageCount)
                                page = pageCount;
                            // Releasing on the current page does nothing.
                            if (cur.index == page)
                                return true;
                            // Forward moves ask findNext for the entry page - cur.index steps
                            // ahead. Backward moves pass true and cur.index - page and open the
                            // result through openPreviousEntry. A null result leaves the current
                            // page open.
                            if (cur.index < page) {
                                NoteEntry e = si.findNext(parent,
                                        AppSettings.currentNote != null ? AppSettings.currentNote.id : AppSettings.defaultEntry.id, false, page
                                                - cur.index);
                                if (e != null)
                                    note.openNoteIfUnlocked(e, 0);
                            } else {
                                NoteEntry prev = si.findNext(
                                        NoteStorage.pathTail(AppSettings.currentBook), AppSettings.currentNote != null ? AppSettings.currentNote.id
                                                : AppSettings.defaultEntry.id, true, cur.index - page);
                                if (prev != null)
                                    note.openPreviousEntry(prev, 0);
                            }
                        }
                    } else if (dragTarget == 5) {
                        // The back action runs whether the back or power-off icon was shown.
                        note.onBackPressed();
                    } else if (dragTarget == 7) {
                        ViewUtils.runChecked(note, new CameraAction(this, note), true);
                    } else if (dragTarget == 8) {
                        note.openDialog();
                    } else if (dragTarget == 6) {
                        // Builds a zoom menu: the current zoom first, then each default zoom that
                        // differs from it, then a custom entry. Example: defaults {50, 100, 150,
                        // 200} at zoom 1.25 give 6 items (125%, 50%, 100%, 150%, 200%, custom); at
                        // zoom 1.0 there are 5, because 100 is not repeated.
                        if (AppSettings.currentNote != null && host instanceof FiiNote) {
                            int[] v = AppSettings.load(null).defaultZooms;
                            // Zoom as a rounded percentage; example: 1.249 becomes 125.
                            int cur = (int) (editor.zoom * 100 + 0.5);
                            CharSequence[] items = new CharSequence[v.length
                                    + (ViewUtils.indexOf(v, cur) == -1 ? 1 : 0) + 1];
                            int[] values = new int[items.length];
                            int width = (int) (210 * AppSettings.density);
                            int n = 0;
                            items[n] = cur + "%";
                            values[n++] = cur;
                            for (int i : v) {
                                if (i != cur) {
                                    values[n] = i;
                                    items[n++] = i + "%";
                                }
                            }
                            // The custom entry's slot in values stays 0.
                            items[n] = ((Context) host).getString(R.string.zoom_custom);
                            ZoomSelectListener l = new ZoomSelectListener(this, items,
                                    values);
                            DropdownMenu dm = new DropdownMenu((Context) host,
                                    null, 0, width);
                            dm.listener = l;
                            dm.listView.setAdapter(new PopupMenuAdapter((Context) host, items,
                                    0, !((FiiNote) host).actionHelper.isShowing() && (AppSettings.currentNote == null || !AppSettings.currentNote.isLocked())
                                    && (!AppSettings.load(null).isPenOnly(false) || AppSettings.load(null).useGesture) ? R.drawable.unlock_w
                                    : R.drawable.lock_w, -1, 0, dm, false));
                            // The menu is anchored at the bottom corner on the same side as the
                            // buttons.
                            if (AppSettings.load((Context) host).leftHand)
                                dm.popupWindow.showAtLocation((View) editor.getParent(),
                                        Gravity.LEFT | Gravity.BOTTOM, 0, 0);
                            else
                                dm.popupWindow.showAtLocation((View) editor.getParent(),
                                        Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
                        }
                    } else if (dragTarget == 3) {
                        // The add button does nothing in mode -1 on release. In mode 5 the first
                        // release shows the textbox help and turns that setting off; later
                        // releases show a short toast.
                        if (note.currentMode == -1)
                            return true;
                        if (note.currentMode == 5) {
                            if (AppSettings.load(null).helpTextbox) {
                                AppSettings.setHelpTextbox(false);
                                note.dialogHelper.showText(R.string.help_textbox,
                                        false);
                            } else {
                                note.showToast(R.string.help_textbox2,
                                        Toast.LENGTH_SHORT);
                            }
                        } else if (ViewModeUtils.isTextMode(note.currentMode)) {
                            // Modes 2 and 7 scroll the caret into view, ignoring any exception.
                            // Mode 7 then hides the calc panel, and mode 2 toggles the keyboard
                            // when handwriteMode is 4. Other text modes refresh the note instead.
                            if (note.currentMode == 2
                                    || note.currentMode == 7) {
                                try {
                                    editor.bringPointIntoView(editor.getSelectionEnd());
                                } catch (Exception e) {

                                }
                                if (note.currentMode == 7) {
                                    editor.calcPanel.hide();
                                } else if (AppSettings.load(null).handwriteMode == 4) {
                                    editor.inputHandler.toggleKeyboard();
                                }
                            } else {
                                note.refresh();
                            }
                            AppSettings.load(null).getClass();
                        }
                        editor.invalidate();
                    } else if (dragTarget == 4) {

                        // Releases the host's resources and finishes the activity.
                        note.releaseResources();
                        note.finish();
                    }
                }
                // A release during a drag is always consumed, whichever branch ran.
                return true;

            } else if (dragTarget == 1) {
                // A page drag that leaves the bar's band vertically is abandoned: dragTarget 0
                // makes the release do nothing, and the hint and queued messages are removed.
                // Otherwise the cell under the finger goes to scrollPageBy. A finger less than one
                // cell left of the bar truncates to cell 0.
                if (y < pageBarRect.top || y > pageBarRect.bottom) {
                    dragTarget = 0;
                    if (pageHint != null)
                        pageHint.window.dismiss();
                    cancelHints();
                    editor.superInvalidate((int) (pageBarRect.left - left + editor.getScrollX()),
                            (int) (pageBarRect.top - top + editor.getScrollY()),
                            (int) (pageBarRect.right - left + editor.getScrollX() + 0.5f),
                            (int) (pageBarRect.bottom - top + editor.getScrollY() + 0.5f));
                } else
                    scrollPageBy((int) ((x - pageBarRect.left) / (27 * AppSettings.density)));
                return true;
            } else if (dragTarget == 8 && !titleRect.contains((int) x, (int) y)) {
                // Sliding off any other pressed button clears dragTarget and repaints it without
                // the highlight. Moving back onto it does not arm it again, so the release does
                // nothing.
                dragTarget = 0;
                editor.superInvalidate((int) (titleRect.left - left + editor.getScrollX()),
                        (int) (titleRect.top - top + editor.getScrollY()),
                        (int) (titleRect.right - left + editor.getScrollX() + 0.5f),
                        (int) (titleRect.bottom - top + editor.getScrollY() + 0.5f));
                return true;

            } else if (dragTarget == 3 && !addRect.contains((int) x, (int) y)) {
                dragTarget = 0;
                editor.superInvalidate((int) (addRect.left - left + editor.getScrollX()),
                        (int) (addRect.top - top + editor.getScrollY()),
                        (int) (addRect.right - left + editor.getScrollX() + 0.5f),
                        (int) (addRect.bottom - top + editor.getScrollY() + 0.5f));
                return true;
            } else if (dragTarget == 5 && !sysRect.contains((int) x, (int) y)) {
                dragTarget = 0;
                editor.superInvalidate((int) (sysRect.left - left + editor.getScrollX()),
                        (int) (sysRect.top - top + editor.getScrollY()),
                        (int) (sysRect.right - left + editor.getScrollX() + 0.5f),
                        (int) (sysRect.bottom - top + editor.getScrollY() + 0.5f));
                return true;
            } else if (dragTarget == 7 && !camRect.contains((int) x, (int) y)) {
                dragTarget = 0;
                editor.superInvalidate((int) (camRect.left - left + editor.getScrollX()),
                        (int) (camRect.top - top + editor.getScrollY()),
                        (int) (camRect.right - left + editor.getScrollX() + 0.5f),
                        (int) (camRect.bottom - top + editor.getScrollY() + 0.5f));
                return true;
            } else if (dragTarget == 6 && !searchRect.contains((int) x, (int) y)) {
                dragTarget = 0;
                editor.superInvalidate((int) (searchRect.left - left + editor.getScrollX()),
                        (int) (searchRect.top - top + editor.getScrollY()),
                        (int) (searchRect.right - left + editor.getScrollX() + 0.5f),
                        (int) (searchRect.bottom - top + editor.getScrollY() + 0.5f));
                return true;
            } else if (dragTarget == 4 && !lockRect.contains((int) x, (int) y)) {
                dragTarget = 0;
                editor.superInvalidate((int) (lockRect.left - left + editor.getScrollX()),
                        (int) (lockRect.top - top + editor.getScrollY()),
                        (int) (lockRect.right - left + editor.getScrollX() + 0.5f),
                        (int) (lockRect.bottom - top + editor.getScrollY() + 0.5f));
                return true;
            }
        }

        // Moves inside a pressed button keep being consumed; events with no drag in progress go
        // back to the editor.
        return dragging;
    }

    /**
     * Starts the 980 ms wobble; it is only drawn while the add slot shows the create icon.
     */
    public final void startShake() {
        shakeStartTime = System.currentTimeMillis();
        editor.invalidate();
    }

}
