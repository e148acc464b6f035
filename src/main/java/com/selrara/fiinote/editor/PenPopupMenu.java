/*
 * Builds a small floating pen toolbar from R.layout.pen_popup. It has undo and redo, select, text,
 * eraser, three colour cubes, and copy, cut, paste and delete buttons. Each button is wired to a
 * listener that calls back into this class or into FiiNote and then dismisses the popup. showPopup
 * syncs icons, enabled flags and selected flags with the note's theme, mode and history through
 * refreshButtons, then places the window around a touch point. The colour and toggle methods reset
 * the note's gesture state and cancel its idle timer before switching modes with handleKey.
 */
package com.selrara.fiinote.editor;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiPopupWindow;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.topmenu.ColorCubeView;
import com.selrara.fiinote.editor.topmenu.MyImageView;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.widgets.ViewUtils;

public final class PenPopupMenu
{
    private final FiiNote note;
    private final PopupWindow popupWindow;
    /**
     * Cleared on each showPopup. The undo and redo listeners set it after their first step, so
     * that the popup stays open for further steps even when the history runs out.
     */
    boolean modified;
    ImageView undoButton;
    ImageView redoButton;
    private MyImageView selectButton;
    MyImageView textButton;
    private MyImageView eraserButton;
    private ColorCubeView color1;
    private ColorCubeView color2;
    private ColorCubeView color3;
    private ImageView copyButton;
    private ImageView cutButton;
    private ImageView pasteButton;
    private ImageView deleteButton;
    private View separator1;
    private View separator2;
    /**
     * Set by showPopup. applyPenColor reads it to force mode 2 when the current mode is a non-pen
     * one.
     */
    private boolean popupVisible;
    
    public PenPopupMenu(final FiiNote note) {
        this.note = note;
        final View view = ViewInflater.inflate(note, R.layout.pen_popup);
        this.undoButton = (ImageView)view.findViewById(R.id.penUndo);
        this.redoButton = (ImageView)view.findViewById(R.id.penRedo);
        this.selectButton = (MyImageView)view.findViewById(R.id.penSelect);
        // The state numbers are passed to MyImageView and ColorCubeView as they are. These widgets
        // decide what the numbers mean.
        this.selectButton.setState(7);
        this.textButton = (MyImageView)view.findViewById(R.id.penA);
        this.textButton.setState(3);
        this.eraserButton = (MyImageView)view.findViewById(R.id.penEraser);
        this.eraserButton.setState(1);
        this.color1 = (ColorCubeView)view.findViewById(R.id.penColor1);
        this.color1.setState(1);
        this.color2 = (ColorCubeView)view.findViewById(R.id.penColor2);
        this.color2.setState(1);
        this.color3 = (ColorCubeView)view.findViewById(R.id.penColor3);
        this.color3.setState(1);
        this.copyButton = (ImageView)view.findViewById(R.id.penCopy);
        this.cutButton = (ImageView)view.findViewById(R.id.penCut);
        this.pasteButton = (ImageView)view.findViewById(R.id.penPaste);
        this.deleteButton = (ImageView)view.findViewById(R.id.penDel);
        this.separator1 = view.findViewById(R.id.pen_bar1);
        this.separator2 = view.findViewById(R.id.pen_bar2);
        this.copyButton.setOnClickListener(new PenCopyClickListener(this, note));
        this.cutButton.setOnClickListener(new PenCutClickListener(this, note));
        this.pasteButton.setOnClickListener(new PenPasteClickListener(this, note));
        this.deleteButton.setOnClickListener(new PenDeleteClickListener(this, note));
        this.undoButton.setOnClickListener(new PenUndoClickListener(this, note));
        this.redoButton.setOnClickListener(new PenRedoClickListener(this, note));
        this.selectButton.setOnClickListener(new PenSelectClickListener(this));
        this.textButton.setOnClickListener(new PenTextClickListener(this));
        this.eraserButton.setOnClickListener(new PenEraserClickListener(this));
        this.color1.setOnClickListener(new PenColor1ClickListener(this, note));
        this.color2.setOnClickListener(new PenColor2ClickListener(this, note));
        this.color3.setOnClickListener(new PenColor3ClickListener(this, note));
        // Runs before the PopupWindow exists. It needs only the inflated views, plus the note's
        // colorPicker, editor and history being ready.
        this.refreshButtons();
        (this.popupWindow = new FiiPopupWindow(view, (int)(234.0f * AppSettings.density), (int)(80.0f * AppSettings.density), true)).setOutsideTouchable(true);
        // A background drawable is set because, on older Android, PopupWindow only dismisses on
        // outside touches when it has a background.
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // INPUT_METHOD_NOT_NEEDED keeps the popup from interacting with the soft keyboard.
        this.popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }
    
