/*
 * Acts when the delayed message from `LongPressDetector` fires, meaning the finger stayed down
 * without lifting or drifting. It works on the detector's shared state, clearing `active` before
 * it acts, and handles the press by the host's current mode. The modes cover a table long press,
 * picking and dragging an item, moving the selection, selecting a block or editing on hold, and
 * link, table, line span and word handling in text modes. The press position arrives as arg1 (x)
 * and arg2 (y).
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.view.HapticFeedbackConstants;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.model.LinkBlock;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.LineSpan;
import com.selrara.fiinote.text.LinkInfo;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * `LongPressDetector`的延遲長按消息處理器。
 */
final class LongPressHandler extends Handler {
    /**
     * 長按檢查消息。
     */
    static final int CHECK_FOR_LONG_PRESS = 2;

    /**
     * `LongPressDetector`的引用。
     */
    final LongPressDetector detector;

    LongPressHandler(LongPressDetector detector) {
        this.detector = detector;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (AppSettings.currentNote == null)
            return;
        try {
            if (detector.base.isFinishing())
                return;
            // The mode checks run in order, so modes 5, 3, 4 and 0 are handled before the general
            // text-mode test.
            switch (msg.what) {
                case CHECK_FOR_LONG_PRESS:
                    if (detector.base.getCurrentMode() == 5) {
                        detector.active = false;
                        detector.editor.tableEditor.onLongPress(msg.arg1, msg.arg2);
                    } else if (detector.base.getCurrentMode() == 3) {
                        // Mode 3 acts only for a `FiiNote` host with pen-only off and a current
                        // tool that is neither type 20 nor `ResourceCache`. The item under the
                        // press must also be selectable, unless the tool is a `LinkBlock`, in
                        // which case any item counts.
                        if (!(detector.base instanceof FiiNote) || AppSettings.load((Context) detector.base).isPenOnly(false))
                            return;
                        ItemKinds it = detector.editor.drawer.getCurrentTool();
                        if (it == null || it.type == 20 || it == ItemKinds.ResourceCache)
                            return;
                        NoteItem ni = detector.editor.selection.findItem(msg.arg1, msg.arg2, false);
                        if (ni == null || (!(it instanceof LinkBlock) && !ItemKinds.isSelectable(ni)))
                            return;
                        // From here the press is taken: haptic feedback, a touch-state reset and
                        // an unpaused selection come before the mode switch. After the switch the
                        // item is selected and a drag starts at the press point.
                        detector.active = false;
                        detector.editor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        detector.editor.resetTouchState();
                        detector.editor.selection.setPaused(false);
                        // 默認自動進入選擇模式
                        ((FiiNote) detector.base).checkAndLoad(4, true, false, true);
                        detector.editor.selection.select(ni, false);
                        detector.editor.selection.startDrag(ni, msg.arg1, msg.arg2, false);
                    } else if (detector.base.getCurrentMode() == 4) {
                        // Mode 4 moves the selection to the press point unless pen-only is on, in
                        // which case `active` stays set.
                        if (!AppSettings.load((Context) detector.base).isPenOnly(false)) {
                            detector.active = false;
                            detector.editor.selection.moveTo(msg.arg1, msg.arg2);
                        }
                    } else if (detector.base.getCurrentMode() == 0) {
                        detector.active = false;
                        detector.editor.resetTouchState();
                        // In a list document the press picks the block at y. Otherwise
                        // `handleLine` goes first, and the edit-on-hold path runs only when it
                        // returns false.
                        if (AppSettings.currentNote.isListDoc()) {
                            detector.editor.blockHandler.selectAt(msg.arg2, true);
                        } else {
                            if (!detector.editor.document.handleLine(msg.arg1, msg.arg2, true)) {
                                // Hold to edit: the chosen mode starts with the caret at the press,
                                // and a text mode selects the word there. The press is placed in the
                                // text shown before the mode change, which lays the text out anew.
                                if (!AppSettings.load((Context) detector.base).clickToEdit && detector.base instanceof FiiNote) {
                                    int at = detector.editor.getOffset(detector.editor.getLayout(), msg.arg1, msg.arg2, true);
                                    ((FiiNote) detector.base).setEditMode(true, false);
                                    // Clamping to `length()` keeps the caret inside the text after
                                    // `setEditMode`: an offset of 120 in text now 100 long becomes
                                    // 100.
                                    Selection.setSelection(detector.editor.getText(), Math.min(at, detector.editor.length()));
                                }
                                if (ViewModeUtils.isTextMode(detector.base.getCurrentMode())) {
                                    int selectionStart = Selection.getSelectionStart(detector.editor.getText());
                                    int[] word = ViewUtils.findWord(detector.editor.getText(), selectionStart);
                                    if (word != null) {
                                        // The word end nearer the press becomes the anchor. For
                                        // the word [10, 16], a press at 11 selects (10, 16) and a
                                        // press at 15 selects (16, 10); a tie keeps word[0] first.
                                        if (Math.abs(selectionStart - word[0]) <= Math.abs(selectionStart - word[1])) {
                                            Selection.setSelection(detector.editor.getText(), word[0], word[1]);
                                        } else {
                                            Selection.setSelection(detector.editor.getText(), word[1], word[0]);
                                        }
                                        // `setRangeBounds` gets the press y with the word bounds,
                                        // or -1, -1 when no word is found.
                                        detector.editor.textSelection.setRangeBounds(msg.arg2, word[0], word[1]);
                                    } else {
                                        detector.editor.textSelection.setRangeBounds(msg.arg2, -1, -1);
                                    }
                                }
                            }
                        }
                    } else if (ViewModeUtils.isTextMode(detector.base.getCurrentMode())) {
                        // Text modes try these steps in order: a link at the offset, which stops
                        // only if `open` returns true; a table tap when there is no offset; a line
                        // span to activate; then a word selection or a caret.
                        detector.active = false;
                        detector.editor.resetTouchState();
                        detector.editor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        float scale = AppSettings.currentNote.getScale(detector.base.getCurrentPage());
                        int offset = detector.editor.getAccurateOffset(detector.editor.getLayout(), msg.arg1, msg.arg2, true);
                        //先檢測鏈接
                        if (offset != -1) {
                            LinkInfo[] links = (( FiiSpannableStringBuilder)detector.editor.getText()).getSpans(offset, offset, LinkInfo.class);
                            if (links.length > 0) {
                                if (detector.base instanceof FiiNote) {
                                    // When several links sit at the offset, the last one returned
                                    // is opened.
                                    if (links[links.length - 1].open((FiiNote) detector.base))
                                        break;
                                }
                            }
                        } else if (detector.editor.tableEditor != null) {//編輯table
                            if (detector.editor.tableEditor.handleTap(msg.arg1, msg.arg2, true, false, false))
                                break;
                        }
                        //檢測並開啟文字範圍
                        LineSpan linespan = SpanUtils.findLineSpan(detector.editor, ((FiiSpannableStringBuilder) detector.editor.getText()), msg.arg1, msg.arg2, true, scale);
                        if (linespan != null) {
                            linespan.activate((FiiNote) detector.base);
                            break;
                        } else {
                            int currentOffset = detector.editor.getOffset(detector.editor.getLayout(), msg.arg1, msg.arg2, true);
                            int sel1 = Selection.getSelectionStart(detector.editor.getText());
                            int sel2 = Selection.getSelectionEnd(detector.editor.getText());
                            int[] word = ViewUtils.findWord(detector.editor.getText(), currentOffset);
                            if (word != null) {
                                // A word is selected only when it differs from the current
                                // selection. A long press on an already selected word, such as
                                // [10, 16] while 10 to 16 is selected, falls through and collapses
                                // it to a caret at the press.
                                if (word[0] != Math.min(sel1, sel2) || word[1] != Math.max(sel1, sel2)) {
                                    if (Math.abs(currentOffset - word[0]) <= Math.abs(currentOffset - word[1])) {
                                        Selection.setSelection(detector.editor.getText(), word[0], word[1]);
                                    } else {
                                        Selection.setSelection(detector.editor.getText(), word[1], word[0]);
                                    }
                                    detector.editor.textSelection.setRangeBounds(msg.arg2, word[0], word[1]);
                                    break;
                                }
                            }
                            // Any exception from placing the caret is ignored, so the range bounds
                            // below are still reset.
                            try {
                                Selection.setSelection(detector.editor.getText(), currentOffset);
                            } catch (Exception ignored) {
                            }
                            detector.editor.textSelection.setRangeBounds(msg.arg2, -1, -1);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

}
