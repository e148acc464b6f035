/*
 * Sends each formatting tap to the editor's cursor helper and sets the textMoreCube icon from the
 * boolean each call returns. The helper decides the new state, unlike FormatToggleClickListener,
 * which flips AppSettings flags itself. Apart from the guard, only the final branch reads
 * AppSettings, taking zoomPercent and the note's dark setting.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

// Applies a text format to the current selection and updates the text-more button.
final class TextFormatClickListener implements View.OnClickListener {
    final MenuClickListener topMenu;

    TextFormatClickListener(MenuClickListener menu) {
        topMenu = menu;
    }

    /**
     * Each style branch switches its format (on the selection, or for the text typed next) and
     * picks the textMoreCube icon: the style's own icon when it is now on, otherwise the generic
     * text-more icon. noformat_w clears the format.
     */
    public final void onClick(View button) {
        // Nothing happens until the cube exists and settings are loaded, because the last branch
        // reads AppSettings.currentNote.isDark().
        if (topMenu.menuView.textMoreCube == null || AppSettings.currentNote == null)
            return;

        if (button.getId() == R.id.bold_w) {
            if (topMenu.menuView.activity.editor.cursorHelper.applyBold())
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.bold_b, R.drawable.bold_w);
            else
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.textmore_b, R.drawable.textmore_w);
        } else if (button.getId() == R.id.u_w) {
            if (topMenu.menuView.activity.editor.cursorHelper.applyUnderline())
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.u_b, R.drawable.u_w);
            else
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.textmore_b, R.drawable.textmore_w);
        } else if (button.getId() == R.id.italic_w) {
            if (topMenu.menuView.activity.editor.cursorHelper.applyItalic())
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.italic_b, R.drawable.italic_w);
            else
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.textmore_b, R.drawable.textmore_w);
        } else if (button.getId() == R.id.strike_w) {
            // Strike goes through toggleStrike with no read-only check in this listener, unlike
            // the strike branch of FormatToggleClickListener.
            if (topMenu.menuView.activity.editor.cursorHelper.toggleStrike())
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.strike_b, R.drawable.strike_w);
            else
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.textmore_b, R.drawable.textmore_w);
        } else if (button.getId() == R.id.sb_w) {
            // sb and xb pass script codes 1 and 2 to the same setScript call. These are the same
            // codes FormatToggleClickListener stores in scrollOffset.
            if (topMenu.menuView.activity.editor.cursorHelper.setScript(1))
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.sb_b, R.drawable.sb_w);
            else
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.textmore_b, R.drawable.textmore_w);
        } else if (button.getId() == R.id.xb_w) {
            if (topMenu.menuView.activity.editor.cursorHelper.setScript(2))
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.xb_b, R.drawable.xb_w);
            else
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.textmore_b, R.drawable.textmore_w);
        } else if (button.getId() == R.id.noformat_w) {
            // clearStyle's result is not used; the generic icon is set after every clear.
            topMenu.menuView.activity.editor.cursorHelper.clearStyle();
            topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.textmore_b, R.drawable.textmore_w);
        } else if (button.getId() == R.id.fontkx) {
            // The three font branches pass codes 1, 3 and 4 to hasFontStyle and change nothing
            // here themselves. On a true result, both icon arguments are the same _b drawable.
            if (topMenu.menuView.activity.editor.cursorHelper.hasFontStyle(1))
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.kx_b, R.drawable.kx_b);
            else
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.textmore_b, R.drawable.textmore_w);
        } else if (button.getId() == R.id.fontyg) {
            if (topMenu.menuView.activity.editor.cursorHelper.hasFontStyle(3))
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.yg_b, R.drawable.yg_b);
            else
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.textmore_b, R.drawable.textmore_w);
        } else if (button.getId() == R.id.fontyy) {
            if (topMenu.menuView.activity.editor.cursorHelper.hasFontStyle(4))
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.yy_b, R.drawable.yy_b);
            else
                topMenu.menuView.applyThemeIcon(topMenu.menuView.textMoreCube, R.drawable.textmore_b, R.drawable.textmore_w);
        } else {
            // Any id not matched above is marked selected first, and only then is
            // AppSettings.zoomPercent read and passed to setZoom.
            MenuScrollView.markSelected(button);
            topMenu.menuView.activity.editor.cursorHelper.setZoom(AppSettings.zoomPercent);
            // At 100 the cube shows the textmore drawable, picked directly by isDark. Otherwise it
            // shows the percentage as text; for example, 150 becomes 1.5 passed to percentFormat.
            if (AppSettings.zoomPercent == 100)
                topMenu.menuView.textMoreCube.setDrawable(topMenu.menuView.activity.getResources().getDrawable(AppSettings.currentNote.isDark() ? R.drawable.textmore_b : R.drawable.textmore_w));
            else
                topMenu.menuView.textMoreCube.setText(MenuScrollView.percentFormat.format((float) AppSettings.zoomPercent / 100.0F));
        }
    }
}
