/*
 * Flips shared text-style flags in AppSettings for the tapped button and sets the fontSizeCube
 * icon to match, without calling into the editor's text. When a style ends up on, its icon is
 * stored in activeStyleIcon and shown on the cube; when it ends up off, resetTextMoreIcons is
 * called. noformat_w resets all the flags. Any other button is marked selected and the font size
 * label is refreshed.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

// Toggles the text style settings and updates the menu button.
final class FormatToggleClickListener implements View.OnClickListener {
    final MenuClickListener topMenu;

    FormatToggleClickListener(MenuClickListener menu) {
        topMenu = menu;
    }

    public final void onClick(View button) {
        // Returns without action when the cube is not built or no note is loaded, since every
        // style branch redraws that cube.
        if (topMenu.menuView.fontSizeCube == null || AppSettings.currentNote == null)
            return;

        if (button.getId() == R.id.bold_w) {
            AppSettings.styleBold = !AppSettings.styleBold;
            if (AppSettings.styleBold) {
                topMenu.menuView.activeStyleIcon = R.drawable.bold_b;
                topMenu.menuView.applyThemeIcon(topMenu.menuView.fontSizeCube, R.drawable.bold_b, R.drawable.bold_w);
            } else {
                topMenu.menuView.resetTextMoreIcons();
            }
        } else if (button.getId() == R.id.u_w) {
            AppSettings.styleUnderline = !AppSettings.styleUnderline;
            if (AppSettings.styleUnderline) {
                topMenu.menuView.activeStyleIcon = R.drawable.u_b;
                topMenu.menuView.applyThemeIcon(topMenu.menuView.fontSizeCube, R.drawable.u_b, R.drawable.u_w);
            } else {
                topMenu.menuView.resetTextMoreIcons();
            }
        } else if (button.getId() == R.id.italic_w) {
            AppSettings.styleItalic = !AppSettings.styleItalic;
            if (AppSettings.styleItalic) {
                topMenu.menuView.activeStyleIcon = R.drawable.italic_b;
                topMenu.menuView.applyThemeIcon(topMenu.menuView.fontSizeCube, R.drawable.italic_b, R.drawable.italic_w);
            } else {
                topMenu.menuView.resetTextMoreIcons();
            }
        } else if (button.getId() == R.id.strike_w) {
            // Strike flips only when the cursor helper is not read-only. The icon below still
            // follows the flag's current value, so in read-only mode the tap re-shows the
            // unchanged state.
            if (!topMenu.menuView.activity.editor.cursorHelper.isReadOnly()) {
                AppSettings.styleStrike = !AppSettings.styleStrike;
            }
            if (AppSettings.styleStrike) {
                topMenu.menuView.activeStyleIcon = R.drawable.strike_b;
                topMenu.menuView.applyThemeIcon(topMenu.menuView.fontSizeCube, R.drawable.strike_b, R.drawable.strike_w);
            } else {
                topMenu.menuView.resetTextMoreIcons();
            }
        } else if (button.getId() == R.id.sb_w) {
            // The sb and xb buttons share scrollOffset: 1 for sb, 2 for xb, 0 for neither. Tapping
            // sb from 2 gives 1, and tapping it again gives 0, so the two styles never hold at
            // once.
            if (AppSettings.scrollOffset == 1) {
                AppSettings.scrollOffset = 0;
            } else {
                AppSettings.scrollOffset = 1;
            }
            if (AppSettings.scrollOffset == 1) {
                topMenu.menuView.activeStyleIcon = R.drawable.sb_b;
                topMenu.menuView.applyThemeIcon(topMenu.menuView.fontSizeCube, R.drawable.sb_b, R.drawable.sb_w);
            } else {
                topMenu.menuView.resetTextMoreIcons();
            }
        } else if (button.getId() == R.id.xb_w) {
            if (AppSettings.scrollOffset == 2) {
                AppSettings.scrollOffset = 0;
            } else {
                AppSettings.scrollOffset = 2;
            }
            if (AppSettings.scrollOffset == 2) {
                topMenu.menuView.activeStyleIcon = R.drawable.xb_b;
                topMenu.menuView.applyThemeIcon(topMenu.menuView.fontSizeCube, R.drawable.xb_b, R.drawable.xb_w);
            } else {
                topMenu.menuView.resetTextMoreIcons();
            }
        } else if (button.getId() == R.id.noformat_w) {
            topMenu.menuView.activeStyleIcon = R.drawable.noformat_b;
            // The cube gets the generic textmore icon here while activeStyleIcon is set to
            // noformat_b, so the stored and shown icons differ.
            topMenu.menuView.applyThemeIcon(topMenu.menuView.fontSizeCube, R.drawable.textmore_b, R.drawable.textmore_w);
            AppSettings.styleBold = false;
            AppSettings.styleItalic = false;
            AppSettings.styleUnderline = false;
            AppSettings.scrollOffset = 0;
            AppSettings.pageIndex = 0;
            AppSettings.styleStrike = false;
            AppSettings.zoomPercent = 100;
            AppSettings.styleFlag = false;
        } else {
            // Any id not matched above is marked selected, then the label is refreshed.
            MenuScrollView.markSelected(button);
            topMenu.menuView.updateFontSizeLabel();
        }
    }
}