    /**
     * Either recolours the selected text in the editor or table edit box through history, or
     * switches the note into a pen-capable mode for colour slot 100 to 102. Without an open note
     * it does nothing.
     */
    final void applyPenColor(final View view, final int slot, final int color) {
        if (AppSettings.currentNote == null) {
            return;
        }
        this.note.gestureState.reset();
        this.note.idleTimer.cancel();
        this.note.editor.selection.setActive(false);
        this.note.colorPicker.select(slot);
        // The text path is taken in text mode, or in mode 5 while the table edit box is visible;
        // any other case goes straight to the mode switch below.
        if (ViewModeUtils.isTextMode(this.note.currentMode) || (this.note.currentMode == 5 && this.note.editor.tableEditor.editBox.getVisibility() == View.VISIBLE)) {
            FiiEditText textBox;
            if (this.note.currentMode == 5) {
                textBox = this.note.editor.tableEditor.editBox;
            }
            else {
                textBox = this.note.editor;
            }
            int start = textBox.getSelectionStart();
            int end = textBox.getSelectionEnd();
            // The XOR swap orders a reversed selection, so start 8 and end 3 become start 3 and
            // end 8.
            if (start > end) {
                end ^= start;
                start ^= end;
                end ^= start;
            }
            // An empty selection or a negative start skips recolouring and falls through to the
            // mode switch, so tapping a cube with only a caret changes the pen mode instead.
            if (start >= 0 && start != end) {
                // Tapping the cube that is already selected opens the text colour panel instead of
                // recolouring it.
                if (view.isSelected()) {
                    this.note.pageScrollFrame.setColor(1, ThemeColors.selectionColor, 255);
                    return;
                }
                // Goes through historyManager, so the recolouring can be undone.
                SpanUtils.applyColor(this.note.historyManager, (FiiSpannableStringBuilder)textBox.getText(), start, end, color);
                this.note.editor.invalidate();
                return;
            }
        }
        // The mode switch has four cases. A shown popup in a non-pen mode, or in mode 5 coming
        // from a mode other than 2, goes to mode 2. Mode 4 returns to its previous mode, or to
        // mode 2 if that was non-pen. Modes other than 0 and 6 only page the top menu by 66. Modes
        // 0 and 6 fall back to the default state.
        if (this.popupVisible && (ViewModeUtils.isNonPenMode(this.note.currentMode) || (this.note.currentMode == 5 && this.note.previousMode != 2))) {
            this.note.handleKey(2, true);
        }
        else if (this.note.currentMode == 4) {
            this.note.handleKey(ViewModeUtils.isNonPenMode(this.note.previousMode) ? 2 : this.note.previousMode, true);
        }
        else if (this.note.currentMode != 0 && this.note.currentMode != 6) {
            this.note.topMenuController.menuGroup.pageScroll(66);
            this.note.topMenuController.refresh(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
        }
        else {
            int defState = AppSettings.load(null).defState;
            // With keepMode on, a default state of 5 is replaced by 3 before the non-pen check, so
            // mode 3 is entered unless isNonPenMode(3) holds.
            if (defState == 5 && AppSettings.load(null).keepMode) {
                defState = 3;
            }
            this.note.handleKey(ViewModeUtils.isNonPenMode(defState) ? 2 : defState, true);
        }
        // The tapped cube's selected flag is read after the mode switch; when it is set, the
        // editor cursor is refreshed.
        if (view.isSelected()) {
            this.note.editor.refreshCursor();
        }
    }
    
    public final void showPopup(final View view, final int x, final int y) {
        // A call with x and y both zero or negative, such as (0, 0), shows nothing and leaves all
        // flags untouched.
        if (x > 0 || y > 0) {
            this.note.overlayShown = true;
            this.popupVisible = true;
            this.modified = false;
            this.note.setPenActive(false);
            this.refreshButtons();
            // The window is centred on the touch point: with density 2 it is 468 by 160 px, so x =
            // 500 puts its left edge at 266. The vertical position adds the view's window offset
            // to y, then subtracts half the height.
            this.popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, (int)(x - 234.0f * AppSettings.density / 2.0f), (int)(AppSettings.getLocationInWindow(view)[1] + y - 80.0f * AppSettings.density / 2.0f));
        }
    }
    
