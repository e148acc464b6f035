/*
 * Turns touch gestures on a note page into actions on its items: scrolling and flinging, dragging
 * the selected item, resizing a text box, tapping to edit or open, and long presses. ACTION_DOWN
 * records the point and hit-tests the page. Later moves and the lift use flags (touching,
 * scrolling, dragging, resizing) to decide between fling, drop, resize commit and tap. The item
 * being edited is kept in selected and shown in editBox: select() and createTextAt() load it, and
 * finishEditing() writes the box size back into the item and puts it in, or takes it out of, the
 * note's layer. A view point is mapped to page units by taking 14 dp off x, dividing by zoom and
 * page scale, adding scroll, taking off the left margin and adding the top offset; toItemCoords
 * then applies the item's inverted matrix. Most paths read AppSettings.currentNote without a null
 * check and need editBox to be set first.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.render.ThumbnailRenderer;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.text.LineSpan;
import com.selrara.fiinote.text.LinkInfo;

import java.io.File;

/**
 * Holds the gesture state for one editor view. The flags are only changed on the touch path, while
 * draw() reads dragging and the drag offsets to paint the moving item.
 */
public final class TouchController {

    /** Совместная ссылка на главный класс страницы. */
    final FiiNote note;
    /**
     * Host view. Its scroll, zoom, scratch matrix, bitmap cache and handlers are read and driven
     * here, and its matrix is overwritten by toItemCoords and draw.
     */
    final Editor editor;

    /** Рендерер для hit-test. */
    private final ThumbnailRenderer hitTester;

    /** Selected edit text item */
    public NoteItem selected;
    /** Makes page items of what the edit box holds. */
    public final ItemSource itemSource = new ItemSource();

    /**
     * Inner class rather than nested, so createItem can reach the controller's editBox.
     */
    public final class ItemSource {
        /**
         * A text item holding a copy of the edit box text, at the page origin; dir and name
         * name the page the text comes from.
         */
        public final NoteItem createItem(Context host, String dir, String name) {
            TextItem item = new TextItem(null);
            item.text = SpanUtils.copyRange((FiiSpannableStringBuilder) editBox.getText(), 0, editBox.length(), dir, name, 0f);
            // Size is updated before bounds, the same order finishEditing and updateItemFromText
            // use for a TextItem.
            item.updateSize();
            item.updateBounds();
            return item;
        }
    }

    /** An item is open in the edit box. */
    public final boolean isActive() {
        // editBox is null-checked only here. The other methods expect it to be set already.
        return selected != null && editBox != null && editBox.getVisibility() == View.VISIBLE;
    }

    /** Height of the box being edited in view pixels: the box of a label, or one line. */
    public final float getCellHeight() {
        // For a box the page bounds height is turned into view pixels, e.g. 40 page units at scale
        // 1.5 give 60. A TextItem, or a box with no open note, gets one line height of the edit
        // box.
        if (selected instanceof BoxItem && AppSettings.currentNote != null) {
            return selected.bounds.height() * AppSettings.currentNote.getScale(note.viewWidth);
        }
        return editBox.getLineHeight();
    }

    /** Draws the edit box again after its selection moved. */
    public final void refreshSelection() {
        // Both views are invalidated because the edit box is painted from the editor's draw()
        // through drawBox, not only by itself.
        editBox.invalidate();
        editor.invalidate();
    }

    /** Page position of the selected item when it was selected. */
    public float initX, initY;

    /**
     * Last finger x in view pixels with the 14 dp inset taken off. During a resize it holds the
     * item-space x from mapPoint instead, and reset/cancelTouch set it to -1.
     */
    private float lastX;

    /**
     * Like lastX. During a resize it holds the item-space y multiplied by page scale.
     */
    protected float lastY;

    /** Флаг прикосновения на экране */
    private boolean touching;

    /** Выбранный элемент находится в режиме перетаскивания */
    private boolean dragging;

    /** Идёт изменение ширины текстового бокса */
    protected boolean resizing;
    /** Height of the box when the resize began; the frame keeps it while the width changes. */
    float resizeHeight;

    /**
     * Edit box width in view pixels when a resize began. The move and up handlers divide it by
     * page scale to get page units.
     */
    private float startWidth;

    /** Элемент под точкой касания */
    private NoteItem pressedItem;

    /** Поле ввода для редактирования текста */
    public TextBox editBox;

    /** Смещение перетаскиваемого элемента по X */
    private float dragDx;
    
    /** Смещение перетаскиваемого элемента по Y */
    private float dragDy;
    
    /** Флаг выполнения прокрутки страницы */
    private boolean scrolling;
    
    /** Смещение при отрисовки элемента при перемещении */
    protected float offsetX, offsetY;
    
    /**
     * Only the hit-test renderer is built here. editBox is assigned from outside and must be set
     * before any touch or draw call.
     */
    protected TouchController(FiiNote note, Editor editor, Bitmap overlayBitmap) {
        this.note = note;
        this.editor = editor;
        this.hitTester = new ThumbnailRenderer(overlayBitmap);
    }

    /**
     * Picks what a tap does. A tap on the current selection goes to the edit box, and a tap on
     * another textual item selects it and places the caret. Otherwise the tap is tried on the main
     * text. If there is no text there, an attachment is opened, or a new text is started on empty
     * space, or the note returns to its previous mode.
     */
    private void handleClick(MotionEvent e, NoteItem selectedItem) {
        if (selectedItem == selected && selected != null) {
            float[] out = new float[2];
            float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
            if (mapPoint(e.getX(), e.getY(), pageScale, out)) {
                // The item-space point is scaled back by page scale into edit box pixels.
                // setLocation changes the caller's MotionEvent itself, not a copy.
                e.setLocation(out[0] * pageScale, out[1] * pageScale);
                editBox.click(e);
            }
        } else if (selectedItem != null && ItemKinds.isTextual(selectedItem)) {
            select(selectedItem, true);
            placeCursor(e.getX(), e.getY(), false);
        } else if (!selectTextAt((int) e.getX(), (int) e.getY())) {
            if (selectedItem != null) {
                // Only an attachment that cannot be opened is selected instead. The selection is
                // dismissed, handleKey(4, true) runs, and then the item is selected, in that
                // order.
                if (selectedItem instanceof AttachmentItem && !openItem(selectedItem, false)) {
                    editor.selection.dismiss(false);
                    note.handleKey(4, true);
                    editor.selection.select(selectedItem, true);
                }
            } else if (selected == null || selected instanceof TextItem 
                    || (note.previousMode != 3 && note.isSoftKeyboardShown())) {
                createTextAt(e.getX(), e.getY());
            } else {
                note.handleKey(note.previousMode, false);
            }
        }
    }

