/*
 * Detects long presses on the editor by posting a delayed message to `LongPressHandler` when a
 * press starts. The message is withdrawn when the finger lifts, cancels or drifts more than 10dp.
 * At press time the detector also hit-tests marker and line spans, stores a hit as the host's
 * `currentSelection` and marks it pressed; `trackTouch` and `reset` release it again. It also
 * tracks whether a press follows a tap within 180ms, and `isLongPressed` reports that together
 * with the scroll state.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.render.pen.PenDetector;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.LineSpan;
import com.selrara.fiinote.text.LinkInfo;
import com.selrara.fiinote.text.TextMarkerSpan;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * 單指長按檢測器。在筆記編輯器上實現單指長按手勢識別。
 */
public final class LongPressDetector {
    final EditorHost base;
    /**
     * 當前狀態為：true=長按未被取消。
     */
    boolean active;
    final Editor editor;
    /**
     * 本次按下是否緊接在上次擡起之後（180毫秒內）。
     */
    private boolean doubleTap;
    /**
     * 處理延遲發送的長按消息。
     */
    private final Handler handler;
    /**
     * 上次確定是單擊的時間
     */
    private long lastTapTime = 0;
    /**
     * 第一次按下手指的座標
     */
    private int downX = Integer.MIN_VALUE;
    /**
     * `downX` equal to Integer.MIN_VALUE means no press is tracked, and `trackTouch` then ignores
     * events. It is set in `startLongPress` and cleared on drift, on the lift of a double tap, and
     * in `reset`.
     */
    private int downY = Integer.MIN_VALUE;

    /**
     * Becomes false if a `pageScrollFrame` scroll was still running at press time, or if the finger
     * drifts past the slop. `isLongPressed` requires it to be true.
     */
    private boolean scrollIdle = true;

    /**
     * 構造長按檢測器。
     */
    public LongPressDetector(final EditorHost base, final Editor editor) {
        active = true;
        this.handler = new LongPressHandler(this);
        this.base = base;
        this.editor = editor;
    }

    /**
     * 檢測拖拽事件，手指拖動用於取消長按手勢。
     */
    public final void trackTouch(MotionEvent ev) {
        if (downX != Integer.MIN_VALUE) {// otherwise, already canceled
            final int actionId = ev.getAction();
            // On lift or cancel the pressed span is released and the pending message is removed,
            // so a short press never reaches `LongPressHandler`.
            if (actionId == MotionEvent.ACTION_UP
                    || actionId == MotionEvent.ACTION_CANCEL) {
                if ((base instanceof FiiNote) && ((FiiNote) base).currentSelection != null) {
                    // A tap on the pressed link of a locked page (its unlock prompt) asks the password, as the title does.
                    if (actionId == MotionEvent.ACTION_UP && active && ((FiiNote) base).currentSelection.pressed && ((FiiNote) base).currentSelection instanceof LinkInfo)
                        ((FiiNote) base).topMenuController.isPageEditable();
                    ((FiiNote) base).currentSelection.setPressed(((FiiSpannableStringBuilder) editor.getText()), false);
                    editor.invalidate();
                }

                handler.removeMessages(LongPressHandler.CHECK_FOR_LONG_PRESS);

                // A single tap records its lift time, so the next press can count as a double tap.
                // A double tap instead ends tracking and is not stored as the start of another
                // one.
                if (!doubleTap)
                    lastTapTime = System.currentTimeMillis();
                else {
                    downX = Integer.MIN_VALUE;
                }
            } else if (actionId == MotionEvent.ACTION_MOVE
                    && (Math.abs(ev.getRawX() - downX) > 10 * AppSettings.density || Math.abs(ev.getRawY() - downY) > 10 * AppSettings.density)) {
                // Drift over 10dp (20 px at density 2) on either raw axis counts as a drag, after
                // which `isLongPressed` and `isActive` both return false. Unlike a lift, a drag
                // also sets `currentSelection` to null.
                scrollIdle = false;
                active = false;

                //Cancel long press
                handler.removeMessages(LongPressHandler.CHECK_FOR_LONG_PRESS);
                downX = Integer.MIN_VALUE;

                //Remove marker span
                if ((base instanceof FiiNote) && ((FiiNote) base).currentSelection != null) {
                    ((FiiNote) base).currentSelection.setPressed(((FiiSpannableStringBuilder) editor.getText()), false);
                    ((FiiNote) base).currentSelection = null;
                    editor.invalidate();
                }
            }
        }
    }

