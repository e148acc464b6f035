/*
 * Handles taps on color cubes in the top menu, hiding both top menus first. In mode 4 it opens the
 * color popup only when the editor has selected items, and otherwise shows a prompt. In other
 * modes a second tap on the already selected cube opens the color popup instead. Any other tap
 * makes the tapped cube the only selected one and points the color picker at its value. It then
 * recolors the current text selection in the editor, or in the table edit box when that box is
 * visible in mode 5.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.core.SpanUtils;

final class MenuItemClickListener implements View.OnClickListener {
	
	final MenuScrollView scrollView;

	MenuItemClickListener(MenuScrollView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public final void onClick(View cube) {
		scrollView.activity.topMenu3.hide();
		scrollView.activity.topMenu.hide();
		
		if (scrollView.activity.currentMode == 4) {
			if (!scrollView.activity.editor.selection.hasItems())
				scrollView.activity.showToast(R.string.prompt_select_first, Toast.LENGTH_LONG);
            else 
				scrollView.activity.colorController.showPopup(cube, 0.0F, false);
		} else {
            if (scrollView.activity.currentMode == 3) {
                scrollView.selectToolFor(false);
            }
            
            ColorCubeView csv = (ColorCubeView) cube;
            if (scrollView.selectedCube != null) {
            	if (scrollView.selectedCube == csv && scrollView.selectedCube.isSelected()) {
            		// The third argument is true only when a text target has a non-empty
            		// selection: text mode, or mode 5 with the table edit box visible.
            		if (!ViewModeUtils.isTextMode(scrollView.activity.currentMode) && !(scrollView.activity.currentMode == 5 && scrollView.activity.editor.tableEditor.editBox.getVisibility() == View.VISIBLE)
            				|| !(scrollView.activity.currentMode == 5 ? scrollView.activity.editor.tableEditor.editBox : scrollView.activity.editor).hasSelection())
                            scrollView.activity.colorController.showPopup(cube, 0.0F, false);
            		else
            			scrollView.activity.colorController.showPopup(cube, 0.0F, true);
            		return;
            	}
                // Deselect the previous cube so that at most one cube stays selected.
                scrollView.selectedCube.setSelected(false);
            }
            scrollView.selectedCube = csv;
            scrollView.selectedCube.setSelected(true);
            
            scrollView.activity.colorPicker.select(csv.getValue());
            
            scrollView.activity.editor.inputHandler.handle.setEnabled(false);
            
            if (scrollView.activity.currentMode == 3) {
            	int index = scrollView.activity.colorPicker.getCurrentPenId();
            	// Pen ids 82 to 85 map to palette indices 0 to 3; for example, pen 84 selects
            	// palette 2.
            	if (index >= 82 && index <= 85)
            		scrollView.activity.colorPicker.setPalette(index - 82, scrollView.activity.colorPicker.getPaletteSize());
            }
            
            if (ViewModeUtils.isTextMode(scrollView.activity.currentMode) || scrollView.activity.currentMode == 5 && scrollView.activity.editor.tableEditor.editBox.getVisibility() == View.VISIBLE) {
            	FiiEditText editText = scrollView.activity.currentMode == 5 ? scrollView.activity.editor.tableEditor.editBox : scrollView.activity.editor;
                int start = editText.getSelectionStart();
        		int end = editText.getSelectionEnd();
        		// The selection can be reversed when it was made backwards, so the bounds are
        		// swapped to give an ascending range.
        		if(start > end) {
        			int tmp = start;
        			start = end;
        			end = tmp;
        		}
        		
        		// With no caret (negative start) or an empty range there is nothing to recolor, so
        		// the cube selection alone takes effect.
        		if (start < 0 || start == end) return;
        		
        		// The color is applied through the history manager, using the picker's color for
        		// the cube's value.
        		SpanUtils.applyColor(scrollView.activity.historyManager, (FiiSpannableStringBuilder) editText.getText(), start, end, scrollView.activity.colorPicker.getColor(csv.getValue()));
        		
        		scrollView.activity.editor.invalidate();
            }
        }
	}
}
