/*
 * Runs when a ColorDialog's colour popup closes, and carries the chosen colour to where it is
 * used. In pen mode it first saves the colour into the palette preferences and, in mode 3, the pen
 * width, then applies the pen through its renderer. After that, one of three paths colours
 * content. An ImeHost that is not the editor screen recolours its selected text. A popup opened
 * from a submenu recolours the selection on any other host. Otherwise the editor screen either
 * colours its selection object (mode 4) or returns to editing and refreshes its top menu.
 */
package com.selrara.fiinote.colorpicker;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.PopupWindow;

import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.topmenu.ColorCubeView;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.wxapi.ImeHost;

final class SaveColorOnDismiss implements PopupWindow.OnDismissListener {
    final ColorDialog owner;
    /**
     * True when the popup came from a submenu; it selects the submenu path and skips the early
     * return for index 15.
     */
    final boolean fromSubmenu;
    /**
     * The view the popup was anchored to; only a ColorCubeView anchor is updated with the chosen
     * colour.
     */
    final View anchorView;

    SaveColorOnDismiss(ColorDialog owner, boolean fromSubmenu, View anchorView) {
        this.owner = owner;
        this.fromSubmenu = fromSubmenu;
        this.anchorView = anchorView;
    }

    @Override
    public final void onDismiss() {
        int i;
        FiiEditText editor;
        int selectionStart;
        int selectionEnd;
        int startOffset;
        int endOffset;
        // On the editor screen, index 16, or index 15 in mode 3 outside a submenu, stops here with
        // nothing saved or applied.
        if (this.owner.context instanceof FiiNote && (this.owner.colorIndex == 16 || this.owner.colorIndex == 15 && ((EditorHost)this.owner.context).getCurrentMode() == 3 && !this.fromSubmenu)) {
            return;
        }
        if(this.owner.penMode) {
            // All pen-mode writes go through this one editor and are applied together once the
            // width is written.
            SharedPreferences.Editor prefEditor = ((EditorHost)this.owner.context).getColorPalette().prefs.edit();
            i = ((EditorHost)this.owner.context).getColorPalette().getCurrentColorIndex();
            // Colour indexes below 100 are raised to 100 and stored as the current index, so the
            // colour lands under key "100"; an index of 103 keeps key "103".
            if (i < 100) {
                i = 100;
                ColorPicker.putCurrentColorIndex(prefEditor, 100);
            }
            ColorPicker.putColor(prefEditor, String.valueOf(i), this.owner.color);
            if(((EditorHost)this.owner.context).getCurrentMode() == 3) {
                // An ImeHost reports its pen through getStatus, other hosts through the palette's
                // current pen id, and the result replaces penId.
                int itemId = this.owner.context instanceof ImeHost ? ((ImeHost)this.owner.context).getStatus() : ((EditorHost)this.owner.context).getColorPalette().getCurrentPenId();
                this.owner.penId = itemId;
                // The width is saved only when the pen's type differs from the registry's default
                // tool type.
                if(((EditorHost)this.owner.context).getColorPalette().getPenType(this.owner.penId) != Constants.ItemRendererRegistry.defaultTool.type) {
                    ColorPicker.savePenWidth(prefEditor, this.owner.penId, this.owner.penWidth);
                }
            }
            ViewUtils.applyEditor(prefEditor);
            // The renderer for the pen's type applies the saved settings to the palette; pen ids
            // 82 to 85 also store the colour in slot penId - 82.
            if(((EditorHost)this.owner.context).getCurrentMode() == 3) {
                ((DrawableResolver)Constants.ItemRendererRegistry.getRenderer(((EditorHost)this.owner.context).getColorPalette().getPenType(this.owner.penId))).apply(this.owner.penId, this.owner.context, ((EditorHost)this.owner.context).getColorPalette());
                if(this.owner.penId >= 82 && this.owner.penId <= 85) {
                    ((EditorHost)this.owner.context).getColorPalette().setCustomPenColor(this.owner.penId - 82, this.owner.color);
                }
            }
        }
        // The editor screen is an ImeHost for its handwriting pad only; its colours go below.
        if(this.owner.context instanceof ImeHost && !(this.owner.context instanceof FiiNote)) {
            ((ImeHost)this.owner.context).hideMenus();
            // In mode 5 the text being edited is the table editor's edit box, not the main editor.
            if(((EditorHost)this.owner.context).getCurrentMode() == 5) {
                editor = ((EditorHost)this.owner.context).getEditor().tableEditor.editBox;
            } else {
                editor = ((EditorHost)this.owner.context).getEditor();
            }
            selectionStart = editor.getSelectionStart();
            selectionEnd = editor.getSelectionEnd();
            // A backwards selection, say start 12 and end 4, is swapped to 4 and 12 so the colour
            // span runs forward.
            if(selectionStart > selectionEnd) {
                int swap = selectionStart;
                selectionStart = selectionEnd;
                selectionEnd = swap;
            }
            // Nothing is coloured when there is no selection (a negative start) or when it is
            // empty.
            if(selectionStart >= 0 && selectionStart != selectionEnd) {
                int colorIndex = this.owner.colorIndex;
                // An index of -1 falls back to the palette's current colour index.
                if(colorIndex == -1) {
                    colorIndex = ((EditorHost)this.owner.context).getColorPalette().getCurrentColorIndex();
                }
                // Pen mode colours through SpanUtils with the palette colour as stored; otherwise
                // the colour is chosen by index and applied through the cursor helper.
                if(this.owner.penMode) {
                    i = ((EditorHost)this.owner.context).getColorPalette().getColor(colorIndex);
                    SpanUtils.applyColor(((EditorHost)this.owner.context).getKeyHandler(), (FiiSpannableStringBuilder)editor.getText(), selectionStart, selectionEnd, i);
                    ((EditorHost)this.owner.context).getEditor().invalidate();
                } else {
                    // Index 16 takes the settings' highlight colour through withAlpha with 0,
                    // indexes up to 8 pass through ThemeColors.toDisplayColor, and higher ones are
                    // used as stored.
                    if(colorIndex == 16) {
                        i = ViewUtils.withAlpha(0, AppSettings.load(this.owner.context).highlightColor);
                    } else {
                        if(colorIndex <= 8) {
                            i = ThemeColors.toDisplayColor(((EditorHost)this.owner.context).getColorPalette().getColor(colorIndex));
                        } else {
                            i = ((EditorHost)this.owner.context).getColorPalette().getColor(colorIndex);
                        }
                    }
                    ((EditorHost)this.owner.context).getEditor().cursorHelper.applyColor((FiiSpannableStringBuilder)editor.getText(), selectionStart, selectionEnd, i, false);
                }
            }
            ((EditorHost)this.owner.context).getEditor().invalidate();
        } else {
            // A submenu popup recolours the selection on hosts not handled above, with the same
            // swap, empty and -1 checks.
            if(this.fromSubmenu) {
                if(((EditorHost)this.owner.context).getCurrentMode() == 5) {
                    editor = ((EditorHost)this.owner.context).getEditor().tableEditor.editBox;
                } else {
                    editor = ((EditorHost)this.owner.context).getEditor();
                }
                startOffset = editor.getSelectionStart();
                endOffset = editor.getSelectionEnd();
                if(startOffset > endOffset) {
                    int swap = startOffset;
                    startOffset = endOffset;
                    endOffset = swap;
                }
                if(startOffset >= 0 && startOffset != endOffset) {
                    int colorIndex = this.owner.colorIndex;
                    if(colorIndex == -1) {
                        colorIndex = ((EditorHost)this.owner.context).getColorPalette().getCurrentColorIndex();
                    }
                    if(this.owner.penMode) {
                        i = ((EditorHost)this.owner.context).getColorPalette().getColor(colorIndex);
                        SpanUtils.applyColor(((EditorHost)this.owner.context).getKeyHandler(), (FiiSpannableStringBuilder)editor.getText(), startOffset, endOffset, i);
                        ((EditorHost)this.owner.context).getEditor().invalidate();
                    } else {
                        // On this path index 15 takes the highlight colour, and every other colour
                        // is also recorded through setRecentColor.
                        if(colorIndex == 15) {
                            i = ViewUtils.withAlpha(0, AppSettings.load(this.owner.context).highlightColor);
                        } else {
                            if(colorIndex <= 8) {
                                i = ThemeColors.toDisplayColor(((EditorHost)this.owner.context).getColorPalette().getColor(colorIndex));
                            } else {
                                i = ((EditorHost)this.owner.context).getColorPalette().getColor(colorIndex);
                            }
                            AppSettings.setRecentColor(i);
                        }
                        ((EditorHost)this.owner.context).getEditor().cursorHelper.applyColor((FiiSpannableStringBuilder)editor.getText(), startOffset, endOffset, i, false);
                    }
                    ((EditorHost)this.owner.context).getEditor().invalidate();
                }
            } else if (this.owner.context instanceof FiiNote) {
                // In mode 4 the colour goes to the editor's selection object rather than to text
                // spans, after the third top menu is hidden.
                if(((EditorHost)this.owner.context).getCurrentMode() == 4) {
                    i = this.owner.colorIndex;
                    if(i == -1) {
                        i = ((EditorHost)this.owner.context).getColorPalette().getCurrentColorIndex();
                    }
                    ((FiiNote)this.owner.context).topMenu3.hide();
                    // Indexes up to 8 are converted for display, the same as on the text paths.
                    if(i <= 8) {
                        i = ThemeColors.toDisplayColor(((EditorHost)this.owner.context).getColorPalette().getColor(i));
                    } else {
                        i = ((EditorHost)this.owner.context).getColorPalette().getColor(i);
                    }
                    ((EditorHost)this.owner.context).getEditor().selection.setColor(i);
                    // A ColorCubeView anchor receives the chosen colour through setValue(8, ...).
                    if(this.anchorView instanceof ColorCubeView) {
                        ((ColorCubeView)this.anchorView).setValue(8, i);
                    }
                } else {
                    // Outside mode 4, handleKey(3, true) is sent unless the mode is view-only or
                    // 5; the top menu then refreshes for a dark or light note, and the selection
                    // is deactivated.
                    if(!ViewModeUtils.isViewOnly(((EditorHost)this.owner.context).getCurrentMode())) {
                        if(((EditorHost)this.owner.context).getCurrentMode() != 5) {
                            ((EditorHost)this.owner.context).handleKey(3, true);
                        }
                    }
                    ((FiiNote)this.owner.context).topMenuController.refresh(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
                    ((EditorHost)this.owner.context).getEditor().selection.setActive(false);
                }
                ((EditorHost)this.owner.context).getEditor().invalidate();
            }
        }
    }
}