    /**
     * 在第一次按下手指時開始長按分析。
     */
    public final void startLongPress(MotionEvent event, boolean highlight) {

        // Delay in ms: 720 when `highlight` is set or `getCurrentMode()` is 0, 300 in paged or free
        // mode, else 480. Pressing a span lowers it to 300 below unless `highlight` is set.
        int LONGPRESS_TIMEOUT = highlight ? 720 : (base.getCurrentMode() == 0) ? 720 :
                ((ViewModeUtils.isPagedMode(base.getCurrentMode()) || ViewModeUtils.isFreeMode(base.getCurrentMode())) ? 300 : 480);

        // A press within 180ms of the last single-tap lift is a double tap: a lift at 1000ms and a
        // press at 1150ms give 150 < 180. Zeroing `lastTapTime` keeps a third quick press from
        // counting again.
        if (System.currentTimeMillis() - lastTapTime < 180) {
            lastTapTime = 0;
            doubleTap = true;
        } else {
            doubleTap = false;
        }

        // Starts true unless a `FiiNote` host's `pageScrollFrame` scroller is still running.
        scrollIdle = !(base instanceof FiiNote) || ((FiiNote) base).pageScrollFrame.scroller.isFinished();
        downX = (int) event.getRawX();
        downY = (int) event.getRawY();

        //Palm event, or long press not allowed in this mode
        if (PenDetector.isPalm(event) || (AppSettings.load((Context) base).isPenOnly(false) && (base.getCurrentMode() == 3 || base.getCurrentMode() == 4 || ((base instanceof FiiNoteBase) && ViewModeUtils.isViewOnly(base.getCurrentMode()) && base.getEditor().inputHandler != null && !base.getEditor().inputHandler.isReady()))) && !PenDetector.isPen(event)) {
            // A palm always stops here. A finger in a pen-only mode case also stops here, but a
            // pen event does not. When it stops, no message is sent and `active` keeps its old
            // value.
            return;
        }

        active = true;

        // Span hit testing runs only for a `FiiNote` host with a current note and a text layout,
        // in a text mode, in mode 5, or in mode 0 on a document that is not a list.
        if ((base instanceof FiiNote) && AppSettings.currentNote != null && editor.getLayout() != null && (ViewModeUtils.isTextMode(base.getCurrentMode()) || base.getCurrentMode() == 5 || (base.getCurrentMode() == 0 && !AppSettings.currentNote.isListDoc()))) {
            //Check if marker span
            float scale = AppSettings.currentNote.getScale(((FiiNote) base).fontLevel);
            // Converts the touch x to content coordinates: subtract the 14dp gutter, undo the
            // zoom, subtract the scaled left margin and add the scroll. With x 228 px, density 2,
            // zoom 1, margin 10, scale 1 and scroll 0 this gives (228 - 28) - 20 = 180.
            int lineOfs = (int) (((int) event.getX() - 14 * AppSettings.density) / editor.zoom - AppSettings.currentNote.getLeftMargin() * scale * AppSettings.density + editor.getScrollX());
            int tmpryofs = (int) (((int) event.getY() - 0 * AppSettings.density) / editor.zoom + editor.getScrollY());

            int offset = editor.getAccurateOffset(editor.getLayout(), (int) event.getX(), (int) event.getY(), false);
            // A marker span at the text offset takes priority. Only when there is no offset or no
            // marker span there is a line span looked up at the content coordinates.
            if (offset == -1 || (offset != -1 && (((FiiSpannableStringBuilder) editor.getText()).getSpans(offset, offset, TextMarkerSpan.class)).length == 0)) {
                LineSpan span = SpanUtils.findLineSpan(editor, ((FiiSpannableStringBuilder) editor.getText()), lineOfs, tmpryofs, false, scale);
                if (span != null) {
                    ((FiiNote) base).currentSelection = span;
                    // The line span still becomes the selection, but it is not marked pressed in
                    // mode 5. It is also not marked pressed when a table item lies under the press
                    // and either there is no text offset or the mode is 0.
                    if (base.getCurrentMode() == 5 || ((offset == -1 || base.getCurrentMode() == 0) && editor.tableEditor.isItemAt(event.getX(), event.getY()))) {
                        ;
                    } else
                        ((FiiNote) base).currentSelection.setPressed((FiiSpannableStringBuilder) editor.getText(), true);
                    // A pressed span sets the wait to 300ms even in mode 0, unless `highlight`
                    // keeps it at 720ms.
                    LONGPRESS_TIMEOUT = highlight ? 720 : 300;
                    editor.invalidate();
                }
            } else {
                TextMarkerSpan[] markerSpans = (( FiiSpannableStringBuilder) editor.getText()).getSpans(offset, offset, TextMarkerSpan.class);
                // When several marker spans sit at the offset, the last one returned is used.
                if (markerSpans.length > 0) {
                    ((FiiNote) base).currentSelection = markerSpans[markerSpans.length - 1];
                    if ((((FiiNote) base).currentSelection instanceof LineSpan) && (base.getCurrentMode() == 5 || (base.getCurrentMode() == 0 && editor.tableEditor.isItemAt(event.getX(), event.getY()))))
                        ;
                    else
                        ((FiiNote) base).currentSelection.setPressed((FiiSpannableStringBuilder) editor.getText(), true);
                    LONGPRESS_TIMEOUT = highlight ? 720 : 300;
                    editor.invalidate();
                }
            }
        }
        // The message carries the press position in view coordinates as arg1 and arg2, and
        // `LongPressHandler` hit-tests with them.
        handler.sendMessageDelayed(handler.obtainMessage(LongPressHandler.CHECK_FOR_LONG_PRESS, (int) event.getX(), (int) event.getY()), LONGPRESS_TIMEOUT);
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * True only for a press that came within 180ms of a tap, started with no page scroll running,
     * and has not drifted since.
     */
    public final boolean isLongPressed() {
        return scrollIdle && doubleTap;
    }

    /**
     * Releases any pressed span, removes the pending message and clears the tap history, so the
     * next press starts as a single press.
     */
    public final void reset() {
        if ((base instanceof FiiNote) && ((FiiNote) base).currentSelection != null) {
            ((FiiNote) base).currentSelection.setPressed((FiiSpannableStringBuilder) editor.getText(), false);
            editor.invalidate();
        }
        handler.removeMessages(LongPressHandler.CHECK_FOR_LONG_PRESS);
        downX = Integer.MIN_VALUE;
        doubleTap = false;
        scrollIdle = true;
        lastTapTime = 0;
    }
}
