/*
 * Hosts the editor page inside a scroll frame and, while the page is dragged sideways, paints a
 * shaded preview of the neighbouring page behind it. The preview logic shares static state in
 * AppSettings with the rest of the editor. refreshPageState stores previousEntry and nextEntry,
 * and goToNextPage and goToPreviousPage open them. onDraw sets selectedEntry to previousEntry only
 * while drawPageOverlay runs, and lastDrawnPageId together with the cache state decides when that
 * page is rendered again. setColor stores a PickedColor in pendingScroll, and performScrollAction
 * later applies it once, then consumes it and clears it. The touch overrides take an ACTION_DOWN
 * on the page band when a swipe, a long press or the category list is active.
 */
package com.selrara.fiinote.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.colorpicker.ColorPickerPanel;
import com.selrara.fiinote.commonviews.BackgroundRenderer;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.editor.core.BackgroundDrawer;
import com.selrara.fiinote.editor.core.EditorToolbar2;
import com.selrara.fiinote.editor.core.SideMenuHandle;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.render.NoteExporter;
import com.selrara.fiinote.editor.topmenu.ScrollButtons;
import com.selrara.fiinote.editor.topmenu.TitleTextView;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.edit.EditState;
import com.selrara.fiinote.widgets.ViewUtils;

public class ScrollFrameLayout extends com.selrara.fiinote.commonviews.ScrollFrameLayout {

    /**
     * The hosting activity, taken by casting the constructor's Context, so inflating this view in
     * any other kind of Context fails with a ClassCastException.
     */
    private final FiiNote note;
    /** The paper drawn under page thumbnails that show the grid. */
    public final BackgroundRenderer background = new BackgroundRenderer();

