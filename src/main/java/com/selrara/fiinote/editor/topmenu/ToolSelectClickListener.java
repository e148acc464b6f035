/*
 * Switches the drawing tool when a tool button is tapped. It closes open panels and the top menu,
 * then either handles a re-tap of the selected button or moves the selection mark to the new one.
 * The color picker then selects by the button's tag, with extra color handling for tags 82 to 85.
 * Last, it updates the selection and cache for the new tool.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.model.ItemKinds;

final class ToolSelectClickListener implements View.OnClickListener {
    final MenuScrollView scrollView;

    ToolSelectClickListener(MenuScrollView view) {
        scrollView = view;
    }

    public final void onClick(View button) {
        scrollView.activity.pageScrollFrame.dismissAll();
        scrollView.activity.topMenu.hide();
        // Leaving the lasso, or the knife eraser (negative size), in mode 3 first turns the
        // selection off.
        if (scrollView.activity.currentMode == 3 && (scrollView.activity.editor.drawer.getCurrentTool() == Constants.ItemRendererRegistry.lassoTool || (scrollView.isEraserSelected() && Constants.ItemRendererRegistry.defaultTool.getSize() < 0.0F))) {
            scrollView.activity.editor.selection.setActive(false);
        }

        int savedColorIndex = scrollView.activity.colorPicker.getCurrentColorIndex();
        DrawableResolver prevTool = scrollView.activity.editor.drawer.getCurrentTool();
        // Records, before the switch, whether the previous tool was neither the default tool nor
        // ResourceCache and its color index lay in 82 to 85. This flag later decides which color
        // is re-selected.
        boolean needsInitialApply = prevTool != Constants.ItemRendererRegistry.defaultTool && prevTool != ItemKinds.ResourceCache && savedColorIndex >= 82 && savedColorIndex <= 85;
        MyImageView tappedButton = (MyImageView) button;

        if (scrollView.selectedButton != null) {
            // Re-tapping the selected button does not switch tools. Mode 5 sends key 3, other
            // modes call selectToolFor(false), and colorController.select runs before the return.
            if (scrollView.selectedButton == tappedButton) {
                if (scrollView.activity.currentMode == 5)
                    scrollView.activity.handleKey(3, true);
                else
                    scrollView.selectToolFor(false);
                scrollView.activity.colorController.select(tappedButton, 0.0F);
                return;
            }
            scrollView.selectedButton.setSelected(false);
        }

        MenuScrollView.clearSelectionState(scrollView);
        scrollView.selectedButton = tappedButton;
        scrollView.selectedButton.setSelected(true);
        int toolId = ((Number) tappedButton.getTag()).intValue();

        if (scrollView.activity.colorPicker.selectColor(scrollView.activity, toolId)) {
            int currentColorIdx = scrollView.activity.colorPicker.getCurrentColorIndex();
            if (toolId >= 82 && toolId <= 85) {
                if (!needsInitialApply)
                    scrollView.activity.colorPicker.select(currentColorIdx);
                // For tags 82 to 85 the color comes from the picker entry at tag minus 82; for
                // example, tag 84 looks up indexOf(2). A changed index is selected and a width
                // check is scheduled.
                int newColorIdx = scrollView.activity.colorPicker.indexOf(toolId - 82);
                if (newColorIdx != currentColorIdx) {
                    scrollView.activity.colorPicker.select(newColorIdx);
                    scrollView.scheduleWidthCheck();
                }
            } else if (needsInitialApply) {
                // When moving from a tool colored 82 to 85 to another tag, lastColor is restored
                // unless it is 0 or already current.
                int historyIdx = scrollView.activity.colorPicker.lastColor();
                if (historyIdx != 0 && historyIdx != currentColorIdx) {
                    scrollView.activity.colorPicker.select(historyIdx);
                    scrollView.scheduleWidthCheck();
                }
            }
        }

        DrawableResolver newTool = scrollView.activity.editor.drawer.getCurrentTool();
        boolean toolWasTransparent;
        boolean toolIsTransparent;
        if (newTool.type == 75)
            scrollView.activity.editor.selection.setActive(true);
        if (scrollView.activity.currentMode == 5) {
            scrollView.activity.handleKey(3, true);
        } else {
            // A negative size marks a transparent tool. The cache state is reset only when that
            // differs between the old and the new tool.
            toolIsTransparent = newTool.getSize() < 0;
            toolWasTransparent = prevTool.getSize() < 0;
            if (toolIsTransparent != toolWasTransparent)
                scrollView.activity.editor.cache.setState(0);
        }
        scrollView.activity.editor.invalidate();
    }
}