    public final void toggleTextBox() {
        if (AppSettings.currentNote == null) {
            return;
        }
        this.note.gestureState.reset();
        this.note.idleTimer.cancel();
        // Mode 5 is left by returning to previousMode with keepTextBox cleared. If that lands in
        // mode 3, the top menu reselects its drawing tool for the current theme.
        if (this.note.currentMode == 5) {
            this.note.keepTextBox = false;
            this.note.handleKey(this.note.previousMode, false);
            if (this.note.currentMode == 3) {
                this.note.topMenuController.menuGroup.selectToolFor(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
            }
        }
        else {
            this.note.handleKey(5, true);
            if (this.note.topMenuController.menuGroup.selectButton != null) {
                this.note.topMenuController.menuGroup.selectButton.setSelected(true);
            }
            // The text box help is shown once: the helpTextbox setting is cleared before the help
            // text is displayed.
            if (this.note instanceof FiiNote && AppSettings.load(this.note).helpTextbox) {
                AppSettings.setHelpTextbox(false);
                this.note.dialogHelper.showText(R.string.help_textbox, false);
            }
        }
    }
    
    public final void toggleSelectMode() {
        if (AppSettings.currentNote == null) {
            return;
        }
        this.note.gestureState.reset();
        this.note.idleTimer.cancel();
        // In mode 4 the button returns to the previous mode. Otherwise mode 4 is requested, and a
        // refusal shows a toast that depends on whether the page has a style, then disables the
        // select button.
        if (this.note.currentMode == 4) {
            this.note.handleKey(this.note.previousMode, false);
        }
        else if (!this.note.handleKey(4, true)) {
            this.note.showToast(AppSettings.currentNote.layer.pageStyle == null ? R.string.prompt_no_select : R.string.prompt_no_select_pdf, Toast.LENGTH_LONG);
            ViewUtils.setEnabled(this.selectButton, false);
        }
        else if (!this.note.editor.cursorDrawer.isVisible()) {
            // When mode 4 was entered but the cursor drawer is not visible, handleKey(4, true) is
            // called a second time.
            this.note.handleKey(4, true);
        }
    }
    
    public final void toggleEraser() {
        this.note.gestureState.reset();
        this.note.idleTimer.cancel();
        // While a selection is being edited, the eraser button only flips whether that selection
        // is active, and no mode change happens.
        if (this.note.editor.selection.isEditing()) {
            this.note.editor.selection.setActive(!this.note.editor.selection.isActive());
        }
        else {
            final boolean dark = AppSettings.currentNote != null && AppSettings.currentNote.isDark();
            if (this.note.currentMode != 3) {
                this.note.handleKey(3, false);
            }
            if (this.note.topMenuController.menuGroup.eraserButton != null) {
                // A popup eraser button that is already selected switches back to colour slot 100
                // through applyPenColor, which passes color1 as the tapped view.
                if (this.eraserButton.isSelected()) {
                    this.applyPenColor(this.color1, 100, this.note.colorPicker.getColor(100));
                    this.note.editor.invalidate();
                }
                else {
                    this.note.topMenuController.menuGroup.setSelectedButton(this.note.topMenuController.menuGroup.eraserButton);
                    // An eraser size of -1 puts the default tool into the negative-size range that
                    // refreshButtons reads as the eraser being on.
                    this.note.colorPicker.setEraserSize(-1.0f);
                    Constants.ItemRendererRegistry.defaultTool.apply(20, this.note, this.note.colorPicker);
                    this.note.topMenuController.menuGroup.eraserButton.setImageResource(dark ? R.drawable.e_knife_b : R.drawable.e_knife_w);
                    ViewUtils.styleIcon(this.note.topMenuController.menuGroup.eraserButton);
                    this.note.editor.cellHandler.show(0, true, 0);
                    this.note.topMenu.refresh();
                    this.note.refreshMenu();
                    this.note.editor.invalidate();
                }
            }
        }
    }
    
    /**
     * Syncs every icon with the dark or light theme, then sets the enabled and selected flags from
     * selection editing, history and current mode. It must run after any mode or history change
     * that the popup is meant to reflect.
     */
    public final void refreshButtons() {
        final boolean dark = AppSettings.currentNote != null && AppSettings.currentNote.isDark();
        this.undoButton.setImageResource(dark ? R.drawable.undo_b : R.drawable.undo_w);
        this.redoButton.setImageResource(dark ? R.drawable.redo_b : R.drawable.redo_w);
        this.textButton.setImageResource(dark ? R.drawable.a_b : R.drawable.a_w);
        this.selectButton.setImageResource(dark ? R.drawable.select_b : R.drawable.select_w);
        this.eraserButton.setImageResource(dark ? R.drawable.e_knife_b : R.drawable.e_knife_w);
        this.copyButton.setImageResource(dark ? R.drawable.copy_b : R.drawable.copy_w);
        this.cutButton.setImageResource(dark ? R.drawable.cut_b : R.drawable.cut_w);
        this.pasteButton.setImageResource(dark ? R.drawable.paste_b : R.drawable.paste_w);
        this.deleteButton.setImageResource(dark ? R.drawable.delete2_b : R.drawable.delete2_w);
        ViewUtils.styleIcon(this.undoButton);
        ViewUtils.styleIcon(this.redoButton);
        ViewUtils.styleIcon(this.textButton);
        ViewUtils.styleIcon(this.selectButton);
        ViewUtils.styleIcon(this.eraserButton);
        ViewUtils.styleIcon(this.copyButton);
        ViewUtils.styleIcon(this.cutButton);
        ViewUtils.styleIcon(this.pasteButton);
        ViewUtils.styleIcon(this.deleteButton);
        this.separator1.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
        this.separator2.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
        ColorCubeView colorCubeView = null;
        // Only slots 100 to 102 map to a cube; for any other current slot, colorCubeView stays
        // null and no cube ends up selected.
        final int slot = this.note.colorPicker.getCurrentColorIndex();
        this.color1.setValue(100, ThemeColors.toDisplayColor(this.note.colorPicker.getColor(100)));
        if (slot == 100) {
            colorCubeView = this.color1;
        }
        this.color2.setValue(101, ThemeColors.toDisplayColor(this.note.colorPicker.getColor(101)));
        if (slot == 101) {
            colorCubeView = this.color2;
        }
        this.color3.setValue(102, ThemeColors.toDisplayColor(this.note.colorPicker.getColor(102)));
        if (slot == 102) {
            colorCubeView = this.color3;
        }
        // All three cubes are cleared first, so that at most one is marked below.
        this.color1.setSelected(false);
        this.color2.setSelected(false);
        this.color3.setSelected(false);
        // While a selection is being edited, undo and redo follow that selection's own recorder,
        // and the eraser shows whether the selection is active.
        if (this.note.editor.selection.isEditing()) {
            ViewUtils.setEnabled(this.eraserButton, true);
            ViewUtils.setEnabled(this.undoButton, this.note.editor.selection.editor.recorder.canUndo());
            ViewUtils.setEnabled(this.redoButton, this.note.editor.selection.editor.recorder.canRedo());
            if (!this.note.editor.selection.isActive()) {
                this.eraserButton.setSelected(false);
                if (colorCubeView != null) {
                    colorCubeView.setSelected(true);
                }
            }
            else {
                this.eraserButton.setSelected(true);
                if (colorCubeView != null) {
                    colorCubeView.setSelected(false);
                }
            }
        }
        else {
            ViewUtils.setEnabled(this.undoButton, this.note.historyManager.canUndo());
            ViewUtils.setEnabled(this.redoButton, this.note.historyManager.canRedo());
            // Modes 3, 4 and 5 enable the eraser. In mode 3 with a top-menu tool chosen, the
            // eraser flag follows the tool size and the cube is cleared. Otherwise the cube is
            // marked only in modes 3 and 5.
            if (this.note.currentMode == 3 || this.note.currentMode == 4 || this.note.currentMode == 5) {
                ViewUtils.setEnabled(this.eraserButton, true);
                if (this.note.currentMode == 3 && this.note.topMenuController.menuGroup.selectedButton != null) {
                    // a negative stroke width marks the eraser
                    if (Constants.ItemRendererRegistry.defaultTool.getSize() < 0.0f) {
                        this.eraserButton.setSelected(true);
                    }
                    else {
                        this.eraserButton.setSelected(false);
                    }
                    if (colorCubeView != null) {
                        colorCubeView.setSelected(false);
                    }
                }
                else {
                    this.eraserButton.setSelected(false);
                    if (colorCubeView != null) {
                        colorCubeView.setSelected(this.note.currentMode == 3 || this.note.currentMode == 5);
                    }
                }
            }
            else {
                // Any other mode disables the eraser. The cube stays marked unless the mode is 0
                // or 6.
                ViewUtils.setEnabled(this.eraserButton, false);
                this.eraserButton.setSelected(false);
                if (colorCubeView != null) {
                    colorCubeView.setSelected(this.note.currentMode != 0 && this.note.currentMode != 6);
                }
            }
        }
        this.selectButton.setSelected(this.note.currentMode == 4);
        this.textButton.setSelected(this.note.currentMode == 5);
        // Select is enabled only when a note is open and its layer holds at least one item.
        ViewUtils.setEnabled(this.selectButton, AppSettings.currentNote != null && AppSettings.currentNote.layer.count > 0);
    }
    
    public final boolean isShowing() {
        return this.popupWindow.isShowing();
    }
    
    public final void dismiss() {
        this.popupWindow.dismiss();
    }
}