    public ScrollFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.note = (FiiNote)context;
        // A ViewGroup skips onDraw by default; without this the neighbour preview would never be
        // painted.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);
    }

    // Left-handed use keeps the side menu on the right, where SideMenuHandle draws its handle.
    @Override
    protected final boolean isMenuOnRight() {
        // The setting is read again on each call, so a change to leftHand is picked up on the next
        // query.
        return AppSettings.load(null).leftHand;
    }

    /**
     * This draws a page preview from AppSettings.currentNote, currentPageId and selectedEntry. The
     * clip keeps a translated preview inside width by height.
     */
    public static void drawPageOverlay(FiiNote note, Canvas canvas, int width, int height) {
        canvas.clipRect(0, 0, width, height);
        // With no current note, theme colours and mid grey are used; a read-only note uses
        // lightTextColor with translucent white text; any other note uses black with translucent
        // black text. Later steps treat shadowColor equal to opaque black as the dark-on-light
        // case when they pick icon variants.
        int textColor, shadowColor;
        NoteItem currentPage = AppSettings.currentNote;
        if (currentPage == null) {
            int secondaryColor = ThemeColors.secondaryTextColor;
            shadowColor = ThemeColors.textColor;
            textColor = 0xff808080;
        } else {
            if (currentPage.isReadOnly()) {
                shadowColor = AppSettings.load(null).lightTextColor;
                textColor = 0x60ffffff;
            } else {
                shadowColor = 0xff000000;
                textColor = 0x60000000;
            }
        }
        // The content view is drawn first so the handle, labels, page bitmap and counter all land
        // on top of it.
        note.contentView.draw(canvas);
        NoteEntry entry;
        String id = AppSettings.currentBook;
        entry = AppSettings.selectedEntry;
        // The header is skipped when currentMode is 6, or when currentMode is -1 while pendingMode
        // is 6; the same test guards the bitmap offset and the bottom indicator below.
        if (note.currentMode != 6 && (note.currentMode != -1 || note.pendingMode != 6)) {
            float handleHeight = 47 * AppSettings.density;
            Drawable handle;
            // The plain menu icon is used when there is no entry, or when the entry has colour 0
            // and is neither claimed nor playing; otherwise claimed wins over playing, and playing
            // wins over the favourite mark.
            if (entry == null || entry.color == 0 && !entry.claimed && !entry.playing) {
                int drawable;
                if (shadowColor == 0xff000000) {
                    drawable = R.drawable.menu_w;
                } else {
                    drawable = R.drawable.menu_b;
                }
                handle = note.getResources().getDrawable(drawable);
            } else {
                if (entry.claimed) {
                    // newDrawable().mutate() gives a drawable with its own state, so tinting it
                    // does not tint other users of the same resource.
                    handle = note.getResources().getDrawable(R.drawable.claim).getConstantState().newDrawable().mutate();
                } else if (entry.playing) {
                    handle = note.getResources().getDrawable(R.drawable.play2).getConstantState().newDrawable().mutate();
                    // entry.color is a 1-based index into penColors; a playing entry with colour 0
                    // falls back to white, or to black when the shadow is black.
                    int handleColor = entry.color != 0
                            ? AppSettings.penColors[entry.color - 1]
                            : (shadowColor != 0xff000000 ? 0xffffffff : 0xff000000);
                    handle.setColorFilter(handleColor, PorterDuff.Mode.SRC_ATOP);
                } else {
                    // This branch is reached only when the entry is neither claimed nor playing,
                    // and the first test then rules out colour 0, so color - 1 is not below zero.
                    handle = note.getResources().getDrawable(R.drawable.fav_b).getConstantState().newDrawable().mutate();
                    handle.setColorFilter(AppSettings.penColors[entry.color - 1], PorterDuff.Mode.SRC_ATOP);
                }
            }
            // The handle is centred 22.5dp from the right edge and halfway down the 47dp header.
            // At density 2 and width 1080, handleX is 1080 - 45 = 1035 and handleY is 47, and the
            // bounds extend half the intrinsic size each way.
            int handleX = (int)(width - 45 * AppSettings.density / 2);
            int handleY = (int)(handleHeight / 2);
            handle.setBounds(handleX - handle.getIntrinsicWidth() / 2, handleY - handle.getIntrinsicHeight() / 2, handleX + handle.getIntrinsicWidth() / 2, handleY + handle.getIntrinsicHeight() / 2);
            handle.draw(canvas);
            boolean headerVisible = false;
            // Labels are considered only for books that NoteStorage does not treat as special or
            // new; otherwise headerVisible stays false and the title keeps its full width.
            if (!NoteStorage.isSpecialOrNew(id)) {
                // The labels appear when isTablet is set or screenWidth exceeds twice the 294dp
                // button group width.
                headerVisible = note.isTablet || AppSettings.screenWidth > AppSettings.density * 294 * 2;
                // The shared label paint is created on first use; ScrollButtons may already have
                // set it up, in which case it is reused unchanged.
                if (ScrollButtons.labelPaint == null) {
                    ScrollButtons.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    ScrollButtons.labelPaint.setTextAlign(Paint.Align.CENTER);
                    ScrollButtons.fitTextSize(note);
                }
                // Ascent is negative, so (height - descent - ascent) / 2 puts the baseline where
                // the text is vertically centred. With height 94, ascent -20 and descent 5 this
                // gives (94 - 5 + 20) / 2 = 54.5.
                float textCenterY = (handleHeight - ScrollButtons.labelMetrics.descent - ScrollButtons.labelMetrics.ascent) / 2;
                if (headerVisible) {
                    ScrollButtons.labelPaint.setColor(shadowColor);
                    // The three labels are centred in 83dp columns that start 294dp from the right
                    // edge. At density 2 and width 1080 the group starts at 492 and the centres
                    // are 575, 741 and 907.
                    float groupStart = width - 294 * AppSettings.density;
                    float perButton = 83 * AppSettings.density;
                    canvas.drawText(note.getString(R.string.keyboard), groupStart + perButton / 2, textCenterY, ScrollButtons.labelPaint);
                    canvas.drawText(note.getString(R.string.handwrite), groupStart + perButton + perButton / 2, textCenterY, ScrollButtons.labelPaint);
                    canvas.drawText(note.getString(R.string.paint), groupStart + perButton + perButton + perButton / 2, textCenterY, ScrollButtons.labelPaint);
                }
            }
            // The title's right limit is moved in by 60dp, plus 249dp more when the labels are
            // shown; at density 2 with labels that is 618px.
            float titleShift = ((headerVisible ? 249 : 0) + 60) * AppSettings.density;
            TitleTextView.drawItem(canvas, note, entry, shadowColor, id, handleHeight, width - titleShift, textColor);
        }
        if (currentPage != null) {
            Constants renderer = Constants.ItemRendererRegistry;
            // The page bitmap is inset 14dp from the left, and 62dp from the top when the header
            // is drawn, 0 otherwise.
            int padding = (int)(14 * AppSettings.density);
            int topOffset = note.currentMode != 6 && (note.currentMode != -1 || note.pendingMode != 6)
                    ? (int)(62 * AppSettings.density)
                    : 0;
            // The cached overlay is re-rendered only when its level is not 10. beginState(10) tags
            // it so later frames reuse the bitmap.
            if (note.editor.cache.isReady()) {
                if (note.editor.cache.getState() != 10) {
                    note.editor.cache.clear();
                    NoteExporter.drawNote(note, renderer, currentPage, note.editor.cache.beginState(10));
                }
                // overlayMatrix is reused on every frame, and setTranslate replaces whatever
                // transform it held before.
                note.editor.overlayMatrix.setTranslate(padding, topOffset);
                canvas.drawBitmap(note.editor.cache.getBitmap(), note.editor.overlayMatrix, ThemeColors.bitmapPaint);
            }
        }
        boolean showCreateButton = false;
        if (note.currentMode != 6 && (note.currentMode != -1 || note.pendingMode != 6)) {
            if (AppSettings.currentBook != null && !NoteStorage.isSpecialOrNew(AppSettings.currentBook)) {
                SideMenuHandle.drawHandle(canvas, width, height, shadowColor != 0xff000000);
                EditorToolbar2.drawCaptureButtons(note, canvas, 0, 0, width, height, shadowColor);
            }
            // With no current book the count is 0, and the whole bottom indicator is skipped.
            int totalPages = AppSettings.currentBook != null
                    ? NoteStorage.storeFor(AppSettings.currentBook).getNoteCount(AppSettings.currentBook)
                    : 0;
            if (totalPages > 0) {
                // The indicator occupies a 55dp band at the bottom of the preview.
                int indicatorTop = (int)(height - 55 * AppSettings.density);
                int currentPageIndex = 0;
                // The index stays 0 unless pendingMode is 6 or the current book is a regular one.
                if (note.pendingMode == 6 || (AppSettings.currentBook != null && !NoteStorage.isSpecialOrNew(AppSettings.currentBook))) {
                    // With autoV in pendingMode 0, the index comes from the entry: 7 when it has
                    // reminders, otherwise defState, with 5 mapped to 3 in compactMode.
                    if (note.pendingMode == 0 && AppSettings.load(null).autoV) {
                        NoteEntry shownEntry = AppSettings.selectedEntry;
                        currentPageIndex = shownEntry != null && shownEntry.reminderCount > 0
                                ? 7
                                : AppSettings.load(null).defState;
                        if (currentPageIndex == 5 && AppSettings.load(null).compactMode) {
                            currentPageIndex = 3;
                        }
                    } else {
                        currentPageIndex = note.pendingMode;
                    }
                }
                // The create button appears only in a regular book, when the resolved index is 0,
                // -1, a scroll mode or a handwriting mode.
                if (AppSettings.currentBook != null && !NoteStorage.isSpecialOrNew(AppSettings.currentBook)
                        && (currentPageIndex == 0 || currentPageIndex == -1 || ViewModeUtils.isScrollMode(currentPageIndex) || ViewModeUtils.isHandwriteMode(currentPageIndex))) {
                    float size = 55 * AppSettings.density;
                    // The button is a 55dp square at the left edge for left-handed use and at the
                    // right edge otherwise; buttonTop is 55dp plus 2px below indicatorTop, so cy
                    // falls near the middle of the band.
                    int buttonLeft = (int)(AppSettings.load(null).leftHand ? 0 : width - size);
                    int buttonRight = (int)(buttonLeft + size);
                    int buttonTop = (int)(indicatorTop + 55 * AppSettings.density + 2);
                    int cx = (buttonLeft + buttonRight) / 2;
                    int cy = (buttonTop + indicatorTop) / 2;
                    int createIconRes = R.drawable.create_b;
                    int createIconSelectedRes = R.drawable.create_w;
                    Drawable createIcon;
                    // create_b is chosen for read-only pages, or, with no page, for a shadow that
                    // is not black; create_w is chosen in every other case. The icon is then drawn
                    // as a 16dp square centred on cx and cy.
                    if (currentPage != null) {
                        if (currentPage.isReadOnly()) {
                            createIcon = note.getResources().getDrawable(createIconRes);
                        } else {
                            createIcon = note.getResources().getDrawable(createIconSelectedRes);
                        }
                    } else if (shadowColor != 0xff000000) {
                        createIcon = note.getResources().getDrawable(createIconRes);
                    } else {
                        createIcon = note.getResources().getDrawable(createIconSelectedRes);
                    }
                    createIcon.setBounds((int)(cx - 8 * AppSettings.density), (int)(cy - 8 * AppSettings.density), (int)(cx + 8 * AppSettings.density), (int)(cy + 8 * AppSettings.density));
                    createIcon.draw(canvas);
                    // BackgroundDrawer receives this flag at the end of the method.
                    showCreateButton = true;
                }
                // The margin is a sixth of the width, capped at 40dp and rounded; at width 1080
                // and density 2, 180 is capped to 80.
                int edge = width / 6;
                if (edge > 40 * AppSettings.density)
                    edge = (int)(40 * AppSettings.density + 0.5f);
                // The counter sits in a 64dp column placed edge + 50dp + indicatorPadding from the
                // left, or mirrored from the right edge for left-handed use; edgeTextLeft2 is the
                // column centre.
                int edgeTextLeft = (int)(AppSettings.load(null).leftHand
                                ? width - edge - 50 * AppSettings.density - ThemeColors.indicatorPadding(note) - 64 * AppSettings.density
                        : edge + 50 * AppSettings.density + ThemeColors.indicatorPadding(note));
                int edgeTextLeft2 = (int)(edgeTextLeft + 64 * AppSettings.density / 2);
                // The counter is drawn at half alpha, in the same colour that the background
                // drawer receives.
                ThemeColors.pageTextPaint.setColor(ViewUtils.withAlpha(128, currentPage != null
                        ? (currentPage.isReadOnly() ? AppSettings.load(null).lightTextColor : 0xff000000)
                        : shadowColor));
                NoteEntry entry2 = AppSettings.selectedEntry;
                // The counter reads "index/total" when the selected entry is not the last page, or
                // when the book cannot take another page; otherwise it reads "total/+". With 5
                // pages, index 3 gives "3/5", index 5 gives "5/+", and with no entry and no append
                // it gives "5/5".
                String pageText = entry2 != null && entry2.index != totalPages || !NoteStorage.canAppend(AppSettings.currentBook)
                        ? ((entry2 == null ? totalPages : entry2.index) + "/" + totalPages)
                        : (totalPages + "/+");
                canvas.drawText(pageText,
                        edgeTextLeft2,
                        indicatorTop + (55 * AppSettings.density - ThemeColors.pageTextMetrics.descent - ThemeColors.pageTextMetrics.ascent) / 2,
                        ThemeColors.pageTextPaint);
                // The page label sits half an indicatorPadding beyond the counter column: to its
                // right for left-handed use and to its left otherwise.
                edgeTextLeft2 = AppSettings.load(null).leftHand
                        ? (int)(edgeTextLeft + 64 * AppSettings.density + ThemeColors.indicatorPadding(note) / 2.0f)
                        : (int)(edgeTextLeft - ThemeColors.indicatorPadding(note) / 2.0f);
                canvas.drawText(ThemeColors.pageLabel(note), edgeTextLeft2,
                        indicatorTop + (55 * AppSettings.density - ThemeColors.pageTextMetrics.descent - ThemeColors.pageTextMetrics.ascent) / 2,
                        ThemeColors.pageTextPaint);
            }
        }
        // The background drawer runs last, on top of everything drawn so far, and is told whether
        // the create button was shown.
        if (note.showBackground) {
            BackgroundDrawer.drawBackground(note, canvas, 0, 0, width, height,
                    currentPage != null ? (currentPage.isReadOnly() ? AppSettings.load(null).lightTextColor : 0xff000000) : shadowColor, showCreateButton);
        }
    }

    /**
     * Applies the colour or view change held in pendingScroll exactly once. Kind 1 in mode 0
     * recolours the block; kind 1 or 5 with a text selection recolours the text or sets a
     * highlight; everything else goes through the general path, which also brings the input method
     * in line with the new mode. pendingScroll is consumed and cleared on every path.
     */
    @Override
    protected final void performScrollAction() {
        if (pendingScroll != null) {
            if (pendingScroll.kind == 1 && note.currentMode == 0 && AppSettings.currentBook != null && !NoteStorage.isTrashPath(AppSettings.currentBook)) {
                pendingScroll.tryApply(true);
                if (pendingScroll.hasTarget()) {
                    note.editor.blockHandler.setColor(pendingScroll.target());
                }
                // The menu lock is released only in the block-colour branch.
                note.editor.menuHandler.locked = false;
            }
            else if ((pendingScroll.kind == 1 || pendingScroll.kind == 5) && (ViewModeUtils.isTextMode(note.currentMode) || note.currentMode == 5 && note.editor.tableEditor.editBox.getVisibility() == View.VISIBLE)) {
                FiiEditText textView;
                if (note.currentMode == 5) {
                    textView = note.editor.tableEditor.editBox;
                } else {
                    textView = note.editor;
                }
                int start = textView.getSelectionStart();
                int end = textView.getSelectionEnd();
                // A selection made backwards has start after end, so the two are swapped before
                // the range is used.
                if (start > end) {
                    int t = end;
                    end = start;
                    start = t;
                }
                // An empty or negative selection changes nothing, but pendingScroll is still
                // consumed at the end.
                if (start >= 0 && start != end) {
                    if (pendingScroll.kind == 1) {
                        pendingScroll.tryApply(true);
                        if (pendingScroll.hasTarget()) {
                            SpanUtils.applyColor(note.historyManager, (FiiSpannableStringBuilder)(textView.getText()), start, end, pendingScroll.target());
                            note.editor.invalidate();
                        }
                    }
                    else {
                        pendingScroll.tryApply(false);
                        if (pendingScroll.hasTarget()) {
                            int targetColor = pendingScroll.target();
                            // A target whose alpha byte is zero is not stored as the highlight,
                            // but it is still passed to cursorHelper for the range.
                            if ((targetColor & 0xff000000) != 0) {
                                AppSettings.setHighlight(targetColor);
                            }
                            note.editor.cursorHelper.applyColor((FiiSpannableStringBuilder)(textView.getText()), start, end, targetColor, false);
                        }
                    }
                }
            }
            else {
                // Kind 3 outside mode 0 sends key 3 before anything is applied.
                if (note.currentMode != 0 && pendingScroll.kind == 3) {
                    note.handleKey(3, true);
                }

                // In mode 4, kinds 13 and 14 set a rotation and commit it; all other kinds may set
                // a position, pan both axes and zoom, and a delta of exactly 1.0 leaves the zoom
                // unchanged.
                if (note.currentMode == 4) {
                    if (pendingScroll.kind != 13 && pendingScroll.kind != 14) {
                        if (pendingScroll.hasTarget()) {
                            // The scroll state is saved before the position jump.
                            note.saveScrollState();
                            note.editor.viewport.setPosition(pendingScroll.target());
                        }
                        if (pendingScroll.hasAmount()) {
                            note.editor.viewport.panX(pendingScroll.amount());
                        }
                        if (pendingScroll.hasDelta()) {
                            note.editor.viewport.panY(pendingScroll.amount());
                        }
                        float pinch = pendingScroll.delta();
                        if (pinch != 1.0f) {
                            note.editor.viewport.setZoom(pinch);
                        }
                    } else if (pendingScroll.hasTarget()) {
                        int rotation = pendingScroll.target();
                        note.editor.viewport.setRotation(rotation);
                        note.editor.viewport.commit();
                    }
                }

                // For kind 3 with pen type 75 or 9 on a device that fails isDeviceValid, the pay
                // bar is shown and the target is replaced by targetAt(1) before tryApply runs.
                if (pendingScroll.kind == 3 && (note.colorPicker.getPenType(pendingScroll.index) == 75 || note.colorPicker.getPenType(pendingScroll.index) == 9) && !AppSettings.isDeviceValid(note)) {
                    PayBarController.show(note, true);
                    pendingScroll.setTarget(pendingScroll.targetAt(1));
                }

                // Only a successful apply switches the mode and refreshes the top menu; in mode 3,
                // cache state 0 makes the next drawPageOverlay render the page bitmap again.
                if (pendingScroll.tryApply(true)) {
                    if (note.currentMode != 3 && pendingScroll.kind == 3) {
                        note.handleKey(3, true);
                    }
                    note.topMenuController.setActive(AppSettings.currentBook != null && NoteStorage.isTrashPath(AppSettings.currentBook));

                    if (note.currentMode == 3) {
                        note.editor.cache.setState(0);
                        note.editor.invalidate();
                    }

                }
                // In the table edit box, the handwriting input is opened when previousMode is 2,
                // or 3 with handwriteFirst set; otherwise handwriting is finished and the soft
                // keyboard is shown for the edit box.
                if (note.currentMode == 5 && note.editor.tableEditor.editBox.getVisibility() == View.VISIBLE) {
                    if (note.previousMode == 2 || (note.previousMode == 3 && AppSettings.load(null).handwriteFirst)) {
                        if (!note.editor.inputHandler.isActive()) {
                            note.setKeyboardShown(false);
                            note.editor.inputHandler.open();
                        }
                    } else {
                        if (note.editor.inputHandler.isActive()) {
                            note.editor.inputHandler.finish();
                        }
                        note.inputMethodManager.showSoftInput(note.editor.tableEditor.editBox, 0);
                    }
                } else if (ViewModeUtils.isHandwriteMode(note.currentMode)) {
                    if (!note.editor.inputHandler.isActive()) {
                        // A failure to hide the soft keyboard is only printed, and the handwriting
                        // input still opens.
                        try {
                            note.inputMethodManager.hideSoftInputFromWindow(note.editor.getWindowToken(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        note.editor.inputHandler.open();
                    }
                } else if (note.currentMode == 7) {
                    if (!note.editor.calcPanel.isVisible()) {
                        try {
                            note.inputMethodManager.hideSoftInputFromWindow(note.editor.getWindowToken(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        note.editor.calcPanel.show();
                    }
                } else if (ViewModeUtils.isKeyboardMode(note.currentMode)) {
                    // Keyboard modes close the calculator panel and the handwriting input before
                    // the soft keyboard is requested, so only one input surface remains.
                    if (note.editor.calcPanel.isVisible()) {
                        note.editor.calcPanel.hide();
                    }
                    if (note.editor.inputHandler.isActive()) {
                        note.editor.inputHandler.finish();
                    }
                    note.inputMethodManager.showSoftInput(note.editor, 0);
                }
            }
            // consume() runs before the reference is dropped, so the same pick is never applied
            // twice.
            pendingScroll.consume();
            pendingScroll = null;
        }
    }

    /**
     * Scrolling needs every one of these: a mode other than -1, an inactive handwriting input, a
     * current book, hidden calculator and page toolbar, an inactive cell handler, an idle editor,
     * and no pen-only setting in mode 3, mode 4 or text modes. The null check on inputHandler
     * comes before isActive, so short-circuiting prevents a call on null.
     */
    @Override
    protected final boolean isScrollAllowed() {
        return note.currentMode != -1 && note.editor.inputHandler != null && AppSettings.currentBook != null && !note.editor.inputHandler.isActive()
                && !note.editor.calcPanel.isVisible() && !note.editor.cellHandler.isActive() && !note.editor.pageToolbar.visible && !note.editor.isBusy()
                && !((note.currentMode == 3 || note.currentMode == 4 || ViewModeUtils.isTextMode(note.currentMode)) && AppSettings.load(null).isPenOnly(false));
    }

    @Override
    protected final void refreshPageState() {
        // Pending editor scrolling is cancelled before the neighbours are looked up.
        note.editor.refresh();
        note.editor.scrollController.cancelScroll();
        BookHandle dn = NoteStorage.storeFor(AppSettings.currentBook);
        // The neighbours are found from the tail of currentPage's path within the current book;
        // goToPreviousPage and goToNextPage depend on these two values.
        AppSettings.previousEntry = dn.findLeftEntry(NoteStorage.pathTail(AppSettings.load(null).currentPage), AppSettings.currentBook);
        AppSettings.nextEntry = dn.findRightEntry(NoteStorage.pathTail(AppSettings.load(null).currentPage), AppSettings.currentBook);
        // Clearing these makes the next preview remember its entry's edit state again.
        AppSettings.lastDrawnPageId = null;
        AppSettings.currentNote = null;
    }

    /**
     * Returns true only when refreshPageState found a next entry, and opens it through the unlock
     * check.
     */
    @Override
    protected final boolean goToNextPage() {
        boolean flag = false;
        if (AppSettings.nextEntry != null) {
            note.openNoteIfUnlocked(AppSettings.nextEntry, 0);
            flag = true;
        }
        return flag;
    }

    /**
     * Returns true only when a previous entry exists; it is opened with openPreviousEntry.
     */
    @Override
    protected final boolean goToPreviousPage() {
        boolean flag = false;
        if (AppSettings.previousEntry != null) {
            note.openPreviousEntry(AppSettings.previousEntry, 0);
            flag = true;
        }
        return flag;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // note can still be null when invalidate runs inside the superclass constructor, before
        // the field is assigned.
        if (note != null && AppSettings.floatingBarEnabled) {
            if (note.floatingBar != null) note.floatingBar.invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn while pageScrollFrame moves in a positive direction, or while direction
        // -1 still has an animation running.
        int gotoPage = note.pageScrollFrame.getDirection();
        if (gotoPage > 0 || (gotoPage == -1 && !note.pageScrollFrame.scroller.isFinished())) {
            return;
        }
        // The menu open on the right stands where a swipe shows the previous page.
        if (isOpen()) {
            return;
        }
        // rx is how far pageScrollFrame sits from its resting scroll position; the preview is
        // drawn only when rx is above 1px and the notes store exists.
        int rx = note.pageScrollFrame.getScrollX() - note.pageScrollFrame.getRestingScrollX();
        if (rx >= -1 && rx > 1 && NoteStorage.notesStore() != null) {

            // drawPageOverlay reads selectedEntry, so it points at previousEntry only for this
            // draw; the finally block resets it to null even if drawing throws.
            AppSettings.selectedEntry = AppSettings.previousEntry;
            if (AppSettings.selectedEntry != null) {
                // The first frame for a new neighbour records its id, drops currentNote, sets the
                // cache state to 0 so the bitmap is rendered again, and remembers its edit state;
                // later frames for the same entry skip all of this.
                if (!AppSettings.selectedEntry.id.equals(AppSettings.load(null).currentPage) && (AppSettings.lastDrawnPageId == null || !AppSettings.lastDrawnPageId.equals(AppSettings.selectedEntry.id))) {
                    AppSettings.lastDrawnPageId = AppSettings.selectedEntry.id;
                    AppSettings.currentNote = null;
                    note.editor.cache.setState(0);
                    EditState.remember(note, AppSettings.selectedEntry);
                }
                try {
                    float shift;
                    // Within one width, the preview moves at half the drag speed plus 5dp: at
                    // width 1000, rx 200 and density 2, shift is 1200 / 2 + 10 = 610. Beyond one
                    // width it follows rx directly.
                    if (rx > getWidth()) {
                        shift = rx + AppSettings.density * 5;
                    } else {
                        shift = (getWidth() + rx) / 2 + AppSettings.density * 5;
                    }
                    canvas.save();
                    canvas.translate(shift, 0);
                    drawPageOverlay(note, canvas, getWidth(), getHeight());
                    if (rx < getWidth()) {
                        // The shade alpha falls from about 64 at rx 0 to 0 at a full width; at
                        // width 1000 and rx 200 it is 800 / 4 / 1000 * 255 + 0.5, which truncates
                        // to 51.
                        ThemeColors.shadePaint.setColor(ViewUtils.withAlpha((int)((((getWidth() - rx)/4.0F) / getWidth() * 255) + 0.5f), 0xff000000));

                        canvas.drawRect(0, 0, getWidth(), getHeight(), ThemeColors.shadePaint);
                    }
                    canvas.restore();
                } finally {
                    AppSettings.selectedEntry = null;
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Only a fresh ACTION_DOWN is examined, and only when no scroll is running and the action
        // helper is hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !isScrolling() && !note.actionHelper.isShowing()) {

            if (note.categoryManager.isShowing() || !note.editor.gesture.active && note.editor.gesture.canSwipe() || note.editor.longPress.isActive()) {
                // A touch inside the band from the editor parent's top to the content view's
                // bottom is taken here, so onTouchEvent handles it instead of the children.
                if (ev.getY() > ((View) note.editor.getParent()).getTop() && ev.getY() < note.contentView.getBottom()) {
                    return true;
                }
            } else if (note.currentMode == -1 || pendingAction != null) {
                // A stored pendingAction runs once and is dropped before the scroll is reset.
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
                resetScroll();
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This repeats the interception test, so a touch taken there is handled here: the category
        // list is hidden first, then a long press is reset, otherwise a swipe starts, and the
        // event is consumed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !isScrolling() && !note.actionHelper.isShowing() && (note.categoryManager.isShowing() || !note.editor.gesture.active && note.editor.gesture.canSwipe() || note.editor.longPress.isActive()) && ev.getY() > ((View) note.editor.getParent()).getTop() && ev.getY() < note.contentView.getBottom()) {
            if (note.categoryManager.isShowing()) {
                note.categoryManager.hide(true);
            } else if (note.editor.longPress.isActive()) {
                note.editor.longPress.reset();
            } else {
                note.editor.gesture.startSwipe();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Opens the colour panel for kind (1 text colour) at color and alpha. The colour picked there
     * is applied by performScrollAction once the page is shown again.
     */
    public final void setColor(int kind, int color, int alpha) {
        View panel = showLayout(R.layout.color_picker_layout, false, true, null, false);
        // Any pick still waiting in pendingScroll is replaced by this one.
        pendingScroll = new PickedColor(kind, new ColorPickerPanel(panel, note, kind, color, alpha));
    }

    /** Closes what is open over the page: the colour popup and the side panel. */
    public final void dismissAll() {
        note.colorController.dismiss();
        // The side menu is closed only if it is open.
        if (isOpen()) {
            closeMenu(false);
        }
    }

    /** Shows the page at x from its resting position, with no animation. */
    public final void setStartPosition(int x) {
        // The running scroll is stopped first so it cannot carry the view away from the new
        // position.
        stopScroll();
        scrollTo(getRestingScrollX() + x, 0);
    }
}