    /**
     * Closes editing of selected. Non-empty text with a positive measure is written back to the
     * item, which joins the layer if new, and the edit box is emptied. Otherwise an empty text
     * item leaves the layer and a box loses its label. selected is cleared only when the edit box
     * was visible; if it was hidden, nothing changes.
     */
    private void finishEditing(boolean forceHide) {
        // Ждём, пока заметка занята
        while (note.busy) {
            // Polls every 500 ms on the calling thread until note.busy is false. An interrupt is
            // printed and the wait goes on.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (editBox.getVisibility() == View.VISIBLE) {
            // textEditorEnabled is false only while the visibility changes and is set back to true
            // right after.
            if (forceHide) {
                editBox.textEditorEnabled = false;
                editBox.setVisibility(View.INVISIBLE);
                editBox.textEditorEnabled = true;
            }
            if (((FiiSpannableStringBuilder) editBox.getText()).length() > 0) {
                // Width is derived from this measure. With measure 300, line height 40 and scale
                // 2, width is (300 + 40*2.5)/2 = 200 page units. A box height of 121 gives
                // (int)(60.5 + 0.5) = 61.
                float textBottom = editBox.measureContent();
                if (textBottom > 0.0f) {
                    // Переносим размеры поля ввода в элемент
                    float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
                    if (selected instanceof TextItem) {
                        // A width fixed by a resize drag is kept. Only free-width text follows its
                        // content.
                        if (!((TextItem) selected).fixedWidth) {
                            ((TextItem) selected).width = (int)((textBottom + editBox.getLineHeight() * 2.5f) / pageScale);
                        }
                        ((TextItem) selected).height = (int)(editBox.getBoxHeight() / pageScale + 0.5f);
                        ((TextItem) selected).updateSize();
                        ((TextItem) selected).updateBounds();
                    } else {
                        ((BoxItem) selected).label.height = (int)(editBox.getBoxHeight() / pageScale + 0.5f);
                    }
                    // Items made by createTextAt are not yet in the layer, so they are added here
                    // and a relayout is flagged.
                    if (!AppSettings.currentNote.layer.contains(selected)) {
                        AppSettings.currentNote.layer.add(selected);
                        AppSettings.currentNote.layer.relayoutPending = true;
                    }
                    AppSettings.currentNote.layer.update(AppSettings.currentNote);
                    note.autoSave.notifyChanged();
                    // selected is cleared before the box is emptied. The two note flags are true
                    // only during this setText call and are both false again afterwards.
                    selected = null;
                    //Очищаем строки 
                    note.settingText = true;
                    note.settingEmptyText = true;
                    editBox.setText(new FiiSpannableStringBuilder());
                    note.settingEmptyText = false;
                    note.settingText = false;
                    editor.drawer.refresh();
                    return;
                }
            }
            // Reached for empty text or a zero measure. A TextItem already on the page is removed
            // and the cache state set to 0, while a box stays on the page without its label.
            if (AppSettings.currentNote != null) {
                if (AppSettings.currentNote.layer.contains(selected)) {
                    if (selected instanceof TextItem) {
                        AppSettings.currentNote.layer.remove(selected);
                        editor.drawer.refresh();
                        editor.cache.setState(0);
                        AppSettings.currentNote.layer.update(AppSettings.currentNote);
                        note.autoSave.notifyChanged();
                    } else {
                        ((BoxItem)selected).label = null;
                    }
                }
            }
            selected = null;
            editor.invalidate();
        }
    }

