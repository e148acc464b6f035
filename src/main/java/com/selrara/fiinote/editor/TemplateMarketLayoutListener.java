/*
 * Global layout listener that reads the decor view's measured size. When that size is non-zero and
 * differs from the stored AppSettings screen size, it saves the new size and calls relayout.
 */
package com.selrara.fiinote.editor;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.selrara.fiinote.storage.AppSettings;

final class TemplateMarketLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * 模板市场
     */
    final TemplateMarket owner;

    TemplateMarketLayoutListener(TemplateMarket owner) {
        this.owner = owner;
    }

    @Override
    public final void onGlobalLayout() {

        View parent =
                owner.getWindow().getDecorView();
        int width = parent.getMeasuredWidth();
        int height = parent.getMeasuredHeight();

        // The zero check skips passes that come before measuring. Comparing with the stored size
        // keeps repeated layout passes from relaying out each time, so a change from 1080x1920 to
        // 1920x1080 triggers relayout once.
        if (width != 0 && height != 0 && (width != AppSettings.screenWidth || height != AppSettings.screenHeight)) {
            Log.d("FreeNote", "onConfigurationChanged relayout");
            AppSettings.screenWidth = width;
            AppSettings.screenHeight = height;

            owner.relayout();
        }
    }
}
