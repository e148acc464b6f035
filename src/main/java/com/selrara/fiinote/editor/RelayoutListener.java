/*
 * Global layout listener that reacts when the window's decor view changes size. It does nothing
 * while lineSpacing is nonzero or before the view has a measured size. When the measured size
 * differs from the stored screen size, it stores the new size, recomputes landscape and refreshes
 * the top menu, input handler and calculator panel. It then reshows the category manager if it is
 * open, and reapplies auto layout when that setting is on and input is active.
 */
package com.selrara.fiinote.editor;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.selrara.fiinote.storage.AppSettings;

final class RelayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final FiiNote note;

    RelayoutListener(FiiNote act) {
        note = act;
    }

    @Override
    public final void onGlobalLayout() {
        if (note.lineSpacing != 0)
            return;
        final Window window = note.getWindow();
        View rootView = window.getDecorView();
        int width = rootView.getMeasuredWidth();
        int height = rootView.getMeasuredHeight();

        if (width != 0 && height != 0) {
            // For example, a change from 1080x1920 to 1920x1080 stores the new size and sets
            // landscape to true, since 1920 > 1080.
            if (width != AppSettings.screenWidth || height != AppSettings.screenHeight) {

                Log.d("FreeNote", "onConfigurationChanged relayout");
                AppSettings.screenWidth = width;
                AppSettings.screenHeight = height;
                note.landscape = AppSettings.screenWidth > AppSettings.screenHeight;
                note.topMenuController.updateLayoutMetrics();
                note.topMenuController.refresh(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
                note.editor.inputHandler.relayout();
                note.editor.calcPanel.refreshIfVisible();

                if (note.categoryManager.isShowing()) {

                    note.categoryManager.show(note.categoryManager.currentPath, false, false);
                }
                if (AppSettings.load(note).autoLayout && note.editor.isInputActive()) {
                    note.applyAutoLayout(false);
                }
            }
        }

    }
}