    /**
     * Returns false only when the point has no offset in the main text. If the offset holds a
     * link, it returns true and does nothing more. Otherwise it switches mode, puts the main
     * editor caret at the offset and shows a keyboard.
     */
    private boolean selectTextAt(int x, int y) {
        // Ставим курсор в основной текст, если в этой точке нет ссылки
        boolean handled = true;
        // Example for adjustedX with x 200, density 2, zoom 1, left margin 10, scale 1, scroll 0:
        // (200 - 28)/1 - 10*1*2 + 0 = 152.
        float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
        // The result is in main-layout pixels: zoom divides only the view part, and scroll is
        // added unscaled. getAccurateOffset takes the point in view terms (it takes the padding
        // off and adds the scroll itself).
        int adjustedX = (int)((x - 14.0f * AppSettings.density) / editor.zoom
                            - AppSettings.currentNote.getLeftMargin() * pageScale * AppSettings.density
                            + editor.getScrollX());
        int adjustedY = (int)((y - 0.0f * AppSettings.density) / editor.zoom 
                + editor.getScrollY());
        int selectionStart = editor.getAccurateOffset(editor.getLayout(),
                adjustedX + editor.getTotalPaddingLeft() - editor.getScrollX(), adjustedY + editor.getTotalPaddingTop() - editor.getScrollY(), false);
        if (-1 == selectionStart 
                || !SpanUtils.isLinkInText(editor, editor.getText(), selectionStart)) {
            if (-1 != selectionStart) {
                note.boxEditing = false;
                boolean mustShowIME = false;
                // Same rule as select, createTextAt and onLongPress. previousMode 2, or 3 with
                // handwriteFirst, gives handleKey(2) and inputHandler's keyboard. Any other mode
                // gives handleKey(1) and the system soft input.
                if (note.previousMode == 2 || (note.previousMode == 3 
                        && AppSettings.load(null).handwriteFirst)) {
                    note.handleKey(2, false);
                    mustShowIME = true;
                } else {
                    note.handleKey(1, false);
                }
                // A failed setSelection is ignored, so the keyboard step below still runs.
                try {
                    editor.setSelection(selectionStart);
                } catch (Exception e) {
                    // ignore
                }
                if (mustShowIME) {
                    editor.inputHandler.showKeyboard();
                } else {
                    note.inputMethodManager.showSoftInput(editor, 0);
                }
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * True only when the point falls on a link inside the item's own text: a TextItem's text or a
     * box label. A fresh layout is built at page scale with the note's style. A missing label, a
     * failed mapping or any exception gives false.
     */
    private boolean hitTestText(NoteItem item, float eventX, float eventY) {
        if (item != null) {
            float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
            float[] out = new float[2];
            if (toItemCoords(item, eventX, eventY, pageScale, out)) {
                try {
                    TextItem textItem;
                    if (item instanceof TextItem) {
                        textItem = (TextItem) item;
                    } else {
                        textItem = ((BoxItem) item).label;
                    }
                    if (textItem != null) {
                        Layout layout = textItem.createLayout(pageScale,
                                AppSettings.currentNote.textStyle,
                                AppSettings.currentNote.getTextSize(0),
                                Constants.ItemRendererRegistry.state.textPaint);
                        // out is in page units while the layout was built at page scale, so both
                        // axes are multiplied before the offset lookup.
                        out[0] *= pageScale;
                        out[1] *= pageScale;
                        int offset = 
                                editBox.getAccurateOffset(layout, 
                                (int) out[0], 
                                (int) out[1], true);
                        if (offset != -1 && SpanUtils.isLinkInText(editBox, textItem.text, offset)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return false;
    }
    
    // Переводит координаты касания в систему координат элемента
    private boolean toItemCoords(NoteItem item, float eventX, float eventY, float pageScale, float[] out) {
        
        float x = (eventX - 14.0f * AppSettings.density) / editor.zoom / pageScale
                + editor.getScrollX() / pageScale
                - AppSettings.currentNote.getLeftMargin() * AppSettings.density;
        float y = (eventY - AppSettings.density * 0.0f) / editor.zoom / pageScale
                + editor.getScrollY() / pageScale
                + AppSettings.currentNote.getTopOffset();
        // Returns false, leaving out untouched, for a null item, an item of another kind, a box
        // with no label, or a matrix that cannot be inverted.
        if (item instanceof TextItem) {
            if (!((TextItem)item).matrix.invert(editor.matrix)) {
                return false;
            }
            if (((TextItem) item).flipped) {
                // postTranslate acts after the inverse, so the shift is in item space. Flipped
                // text is moved by the edit box width in page units, and a label by the box's text
                // origin and half its height.
                editor.matrix.postTranslate(editBox.getWidth() / pageScale, 0);
            }
        } else if (item instanceof BoxItem && ((BoxItem)item).label != null) {
            if (!((BoxItem)item).matrix.invert(editor.matrix)) {
                return false;
            }
            editor.matrix.postTranslate(-((BoxItem)item).getTextX(), -((BoxItem)item).getTextY() 
                    + ((BoxItem)item).label.height / 2);
        } else {
            return false;
        }
        
        out[0] = x;
        out[1] = y;
        editor.matrix.mapPoints(out);
        return true;
    }
    
    /**
     * Позиционирует курсор в указанных координатах.
     */
    final void placeCursor(float x, float y, boolean updateSelection) {
        if (selected != null) {
            float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
            float[] out = new float[2];
            if (mapPoint(x, y, pageScale, out)) {
                // ищем символ, над которым произошел клик
                
                try {
                    Layout layout = editBox.getLayout();
                    if (layout == null) {
                        TextItem textItem;
                        if (selected instanceof TextItem) {
                            textItem = (TextItem) selected;
                        } else {
                            textItem = ((BoxItem) selected).label;
                        }
                        layout = textItem.createLayout(pageScale,
                            AppSettings.currentNote.textStyle,
                            AppSettings.currentNote.getTextSize(0),
                            Constants.ItemRendererRegistry.state.textPaint);
                    }
                    int index = editBox.getOffset(layout, (int) (out[0] * pageScale), 
                            (int) (out[1] * pageScale), false);
                    Selection.setSelection(editBox.getText(), index);
                } catch (Exception e) {
                    // ignore
                }

                editBox.post(new PostSelectRunnable(this, pageScale, updateSelection, out));
                
            }
        }
    }

    /**
     * Callers pass only AttachmentItems, which the cast needs. Returns false when there is nothing
     * to open: no match in the note's attachment list, lookup skipped, or no file found. When
     * cursorDrawer handles the attachment, it returns true without acting here.
     */
    private boolean openItem(NoteItem item, boolean skipMediaLookup) {
        if (!(note instanceof FiiNote)) {
            return false;
        }
        AttachmentItem ai = (AttachmentItem) item;
        // A null key or zero width sends the item to the attachment picker by its index, unless
        // skipMediaLookup is set.
        if (ai.key == null || ai.width == 0) {
            if (skipMediaLookup) {
                return false;
            }
            // Ищем медиа файл, связанный с этим элементом в списке
            int index = AppSettings.currentNote.indexOfAttachment((AttachmentItem) item);
            if (index == -1) {
                return false;
            } else {
                note.attachmentPicker.showAttachment(ai.resolveFile(AppSettings.currentNote), index,
                        ai.type, 44, ai.getExtension(), false, false);
            }
        } else if (ai.isPlayable()) {
            note.autoSaver.play(ai,
                    !editor.downSelectionActive);
        } else if (editor.cursorDrawer == null 
                || !editor.cursorDrawer.handlesAttachment(ai)) {

            // The key path is tried as given first, then under the note's attachment directory.
            File file = new File(AttachmentItem.resolvePath(ai.key));

            if (!file.exists()) {
                file = new File(AppSettings.currentNote.getAttachDir(), 
                        AttachmentItem.resolvePath(ai.key));
            }

            if (file.exists()) {
                // открываем изображение
                editor.overlayHandler.showImage(item,
                        item.bounds.centerX(),
                        item.bounds.centerY(),
                        AppSettings.screenWidth / 2,
                        new ImageOpenCallback(this, item));
            } else {
                return false;
            }
        }
        return true;
    }
    
    /** Кеширует изображение выбранного элемента */
    private void cacheSelectedItem() {
        if (AppSettings.currentNote == null || selected == null
                || editor.cache.getState() == 4) {
            return;
        }

        editor.cache.clear();

        float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
        // Page origin in view pixels: scroll times zoom, plus on y the top offset scaled by zoom
        // and page scale.
        int pageOrigX = (int) (editor.getScrollX() * editor.zoom);
        int pageOrigY = (int) (editor.getScrollY() * editor.zoom 
                + AppSettings.currentNote.getTopOffset() * editor.zoom * pageScale);
        
        Canvas canvas = editor.cache.beginState(4);
        canvas.save();
        canvas.translate(-pageOrigX, -pageOrigY);
        canvas.scale(editor.zoom * pageScale,
                editor.zoom * pageScale);

        // Определяем попадает ли бокс в видимый прямоугольник
        float left = (selected.bounds.left + AppSettings.currentNote.getLeftMargin() * AppSettings.density) 
                * (editor.zoom * pageScale) - pageOrigX;
        float top = selected.bounds.top
                * (editor.zoom * pageScale) - pageOrigY;
        float right = (selected.bounds.right + AppSettings.currentNote.getLeftMargin() * AppSettings.density) 
                * (editor.zoom * pageScale) - pageOrigX;
        float bottom = selected.bounds.bottom
                * (editor.zoom * pageScale) - pageOrigY;

        // An item crossing one view edge is shifted to fit inside the view-sized bitmap. Example:
        // left -50, right 300, view width 1000, scale 2 gives offsetX = (300 - 1000)/2 = -350, so
        // translating by 350 puts its right edge at 1000. draw() adds offsetX back when it places
        // the bitmap.
        if (left < 0.0f && right < note.viewWidth) {
            offsetX =(right - note.viewWidth) / (editor.zoom * pageScale);
        } else if (left > 0.0f && right > note.viewWidth) {
            offsetX = left / (editor.zoom * pageScale);
        } else {
            offsetX = 0.0f;
        }
        if (top < 0.0f && bottom < note.viewHeight) {
            offsetY = (bottom - note.viewHeight) / (editor.zoom * pageScale);
        } else if (top > 0.0f && bottom > note.viewHeight) {
            offsetY = top / (editor.zoom * pageScale);
        } else {
            offsetY = 0.0f;
        }

        // Draw selected item (at new position)
        canvas.translate(-offsetX 
                + AppSettings.currentNote.getLeftMargin() * AppSettings.density, -offsetY);
        Constants.ItemRendererRegistry.getRenderer(selected.type).draw(note,
                Constants.ItemRendererRegistry,
                canvas,
                selected,
                editor.path,
                pageScale,
                AppSettings.currentNote.textStyle,
                AppSettings.currentNote.getConfig(),
                AppSettings.currentNote.isDark(),
                AppSettings.currentNote.getWidth(), false);
        canvas.restore();
    }

    /** Поиск элемента в точке x, y */
    public final NoteItem findItemAt(float relX, float relY, boolean rawXY) {
        NoteItem result = null;
        if (editor.mScroller.isFinished()) {
            float x = relX - 14.0f * AppSettings.density;
            float y = relY - 0.0f * AppSettings.density;
            x = x < 0.0f ? 0.0f : x;
            y = y < 0.0f ? 0.0f : y;
            float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
            hitTester.layoutItems(note, AppSettings.currentNote.layer,
                    (int) (editor.getScrollX() * editor.zoom), 
                    (int) (editor.getScrollY() * editor.zoom 
                    + AppSettings.currentNote.getTopOffset() * editor.zoom * pageScale),
                    editor.path,
                    editor.zoom * pageScale,
                    true, false, false, rawXY);
            int index = hitTester.hitTest(x, y, note.viewWidth, note.viewHeight);
            if (index != -1) {
                result = AppSettings.currentNote.layer.findItemAt(index, true, 
                        selected, rawXY);
            }
        }
        return result;
    }
    
    /**
     * Unlike cancelTouch, it also closes editing with the edit box forced hidden.
     */
    public final void reset() {
        finishEditing(true);
        scrolling = false;
        dragging = false;
        touching = false;
        editor.flinging = false;
        resizing = false;
        pressedItem = null;
        lastY = -1;
        lastX = -1;
    }

    /** Сдвигает выбранный элемент и расширяет регион для перерисовки */
    public final void invalidateSelection(float dx, float dy, Rect des) {
        float border = selected.getPadding();
        des.union((int)(selected.bounds.left - border), (int)(selected.bounds.top - border),
                (int)(selected.bounds.right + border + 1), (int)(selected.bounds.bottom + border + 1));
        selected.moveBy(dx, dy);
        des.union((int)(selected.bounds.left - border), (int)(selected.bounds.top - border),
                (int)(selected.bounds.right + border + 1), (int)(border + selected.bounds.bottom + 1));
    }

    /** Отрисовка элементов заметки */
    protected final void draw(Canvas canvas, int canvasWidth, int canvasHeight, 
            float scrollX, float scrollY) {
        // Paints in order: grid, spans, overlay, guides, text layer, caret, then one of three
        // tops. Those are the cached dragged item, the cell handler's cached item, or the edit box
        // with its handles and the handler layers.
        if (AppSettings.currentNote != null) {
            float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
            
            editor.drawGrid(canvas, canvasWidth, canvasHeight, scrollX, 
                    scrollY, editor.zoom * pageScale,
                    AppSettings.currentNote.hasFlag(ThemeColors.gridOption), true);
            
            editor.drawSpans(canvas, scrollX, scrollY, pageScale);
            
            canvas.save();
            editor.drawer.drawOverlay(canvas, 
                    canvasWidth,
                    canvasHeight, editor.zoom * pageScale, true,
                    scrollX, scrollY);
            canvas.restore();
            
            editor.drawGuides(canvas, canvasWidth, canvasHeight, 
                    scrollX, scrollY);
            
            canvas.save();
            canvas.translate(scrollX, scrollY);
            editor.drawTextLayer(canvas, scrollX, scrollY, AppSettings.currentNote.getLeftMargin() 
                    * AppSettings.density * pageScale);
            canvas.restore();
            // Рисуем каретку
            canvas.save();
            canvas.translate(scrollX, scrollY);
            // The caret is drawn at zoom scale only, and its margin offset is given in page-scaled
            // pixels.
            if (editor.zoom != 1.0f) {
                canvas.scale(editor.zoom, editor.zoom);
            }
            editor.cursorDrawer.draw(canvas, 
                    (int) (AppSettings.currentNote.getLeftMargin() * AppSettings.density * pageScale),
                    0, pageScale);
            canvas.restore();
            
            // dragDx and dragDy are in view pixels, while offsetX and offsetY from
            // cacheSelectedItem are page units, hence pageDrawScale.
            if (dragging) {
                cacheSelectedItem();

                // Отрисовываем закешированный бокс

                Bitmap cached = editor.cache.getBitmap();

                // Определяем координаты в которых надо нарисовать элемент
                float pageDrawScale = editor.zoom * pageScale;

                editor.matrix.setTranslate(
                        14.0f * AppSettings.density + canvasWidth + scrollX + dragDx + offsetX * pageDrawScale,
                        canvasHeight + scrollY + dragDy + offsetY * pageDrawScale);
                canvas.drawBitmap(cached, editor.matrix, ThemeColors.bitmapPaint);
            } else {
                if (editor.cellHandler.isActive()) {
                    
                    cacheSelectedItem();

                    // Отрисовываем закешированный бокс

                    editor.cellHandler.drawCached(canvas,
                            editor.cache.getBitmap(),
                            canvasWidth + scrollX,
                            canvasHeight + scrollY,
                            pageScale * editor.zoom);
                    editor.cellHandler.draw(canvas, canvasWidth, canvasHeight, pageScale);
                } else {
                    // The cache is cleared whenever neither a drag nor the cell handler is active.
                    editor.cache.clear();

                    // Отрисовываем редактируемый вид
                    if (editBox.getVisibility() == View.VISIBLE) {
                        canvas.save();
                        // Places the edit box where its item sits on the page. It applies the
                        // inset, the left margin scaled by zoom and page scale, the difference
                        // between canvas and editor scroll, and the top offset. The canvas is then
                        // scaled by zoom times page scale.
                        canvas.translate(
                                14.0f * AppSettings.density + AppSettings.currentNote.getLeftMargin()
                                        * AppSettings.density
                                        * editor.zoom * pageScale
                                        + scrollX - editor.getScrollX() * editor.zoom,
                                scrollY - editor.getScrollY() * editor.zoom
                                        - AppSettings.currentNote.getTopOffset()
                                        * editor.zoom * pageScale);
                        canvas.scale(editor.zoom * pageScale, editor.zoom
                                * pageScale);
                        editBox.drawBox(canvas);
                        editor.textSelection.drawHandles(canvas, true);
                        canvas.restore();
                    }
                    editor.popupHandler.draw(canvas, pageScale);
                    editor.highlightHandler.draw(canvas, canvasWidth 
                            + scrollX, canvasHeight + scrollY, 
                            editor.zoom * pageScale);
                    editor.cellHandler.draw(canvas, canvasWidth + scrollX, canvasHeight + scrollY, pageScale);
                    editor.overlayHandler.draw(canvas, scrollX);
                    canvas.restore();
                    if (editor.dragHandler != null) {
                        editor.dragHandler.draw(canvas);
                    }
                    editor.menuHandler.draw(canvas);
                    editor.touchController.draw(canvas, false);
                    editor.lineBreakHandler.draw(canvas);
                    editor.markerHandler.draw(canvas);
                }
            }
        }
    }

    /** Draws the inline drawings (LineSpans) of the text box over its text, dy lower. */
    protected final void draw(Canvas canvas, int dy) {
        CharSequence t = editBox.getText();
        Layout layout = editBox.getLayout();
        // Returns without drawing when the text is not Spannable, the box has no layout yet, or it
        // holds no LineSpan.
        if (!(t instanceof Spannable) || layout == null) {
            return;
        }
        LineSpan[] spans = ((Spannable) t).getSpans(0, t.length(), LineSpan.class);
        if (spans.length == 0) {
            return;
        }
        canvas.save();
        canvas.translate(0, dy);
        LineSpan.drawAll(canvas, (Spannable) t, spans, layout, editBox.getTotalPaddingLeft(), editBox.getTotalPaddingTop(), AppSettings.density);
        canvas.restore();
    }

    /** Обработка событий касания */
    protected final void onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
        // Down first checks for the resize handle of a selected TextItem. Otherwise it resets the
        // gesture, feeds the velocity tracker, and hit-tests the page to find the pressed item.
        case MotionEvent.ACTION_DOWN: {
            boolean resize = false;
            float eventX = e.getX();
            float eventY = e.getY();
            if (editBox.getVisibility() == View.VISIBLE
                    && editBox.zoomScale != 0 && selected != null) {
                if (selected instanceof TextItem) {
                    // Проверяем не попадает ли тач на точку увеличения бокса
                    touching = false;
                    float[] out = new float[2];
                    float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
                    if (!mapPoint(eventX, eventY, pageScale, out)) {
                        // touching was just set to false, so if mapping fails the rest of this
                        // gesture is ignored until the next down.
                        return;
                    }
                    // Half side of the square handle at the box's bottom-right corner. With
                    // density 2 and zoomScale 2 it is 28*2/2/2 = 14, so for a 400x120 box x must
                    // be in [386, 414) and y in [106, 134).
                    final float ratio = 28.0f * AppSettings.density / 2.0f / editBox.zoomScale;
                    float handleX = out[0] * pageScale;
                    float handleY = out[1] * pageScale;
                    float w = editBox.getWidth(), h = editBox.getBoxHeight();
                    if ((handleX >= (w - ratio) 
                            && handleX < w + ratio)
                            && (handleY >= (h - ratio) 
                            && handleY < h + ratio)) {
                        resize = true;
                        resizing = true;
                        startWidth = editBox.getWidth();
                        resizeHeight = editBox.getContentHeight();
                        lastX = out[0];
                        lastY = out[1] * pageScale;
                    }
                }
            }
            if (!resize) {
                resizing = false;
            } else {
                return;
            }
            float x = eventX - 14.0f * AppSettings.density;
            float y = eventY  - AppSettings.density * 0.0f;
            x = x < 0.0f ? 0.0f : x;
            y = y < 0.0f ? 0.0f : y;
            lastX = x;
            lastY = y;
            touching = true;
            dragging = false;
            scrolling = false;
            editor.flinging = false;
            pressedItem = null;

            // AppSettings.emptyDocument serves as the velocity tracker here: cleared on down,
            // given each scroll point, and asked for velocity on lift.
            AppSettings.emptyDocument.clear();
            AppSettings.emptyDocument.addPoint(x, y,
                        e.getEventTime());
            // A touch during a running scroll or fling continues scrolling and skips hit-testing.
            if (!editor.mScroller.isFinished()) {
                // Прокрутка ещё идёт: касание продолжает её
                scrolling = true;
                editor.flinging = true;
                break;
            }
            // определяем активный элемент, при условии прокрутка завершена
            float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
            // Down hit-tests with rawXY true, while taps later look items up with rawXY false.
            hitTester.layoutItems(note, AppSettings.currentNote.layer,
                    (int) (editor.getScrollX() * editor.zoom),
                            (int) (editor.getScrollY() * editor.zoom  
                    + AppSettings.currentNote.getTopOffset() * editor.zoom * pageScale),
                    editor.path,
                    editor.zoom * pageScale,
                    true, false, false, true);
            int index = hitTester.hitTest(x, y, note.viewWidth, note.viewHeight);
            if (index != -1) {
                pressedItem = AppSettings.currentNote.layer.findItemAt(index, true, 
                        selected, true);
            }
            // Запускаем поиск выделения
            if (pressedItem == null) {
                editor.highlightHandler.onTouchDown(e, 
                        x / editor.zoom / pageScale
                        + editor.getScrollX() / pageScale
                        - AppSettings.currentNote.getLeftMargin() * AppSettings.density,
                        y / editor.zoom / pageScale
                        + editor.getScrollY() / pageScale
                        + AppSettings.currentNote.getTopOffset(),
                        pageScale, true);
            }
            break;
        }
        case MotionEvent.ACTION_UP:
            // Commits the resize. Width is dx plus the starting width in page units, at least 50
            // dp in page units. Example: startWidth 400, scale 2, dx 30 gives 230, and with
            // density 2 the floor is 50. fixedWidth keeps this width through finishEditing.
            if (resizing) {

                resizing = false;
                float[] out = new float[2];
                float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
                if (mapPoint(e.getX(), e.getY(), pageScale, out)) {
                    float dx = out[0] - lastX;
                    ((TextItem) selected).width = (int) (dx + startWidth / pageScale);
                    if (((TextItem) selected).width < (int) (50.0f * AppSettings.density / pageScale)) {
                        ((TextItem) selected).width = (int) (50.0f * AppSettings.density / pageScale);
                    }
                    ((TextItem) selected).fixedWidth = true;
                    editor.cache.setState(0);
                    AppSettings.currentNote.layer.update(AppSettings.currentNote);
                    editBox.lastTouchTime = System.currentTimeMillis();
                    editBox.requestLayout();
                    editBox.invalidate();
                }

            } else if (touching) {
                editBox.lastTouchTime = System.currentTimeMillis();
                touching = false;
                // Velocities are negated for fling because content moves against the finger. Only
                // when both axes are at or under the minimum is flingBack used.
                if (scrolling) {
                    scrolling = false;
                    editor.flinging = false;
                    AppSettings.emptyDocument.computeVelocity(AppSettings.velocityUnits);
                    int flingVelocityX = AppSettings.emptyDocument.getVelocityX();
                    int flingVelocityY = AppSettings.emptyDocument.getVelocityY();
                    if (Math.abs(flingVelocityX) > AppSettings.flingMinVelocity
                            ||  Math.abs(flingVelocityY) > AppSettings.flingMinVelocity) {
                        editor.fling(-flingVelocityX, -flingVelocityY);
                        if (Math.abs(flingVelocityY) > AppSettings.flingMinVelocity) {
                            editor.touchController.onScroll(flingVelocityY, 0.0f);
                        }
                    } else {
                        editor.flingBack();
                    }
                    editor.invalidate();
                } else {
                    note.topMenuController.showDropZone(false, false);
                    
                    // Если необходимо обработаем тач события выделения текста
                    float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
                    // A highlight gesture that takes the lift ends the event here. Otherwise any
                    // current selection is dismissed before the drop or tap handling.
                    if (editor.highlightHandler.onTouchUp(e, pageScale)) {
                        break;
                    } else {
                        editor.selection.dismiss(true);
                    }
                    
                    if (dragging) {
                        dragging = false;
                        if (dragDx != 0.0f || dragDy != 0.0f) {
                            Rect des = new Rect();
                            // A drop more than 25 dp above the view top, with the edit box open,
                            // clears its text. reset() then finishes editing on empty text, which
                            // takes a TextItem off the page or drops a box label.
                            if (e.getY() < -25.0f * AppSettings.density) {
                                if (editBox.getVisibility() == View.VISIBLE) {
                                    // стираем элемент, если он вышел за пределы страницы
                                    editBox.getText().clear();
                                    editor.cursorHelper.hide();
                                    reset();
                                }
                            } else {
                                // View pixels become page units before history and the move. E.g.
                                // 60 px at zoom 1.5 and scale 2 gives 20.
                                dragDx = dragDx / (editor.zoom * pageScale);
                                dragDy = dragDy / (pageScale * editor.zoom);
                                note.historyManager.recordMove(selected, dragDx, dragDy);
                                
                                invalidateSelection(dragDx, dragDy, des);
                            }
                            dragDx = 0.0f;
                            dragDy = 0.0f;
                            // A moved TextItem resets the whole cache. Other items repaint only
                            // the union of old and new bounds.
                            if (selected instanceof TextItem) {
                                editor.cache.setState(0);
                            } else {
                                editor.drawer.invalidateRect(des);
                            }
                            AppSettings.currentNote.layer.update(AppSettings.currentNote);
                        }
                        
                        editor.invalidate();
                    } else {
                        // No scroll and no drag means the gesture was a tap on whatever lies
                        // under it (an attachment too), or on empty space.
                        onTap(e);
                    }
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            cancelTouch();
            editor.invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            // While resizing, moves are skipped while the note is busy. lastX is not updated, so
            // dx stays measured from the handle press.
            if (resizing) {
                if (!note.busy) {
                    float[] out = new float[2];
                    float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
                    if (mapPoint(e.getX(), e.getY(), pageScale, out)) {
                        float dx = out[0] - lastX;
                        lastY = out[1] * pageScale;
                        ((TextItem) selected).width = (int) (dx + startWidth / pageScale);
                        if (((TextItem) selected).width < (int) (50.0f * AppSettings.density / pageScale)) {
                            ((TextItem) selected).width = (int) (50.0f * AppSettings.density / pageScale);
                        }
                        ((TextItem) selected).fixedWidth = true;
                        AppSettings.currentNote.layer.update(AppSettings.currentNote);
                        editBox.requestLayout();
                    }
                }
            } else if (touching) {
                float x = e.getX();
                float y = e.getY();
                // The highlight handler sees raw coordinates first and can take the move.
                if (editor.highlightHandler.onTouchMove(x, y)) {
                    break;
                }
                x = x - 14.0f * AppSettings.density;
                y = y - AppSettings.density * 0.0f;
                x = x < 0.0f ? 0.0f : x;
                y = y < 0.0f ? 0.0f : y;
                // A drag or scroll starts once the finger moves more than 10 dp in either axis (20
                // px at density 2). After that, every move continues it.
                if (scrolling || dragging || Math.abs(x - lastX) > 10.0f * AppSettings.density
                            || Math.abs(y - lastY) > 10.0f * AppSettings.density) {
                    if (pressedItem == selected && selected != null) {
                        // lastX and lastY are reset only when the drag starts, so dragDx and
                        // dragDy are the total offset since then, starting at 0.
                        if (!dragging) {
                            dragging = true;
                            lastX = x;
                            lastY = y;
                        }
                        note.topMenuController.showDropZone(true,
                                e.getY() < -25.0f * AppSettings.density ? true
                                        : false);
                        dragDx = x - lastX;
                        dragDy = y - lastY;
                        editor.invalidate();
                    } else {
                        if (!scrolling) {
                            scrolling = true;
                            editor.flinging = true;
                        }
                        // Scroll deltas are step by step: the finger step divided by zoom goes to
                        // overScrollBy, whose true result clears the velocity tracker, and lastX
                        // and lastY then follow the finger.
                        AppSettings.emptyDocument.addPoint(x, y, e.getEventTime());
                        if (editor.overScrollBy((int)((lastX - x) 
                                / editor.zoom), (int)((lastY - y) / editor.zoom))) {
                            AppSettings.emptyDocument.clear();
                        }
                        editor.touchController.onScroll(0.0f, y - lastY);
                        lastX = x;
                        lastY = y;
                    }
                }
            }
            break;
        }
    }

    /** Выбираем указанный элемент */
    public final void select(NoteItem item, boolean allowEdit) {
        // Selecting the current item again does nothing. Any other current item is closed without
        // forcing the edit box hidden, and initX and initY record the new item's page position.
        if (selected != item) {
            if (selected != null) {
                finishEditing(false);
            }
            selected = item;
            if (item != null) {
                initX = item.bounds.left;
                initY = item.bounds.top;
            }
            if (editor.drawer != null) {
                editor.drawer.setBoxMode((selected instanceof TextItem 
                        ? false : true));
            }
            // A box opened for the first time gets an empty label with fixed width equal to the
            // box's textWidth, after the text colour and format are reset.
            if (selected instanceof BoxItem 
                    && ((BoxItem) selected).label == null) {
                editBox.setTextColor(ThemeColors.textColor);
                if (AppSettings.resetTextFormat(true, 
                        false)) {
                    note.topMenuController.refresh(AppSettings.currentNote != null &&
                            AppSettings.currentNote.isLocked());
                }
                ((BoxItem) selected).label = 
                        new TextItem(null);
                ((BoxItem) selected).label.fixedWidth = true;
                ((BoxItem) selected).label.width = ((BoxItem) selected).textWidth;
                ((BoxItem) selected).label.text = new FiiSpannableStringBuilder();
            }
            CharSequence text;
            if (selected instanceof TextItem) {
                text = ((TextItem) selected).text;
            } else {
                text = ((BoxItem) selected).label.text;
            }
            note.settingText = true;
            if (text == null || text.length() == 0) {
                note.settingEmptyText = true;
            }
            // The box is widened to 8192 dp before setText, e.g. 16384 px at density 2.
            // settingEmptyText is raised only when the incoming text is null or empty.
            editBox.measuredWidth = (int) (8192.0f * AppSettings.density);
            editBox.setWidth(editBox.measuredWidth);
            editBox.setText(text);
            note.settingEmptyText = false;
            note.settingText = false;
            editBox.setTextColor(ThemeColors.textColor);
            editor.drawer.refresh();
            
            if (editBox.getVisibility() == View.INVISIBLE) {
                editBox.setVisibility(View.VISIBLE);
                editBox.requestFocus();
            }
            
            if (allowEdit) {
                if (note.previousMode == 2 || (note.previousMode == 3 
                        && AppSettings.load(null).handwriteFirst)) {
                    editor.inputHandler.showKeyboard();
                } else {
                    note.inputMethodManager.showSoftInput(editBox, 0);
                }
            }
                
            // restartInput runs only on the system keyboard path, and an IME exception there is
            // ignored.
            if (note.previousMode == 2 || (note.previousMode == 3 
                    && AppSettings.load(null).handwriteFirst)) {
            } else {
                // Сбрасываем клавиатуру
                try {
                    note.inputMethodManager.restartInput(editBox);
                } catch (Exception e) {
                    // IME can throw exceptions
                }
            }
        }
    }

    public final void activate(NoteItem item,
            boolean exceptionIfNone, float relX, float relY, boolean justShow, 
            boolean skipMediaLookup) {
        // Same as activateItem with attachments allowed to open.
        activateItem(item, exceptionIfNone, relX, relY, justShow, 
                skipMediaLookup, true);
    }
    
    /**
     * Активация элемента: текст передаётся в редактор таблицы, вложение
     * открывается, иначе элемент выделяется.
     */
    public final void activateItem(NoteItem item,
            boolean exceptionIfNone, float relX, float relY, boolean justShow, 
            boolean skipMediaLookup, boolean showImages) {
        
        // A TextItem with exceptionIfNone goes to the table editor after handleKey(5), and the
        // page selection is dismissed first. Boxes and other items fall to the branch below.
        if (exceptionIfNone && (item instanceof TextItem)) {
            note.handleKey(5, false);
            editor.selection.dismiss(true);
            editor.tableEditor.select(item, true);
            editor.tableEditor.placeCursor(relX, relY, justShow);
        } else {
            // Falls back to selecting the item in mode 4 when images are off, only a menu is
            // wanted, the item is not an attachment, or openItem fails. Clipping is checked only
            // when justShow is set.
            if (!showImages || justShow 
                || !(item instanceof AttachmentItem) 
                || !openItem(item, skipMediaLookup)) {
                editor.selection.dismiss(false);
                boolean clipped = justShow && editor.isLayoutClipped();
                note.changeMode(4, true,
                    !justShow, true, !clipped);
                editor.selection.select(item, !justShow);
                if (justShow) {
                    editor.selection.showMenu(item, (int) relX, (int) relY,
                            clipped);
                }
            } 
        }
    }

    /**
     * Opens the item whose text is text (a text item, or the label of a box when isItem is
     * false) in the edit box with start..end selected, as find in page shows a match.
     */
    public final void selectText(TextItem text, int start, int end, boolean isItem) {
        NoteItem item = text;
        // Scans the layer's linked list for the box whose label is text. If none matches, the
        // TextItem itself is selected.
        if (!isItem && AppSettings.currentNote != null) {
            for (NoteItem n = (NoteItem) AppSettings.currentNote.layer.head; n != null; n = (NoteItem) n.next) {
                if (n instanceof BoxItem && ((BoxItem) n).label == text) {
                    item = n;
                    break;
                }
            }
        }
        select(item, true);
        // The range is applied only when start is not negative and end fits in the box text. start
        // may still be after end.
        if (editBox != null && start >= 0 && end <= editBox.length()) {
            Selection.setSelection(editBox.getText(), start, end);
        }
        editor.invalidate();
    }

    public final boolean isItemAt(float relX, float relY) {
        NoteItem item = findItemAt(relX, relY, 
                false);
        return (item != null && (ItemKinds.isTextual(item) || item instanceof 
                AttachmentItem));
    }
    
    public final boolean mapPoint(float eventX, float eventY, float pageScale,
            float[] out
    ) {
        // Maps through the current selection, so it returns false when nothing is selected.
        return toItemCoords(selected, eventX, eventY, pageScale, out);
    }
    
    public final boolean handleTap(float eventX, float eventY, boolean shift,
            boolean rawXY, boolean exceptionIfNone) {
        
        // Returns true when the tap was used. On this branch shift is false, so activate never
        // gets justShow. Both inner branches pass true to activate, which sends a TextItem to the
        // table editor.
        if (note.pendingTool == 0 && !shift) {
            NoteItem selItem = findItemAt(eventX, eventY, rawXY);
            if (selItem != null) {
                if (!exceptionIfNone) {
                    if (ItemKinds.isTextual(selItem)) {

                        if (hitTestText(selItem, eventX, eventY)) {
                            return true;
                        }

                        activate(selItem, true,
                                eventX, eventY,
                                shift, false);
                        return true;
                    } else if (selItem instanceof AttachmentItem) {
                        activate(selItem, true,
                                eventX, eventY,
                                shift, false);
                        return true;
                    }	
                } else {
                    if (ItemKinds.isTextual(selItem)) {

                        // A tap on a link inside the item is reported as used, with nothing
                        // activated.
                        if (hitTestText(selItem, eventX, eventY)) {
                            return true;
                        }

                        if (!rawXY) {
                            NoteItem mediaItem = null;
                            if (editor.mScroller.isFinished()) {
                                float x = eventX - 14.0f * AppSettings.density;
                                float y = eventY - 0.0f * AppSettings.density;
                                x = x < 0.0f ? 0.0f : x;
                                y = y < 0.0f ? 0.0f : y;
                                float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
                                // Only images are laid out here. A hit index is matched to the
                                // n-th type-9 item, in layer order, that has a key and a non-zero
                                // width and height.
                                if (hitTester.layoutImages(note, AppSettings.currentNote.layer,
                                        (int) (editor.getScrollX() * editor.zoom), 
                                        (int)(editor.getScrollY() * editor.zoom 
                                        + AppSettings.currentNote.getTopOffset() * editor.zoom * pageScale),
                                        editor.path,
                                        editor.zoom * pageScale)) {
                                    int index = hitTester.hitTest(x, y, note.viewWidth, note.viewHeight);
                                    if (index != -1) {
                                        // запускаем поиск медиа файла
                                        int n = 0;
                                        for (NoteItem item = (NoteItem) AppSettings.currentNote.layer.head; item != null; 
                                                item = (NoteItem) item.next) {
                                            if (item.type == 9) {
                                                if (((AttachmentItem) item).key != null && 
                                                        ((AttachmentItem) item).width != 0 && ((AttachmentItem) 
                                                        item).height != 0) {
                                                    if (n == index) {
                                                        mediaItem = item;
                                                        break;
                                                    }
                                                    n++;
                                                }
                                            }
                                        }
                                    }	
                                }
                            }
                            if (mediaItem != null) {
                                activate(mediaItem, true,
                                        eventX, eventY, 
                                        shift, false);
                                return true;
                            }
                        }
                        // A textual item with no image under the point returns false on this
                        // branch.
                        return false;
                    } else if (selItem instanceof AttachmentItem) {
                        activate(selItem, true,
                                eventX, eventY, 
                                shift, false);
                        return true;
                    }
                }
            }
        } else {
            // With a pending tool or shift, any textual item or attachment under the point is
            // activated. With shift it is activated as justShow, which opens its menu.
            NoteItem selItem = findItemAt(eventX, eventY, rawXY);
            if (selItem != null && 
                    (ItemKinds.isTextual(selItem) || selItem instanceof AttachmentItem)) {
                activate(selItem, true,
                        eventX, eventY,
                        shift, false);
                return true;
            }
        }
        return false;
    }
    
    /** Поиск воспроизводимого вложения в точке x, y */
    public final NoteItem findLinkAt(float relX, float relY) {
        NoteItem result = null;
        float x = relX - 14.0f * AppSettings.density;
        float y = relY - 0.0f * AppSettings.density;
        x = x < 0.0f ? 0.0f : x;
        y = y < 0.0f ? 0.0f : y;
        float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
        // Lays out only playable items. The hit index is matched to the n-th type-9 item whose
        // isPlayable is true, in layer order. It returns null when nothing is hit.
        if (hitTester.layoutPlayable(note, AppSettings.currentNote.layer, 
                (int) (editor.getScrollX() * editor.zoom), 
            (int) (editor.getScrollY() * editor.zoom  
            + AppSettings.currentNote.getTopOffset() * editor.zoom * pageScale),
            editor.path,
            editor.zoom * pageScale)) {
            int index = hitTester.hitTest(x, y, note.viewWidth, note.viewHeight);
            if (index != -1) {
                // запускаем поиск медиа файла
                int n = 0;
                for (NoteItem item = (NoteItem) AppSettings.currentNote.layer.head; item != null; 
                        item = (NoteItem) item.next) {
                    if (item.type == 9) {
                        if (((AttachmentItem) item).isPlayable()) {
                            if (n == index) {
                                return item;
                            }
                            n++;
                        }
                    }
                }
            }	
        }
        return result;
    }
    
    /** Сбрасывает тач события */
    protected final void cancelTouch() {
        // Clears the gesture state like reset() but leaves editing open, and also hides the drop
        // zone and the highlight state.
        scrolling = false;
        dragging = false;
        touching = false;
        editor.flinging = false;
        resizing = false;
        lastY = -1;
        lastX = -1;
        pressedItem = null;
        note.topMenuController.showDropZone(false, false);
        editor.highlightHandler.reset();
    }
    
	protected final void onTap(MotionEvent e) {
        editor.selection.dismiss(true);

        // Items are looked up with rawXY false, unlike the down hit-test.
        handleClick(e, findItemAt(e.getX(), e.getY(), false));
	}

    public final void updateItemFromText() {
        if (editBox.getVisibility() == View.VISIBLE) {
            if (AppSettings.currentNote != null &&
                    AppSettings.currentNote.layer.relayoutPending) {
                // Writes the same size values as finishEditing, but only while a relayout is
                // pending. It keeps the selection and the box text and does not touch autosave or
                // the relayoutPending flag.
                if (((FiiSpannableStringBuilder) editBox.getText()).length() > 0) {
                    // Сохраняем размеры редактируемого текста в элемент
                    float textBottom = editBox.measureContent();
                    if (textBottom > 0.0f) {
                        float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
                        if (selected instanceof TextItem) {
                            if (!((TextItem) selected).fixedWidth) {
                                ((TextItem) selected).width = (int)((textBottom + editBox.getLineHeight() * 2.5f) / pageScale);
                            }
                            ((TextItem) selected).height = (int)(editBox.getBoxHeight() / pageScale + 0.5f);
                            ((TextItem) selected).updateSize();
                            ((TextItem) selected).updateBounds();
                        } else {
                            ((BoxItem) selected).label.height = (int)(editBox.getBoxHeight() / pageScale + 0.5f);
                        }
                        if (!AppSettings.currentNote.layer.contains(selected)) {
                            AppSettings.currentNote.layer.add(selected);
                        }
                        AppSettings.currentNote.layer.update(AppSettings.currentNote);
                    }
                }
            }
        }
    }

    /** Создаем новый текст по заданным координатам */
    public final void createTextAt(float relX, float relY) {
        // Позиционируем текст в точке тача
        finishEditing(false);
        editBox.setTextColor(ThemeColors.textColor);
        if (AppSettings.resetTextFormat(false, 
                false)) {
            note.topMenuController.refresh(AppSettings.currentNote != null &&
                    AppSettings.currentNote.isLocked());
        }
        editBox.lastTouchTime = System.currentTimeMillis();
        selected = new TextItem(null);
        ((TextItem) selected).text = (FiiSpannableStringBuilder) editBox.getText();
        // вычисляем координаты для вставки текста
        float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
        float x = (relX - 14.0f * AppSettings.density)
            / (editor.zoom * pageScale) + editor.getScrollX() / pageScale
            - AppSettings.currentNote.getLeftMargin() * AppSettings.density;
        // Half of 35.16 dp divided by zoom moves the text up from the finger. At density 2 and
        // zoom 1 that is 35.16, taken from the page y computed next.
        float y = (35.16f * AppSettings.density / 2.0f) / editor.zoom;
        y = (relY - 0.0f * AppSettings.density)
            / (editor.zoom * pageScale) - y
            + editor.getScrollY() / pageScale + AppSettings.currentNote.getTopOffset();
        selected.moveBy(x, y);
        editBox.setVisibility(View.VISIBLE);
        editBox.requestFocus();
        
        if (note.previousMode == 2 || (note.previousMode == 3 
                && AppSettings.load(null).handwriteFirst)) {
            editor.inputHandler.showKeyboard();
        } else {
            note.inputMethodManager.showSoftInput(editBox, 0);
            // Сбрасываем клавиатуру
            try {
                note.inputMethodManager.restartInput(editBox);
            } catch (Exception e) {
                // IME can throw exceptions
            }
        }
        editor.invalidate();
    }
    
    /** Обработка долгого касания */
    protected final void onLongPress(float relX, float relY) {
        // Main-text handling runs unless the long press is on the selected item during an ongoing
        // touch. Checks run in order: a link at the offset, an item under the finger when there is
        // no offset, a LineSpan, the caret in the main text, and finally a scroll to the top while
        // the edit box is open.
        if ((!touching) || pressedItem != selected || selected == null) {
            // Выделяем текст
            float pageScale = 
                    AppSettings.currentNote.getScale(note.viewWidth);
            int x =
                    (int) ((relX - 14.0f * AppSettings.density) / editor.zoom
                    - AppSettings.currentNote.getLeftMargin() * pageScale * AppSettings.density 
                    + editor.getScrollX());
            int y = (int) ((relY - AppSettings.density * 0.0f)
                    / editor.zoom + editor.getScrollY());
			int offset = editor.getAccurateOffset(
                    editor.getLayout(), x + editor.getTotalPaddingLeft() - editor.getScrollX(), y + editor.getTotalPaddingTop() - editor.getScrollY(), false);
            if (-1 != offset) {
                // Проверяем cпан, если нашли - завершаем тач
                LinkInfo[] option = ((FiiSpannableStringBuilder) editor.getText())
                        .getSpans(offset, offset, LinkInfo.class);
                if (option.length > 0) {
                    // Only a link whose open() returns true ends the press here. Otherwise the
                    // checks below continue.
                    if (option[option.length - 1].open(note)) {
                        editor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        editor.resetTouchState();
                        return;
                    }
                }
            } else {
                final NoteItem tableItem;
                
                // Проверяем, нет ли элемента под пальцем
                if ((tableItem = editor.selection.findItem((int)relX, (int)relY,
                        false)) != null) {
                    editor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    editor.resetTouchState();
                    editor.selection.dismiss(false);
                    boolean clipped = editor.isLayoutClipped();
                    note.changeMode(4, true, false, true, true
                            && !clipped);
                    editor.selection.select(tableItem, false);
                    editor.selection.showMenu(tableItem, (int) relX, (int) relY,
                            clipped);
                    return;
                }
            }
            LineSpan option = SpanUtils.findLineSpan(editor, 
                    (FiiSpannableStringBuilder) editor.getText(), 
                    x, y, false, pageScale);
            if (option != null) {
                option.show(note);
                editor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                editor.resetTouchState();
            } else if (-1 != offset) {
                note.boxEditing = false;
                boolean mustShowIME = false;
                // Показываем нужную клавиатуру
                if (note.previousMode == 2 || (note.previousMode == 3 
                        && AppSettings.load(null).handwriteFirst)) {
                    mustShowIME = true;
                    note.handleKey(2, false);
                } else {
                    note.handleKey(1, false);
                }
                try {
                    editor.setSelection(offset);
                } catch (Exception e) {
                    // ignore
                }
                if (mustShowIME) {
                    editor.inputHandler.showKeyboard();
                } else {
                    note.inputMethodManager.showSoftInput(editor, 0);
                }
                editor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                editor.resetTouchState();
            } else if (editBox.getVisibility() == View.VISIBLE) {
                // Reached with no span and no offset while the edit box is open.
                editor.smoothScrollTo(0, 0);
            }
        } else {
            // Выделяем слово под пальцем
            float pageScale = AppSettings.currentNote.getScale(note.viewWidth);
            float[] out = new float[2];
            if (mapPoint(relX, relY, pageScale, out)) {
                editor.resetTouchState();
                editBox.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                int offset = editBox.getOffset(editBox.getLayout(), 
                        (int) (out[0] * pageScale),
                        (int) (pageScale * out[1]), false);
                int start = Selection.getSelectionStart(editBox.getText());
                int end = Selection.getSelectionEnd(editBox.getText());

                // The word is selected unless it already equals the current selection. Offset 6 in
                // word 5..10 gives setSelection(5, 10), and offset 9 gives setSelection(10, 5).
                int[] option = ViewUtils.findWord(editBox.getText(), offset);
                if (option != null && (option[0] != Math.min(start, end) || option[1] != 
                        Math.max(start, end))) {
                    // Курсор остаётся у ближнего к пальцу края слова
                    if (Math.abs(offset - option[0]) 
                            <= Math.abs(offset - option[1])) {
                        Selection.setSelection(editBox.getText(), option[0],
                                    option[1]);
                    } else {
                        Selection.setSelection(editBox.getText(), option[1],
                                    option[0]);
                    }
                    editor.textSelection.setRangeBounds((int) relY,
                            option[0],
                            option[1]);
                } else {
                    // With no word, or the same word already selected, the caret collapses at the
                    // offset and the range bounds are set to -1.
                    try {
                        Selection.setSelection(editBox.getText(), offset);
                    } catch (Exception e) {
                        //ignore
                    }
                    editor.textSelection.setRangeBounds((int) relY,
                            -1, -1);
                }
            }
        }
    }

    public final boolean isDragging() {
        return dragging;
    }


    /** Указывает возможна ли прокрутка */
    protected final boolean canScroll() {
        // Scrolling is refused while there is no open note, an item is being dragged, or the cell
        // handler is active.
        return AppSettings.currentNote != null && !dragging 
                && !editor.cellHandler.isActive();
    }
}
